/*
 * Reads a configuration XML (from the file, or from the decrypted bytes that -fp gave) and runs each
 * of its assessments on each of its sessions, with the same restrictions, evaluation and reports as
 * -b and -od. Relative paths resolve against the application folder.
 */
package org.prirolio.wrapper.console

import groovy.xml.slurpersupport.GPathResult
import org.prirolio.assessor.intf.IConsole
import org.prirolio.assessor.util.Constants
import org.prirolio.engine.ContentEngine
import org.prirolio.exceptions.ExitCodeException
import org.prirolio.restrictions.CiscatRestrictionsFactory
import org.prirolio.util.ExitValues
import org.prirolio.wrapper.AssessmentConfiguration
import org.prirolio.wrapper.SessionUtilities

/**
 * Call parseConfigurationXml before parseConfigurationForQuiet and assess, since both read the
 * configuration field it sets.
 */
class ConfigurationBasedAssessor {
    def configurationFileOption
    IConsole console
    ByteArrayOutputStream decryptedConfigFile
    AssessmentConfiguration initialWrapperConfig

    GPathResult configuration

    def parseConfigurationXml() {
        try {
            // Non-empty decrypted bytes win. The file option is then used only in error messages.
            if (decryptedConfigFile != null && decryptedConfigFile.size() > 0) {
                configuration = ContentEngine.parse(new ByteArrayInputStream(decryptedConfigFile.toByteArray()))
            } else {
                def file = new AssessmentFactory(applicationDirectory: initialWrapperConfig.jd, workingDirectory: initialWrapperConfig.d).resolve(configurationFileOption)
                if (!file) {
                    console.writeSelection("Unable to locate configuration file '${configurationFileOption}'.  Exiting.")
                    console.writeSelection("Exit Code: ${ExitValues.EV_CANT_FIND_CONFIGURATION}")
                    // Ends the process here with exit code 16 instead of returning.
                    System.exit(ExitValues.EV_CANT_FIND_CONFIGURATION)
                }
                configuration = ContentEngine.parse(file)
            }
        } catch (Exception e) {
            // Any parse failure, of the bytes or of the file, ends with the same code as a missing
            // file.
            console.writeSelection("ERROR:  Could not parse configuration file '${configurationFileOption}': ${e.message}.  Exiting.")
            console.writeSelection("Exit Code: ${ExitValues.EV_CANT_FIND_CONFIGURATION}")
            System.exit(ExitValues.EV_CANT_FIND_CONFIGURATION)
        }
    }

    boolean parseConfigurationForQuiet() {
        // Only the exact text 'true' turns quiet on; a missing attribute, 'TRUE' or 'QUIET' does
        // not.
        return configuration.@quiet.text() == "true"
    }

    /** Runs every configured assessment on every configured session; returns their exit values in order. */
    List<Integer> assess() {
        def sessionUtilities = new SessionUtilities(console: console)
        def scripts = initialWrapperConfig.scripts?.path
        // The child elements of each session element become a settings map. For example,
        // <type>local</type> gives [type: 'local'], which SessionUtilities turns into a
        // SessionConfig.
        def sessions = configuration.sessions.session.collect { s ->
            sessionUtilities.initializeSessionConfigFromMap(s.children().collectEntries { [(it.name()): it.text()] }, scripts)
        }
        def factory = new AssessmentFactory(applicationDirectory: initialWrapperConfig.jd, workingDirectory: initialWrapperConfig.jd)
        def exitValues = []
        // Every assessment element runs once on every session, and one exit value is collected per
        // pair in that order. Two assessments on one session give two values.
        configuration.assessments.children().each { a ->
            sessions.each { sessionConfig ->
                def assessment = factory.getAssessment(contentPath: a.@path.text(), datastream: a.@datastream.text() ?: null,
                        checklist: a.@checklist.text() ?: null, profile: a.@profile.text() ?: null, variables: a.@variables.text() ?: null)
                // A content file that cannot be found gives exit value 5 for that pair, and the
                // loops carry on.
                def exitValue = assessment ? run(assessment, sessionConfig, sessionUtilities) : ExitValues.EV_ERROR_PARSING_XML_NO_FILE
                if (!assessment) console.writeSelection("Error: Could not find assessment file at ${a.@path.text()}")
                console.writeLine("Configured assessment '${a.@path.text()}' finished; Exit Value: ${exitValue}")
                exitValues << exitValue
            }
        }
        return exitValues
    }

    private int run(AssessmentBase assessment, def sessionConfig, SessionUtilities sessionUtilities) {
        // Each run gets its own clone of the configuration, so fields one assessment reassigns do
        // not carry over to the next.
        assessment.assessmentConfig = initialWrapperConfig.clone()
        assessment.console = console
        assessment.preInitialize()
        assessment.initialize()
        // The restriction check runs before connecting, so a refused benchmark never opens a
        // session; it gives exit value 8.
        def restriction = CiscatRestrictionsFactory.getRestrictionHandler()
        if (restriction.isLite() && !restriction.isLiteBenchmark(assessment)) {
            console.writeLine(Constants.LITE_BENCHMARK_UNAVAILABLE)
            return ExitValues.EV_LITE_UNACCEPTABLE_BENCHMARK
        }
        def session = sessionUtilities.initializeSession(sessionConfig)
        // A failed connection gives exit value 7 for this pair only.
        if (!session) return ExitValues.EV_INVALID_SESSION_CONNECTION
        // The session is disconnected after success, after an ExitCodeException, and before any
        // other exception passes on to the caller.
        try {
            assessment.preEvaluate(session)
            assessment.evaluate()
            return ExitValues.EV_SUCCESS
        } catch (ExitCodeException e) {
            // The exception's message holds the exit value, for example 14 for a selection error
            // raised in preEvaluate.
            return Integer.parseInt(e.message)
        } finally {
            session.disconnect()
        }
    }
}
