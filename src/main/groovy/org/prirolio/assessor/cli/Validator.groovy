/*
 * Checks the signatures of the application's JAR files when it runs from a JAR. verifyApplication
 * collects JAR paths under the JAR directory, runs validateJar on each one and returns the paths
 * that failed. validateJar reads every entry, so that JarFile raises SecurityException when a
 * signature is bad.
 */
package org.prirolio.assessor.cli

import org.slf4j.LoggerFactory

import java.util.jar.JarFile

class Validator {
    def log = LoggerFactory.getLogger(Validator.class)

    /**
     * Returns the text after ': ' on the first manifest line that starts with Bundle-Version or
     * contains Implementation-Version, or an empty string when no line matches.
     */
    def versionFromManifest = { zipFile ->
        def mf = zipFile.entries().find { e -> e.name == "META-INF/MANIFEST.MF" }
        def versionLines = zipFile.getInputStream(mf).filterLine {
            it.startsWith("Bundle-Version") || it.contains("Implementation-Version")
        }
        def versionLine = versionLines.toString().split("\n")[0]
        versionLine ? versionLine.split(": ")[1] : ""
    }

    // Reading every entry fully makes JarFile verify the signatures
    def validateJar = { fp ->
        def valid = true
        def jarFile = new JarFile(fp)

        try {
            jarFile.entries().each { e ->
                byte[] buff = new byte[8192]
                def is = jarFile.getInputStream(e)
                while (is.read(buff, 0, buff.length) != -1) {
                }
                is.close()
            }
            log.debug("${fp} is valid")
        } catch (SecurityException se) {
            log.error("SecurityException validating jar '${fp}'", se)
            valid = false
        } finally {
            jarFile.close()
        }

        valid
    }

    def verifyApplication() {
        def invalid = []
        def inJar = Utilities.instance.isRunningInJar()

        if (inJar) {
            // The regex searches below may list a JAR that was already found here, and such a JAR
            // is then validated and reported more than once.
            def jarsToValidate = new FileNameFinder().getFileNames(Utilities.instance.getJarDirectoryPath(), "*.jar")

            // Versioned evidence JARs, e.g. evidence-1.2.3.jar
            def evidenceRegex = "evidence-\\d\\.\\d\\.\\d\\.jar"
            jarsToValidate += new FileNameByRegexFinder().getFileNames(Utilities.instance.getJarDirectoryPath(), evidenceRegex)

            //JARs that must be validated
            def regex = "(Session-Base|Session-Remote|CCPA-SchemaValidator|Assessor).jar"
            jarsToValidate += new FileNameByRegexFinder().getFileNames(Utilities.instance.getJarDirectoryPath(), regex)

            jarsToValidate.each { jf ->
                if (!validateJar(jf)) {
                    invalid << jf
                }
            }
        } else {
            log.info("Assessor-CLI is NOT running in a JAR; Nothing to validate.")
        }

        invalid
    }
}
