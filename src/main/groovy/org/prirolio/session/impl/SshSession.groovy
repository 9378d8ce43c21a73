/*
 * The session on a host reached over SSH: a password from cred, or an identity file with its
 * passphrase. Files are read and commands run through exec channels.
 */
package org.prirolio.session.impl

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import org.prirolio.session.fact.SessionConfig
import org.prirolio.session.intf.ISession

/**
 * Connects in the constructor, so an instance is either connected or never built; every file read
 * and family check opens a new exec channel.
 */
class SshSession implements ISession {
    Session session
    String family

    SshSession(SessionConfig config) {
        def jsch = new JSch()
        if (config.identity) {
            jsch.addIdentity(config.identity, config.identityPassphrase?.getBytes("UTF-8"))
        }
        // The port defaults to 22.
        session = jsch.getSession(config.user, config.host, config.port ?: 22)
        if (config.cred) {
            session.setPassword(config.cred)
        }
        // Host keys are not checked against known hosts.
        session.setConfig("StrictHostKeyChecking", "no")
        // A null or zero timeout waits without limit.
        session.connect(config.timeout ?: 0)
    }

    Map runCommand(String command) {
        ChannelExec channel = (ChannelExec) session.openChannel("exec")
        channel.setCommand(command)
        def output = new ByteArrayOutputStream()
        channel.setOutputStream(output)
        channel.connect()
        // Polls every 20 ms until the remote command ends; only standard output is captured.
        while (!channel.isClosed()) {
            Thread.sleep(20)
        }
        channel.disconnect()
        return [output: output.toString("UTF-8"), exitStatus: channel.exitStatus]
    }

    String readFile(String path) {
        // Wraps the path in single quotes and turns each embedded quote into '\'' so the shell
        // sees one word.
        def quoted = "'" + path.replace("'", "'\\''") + "'"
        // Exits nonzero unless the path is a readable regular file, so null covers missing,
        // unreadable and failed reads.
        def result = runCommand("test -f ${quoted} && test -r ${quoted} && cat ${quoted}")
        return result.exitStatus == 0 ? result.output : null
    }

    String getFamily() {
        if (family == null) {
            // Cached after the first call; a host where uname -s fails counts as windows.
            family = runCommand("uname -s").exitStatus == 0 ? "unix" : "windows"
        }
        return family
    }

    String getHost() {
        return session.host
    }

    def disconnect() {
        session.disconnect()
        return true
    }
}
