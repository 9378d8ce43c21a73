/*
 * Entry point for the command-line assessor. It parses options, configures Logback file logging
 * and loads properties, and it handles the file encryption and decryption modes. It then runs
 * assessments against each loaded session configuration and exits the JVM with an exit code. The
 * call path is main, then start (which calls initialize, configureLogging and verify), then
 * startWithSession for each session, then launchAssessment. The interactive selection methods feed
 * launchAssessment when -i is given. State shared across these methods includes the console, the
 * initialAssessmentConfiguration that each assessment clones, and decryptedFile. decryptedFile
 * keeps the -fp decrypted bytes in memory until sessions are loaded. Many branches end the whole
 * process with System.exit rather than returning.
 */
package org.prirolio.assessor.cli

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize

import groovy.cli.commons.CliBuilder
import groovy.io.FileType

import org.prirolio.assessor.intf.IConsole
import org.prirolio.assessor.util.AssessorUtilities
import org.prirolio.assessor.util.Constants
import org.prirolio.encrypter.Encrypter
import org.prirolio.exceptions.ExitCodeException
import org.prirolio.license.base.CsatDxlUtilities
import org.prirolio.restrictions.CiscatRestrictionsFactory
import org.prirolio.restrictions.ICiscatRestrictions
import org.prirolio.session.fact.SessionConfig
import org.prirolio.session.intf.ISession
import org.prirolio.util.ExitValues
import org.prirolio.vdd.VulnerabilityDefinitionData
import org.prirolio.wrapper.AssessmentConfiguration
import org.prirolio.wrapper.SessionUtilities
import org.prirolio.wrapper.console.AssessmentBase
import org.prirolio.wrapper.console.AssessmentFactory
import org.prirolio.wrapper.console.AssessmentWrapper
import org.prirolio.wrapper.console.ConfigurationBasedAssessor
import org.slf4j.LoggerFactory

/**
 * Holds the parsed-option context for one run; instances are created by main and driven entirely
 * through start.
 */
class Assessor {
    /**
     * Stays null until start assigns it after configureLogging has run, which is why
     * configureLogging only uses it through a null-safe call.
     */
    def log

    /**
     * The option set is registered by initialize; parse must not be called before that, or no
     * options will be recognised.
     */
    def cli = new CliBuilder(usage: 'Assessor-CLI.[bat|sh] -[options] <extras>', width: 100)

    /**
     * startingDir and the directories below are derived in start from the jar directory;
     * reportsDir may later be replaced by a -rd override.
     */
    def startingDir
    def benchmarksDir
    def reportsDir
    def configDir

    /**
     * Remains null unless -rp is given, and is passed as-is into the initial assessment
     * configuration.
     */
    def reportPrefix

    /**
     * Single console shared by every method and handed to the wrapper, assessments, sessions and
     * downloaders, so its quiet setting applies everywhere.
     */
    IConsole console = new CommandLineConsole()

    /**
     * Built once in start from initialAssessmentConfiguration; used for listing, benchmark
     * collection, configuration-based runs and connection tests.
     */
    AssessmentWrapper assessmentWrapper
    /**
     * Template configuration; launchAssessment gives each assessment a clone of it instead of this
     * instance.
     */
    AssessmentConfiguration initialAssessmentConfiguration

    /**
     * Decrypted bytes of the -sessions or -cfg file when -fp is used. They are read by the quiet
     * check, the configuration run and session loading, and the field is cleared once sessions are
     * loaded.
     */
    ByteArrayOutputStream decryptedFile

    /**
     * Everything happens inside start, which ends in System.exit on every path it completes.
     */
    static void main(String... args) {
        new Assessor().start(args)
    }

