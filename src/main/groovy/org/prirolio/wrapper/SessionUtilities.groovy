/*
 * Builds session configurations from the settings maps that Utilities and the configuration XML
 * make, and connects them.
 */
package org.prirolio.wrapper

import org.prirolio.assessor.intf.IConsole
import org.prirolio.session.fact.SessionConfig
import org.prirolio.session.impl.LocalSession
import org.prirolio.session.impl.SshSession
import org.prirolio.session.intf.ISession
import org.slf4j.LoggerFactory

class SessionUtilities {
    def log = LoggerFactory.getLogger(SessionUtilities)

    IConsole console

    /**
     * Untyped entry point: turns the scripts path into a String with Groovy's as String, so a File
     * becomes its path text, then builds the typed config.
     */
    def initializeSessionConfigFromMap(Map map, def localScriptsPath) {
        return initializeSessionConfigFromMap4j(map, localScriptsPath as String)
    }

    SessionConfig initializeSessionConfigFromMap4j(Map map, String localScriptsPath) {
        // Matches the type case-insensitively, so 'ssh', 'SSH' and 'Ssh' all select SSH. When
        // nothing matches, the type is left null.
        def type = SessionConfig.Type.values().find { it.name().equalsIgnoreCase(map.type as String) }
        if (!type) {
            // An unknown type is only reported. The config is still built with a null type, and
            // initializeSession later sends it to its default branch and returns null.
            console.writeLine("Unknown session type '${map.type}'; expected 'local' or 'ssh'.")
        }
        // A String credential becomes UTF-8 bytes; a value of any other kind, including null, is
        // passed on as it is.
        def cred = map.cred instanceof String ? map.cred.getBytes("UTF-8") : map.cred
        // The port falls back to 22 only for SSH, when the entry is absent or empty; a local
        // session keeps null. Timeout falls back to 0, and only SSH requires credentials.
        return new SessionConfig(type: type, host: map.host, user: map.user, cred: cred, identity: map.identity,
                identityPassphrase: map.identityPassphrase, port: (map.port ?: (type == SessionConfig.Type.SSH ? 22 : null)) as Integer,
                tech: map.tech, configFilePath: map.configFilePath, enable: map.enable, tmp: map.tmp, tmpPath: map.tmp,
                disablePrivilegeEscalation: Boolean.parseBoolean(map.disablePrivilegeEscalation as String),
                timeout: (map.timeout ?: 0) as Integer, localScriptsDirPathname: localScriptsPath,
                requireCreds: type == SessionConfig.Type.SSH)
    }

    /** Connects the session, or says why it could not and returns null. */
    ISession initializeSession(SessionConfig config) {
        // Any exception while building the session, such as an SSH connect error, is logged with
        // its stack trace and shown on the console. It then becomes null, so callers count that
        // target as failed and move on to the next.
        try {
            switch (config.type) {
                case SessionConfig.Type.LOCAL: return new LocalSession()
                case SessionConfig.Type.SSH: return new SshSession(config)
                default: throw new IllegalArgumentException("no session type")
            }
        } catch (Exception e) {
            log.error("Unable to connect session ${config.user}@${config.host}:${config.port}", e)
            console.writeLine("Unable to connect session ${config.user}@${config.host}:${config.port}: ${e.message}")
            return null
        }
    }
}
