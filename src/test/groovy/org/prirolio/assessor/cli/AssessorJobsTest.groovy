/*
 * The jobs of the command line, each run as a user runs it, on content written for the test.
 */
package org.prirolio.assessor.cli

import com.sun.net.httpserver.HttpServer
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import org.junit.Test

/**
 * Each test calls cli.run with arguments, and optionally standard input, then checks the exit code
 * and output it returns. cli.content prepares content files beforehand, and its optional map gives
 * text to replace.
 */
class AssessorJobsTest {
    CliTestSupport cli = new CliTestSupport()

    @Test
    void helpLoggingPropertiesAndQuiet() {
        // -h prints usage and exits 0; running with no arguments also exits 0.
        def help = cli.run(["-h"])
        assert help.exit == 0 && help.out.contains("--benchmark")
        assert cli.run([]).exit == 0
        assert cli.run(["-props", "missing.properties"]).exit == 2
        new File(cli.app, "my.properties").text = "x=1\n"
        // -vvv makes INFO lines reach logs/assessor-cli.log, and -rp sets a report prefix that the
        // output confirms.
        def run = cli.run(["-vvv", "-props", "my.properties", "-D", "a=1", "-rd", "reports", "-rp", "pre"])
        assert run.exit == 0 && run.out.contains("Configured report naming prefix to 'pre'")
        assert new File(cli.app, "logs/assessor-cli.log").text.contains(" INFO ")
        // -q hides status lines such as the verification message.
        assert !cli.run(["-q", "-l"]).out.contains("Verifying application")
    }

    @Test
    void benchmarkWithExtendedProfileWritesEveryFormat() {
        cli.content("mine.xml"); cli.content("mine-oval.xml")
        // With -rp run1 and -nts, the reports are named run1 plus their extension, with no
        // timestamp. -npr adds a NonPassing report, which must not list the passing rule.
        def run = cli.run(["-b", "mine.xml", "-p", "L2", "-html", "-csv", "-txt", "-json", "-npr", "-rp", "run1", "-nts"])
        assert run.exit == 0
        // Under L2, 'Other line' is evaluated and fails; under L1, checked below, it is
        // notselected. Together the runs cover all four outcomes.
        ["Root login off ... pass", "Other line ... fail", "Unsupported ... unknown", "Not selected ... notselected"].each { assert run.out.contains(it) }
        def reports = new File(cli.app, "reports")
        assert new File(reports, "run1.xml").text.contains("asset-report-collection")
        assert new File(reports, "run1.csv").text.contains('"r_fail","Other line","fail"')
        assert new File(reports, "run1.html").text.contains("<td>fail</td>")
        assert new File(reports, "run1.txt").text.contains("fail         r_fail")
        assert new File(reports, "run1.json").text.contains('"result": "notselected"')
        assert !new File(reports, "run1-NonPassing.json").text.contains("r_pass")
        assert cli.run(["-b", "mine.xml", "-p", "L1", "-narf"]).out.contains("Other line ... notselected")
        // Without -rp and -nts, the report name ends with -mine-, an eight-digit date, T, a
        // six-digit time and Z.
        assert reports.listFiles().find { it.name ==~ /.+-mine-\d{8}T\d{6}Z\.xml/ }.text.startsWith("<?xml")
    }

    @Test
    void liteAssessesListedBenchmarkAndRefusesOthers() {
        cli.content("mine.xml"); cli.content("mine-oval.xml")
        // other.xml is mine.xml with its Lite_Linux text replaced by Other, so the Lite check
        // refuses it.
        cli.content("mine.xml", "other.xml", ["Lite_Linux": "Other"])
        new File(cli.app, "license").mkdirs()
        // A made-up licence fails verification, so the run is limited to Lite content.
        new File(cli.app, "license/license.xml").text = "<license key='made-up'/>"
        def refused = cli.run(["-b", "other.xml"])
        assert refused.out.contains("could not be verified") && refused.out.contains("not available without a license")
        // The refused assessment reports exit value 8, while the process itself exits 1.
        assert refused.exit == 1 && refused.out.contains("Exit Value: 8")
        assert cli.run(["-b", "mine.xml"]).exit == 0
    }