    /**
     * Registers every option on the shared CliBuilder and sets the usage header; start calls this
     * before parsing arguments.
     */
    void initialize() {
        cli.with {
            h(longOpt: 'help', 'Show usage information')
            l(longOpt: 'list', 'List available assessment content')
            lv(longOpt: 'list-verbose', 'Add verbose output when listing available content')
            cfg(args: 1, argName: 'CONFIGURATION XML FILE', longOpt: 'config-xml', 'Path to an XML configuration file detailing assessments to perform against various sessions.')
            i(longOpt: 'interactive', 'Proceed interactively')
            o(longOpt: 'definitions', 'Definitions/Vulnerability Assessment')
            od(args: 1, argName: 'OVAL DEFINITIONS', longOpt: 'oval-definitions', 'Path to file containing OVAL Definitions')
            ov(args: 1, argName: 'OVAL VARIABLES', longOpt: 'oval-variables', 'Path to file containing OVAL Variables')
            b(args: 1, argName: 'BMK-OR-DSC', longOpt: 'benchmark', 'Path to file containing assessment content, such as an XCCDF or DataStream Collection')
            dm(args: 1, argName: 'DATA-STREAM', longOpt: 'data-stream', 'Used only when the -b argument selects a <data-stream-collection> document for assessment, the -dm option selects the ID of the specific data-stream to assess')
            cl(args: 1, argName: 'CHECKLIST', longOpt: 'checklist', 'Used only when the -b argument selects a <data-stream-collection> document for assessment, the -cl option selects the ID of the specific checklist to assess')
            p(args: 1, argName: 'PROFILE', longOpt: 'profile', 'ID/Name of the specific profile to assess')
            bi(longOpt: 'benchmark-info', 'When used with -b, display information about the selected benchmark or datastream collection, such as a profile listing')
            sv('Schematron Validation for all Benchmarks. Can only run along with -bi')
            props(args: 1, argName: 'PROPERTIES-FILE', longOpt: 'properties', 'Location (absolute or relative to starting directory) of custom Assessor properties file')
            sessions(args: 1, argName: 'SESSIONS.PROPERTIES', longOpt: 'sessions', 'Location (absolute or relative to starting directory) of Sessions configuration file')
            test(longOpt: 'test', "Used in conjunction with the 'sessions' option, or with the default 'sessions.properties' file, test the validity of session configurations, reporting success or failure")
            // Takes two values split on '=', so each -D adds a name and a value to options.Ds as a
            // flat list. For example, -D a=1 -D b=2 gives [a, 1, b, 2], which the pair loops below
            // consume two at a time.
            D(args: 2, valueSeparator: '=', argName: 'property=value', 'Customize user properties or interactive values')
            rd(args: 1, argName: 'REPORTS-DIR', longOpt: 'reports-dir', 'Path to a directory specifying the location to which output reports are saved')
            rp(args: 1, argName: 'REPORT-PREFIX', longOpt: 'report-prefix', 'Override the default report name.  Timestamp information will be appended to the report prefix, except when the -nts option is included as well.')
            nts(longOpt: 'no-timestamp', 'Do not include the auto-generated timestamp as part of the report name.')
            nrf(longOpt: 'no-report-file', 'Do not generate an assessment report file.  This option is intended to be used in conjunction with the -u option.  If the -u option is not specified, the assessment results will be saved as a file regardless.')
            narf(longOpt: 'no-arf', 'Do not generate report results in Asset Reporting Format')
            html('Generate report results in HTML format')
            csv('Generate report results in CSV format')
            txt('Generate report results in plain-text format')
            json('Generate report results in JSON format')
            npr('Generate a JSON report showing results that did not pass (fail, error, unknown)')
            gui('The assessment is run by the GUI')
            u(args: 1, argName: 'REPORTS-URL', longOpt: 'url', 'Sends a HTTP POST with the Assessment Results XML to the specified URL')
            ui(longOpt: 'ignore-warnings', 'Ignore certificate warnings when POSTing results to a URL.')
            vdd(longOpt: 'vulnerability-definitions', 'Download the latest vulnerability definitions')
            q(longOpt: 'quiet', 'Quiet Mode: Disable assessment status output')
            nl(longOpt: 'no-logging', 'Disable all logging (Default log level is WARN)')
            v(longOpt: 'error', 'Configure log level to ERROR')
            vv(longOpt: 'warn', 'Configure log level to WARN')
            vvv(longOpt: 'info', 'Configure log level to INFO')
            vvvv(longOpt: 'debug', 'Configure log level to DEBUG')
            vvvvv(longOpt: 'trace', 'Configure log level to TRACE')
            vvvvvv(longOpt: 'all', 'Configure log level to ALL')
            e(args: 1, argName: 'FILE TO ENCRYPT', longOpt: 'encrypt', 'Full path to the a sessions.properties file or configuration.xml file to be encrypted, including the file name and its extension')
            ep(args: 1, argName: 'ENCRYPTION PASSWORD', longOpt: 'encryption-password', 'The password that will be used to encrypt a sessions.properties file or configuration.xml file')
            fp(args: 1, argName: 'FILE PASSWORD', longOpt: 'file-password', 'The password originally used to encrypt a sessions.properties file or configuration.xml file')
        }

        // Builds the table heading printed above the option list by cli.usage.
        StringWriter hdr = new StringWriter()
        hdr.println("---------------------------------------------------------------------------------------------------")
        hdr.println(" Options                                           Tip")
        hdr.println("---------------------------------------------------------------------------------------------------")

        cli.header = hdr.toString()
    }

