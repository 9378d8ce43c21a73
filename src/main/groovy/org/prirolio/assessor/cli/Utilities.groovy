/*
 * Works out where the running application lives and loads the session definitions that say where
 * assessments run. isRunningInJar, getJarPath and getJarDirectoryPath read the code-source
 * location of Assessor, and the scripts path, the default sessions file and the default temp path
 * are all built on the jar's folder. loadSessionProperties picks a sessions source, parses it with
 * ConfigSlurper and hands each session entry to initializeSessionConfig. That method builds a map
 * and passes it to SessionUtilities, which uses the same console. When no sessions are defined,
 * one local session is built instead.
 */
package org.prirolio.assessor.cli

import org.prirolio.assessor.util.AssessorUtilities
import org.prirolio.session.fact.SessionConfig
import org.prirolio.util.ExitValues
import org.prirolio.wrapper.SessionUtilities
import org.slf4j.LoggerFactory

@Singleton
class Utilities {

    def log = LoggerFactory.getLogger(Utilities)
    /**
     * The same console is handed to SessionUtilities in both session builders, so passphrase
     * prompts and status lines go through one channel.
     */
    def console = new CommandLineConsole()

    /**
     * The location is URL-encoded, for example a space arrives as %20, so it is decoded before the
     * suffix test. If decoding fails, the raw path is tested instead.
     */
    def isRunningInJar(boolean logOk = true) {
        def path = Assessor.class.protectionDomain.codeSource.location.path
        if (logOk) log.debug("Discovered path --> ${path}")
        try {
            path = java.net.URLDecoder.decode(path, "UTF-8")
        } catch (UnsupportedEncodingException uee) {
            if (logOk) log.warn("UnsupportedEncodingException -- ${uee.getLocalizedMessage()}")
        }
        path.endsWith(".jar")
    }