    @Test
    void dataStreamChecklistAndDefinitionsWithVariables() {
        cli.content("collection.xml")
        // -dm picks data stream DS2, -cl picks a checklist in it by id, and -p picks profile P in
        // that checklist.
        def run = cli.run(["-b", "collection.xml", "-dm", "DS2", "-cl", "xccdf_org.prirolio_benchmark_Lite_Unix_Common", "-p", "P"])
        assert run.exit == 0 && run.out.contains("C2 rule ... fail")
        // An unknown data stream is reported by name.
        assert cli.run(["-b", "collection.xml", "-dm", "DS9"]).out.contains("Data stream 'DS9' is not in")
        cli.content("defs.xml")
        // The FILE text in vars.xml is replaced, so only the variable value decides whether the
        // same definition passes (sshd) or fails (other).
        cli.content("vars.xml", "vars.xml", ["FILE": "sshd"])
        assert cli.run(["-od", "defs.xml", "-ov", "vars.xml"]).out.contains("Root login set to no ... pass")
        cli.content("vars.xml", "vars.xml", ["FILE": "other"])
        assert cli.run(["-od", "defs.xml", "-ov", "vars.xml"]).out.contains("Root login set to no ... fail")
    }

    @Test
    void listInformationSchematronAndInteractive() {
        // Listing with no content still exits 0.
        assert cli.run(["-l"]).exit == 0
        cli.content("mine.xml"); cli.content("mine-oval.xml"); cli.content("collection.xml")
        def list = cli.run(["-l", "-lv"]).out
        // Only benchmark files are numbered: collection.xml is 1 and mine.xml is 2, because
        // mine-oval.xml has an oval_definitions root.
        assert list.contains(" 2. Mine Benchmark v1.0 (mine.xml)") && list.contains("Profile: L2 - Level 2")
        // Pointing a criterion at test 8 makes Schematron validation with -sv report a reference
        // to a test that does not exist.
        cli.content("mine-oval.xml", "mine-oval.xml", ['test_ref="oval:m:tst:4"': 'test_ref="oval:m:tst:8"'])
        assert cli.run(["-bi", "-sv"]).out.contains("Criterion test_ref oval:m:tst:8 names no test")
        // -bi without -b writes information on every benchmark to benchmarks-info.txt.
        assert new File(cli.app, "benchmarks-info.txt").text.contains("Checklist: xccdf_org.prirolio_benchmark_Lite_Unix_Common - Checklist Two")
        def info = cli.run(["-bi", "-b", "mine.xml"])
        assert info.exit == 0 && info.out.contains("Profile: L1 - Level 1")
        // A content path that resolves to no file gives exit 5.
        assert cli.run(["-b", "none.xml"]).exit == 5
        // Each line of standard input answers one numbered prompt in turn.
        def interactive = cli.run(["-i"], "1\n2\n2\n1\n")
        assert interactive.out.contains("Selected Profile 'P Two'") && interactive.out.contains("C2 rule ... fail")
        assert cli.run(["-i"], "2\n2\n").out.contains("--> Extends Profile 'Level 1'")
        // A number outside the choices offered, 7 here or 0 below, ends with exit 6.
        assert cli.run(["-i"], "7\n").exit == 6
        assert cli.run(["-i"], "1\n0\n").exit == 6
    }

    @Test
    void sessionsOverLocalAndSsh() {
        // An embedded SSH server that accepts only tester/pw and runs commands as local processes.
        def sshd = SshServer.setUpDefaultServer()
        sshd.host = "127.0.0.1"
        // Port 0 asks the operating system for a free port, which is read back later through
        // sshd.port.
        sshd.port = 0
        sshd.keyPairProvider = new SimpleGeneratorHostKeyProvider()
        sshd.passwordAuthenticator = { user, password, session -> user == "tester" && password == "pw" }
        sshd.commandFactory = new ProcessShellCommandFactory()
        sshd.start()
        try {
            def sessions = new File(cli.app, "sessions.properties")
            // Three sessions: a local one; SSH to the test server, with its type written in
            // capitals to exercise case-insensitive matching; and SSH to port 1, which is expected
            // to fail.
            sessions.text = "session.a.type=local\nsession.b.type=SSH\nsession.b.host=127.0.0.1\nsession.b.port=${sshd.port}\n" +
                    "session.b.user=tester\nsession.b.cred=pw\nsession.c.type=ssh\nsession.c.host=127.0.0.1\nsession.c.port=1\nsession.c.user=x\nsession.c.cred=y\n"
            def run = cli.run(["-sessions", "sessions.properties", "-test"]).out
            assert run.contains("(local): Connection successful")
            assert run.contains("(tester@127.0.0.1:${sshd.port}): Connection successful")
            assert run.contains("(x@127.0.0.1:1): Connection FAILED")
            cli.content("mine.xml"); cli.content("mine-oval.xml")
            def assessed = cli.run(["-sessions", "sessions.properties", "-b", "mine.xml", "-p", "L2"])
            // The benchmark runs on every session. Both working sessions pass, and the failing one
            // adds exit value 7.
            assert assessed.out.count("Root login off ... pass") == 2 && assessed.out.contains("Exit Value: 7")
            // A sessions file that cannot be found gives exit 3.
            assert cli.run(["-sessions", "nothing.properties", "-test"]).exit == 3
        } finally {
            sshd.stop()
        }
    }