    /**
     * Runs the whole command-line flow in a fixed order. Logging comes first, then properties,
     * then encryption and decryption, the quiet setting and integrity verification. Output
     * settings, the configuration and wrapper, the optional one-shot actions, sessions and
     * assessments follow. Every completed path exits the JVM.
     */
    void start(String... args) {
        initialize()

        // Starts each run without any leftover decrypted content.
        decryptedFile = null

        def options = cli.parse(args)
        if (options == null) {
            console.writeLine("Exit Code: " + ExitValues.EV_FAILURE.toString())
            System.exit(ExitValues.EV_FAILURE)
        }

        // Logging is set up before the logger is fetched and before anything is logged, so all
        // messages below use the configured level and rolling file.
        configureLogging(options)

        log = LoggerFactory.getLogger(Assessor)

        // The three subdirectories are fixed names under the jar directory, for example <jar
        // dir>/benchmarks.
        startingDir = new File(Utilities.instance.getJarDirectoryPath())
        benchmarksDir = new File(startingDir.absolutePath + File.separator + 'benchmarks')
        reportsDir = new File(startingDir.absolutePath + File.separator + 'reports')
        configDir = new File(startingDir.absolutePath + File.separator + 'config')

        // Returned as a list indexed 0 for title, 1 for build date and 2 for version.
        def info = Utilities.instance.getApplicationInformation()

        def title = info[0]
        def buildDate = info[1]
        def version = info[2]

        log.info("-----------------------------------------------------------------------------------------------------")
        log.info("\tWelcome to ${title}, ${version}; built on ${buildDate}")
        log.info("-----------------------------------------------------------------------------------------------------")
        log.info("  System user directory (Java) is ${System.getProperty("user.dir")}")
        log.info("  Default starting directory is ${startingDir.absolutePath}")
        log.info("  Default benchmarks directory is ${benchmarksDir.absolutePath}")
        log.info("  ${Assessor.protectionDomain.codeSource.location.path}")
        def runningInJar = Utilities.instance.isRunningInJar()
        log.info("  Assessor is ${runningInJar ? '' : 'NOT '}running in a jar...")
        log.info("-----------------------------------------------------------------------------------------------------")

        // Show usage text when -h or no options are given
        if (args.size() == 0 || options.h) {
            console.displayWelcome()
            verify()
            cli.usage()
            log.info("Exit Code: " + ExitValues.EV_SUCCESS.toString())
            console.writeLine("Exit Code: " + ExitValues.EV_SUCCESS.toString())
            System.exit(ExitValues.EV_SUCCESS)
        }

        // Defaults are always loaded from config/assessor-cli.properties first, so a custom -props
        // file is layered over them.
        def propsFilepath = Utilities.instance.getJarDirectoryPath() + File.separator + "config" + File.separator + "assessor-cli.properties"
        log.info("Loading default properties from ${propsFilepath}...")
        AssessorUtilities.instance.loadProperties(propsFilepath)

        // A custom properties path is tried as given, then relative to startingDir. If neither
        // exists, the run exits instead of continuing with defaults.
        if (options.props) {
            def f1 = new File(options.props)

            // If this file exists as a relative or absolute path then we'll load it on top of assessor-cli.properties
            if (f1.exists()) {
                log.info("Properties file ${options.props} exists, as is...")
                AssessorUtilities.instance.loadProperties(f1.absolutePath)
            } else {
                // If the file does not exist as-is, see if it exists in the starting directory...
                def filepath = startingDir.absolutePath + File.separator + options.props
                def f2 = new File(filepath)
                if (f2.exists()) {
                    log.info("Properties file ${options.props} exists, relative to starting directory...")
                    AssessorUtilities.instance.loadProperties(filepath)
                } else {
                    // Otherwise, this was a bad path, and we bail...
                    console.writeSelection("Unable to locate custom properties file '${options.props}'.  Exiting.")
                    log.error("Exit Code: " + ExitValues.EV_CANT_FIND_CUSTOM_PROPERTIES.toString())
                    console.writeSelection("Exit Code " + ExitValues.EV_CANT_FIND_CUSTOM_PROPERTIES.toString())
                    System.exit(ExitValues.EV_CANT_FIND_CUSTOM_PROPERTIES)
                }
            }
        } else {
            log.info("No custom properties specified, sticking with just the defaults...")
        }

        CsatDxlUtilities.instance.initialize()

        // Encryption mode needs both -e and -ep; giving only one exits with the missing-option
        // code. A successful encryption also exits, so this mode never reaches an assessment.
        if (options.e || options.ep) {
            if (options.e && options.ep) {
                File inputFile = new File(options.e)
                if (!inputFile.exists()) {
                    log.error("Invalid value for file to encrypt: ${options.e} does not exist.  Exiting.")
                    console.writeLine("Invalid value for file to encrypt: ${options.e} does not exist.  Exiting.")
                    log.error("Exit Code: " + ExitValues.EV_MISSING_ENCRYPTION_OPTION.toString())
                    console.writeLine("Exit Code: " + ExitValues.EV_MISSING_ENCRYPTION_OPTION.toString())
                    System.exit(ExitValues.EV_MISSING_ENCRYPTION_OPTION)
                }

                String password = options.ep

                // The output keeps the input's name with an enc_ prefix and is written into
                // configDir. For example, /tmp/sessions.properties becomes
                // config/enc_sessions.properties.
                def outputFileName = "enc_" + inputFile.getName()
                File outputFile = new File(configDir.absolutePath + File.separator + outputFileName)

                try {
                    Encrypter.encryptFile(inputFile, outputFile, password)
                    console.writeLine("The encrypted file '${outputFileName}' was created and saved to '${configDir}'")
                    log.info("Exit Code: " + ExitValues.EV_SUCCESS.toString())
                    console.writeLine("Exit Code: " + ExitValues.EV_SUCCESS.toString())
                    System.exit(ExitValues.EV_SUCCESS)
                } catch (Exception e) {
                    log.error("Could not encrypt file '${options.e}'.", e)
                    console.writeLine("ERROR:  Could not encrypt file '${options.e}'")
                    log.error("Exit Code: " + ExitValues.EV_FAILURE_ENCRYPTING_FILE.toString())
                    console.writeLine("Exit Code: " + ExitValues.EV_FAILURE_ENCRYPTING_FILE.toString())
                    System.exit(ExitValues.EV_FAILURE_ENCRYPTING_FILE)
                }
            } else {
                log.info("Option missing.  To encrypt a file, use the -e option in conjunction with the -ep option.")
                console.writeLine("Option missing.  To encrypt a file, use the -e option in conjunction with the -ep option.  Exiting.")
                log.error("Exit Code: " + ExitValues.EV_MISSING_ENCRYPTION_OPTION.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_MISSING_ENCRYPTION_OPTION.toString())
                System.exit(ExitValues.EV_MISSING_ENCRYPTION_OPTION)
            }
        }

        // When -fp is given with both -sessions and -cfg, the sessions file is the one decrypted.
        // The result is kept only in memory in decryptedFile, and any decryption failure exits the
        // process.
        if (options.fp) {
            String password = options.fp
            if (options.sessions) {
                File encryptedSessionsFile = new File(options.sessions)
                try {
                    decryptedFile = Encrypter.decryptFileToMemory(encryptedSessionsFile, password)
                } catch (Exception e) {
                    log.error("Could not decrypt sessions file '${options.sessions}'.", e)
                    console.writeLine("ERROR:  Could not decrypt sessions file '${options.sessions}'.  Ensure the file exists and the -fp option provides the same password you used to encrypt the file.  Exiting.")
                    log.error("Exit Code: " + ExitValues.EV_FAILURE_DECRYPTING_FILE.toString())
                    console.writeLine("Exit Code: " + ExitValues.EV_FAILURE_DECRYPTING_FILE.toString())
                    System.exit(ExitValues.EV_FAILURE_DECRYPTING_FILE)
                }
            } else if (options.cfg) {
                File encryptedConfigurationFile = new File(options.cfg)
                try {
                    decryptedFile = Encrypter.decryptFileToMemory(encryptedConfigurationFile, password)
                } catch (Exception e) {
                    log.error("Could not decrypt configuration file '${options.cfg}'.", e)
                    console.writeLine("ERROR:  Could not decrypt configuration file '${options.cfg}'.  Ensure the file exists and the -fp option provides the same password you used to encrypt the file.  Exiting.")
                    log.error("Exit Code: " + ExitValues.EV_FAILURE_DECRYPTING_FILE.toString())
                    console.writeLine("Exit Code: " + ExitValues.EV_FAILURE_DECRYPTING_FILE.toString())
                    System.exit(ExitValues.EV_FAILURE_DECRYPTING_FILE)
                }
            } else {
                log.info("Option missing.  The -fp option must be used in conjunction with the either the -cfg option or the -sessions option.")
                console.writeLine("Option missing.  The -fp option must be used in conjunction with the either the -cfg option or the -sessions option.  Exiting.")
                log.error("Exit Code: " + ExitValues.EV_MISSING_ENCRYPTION_OPTION.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_MISSING_ENCRYPTION_OPTION.toString())
                System.exit(ExitValues.EV_MISSING_ENCRYPTION_OPTION)
            }
        }

        // Quiet mode is resolved by an immediately invoked closure. An explicit -q wins, then the
        // quiet setting read from the -cfg file, and otherwise it is false.
        boolean quiet = {
            if (options.q) {
                return true
            }

            if (options.cfg) {
                return parseConfigurationForQuiet(options.cfg, options.sessions ? null : decryptedFile)
            }

            return false
        }()
        // Applied before the welcome banner and all later output so the whole run honours it.
        console.setQuiet(quiet)
        console.displayWelcome()

        // Runs before any content is loaded; an integrity failure ends the process here.
        verify()

        // Override default REPORTS directory, if specified
        if (options.rd) {
            def userReportsDir = new File(options.rd)

            if (userReportsDir.exists()) {
                reportsDir = userReportsDir
                console.writeLine("Configured report output directory to '${options.rd}'")
            } else {
                def absoluteRd = "${Utilities.instance.getJarDirectoryPath()}${File.separator}${options.rd}"
                userReportsDir = new File(absoluteRd)

                if (userReportsDir.exists()) {
                    reportsDir = userReportsDir
                    console.writeLine("Configured report output directory to '${options.rd}'")
                } else {
                    console.writeLine("Unable to configure report output directory to '${options.rd}'; Using default.")
                }
            }
        }

        // Use custom report naming prefix, if specified
        if (options.rp) {
            reportPrefix = options.rp
            console.writeLine("Configured report naming prefix to '${options.rp}'")
        }

        // Add any user-defined properties to our cache of properties
        if (options.Ds) {
            def ds = options.Ds
            if (ds.size() % 2 != 0) {
                console.writeLine("An error occurred parsing -D command-line options.  Please ensure all -D options ")
                console.writeLine("are formatted -D <property name>=<property value>")
                log.error("Exit Code: " + ExitValues.EV_ERROR_PARSING_USER_DEFINED_PROPERTIES.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_ERROR_PARSING_USER_DEFINED_PROPERTIES.toString())
                System.exit(ExitValues.EV_ERROR_PARSING_USER_DEFINED_PROPERTIES)
            } else {
                // Consumes the flat list two items at a time. For example, [a, 1, b, 2] adds a=1,
                // then b=2, then ends when the list is empty.
                while (ds.size() != 0) {
                    def first2 = ds.take(2)
                    AssessorUtilities.instance.addUserProperty(first2[0], first2[1])
                    ds = ds.drop(2)
                }
            }
        }

        // Option values are coerced with "as boolean", so absent flags become false. -u and the
        // report prefix are passed through unchanged, possibly null.
        initialAssessmentConfiguration = new AssessmentConfiguration(jd: Utilities.instance.getJarDirectoryFile(), d: startingDir,
                bd: benchmarksDir, dd: benchmarksDir, userProperties: AssessorUtilities.instance.userProperties, test: (options.test as boolean),
                rd: reportsDir, rp: reportPrefix, nts: (options.nts as boolean), u: options.u, ui: (options.ui as boolean), html: (options.html as boolean), csv: (options.csv as boolean),
                txt: (options.txt as boolean), json: (options.json as boolean), narf: (options.narf as boolean), nrf: (options.nrf as boolean), npr: (options.npr as boolean), gui: (options.gui as boolean),
                vdd: (options.vdd as boolean), scripts: Utilities.instance.getApplicationScriptsFile(), verbose: (options.lv as boolean), q: quiet)

        assessmentWrapper = new AssessmentWrapper(assessmentConfiguration: initialAssessmentConfiguration, console: console)

        // Download the latest vulnerability definitions, if requested
        if (options.vdd) {
            console.writeLine("Downloading latest Vulnerability Definitions.")
            console.writeLine("")

            new VulnerabilityDefinitionData(console: console).download(startingDir.canonicalPath)
        }

        // Write information on all available benchmarks/datastreams to a file
        if (options.bi && !options.b) {
            console.writeLine("")
            console.writeLine("Writing content information to 'benchmarks-info.txt'")

            def benchmarkMap = assessmentWrapper.collectBenchmarks()

            if (benchmarkMap.isEmpty()) {
                console.writeSelection("Unable to find valid assessment content.  Exiting.")
                log.error("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                System.exit(ExitValues.EV_INVALID_INTERACTIVE_SELECTION)
            }

            new File("benchmarks-info.txt").withWriter { w ->
                w.writeLine(console.welcome)
                w.writeLine("================================================================================")
                w.writeLine("Assessment Content Information")
                w.writeLine("================================================================================")
                w.writeLine("")
                w.writeLine("")

                // Each content entry writes its information lines followed by a separator line.
                benchmarkMap.keySet().each { idx ->
                    def assessmentContentInformation = benchmarkMap[idx].generateContentInformation()
                    assessmentContentInformation.each { l -> w.writeLine(l) }

                    w.writeLine("")
                    w.writeLine("--------------------------------------------------------------------------------")

                    // With -sv, content marked XCCDF is validated through its OVAL definitions
                    // file, found by a case-insensitive name search under the benchmarks
                    // directory. Content marked COLLECTION is validated directly.
                    if (options.sv) {
                        String assessmentFilePath = ""
                        AssessmentBase assessmentBase = benchmarkMap[idx]

                        if (assessmentBase.engine.parameters.get("XCCDF")) {
                            String ovalFilename = ""
                            def ovalFile = assessmentBase.engine.parameters.get("OVAL_DEF")
                            // Only the last key of the OVAL_DEF entries survives this loop, so
                            // that is the file name searched for.
                            for (entry in ovalFile.entrySet()) {
                                ovalFilename = entry.getKey()
                            }

                            assessmentBase.assessmentConfig.bd.eachFileRecurse(FileType.FILES) { f ->
                                if (f.name.equalsIgnoreCase(ovalFilename)) {
                                    assessmentFilePath = f.getCanonicalPath()
                                    // Returning from the closure ends only this file's iteration;
                                    // the recursive search goes on through the remaining files.
                                    return assessmentBase.validateSchematron(assessmentFilePath, false, assessmentBase.getTitle())
                                }
                            }
                        }

                        if (assessmentBase.engine.parameters.get("COLLECTION")) {
                            // This return leaves only the per-entry closure, so the loop moves on
                            // to the next content entry.
                            return assessmentBase.validateSchematron(assessmentBase.assessmentFile.canonicalPath, false, assessmentBase.getTitle())
                        }
                    }
                }
            }
        }

        if (options.l) {
            console.writeLine("Loading Benchmarks/Data-Stream Collections")
            assessmentWrapper.list()
        }

        // A configuration-driven run happens here and does not end the process; session loading
        // and the later steps still follow.
        if (options.cfg) {
            assessmentWrapper.assessUsingConfiguration(options.cfg, options.sessions ? null : decryptedFile)
        }

        // Sessions come from -sessions, the default sessions file or the decrypted bytes. The
        // in-memory copy is dropped straight afterwards because no later step reads it.
        def configs = Utilities.instance.loadSessionProperties(options, startingDir.absolutePath, decryptedFile)

        decryptedFile = null

        if (options.test) {
            assessmentWrapper.testConnections(configs)
        }

        def finalExitValue = ExitValues.EV_SUCCESS

        // Per-session assessments run only with -i, -b or -od. Otherwise the run exits with
        // success after the one-shot actions above, for example after -l alone.
        def keepGoing = (options.i || options.b || options.od)

        if (keepGoing) {
            def exitValues = []

            // Process Assessments Serially
            log.info("Processing Assessments Sequentially...")

            // Sessions are assessed one after another, and each exit value is collected in order.
            Integer assessmentCount = 0
            configs.each { s ->
                assessmentCount++
                console.writeLine("Started Assessment $assessmentCount/${configs.size()}")
                exitValues << startWithSession(options, s)
                console.writeLine("Finished Assessment $assessmentCount/${configs.size()}")
            }

            // Any non-success value makes the overall exit EV_FAILURE, and every assessment's
            // value is then printed with 1-based numbering. For example, results [success, X]
            // print "Assessment 1 Exit Value: success" and "Assessment 2 Exit Value: X".
            def nonsuccess = exitValues.findAll({ e -> e != ExitValues.EV_SUCCESS })
            if (nonsuccess.size() > 0) {
                finalExitValue = ExitValues.EV_FAILURE
                console.writeLine("")
                console.writeLine("--------------------------------------------------------------------------------")
                console.writeLine(" One or more Assessments could not successfully complete:")
                exitValues.eachWithIndex { ev, i ->
                    console.writeLine("- Assessment ${i + 1} Exit Value: ${ev}")
                }
                console.writeLine("--------------------------------------------------------------------------------")
                console.writeLine("")
            }
        }

        console.writeLine("Exiting; Exit Code: ${finalExitValue.toString()}")
        log.info("Exit Code: " + finalExitValue.toString())
        System.exit(finalExitValue)
    }

    /**
     * Returns whatever the session's disconnect returns; launchAssessment calls this from its
     * finally block.
     */
    def disconnectSession(def session) {
        console.writeLine("Disconnecting Session.")
        return session.disconnect()
    }

    /**
     * Picks the assessment path for one session. -i with -o prompts for OVAL definitions, and -i
     * alone prompts for content. Otherwise the assessment is built from -od or -b, with -od taking
     * precedence, plus the -dm, -cl, -p and -ov selections.
     */
    def startWithSession(options, sessionConfig) {
        if (options.i) {
            if (options.o) {
                return processInteractiveDefinitions(options, sessionConfig)
            }
            return processInteractive(options, sessionConfig)
        } else {
            def assessmentFactory = new AssessmentFactory(applicationDirectory: initialAssessmentConfiguration.jd, workingDirectory: initialAssessmentConfiguration.d)
            def contentPath = {
                if (options.od) {
                    console.writeSelection("Selected OVAL Definitions")
                    return options.od
                }
                return options.b
            }()
            def assessment = assessmentFactory.getAssessment(contentPath: contentPath, datastream: options.dm, checklist: options.cl, profile: options.p, variables: options.ov)
            if (assessment) {
                def rez = launchAssessment(assessment, sessionConfig, (options.bi as boolean))
                // Clears only the local parameter; the caller's session list is untouched.
                sessionConfig = null
                return rez
            } else {
                console.writeLine("Error: Could not find assessment file at ${contentPath}")
                log.error("Exit Code: " + ExitValues.EV_ERROR_PARSING_XML_NO_FILE.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_ERROR_PARSING_XML_NO_FILE.toString())
                // A missing content file ends the whole process, not just this session's
                // assessment.
                return System.exit(ExitValues.EV_ERROR_PARSING_XML_NO_FILE)
            }
        }
    }

    /**
     * Runs one assessment against one session. The steps go in order: clone the configuration,
     * pre-initialize and initialize, check restrictions, optionally only display information, then
     * connect, pre-evaluate, evaluate and always disconnect. It returns an exit value instead of
     * exiting, except in display-only mode.
     */
    int launchAssessment(AssessmentBase assessment, SessionConfig sessionConfig, boolean displayOnly = false) {
        // Each assessment gets its own clone of the initial configuration rather than the instance
        // shared by all sessions.
        assessment.assessmentConfig = initialAssessmentConfiguration.clone()

        assessment.console = console

        log.info("Performing pre-initialization steps...")
        assessment.preInitialize()

        log.info("Initializing Assessment...")
        assessment.initialize()

        log.info("Assessment File --> ${assessment.assessmentFile.canonicalPath}")

        // Get the restriction handler instance
        ICiscatRestrictions restriction = CiscatRestrictionsFactory.getRestrictionHandler()

        // Lite restrictions only allow Lite benchmarks
        if (restriction.isLite() && !restriction.isLiteBenchmark(assessment)) {
            log.warn(Constants.LITE_BENCHMARK_UNAVAILABLE)
            console.writeLine(Constants.LITE_BENCHMARK_UNAVAILABLE)
            return ExitValues.EV_LITE_UNACCEPTABLE_BENCHMARK
        }

        // Display-only mode (-bi with -b) prints the content information and exits the process
        // before any session is connected, so it never gets past the first session.
        if (displayOnly) {
            def assessmentContentInformation = assessment.generateContentInformation()
            assessmentContentInformation.each { l -> console.writeLine(l) }
            console.writeLine("")
            console.writeLine("Exiting; Exit Code: ${ExitValues.EV_SUCCESS}")
            System.exit(ExitValues.EV_SUCCESS)
        }

        log.info("Obtaining Session...")
        SessionUtilities sessionUtilities = new SessionUtilities(console: console)
        log.info("Initializing Session...")
        ISession session = sessionUtilities.initializeSession(sessionConfig)

        // Evaluation is wrapped so the session is disconnected in finally whether evaluation
        // succeeds or throws. Exceptions other than ExitCodeException still propagate after the
        // disconnect.
        int assessmentResult = {
            if (session) {
                int rez = 0
                try {
                    log.info("Performing Pre-Evaluation Steps...")
                    assessment.preEvaluate(session)
                    log.info("Launching Assessment...")
                    assessment.evaluate()
                    rez = ExitValues.EV_SUCCESS
                } catch (ExitCodeException e) {
                    log.info("Assessment Error, disconnecting session: " + e.message)
                    // The exception message must hold a decimal integer exit code; a non-numeric
                    // message would throw NumberFormatException from here.
                    rez = Integer.parseInt(e.message)
                } finally {
                    log.info("Assessment Complete; Disconnecting Session...")
                    disconnectSession(session)
                }
                return rez
            } else {
                // A null session yields the invalid-connection code without exiting, so later
                // sessions are still attempted.
                def msg = "Unable to connect session --> ${sessionConfig.user}@${sessionConfig.host}:${sessionConfig.port}."
                log.error(msg)
                console.writeLine("")
                console.writeLine(msg)
                console.writeLine("")
                return ExitValues.EV_INVALID_SESSION_CONNECTION
            }
        }()

        return assessmentResult
    }

    /**
     * Lists all collected content and reads a number. It then applies the data-stream, checklist
     * and profile choices before launching. Empty content or an out-of-range number exits the
     * process.
     */
    def processInteractive(options, sessionConfig) {
        console.writeLine("")
        console.writeLine("Loading Benchmarks/Data-Stream Collections")
        def benchmarkMap = assessmentWrapper.collectBenchmarks()

        if (benchmarkMap.isEmpty()) {
            console.writeSelection("Unable to find valid assessment content.  Exiting.")
            log.error("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
            console.writeLine("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
            System.exit(ExitValues.EV_INVALID_INTERACTIVE_SELECTION)
        }

        console.writeLine("")
        console.writeLine("Available Benchmarks/Data-Stream Collections:")
        for (idx in benchmarkMap.keySet()) {
            if ((benchmarkMap[idx].version != "") && (benchmarkMap[idx].version != null)) {
                // Numbers below 10 get a leading space so the entries line up. For example, 3
                // prints as " 3." and 12 prints as "12.".
                console.writeLine("${(idx < 10) ? " ${idx}" : idx}. ${benchmarkMap[idx].title} v${benchmarkMap[idx].version}")
            } else {
                console.writeLine("${(idx < 10) ? " ${idx}" : idx}. ${benchmarkMap[idx].title}")
            }
        }

        def b = console.readNumericInput(" > Select Content # (max ${benchmarkMap.size()}): ")

        // Accepted numbers run from 1 to the map's size and are then used directly as map keys.
        if ((b < 1) || (b > benchmarkMap.size())) {
            console.writeLine("Invalid Selection.  Exiting.")
            log.error("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
            console.writeLine("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
            System.exit(ExitValues.EV_INVALID_INTERACTIVE_SELECTION)
        }

        AssessmentBase assessment = benchmarkMap[b]

        console.writeSelection("Selected '${assessment.title}'")

        // Called before any data-stream, checklist or profile is selected on the chosen content.
        assessment.validateSignatureParametersSchema()

        processInteractiveDatastreamSelection(assessment)

        processInteractiveChecklistAndProfileSelection(assessment)

        return launchAssessment(assessment, sessionConfig)
    }

    /**
     * Interactive OVAL path: the user picks a definitions file and optionally a variables file,
     * then the assessment is launched.
     */
    def processInteractiveDefinitions(options, sessionConfig) {
        def definitionsMap = assessmentWrapper.collectDefinitions()

        console.writeLine("")
        console.writeLine("Available OVAL Definitions:")
        for (idx in definitionsMap.keySet()) {
            console.writeLine("${(idx < 10) ? " ${idx}" : idx}. ${definitionsMap[idx].assessmentFile.name}")
        }

        def b = console.readNumericInput(" > Select Content # (max ${definitionsMap.size()}): ")

        if ((b < 1) || (b > definitionsMap.size())) {
            console.writeLine("Invalid Selection.  Exiting.")
            log.error("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
            console.writeLine("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
            System.exit(ExitValues.EV_INVALID_INTERACTIVE_SELECTION)
        }

        AssessmentBase assessment = definitionsMap[b]

        console.writeLine("")
        console.writeLine("Selected ${assessment.assessmentFile.name} located at ${assessment.assessmentFile.canonicalPath}")

        def variablesMap = assessmentWrapper.collectVariables()

        if (variablesMap.size() > 0) {
            console.writeLine("")
            console.writeLine("Available OVAL Variables:")
            for (idx in variablesMap.keySet()) {
                console.writeLine("${idx}. ${variablesMap[idx].name}")
            }

            // Blank input leaves the assessment's variables unset; otherwise the chosen variables
            // file's canonical path is used.
            def v = console.readNumericInputAllowBlank(" > Select Variables # (or leave blank for none): ")
            if (v) {
                assessment.variables = variablesMap[v].canonicalPath
            }

            console.writeLine("")
        }


        return launchAssessment(assessment, sessionConfig)
    }

    /**
     * Prompts for a data stream only when there is more than one; otherwise index 0 is selected.
     */
    def processInteractiveDatastreamSelection(AssessmentBase assessment) {
        def datastreams = assessment.listDatastreams()

        if (datastreams.size() > 1) {
            console.writeLine("Data Streams:")
            datastreams.eachWithIndex { ds, i ->
                console.writeLine("${i + 1}. ${datastreams[i].datastreamIdentifier}")
            }
            def dsi = console.readNumericInput(" > Select Data Stream # (max ${datastreams.size()}): ")
            if ((dsi < 1) || (dsi > datastreams.size())) {
                console.writeLine("Invalid Selection.  Exiting.")
                log.error("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                System.exit(ExitValues.EV_INVALID_INTERACTIVE_SELECTION)
            }
            // Shifts the 1-based menu choice to the 0-based index. For example, choosing 2 selects
            // data stream index 1.
            return assessment.selectDatastream(dsi - 1)
        } else {
            return assessment.selectDatastream(0)
        }
    }

    /**
     * Selects a checklist and then a profile, each from a 1-based menu that is shown only when
     * there are several options. The profile list is read after the checklist choice. The chosen
     * profile is finally reported from the engine's selected data-stream and checklist chain.
     */
    def processInteractiveChecklistAndProfileSelection(AssessmentBase assessment) {
        def checklists = assessment.listChecklists()
        if (checklists.size() > 1) {
            console.writeLine("Checklists:")
            checklists.eachWithIndex { cl, i ->
                console.writeLine("${i + 1}. ${checklists[i].getTitle()}")
            }
            def chki = console.readNumericInput(" > Select Checklist # (max ${checklists.size()}): ")
            if ((chki < 1) || (chki > checklists.size())) {
                console.writeLine("Invalid Selection.  Exiting.")
                log.error("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                System.exit(ExitValues.EV_INVALID_INTERACTIVE_SELECTION)
            }
            assessment.selectChecklist(chki - 1)
        } else {
            assessment.selectChecklist(0)
        }

        def profiles = assessment.listProfiles()
        if (profiles.size() > 1) {
            console.writeLine("Profiles:")
            profiles.eachWithIndex { p, i ->
                console.writeLine("${i + 1}. ${profiles[i].title}")
            }
            def pi = console.readNumericInput(" > Select Profile # (max ${profiles.size()}): ")
            if ((pi < 1) || (pi > profiles.size())) {
                console.writeLine("Invalid Selection.  Exiting.")
                log.error("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                console.writeLine("Exit Code: " + ExitValues.EV_INVALID_INTERACTIVE_SELECTION.toString())
                System.exit(ExitValues.EV_INVALID_INTERACTIVE_SELECTION)
            }
            assessment.selectProfile(pi - 1)
        } else {
            assessment.selectProfile(0)
        }

        // Read back through the engine so the message reflects the selection actually applied.
        def sp = assessment.engine.getSelectedDatastream().getSelectedChecklist().getSelectedProfile()
        def msg = "Selected Profile '${sp.title}'"
        if (sp.extendsProfile) {
            msg += "\n--> Extends Profile '${sp.extendsProfile.title}'"
        }
        console.writeSelection(msg)
    }

    /**
     * Builds a minimal configuration with no report settings only to parse the configuration XML
     * and read its quiet flag. It runs before the real initial configuration exists, and it is
     * given the decrypted bytes when -fp decrypted the configuration file.
     */
    def parseConfigurationForQuiet(def configurationFilepath, def decryptedFile) {
        def assessmentConfiguration = new AssessmentConfiguration(jd: Utilities.instance.getJarDirectoryFile(), d: startingDir,
                bd: benchmarksDir, dd: benchmarksDir, userProperties: AssessorUtilities.instance.userProperties)

        def cba = new ConfigurationBasedAssessor(configurationFileOption: configurationFilepath, console: console, decryptedConfigFile: decryptedFile, initialWrapperConfig: assessmentConfiguration)
        cba.parseConfigurationXml()
        return cba.parseConfigurationForQuiet()
    }

    /**
     * Checks the integrity of the application libraries; any invalid entry ends the process with
     * the invalid-signature code.
     */
    def verify() {
        // Begin: Integrity verification of application libraries
        console.writeLine("Verifying application")
        console.writeLine("")

        def invalids = new Validator().verifyApplication()
        if (invalids.size() > 0) {
            console.writeLine("An error occurred verifying the integrity of application libraries:")
            // These entries are printed with println rather than through the console.
            invalids.each { i -> println("- ${i}") }
            console.writeLine("The Assessor will now exit.")
            log.error("Exit Code: " + ExitValues.EV_ERROR_INVALID_SIGNATURE.toString())
            console.writeLine("Exit Code: " + ExitValues.EV_ERROR_INVALID_SIGNATURE.toString())
            System.exit(ExitValues.EV_ERROR_INVALID_SIGNATURE)
        }
        // End: Integrity verification of application libraries
    }

    /**
     * Each verbosity flag calls configureLogLevel in this sequence, so the last matching call
     * wins. For example, -v with -vvvv ends at DEBUG. configureLogLevel ignores OFF, so -nl alone
     * installs no appender; it only suppresses the -D lookup and the WARN default.
     */
    def configureLogging(def options) {
        if (options.nl) {
            configureLogLevel("OFF")
        }

        if (options.v) {
            configureLogLevel("ERROR")
        }

        if (options.vv) {
            configureLogLevel("WARN")
        }

        if (options.vvv) {
            configureLogLevel("INFO")
        }

        if (options.vvvv) {
            configureLogLevel("DEBUG")
        }

        if (options.vvvvv) {
            configureLogLevel("TRACE")
        }

        if (options.vvvvvv) {
            configureLogLevel("ALL")
        }

        // If no logging levels are configured (so far), we'll parse the D-options for a log level
        def loggingConfigured = (options.nl || options.v || options.vv || options.vvv || options.vvvv || options.vvvvv || options.vvvvvv)
        if (!loggingConfigured) {
            if (options.Ds) {
                // Quickly gather up any additional specified properties (-Dxx=yy format)...
                def ds = options.Ds
                // Any problem here exits before log is assigned, so the error line is written only
                // if a logger already exists.
                if (ds.size() % 2 != 0) {
                    console.writeLine("An error occurred parsing -D command-line options.  Please ensure all -D options ")
                    console.writeLine("are formatted -D <property name>=<property value>")
                    // The logger is not created yet at this point
                    log?.error("Exit Code: " + ExitValues.EV_ERROR_PARSING_USER_DEFINED_PROPERTIES.toString())
                    console.writeLine("Exit Code: " + ExitValues.EV_ERROR_PARSING_USER_DEFINED_PROPERTIES.toString())
                    System.exit(ExitValues.EV_ERROR_PARSING_USER_DEFINED_PROPERTIES)
                } else {
                    while (ds.size() != 0) {
                        def first2 = ds.take(2)
                        if (first2[0] == "assessor.log.level") {
                            configureLogLevel(first2[1])
                            loggingConfigured = true
                        }
                        ds = ds.drop(2)
                    }
                }
            }

            if (!loggingConfigured) {
                configureLogLevel("WARN")
            }
        }
    }

    /**
     * Replaces the root logger's appenders with one rolling file appender at <jar
     * dir>/logs/assessor-cli.log and sets the root level. OFF skips all of this.
     */
    def configureLogLevel(def logLevel) {
        if (logLevel != "OFF") {
            LoggerContext lc = LoggerFactory.getILoggerFactory()
            Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME)

            def applicationPath = Utilities.instance.getJarDirectoryPath()

            // Detaching first means repeated calls from configureLogging replace the appender
            // instead of stacking duplicates.
            root.detachAndStopAllAppenders()

            // Pattern for the rolling file appender
            PatternLayoutEncoder ple = new PatternLayoutEncoder(
                    pattern: "%d{dd/MM/yyyy HH:mm:ss.SSS} %level %logger - %msg%n",
                    context: lc
            )
            ple.start()

            // The file rolls once it exceeds 35 * 1024 * 1024 = 36,700,160 bytes.
            SizeBasedTriggeringPolicy sbtp = new SizeBasedTriggeringPolicy(context: lc, maxFileSize: new FileSize(35 * 1024 * 1024))
            sbtp.start()

            RollingFileAppender appender = new RollingFileAppender(
                    name: "ROLLING",
                    context: lc,
                    append: true,
                    encoder: ple,
                    file: [applicationPath, "logs", "assessor-cli.log"].join(File.separator),
                    triggeringPolicy: sbtp)

            // Rolled files are named assessor-cli.1.log through assessor-cli.21.log. The policy
            // needs its parent appender set and must be started before the appender starts.
            FixedWindowRollingPolicy fwrp = new FixedWindowRollingPolicy(fileNamePattern: [applicationPath, "logs", "assessor-cli.%i.log"].join(File.separator), context: lc, minIndex: 1, maxIndex: 21, parent: appender)
            fwrp.start()
            appender.setRollingPolicy(fwrp)
            appender.start()
            // An unrecognised level string falls back to WARN.
            root.setLevel(Level.toLevel(logLevel, Level.WARN))
            root.addAppender(appender)
            root.setAdditive(true) /* set to true if root should log too */
        }
    }
}
