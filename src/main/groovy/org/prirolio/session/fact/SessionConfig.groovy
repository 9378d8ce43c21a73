/*
 * Where and how an assessment reaches its target: this machine (LOCAL) or a host over SSH.
 */
package org.prirolio.session.fact

class SessionConfig {
    enum Type { LOCAL, SSH }

    Type type
    String host
    String user
    byte[] cred
    String identity
    String identityPassphrase
    Integer port
    String tech
    String configFilePath
    String enable
    String tmp
    String tmpPath
    boolean disablePrivilegeEscalation
    /** Connect timeout in milliseconds; 0 waits as long as the connection takes. */
    Integer timeout = 0
    String localScriptsDirPathname
    boolean requireCreds
}