    @Test
    void encryptedSessionsAndConfiguration() {
        def sessions = new File(cli.app, "plain.properties")
        sessions.text = "session.a.type=local\nsession.b.type=local\n"
        // -e without -ep gives exit 9. With -ep, the file is written under config/ with an enc_
        // prefix and no readable session text.
        assert cli.run(["-e", sessions.path]).exit == 9
        assert cli.run(["-e", sessions.path, "-ep", "secret"]).exit == 0
        def encrypted = new File(cli.app, "config/enc_plain.properties")
        assert !encrypted.text.contains("session")
        // -fp decrypts the sessions file for the run; a wrong passphrase gives exit 11.
        assert cli.run(["-sessions", encrypted.path, "-fp", "secret", "-test"]).out.contains("Session 2 (local): Connection successful")
        assert cli.run(["-sessions", encrypted.path, "-fp", "wrong", "-test"]).exit == 11
        cli.content("mine.xml"); cli.content("mine-oval.xml")
        def config = new File(cli.app, "my-config.xml")
        // The benchmark path is relative and resolves under the application folder.
        config.text = '<configuration><sessions><session name="l"><type>local</type></session></sessions><assessments><benchmark path="benchmarks/mine.xml"/></assessments></configuration>'
        assert cli.run(["-sessions", encrypted.path, "-fp", "secret", "-cfg", config.path]).out.contains("Root login off ... pass")
    }

    @Test
    void configurationRunsEachAssessmentAndIsQuiet() {
        cli.content("mine.xml"); cli.content("mine-oval.xml"); cli.content("collection.xml")
        def config = new File(cli.app, "my-config.xml")
        // The quiet attribute first holds QUIET, which is not 'true', so status lines still show.
        // Replacing it with true hides them, and the rule results too.
        config.text = """<configuration quiet="QUIET"><sessions><session name="local"><type>local</type></session></sessions>
            <assessments><benchmark path="benchmarks/mine.xml" profile="L2"/><benchmark path="benchmarks/collection.xml"/></assessments></configuration>"""
        def run = cli.run(["-cfg", "my-config.xml"])
        assert run.out.contains("Other line ... fail") && run.out.contains("C1 rule ... pass")
        // Each of the two assessments writes one report.
        assert new File(cli.app, "reports").list().size() == 2
        config.text = config.text.replace("QUIET", "true")
        def quiet = cli.run(["-cfg", config.path])
        assert !quiet.out.contains("Verifying application") && !quiet.out.contains("Other line")
        // A configuration file that cannot be found gives exit 16.
        assert cli.run(["-cfg", "absent.xml"]).exit == 16
    }

    @Test
    void resultsPostedToUrlAndDefinitionsDownloaded() {
        def received = []
        // A local HTTP server on a free port records each request body and answers every request
        // with defs.xml. It serves both the posted results and the feed download.
        def server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received << exchange.requestBody.text
            def body = cli.getClass().getResource("/content/defs.xml").bytes
            exchange.sendResponseHeaders(200, body.length)
            exchange.responseBody.withStream { it.write(body) }
        }
        server.start()
        try {
            def base = "http://127.0.0.1:${server.address.port}"
            cli.content("mine.xml"); cli.content("mine-oval.xml")
            // -u posts the results to the server, and -nrf writes no report files.
            assert cli.run(["-b", "mine.xml", "-u", "${base}/results".toString(), "-nrf"]).exit == 0
            assert received[0].contains("<result>pass</result>") && new File(cli.app, "reports").list().size() == 0
            // -D sets vdd.feed.url so that -vdd downloads from the test server. The file is saved
            // under benchmarks with the URL's last path segment as its name.
            def download = cli.run(["-vdd", "-D", "vdd.feed.url=${base}/feed/defs-feed.xml".toString()])
            assert download.out.contains("Vulnerability definitions saved to")
            assert new File(cli.app, "benchmarks/defs-feed.xml").text.contains("oval:d:def:1")
        } finally {
            server.stop(0)
        }
        // Once the server has stopped, posting to port 1 fails and the process exits 1, but the
        // report file is still written.
        def failed = cli.run(["-b", "mine.xml", "-u", "http://127.0.0.1:1/results"])
        assert failed.exit == 1 && failed.out.contains("Could not POST the results") && new File(cli.app, "reports").list().size() == 1
        // With no feed URL given by -D, the download is expected to fail and say so.
        assert cli.run(["-vdd"]).out.contains("Unable to download vulnerability definitions")
    }
}