    /**
     * Outside a jar the user directory comes back instead of a jar path. Callers such as
     * getJarDirectoryPath tell the two apart only by the .jar suffix.
     */
    def getJarPath(String userDirectory=null, boolean logOk = true) {

        if ( !userDirectory )
            userDirectory = System.getProperty("user.dir")

        if (!isRunningInJar(logOk)) return userDirectory

        def path = Assessor.class.protectionDomain.codeSource.location.path
        try {

            path = URLDecoder.decode(path, "UTF-8")
            // A location such as /C:/tools/app.jar becomes \C:\tools\app.jar here. The Windows
            // step below then trims it to C:\tools\app.jar.
            path = path.replace("/", File.separator)

            // strip the leading slash in front of the drive letter on Windows
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                path = path.substring(1)
            }

        } catch (UnsupportedEncodingException uee) {
        }
        return path
    }

    /**
     * Falls back to the user directory twice: when the resolved path does not end in .jar, and
     * when that jar is not an existing regular file.
     */
    def getJarDirectoryPath(String userDirectory=null, boolean logOk = true) {

        if ( !userDirectory )
            userDirectory = System.getProperty("user.dir")

        def jarPath = getJarPath(userDirectory, logOk)
        if (logOk) log.debug("Discovered jar path --> ${jarPath}")

        if (!jarPath.endsWith(".jar")) {
            return userDirectory
        } else {
            def jarFile = new File(jarPath)
            // For C:\tools\app.jar that exists, this returns C:\tools.
            return (jarFile.exists() && jarFile.isFile()) ? jarFile.parent : userDirectory
        }
    }

    /**
     * getJarDirectoryPath is called with its defaults here, so any fallback is the process working
     * directory.
     */
    def getJarDirectoryFile(String userDirectory=null) {
        new File(getJarDirectoryPath())
    }

    def getApplicationScriptsPath() {
        // Inside a jar this is the scripts folder beside the jar, for example C:\tools\scripts.
        // Outside a jar a fixed directory is returned.
        return isRunningInJar() ? "${getJarDirectoryPath()}${File.separator}scripts" : "C:\\_Development\\Projects\\ccpa\\Assessor-Shared\\scripts"
    }

    def getApplicationScriptsFile() {
        return new File(getApplicationScriptsPath())
    }

    /**
     * Returns a three-item list: title, build date and the version prefixed with v, all taken from
     * the jar manifest. Outside a jar the current time stands in for the build date and
     * DEVELOPMENT stands in for the version.
     */
    def getApplicationInformation() {
        if (Utilities.instance.isRunningInJar()) {
            def jarPath = Utilities.instance.getJarPath()
            def jar = new java.util.jar.JarFile(jarPath)
            def attributes = jar.getManifest().mainAttributes
            jar.close()
            return [attributes.getValue("Implementation-Title"), attributes.getValue("Build-Date"), "v${attributes.getValue("Implementation-Version")}"]
        } else {
            java.text.DateFormat df = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm aa", new Locale("en-us"))
            return [ "CIS-CAT Pro Assessor", df.format(new Date()), "DEVELOPMENT"]
        }
    }

    /**
     * Same manifest source as getApplicationInformation, but returns only a two-item list of title
     * and the version without the v prefix.
     */
    def getApplicationNameAndVersion(){
        if (isRunningInJar()) {
            def jarPath = getJarPath()
            def jar = new java.util.jar.JarFile(jarPath)
            def attributes = jar.getManifest().mainAttributes
            jar.close()
            return [attributes.getValue("Implementation-Title"), attributes.getValue("Implementation-Version")]
        } else {
            return [ "CIS-CAT Pro Assessor", "DEVELOPMENT"]
        }
    }

    /**
     * Source order: when options.sessions is set, a non-empty decrypted buffer wins, then the path
     * as given, then the path relative to startingDir. If none of these works, the process exits
     * with its own code. The bundled default is read only when options.sessions is unset.
     */
    def loadSessionProperties(def options, def startingDir, ByteArrayOutputStream decryptedSessionsFile) {

        // The default file is always config/sessions.properties under the jar's folder, or
        // under the working directory when not running from a jar.
        def sessionsFilepath = getJarDirectoryPath() + File.separator + "config" + File.separator + "sessions.properties"

        log.info("Loading default sessions.properties from ${sessionsFilepath}...")

        def sessionProps = new Properties()
        File defaultSessionfile = new File(sessionsFilepath)
        if (options.sessions) { //user has specified a sessions file

            console.writeLine("Attempting to load session properties from ${options.sessions}.")

            if (decryptedSessionsFile != null && decryptedSessionsFile.size() > 0) { //decrypted incoming, load it from a stream

                String decryptedSessionsFileAsTextString = decryptedSessionsFile.toString("UTF-8")
                ByteArrayInputStream decryptedInputStream = new ByteArrayInputStream(decryptedSessionsFileAsTextString.getBytes("UTF-8"))

                log.info("Custom encrypted session config file exists at ${options.sessions}, as is...")
                try {
                    sessionProps.load(decryptedInputStream)
                } catch (Exception e) {
                    log.error("Could not load session properties from custom encrypted sessions file located at ${options.sessions}.", e)
                    console.writeLine("ERROR:  Could not load session properties from custom encrypted sessions file located at ${options.sessions}.  Exiting.")
                    log.error("Exit Code: "+ExitValues.EV_FAILURE_DECRYPTING_FILE.toString())
                    console.writeLine("Exit Code: "+ExitValues.EV_FAILURE_DECRYPTING_FILE.toString())
                    // A load failure here ends the JVM, so nothing after this point runs for a
                    // corrupt decrypted file.
                    System.exit(ExitValues.EV_FAILURE_DECRYPTING_FILE)

                }
            } else { //no decrypted sessions file exists, try the custom path
                def f1 = new File(options.sessions) //try as is
                if (f1.exists()) {
                    log.info("Custom session config file ${options.sessions} exists, as is...")
                    f1.withDataInputStream { sessionProps.load(it) } //load it, as is
                } else {
                    def filepath = startingDir + File.separator + options.sessions //try relative to starting directory
                    def f2 = new File(filepath)
                    if (f2.exists()) {
                        log.info("Custom session config file ${options.sessions} exists, relative to starting directory...")
                        f2.withDataInputStream { sessionProps.load(it) }
                    } else {
                        console.writeSelection("Unable to locate custom session config file '${options.sessions}'.  Exiting.")
                        log.error("Exit Code: "+ExitValues.EV_CANT_FIND_CUSTOM_SESSIONS_CONFIG.toString())
                        console.writeLine("Exit Code: "+ExitValues.EV_CANT_FIND_CUSTOM_SESSIONS_CONFIG.toString())
                        System.exit(ExitValues.EV_CANT_FIND_CUSTOM_SESSIONS_CONFIG)
                    }
                }
            }
        } else {
            // A missing default file is not an error: the properties stay empty, which leads to
            // the built-in local session below.
            if (defaultSessionfile.exists() && !defaultSessionfile.isDirectory()) {
                console.writeLine("Attempting to load the default sessions.properties, bundled with the application.")
                defaultSessionfile.withDataInputStream { sessionProps.load(it) }
            }
        }

        // ConfigSlurper turns dotted keys into nested objects. A key like session.web.host ends up
        // under config.session.web, so config.size() counts top-level keys, not individual
        // properties.
        def config = new ConfigSlurper().parse(sessionProps)
        log.info("Discovered ${config.size()} sessions...")

        def localScriptsPath = getApplicationScriptsPath()
        log.info("Discovered local scripts path ${localScriptsPath}")

        // TODO add support to override where tmp gets stored on host .. for now it just goes to the runtime jar directory

        List<SessionConfig> sessionConfigs = new ArrayList<SessionConfig>()
        if (config.size() > 0) {
            // Each entry passed on is a name-to-settings pair, which is why
            // initializeSessionConfig reads everything through s.value.
            config.session.each { s ->
                sessionConfigs << initializeSessionConfig(s, localScriptsPath)
            }
        } else {
            log.info("Configuring default local session config...")
            // Built when the properties held no keys at all. It runs locally without credentials,
            // with its temp path set to the jar's folder.
            sessionConfigs << new SessionConfig(type: SessionConfig.Type.LOCAL,
                                                 localScriptsDirPathname: localScriptsPath,
                                                 tmpPath: getJarDirectoryPath(),
                                                 requireCreds: false,
                                                 disablePrivilegeEscalation: false)
        }

        log.info("Initialized ${sessionConfigs.size()} Session Configurations...")
        sessionConfigs
    }

    /**
     * Only settings with a Groovy-true value are copied, so empty strings are left out of the map.
     * The map is then turned into a session by SessionUtilities.
     */
    def initializeSessionConfig(def sessionConfig, def localScriptsPath){

        def configMap = [:]

        configMap['type'] = sessionConfig.value['type']
        if (sessionConfig.value['host'])
            configMap['host'] = sessionConfig.value['host']
        if (sessionConfig.value['user'])
            configMap['user'] = sessionConfig.value['user']
        if (sessionConfig.value['cred'])
            // The credential is passed on as a byte array, not as a String.
            configMap['cred'] = sessionConfig.value['cred'].bytes
        if (sessionConfig.value['identity']) {
            configMap['identity'] = sessionConfig.value['identity']

            if (sessionConfig.value['identityPassphrase']) { //if identityPassphrase is in the properties file and contains a value
                configMap['identityPassphrase']  = sessionConfig.value['identityPassphrase']
            }else{
                if(sessionConfig.value['identityPassphrase'].properties.size() != 0) { // if identityPassphrase is not empty, but set to nothing in the properties file, prompt for it
                    configMap['identityPassphrase'] = console.readLine("Enter the identity passphrase for " + sessionConfig.value['identity'] + " used on host " + sessionConfig.value['host'] + ": ")
                }
            }

        }

        if (sessionConfig.value['port'])
            // Integer.parseInt throws on a non-numeric port such as "ssh", and nothing here
            // catches it.
            configMap['port'] = Integer.parseInt(sessionConfig.value['port'])
        if (sessionConfig.value['tech'])
            configMap['tech'] = sessionConfig.value['tech']
        if (sessionConfig.value['configFilePath'])
            configMap['configFilePath'] = sessionConfig.value['configFilePath']
        if (sessionConfig.value['enable'])
            configMap['enable'] = sessionConfig.value['enable']
        if (sessionConfig.value['tmp'])
            configMap['tmp'] = sessionConfig.value['tmp']
        if (sessionConfig.value['disablePrivilegeEscalation'])
            configMap['disablePrivilegeEscalation'] = sessionConfig.value['disablePrivilegeEscalation']

        // ### Adding Timeout as a part of Session Configuration.
        def timeout = AssessorUtilities.instance.getUserProperty("session.connect.timeout")

        // The user property is in seconds and is stored in milliseconds, for example "30" becomes
        // 30000.
        if(timeout) configMap['timeout'] = Integer.parseInt(timeout) * 1000

        new SessionUtilities(console: console).initializeSessionConfigFromMap(configMap, localScriptsPath)
    }

    /**
     * Builds the same map as initializeSessionConfig, step for step, but returns a typed
     * SessionConfig through initializeSessionConfigFromMap4j. A change to either builder needs the
     * same change in the other.
     */
    SessionConfig initializeSessionConfig4j(def sessionConfig, String localScriptsPath) {

        def configMap = [:]

        configMap['type'] = sessionConfig.value['type']

        if (sessionConfig.value['host'])
            configMap['host'] = sessionConfig.value['host']
        if (sessionConfig.value['user'])
            configMap['user'] = sessionConfig.value['user']
        if (sessionConfig.value['cred'])
            configMap['cred'] = sessionConfig.value['cred'].bytes
        if (sessionConfig.value['identity']) {
            configMap['identity'] = sessionConfig.value['identity']

            if (sessionConfig.value['identityPassphrase']) { //if identityPassphrase is in the properties file and contains a value
                configMap['identityPassphrase']  = sessionConfig.value['identityPassphrase']
            }else{
                if(sessionConfig.value['identityPassphrase'].properties.size() != 0) { // if identityPassphrase is not empty, but set to nothing in the properties file, prompt for it
                    configMap['identityPassphrase'] = console.readLine("Enter the identity passphrase for " + sessionConfig.value['identity'] + " used on host " + sessionConfig.value['host'] + ": ")
                }
            }

        }
        if (sessionConfig.value['port'])
            configMap['port'] = Integer.parseInt(sessionConfig.value['port'])
        if (sessionConfig.value['tech'])
            configMap['tech'] = sessionConfig.value['tech']
        if (sessionConfig.value['configFilePath'])
            configMap['configFilePath'] = sessionConfig.value['configFilePath']
        if (sessionConfig.value['enable'])
            configMap['enable'] = sessionConfig.value['enable']
        if (sessionConfig.value['tmp'])
            configMap['tmp'] = sessionConfig.value['tmp']
        if (sessionConfig.value['disablePrivilegeEscalation'])
            configMap['disablePrivilegeEscalation'] = sessionConfig.value['disablePrivilegeEscalation']

        // ### Adding Timeout as a part of Session Configuration.
        def timeout = AssessorUtilities.instance.getUserProperty("session.connect.timeout")

        // Same seconds-to-milliseconds conversion as in initializeSessionConfig.
        if(timeout) configMap['timeout'] = Integer.parseInt(timeout) * 1000

        // The same console goes in here as well, so prompts raised while building this session
        // also reach the user.
        new SessionUtilities(console: console).initializeSessionConfigFromMap4j(configMap, localScriptsPath)
    }
}
