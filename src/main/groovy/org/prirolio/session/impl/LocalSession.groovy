/*
 * The session on this machine.
 */
package org.prirolio.session.impl

import org.prirolio.session.intf.ISession

/**
 * Answers file reads, family and host name for this machine directly through the JVM.
 */
class LocalSession implements ISession {
    String readFile(String path) {
        def f = new File(path)
        // Null for a missing, non-regular or unreadable file, which the evaluator treats as
        // absent.
        return (f.isFile() && f.canRead()) ? f.getText("UTF-8") : null
    }

    String getFamily() {
        // Any OS name containing "win" counts as windows; every other name counts as unix.
        return System.getProperty("os.name").toLowerCase().contains("win") ? "windows" : "unix"
    }

    String getHost() {
        return InetAddress.localHost.hostName
    }

    def disconnect() {
        return true
    }
}
