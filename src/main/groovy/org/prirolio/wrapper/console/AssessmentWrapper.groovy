/*
 * Finds the content under the benchmarks folder, lists it, tests session connections and runs the
 * assessments of a configuration XML.
 */
package org.prirolio.wrapper.console

import groovy.io.FileType
import org.prirolio.assessor.intf.IConsole
import org.prirolio.engine.ContentEngine
import org.prirolio.wrapper.AssessmentConfiguration
import org.prirolio.wrapper.SessionUtilities

/**
 * Assessments that this class lists or collects all share its one configuration instance.
 * Configured runs, by contrast, give each assessment its own clone.
 */
class AssessmentWrapper {
    AssessmentConfiguration assessmentConfiguration
    IConsole console

    /** The files under the benchmarks folder whose root element is one of the names, keyed 1..n in name order. */
    private Map<Integer, File> collectFiles(List<String> rootNames) {
        def files = []
        // When the benchmarks folder is missing, the result is an empty map rather than an error.
        if (assessmentConfiguration.bd.isDirectory()) {
            // Searches the whole tree and keeps only .xml files, in any case, whose root element
            // is one of the names.
            assessmentConfiguration.bd.eachFileRecurse(FileType.FILES) { f ->
                if (f.name.toLowerCase().endsWith(".xml") && ContentEngine.rootName(f) in rootNames) files << f
            }
        }
        def map = [:]
        // Files are sorted by name and numbered from 1, so the numbering holds between runs. For
        // example, with collection.xml and mine.xml as benchmarks, they get 1 and 2.
        files.sort { it.name }.eachWithIndex { f, i -> map[i + 1] = f }
        return map
    }

    private Map<Integer, AssessmentBase> collectAssessments(List<String> rootNames) {
        def factory = new AssessmentFactory(applicationDirectory: assessmentConfiguration.jd, workingDirectory: assessmentConfiguration.d)
        def map = [:]
        collectFiles(rootNames).each { i, f ->
            def assessment = factory.getAssessment(contentPath: f.path)
            assessment.assessmentConfig = assessmentConfiguration
            assessment.console = console
            map[i] = assessment
        }
        return map
    }

    Map<Integer, AssessmentBase> collectBenchmarks() {
        return collectAssessments(["Benchmark", "data-stream-collection"])
    }

    Map<Integer, AssessmentBase> collectDefinitions() {
        return collectAssessments(["oval_definitions"])
    }

    Map<Integer, File> collectVariables() {
        return collectFiles(["oval_variables"])
    }

    def list() {
        collectBenchmarks().each { idx, assessment ->
            console.writeSelection("${(idx < 10) ? " ${idx}" : idx}. ${assessment.title}${assessment.version ? " v${assessment.version}" : ''} (${assessment.assessmentFile.name})")
            if (assessmentConfiguration.verbose) {
                // Profiles are printed once per checklist id, even when several data streams carry
                // the same checklist.
                assessment.engine.datastreams.collectMany { it.checklists }.unique { it.id }.each { cl ->
                    cl.profiles.each { p -> console.writeSelection("      Profile: ${p.id} - ${p.title}") }
                }
            }
        }
    }

    def testConnections(def configs) {
        def sessionUtilities = new SessionUtilities(console: console)
        configs.eachWithIndex { config, i ->
            def target = config.type == org.prirolio.session.fact.SessionConfig.Type.LOCAL ? "local" : "${config.user}@${config.host}:${config.port}"
            // A failed connection comes back as null rather than an exception, so one bad session
            // does not stop the others. Sessions that do connect are closed straight away.
            def session = sessionUtilities.initializeSession(config)
            console.writeSelection("Session ${i + 1} (${target}): ${session ? 'Connection successful' : 'Connection FAILED'}")
            session?.disconnect()
        }
    }

    def assessUsingConfiguration(def configurationFilepath, ByteArrayOutputStream decryptedFile) {
        def cba = new ConfigurationBasedAssessor(configurationFileOption: configurationFilepath, console: console,
                decryptedConfigFile: decryptedFile, initialWrapperConfig: assessmentConfiguration)
        // Parsing must come first, because assess reads the parsed configuration. A missing or
        // unparsable file ends the process inside parseConfigurationXml.
        cba.parseConfigurationXml()
        return cba.assess()
    }
}
