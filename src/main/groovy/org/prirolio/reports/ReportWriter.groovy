/*
 * Writes the results of one assessment: the ARF XML (or with -narf the XCCDF results XML) and the
 * HTML, CSV, text, JSON and non-passing JSON formats that the options ask for, all from the same
 * results, named <prefix>-<time stamp> in the reports folder. With -u the results XML is POSTed to
 * the URL, and with -nrf as well no file is written.
 */
package org.prirolio.reports

import groovy.json.JsonOutput
import groovy.xml.MarkupBuilder
import groovy.xml.XmlUtil
import org.prirolio.exceptions.ExitCodeException
import org.prirolio.util.ExitValues

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import java.security.cert.X509Certificate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Given the assessment, result rows, counts, score and times, write builds the results XML once
 * and uses it for both the files and the POST; every other format reads the same fields.
 */
class ReportWriter {
    static final String XCCDF_NS = "http://checklists.nist.gov/xccdf/1.2"
    static final String ARF_NS = "http://scap.nist.gov/schema/asset-reporting-format/1.1"

    def assessment
    /**
     * Each row is read for its id, title and result.
     */
    List<Map> results
    Map counts
    def score
    Date startTime, endTime

    String getHost() {
        return assessment.session.host
    }

    String getBenchmarkId() {
        // Falls back to the assessed file's name when no checklist is selected, as for OVAL
        // definitions content.
        return assessment.engine.selectedDatastream?.selectedChecklist?.id ?: assessment.assessmentFile.name
    }

    String getProfileId() {
        // Empty when there is no profile, so the XML leaves out the profile element.
        return assessment.engine.selectedDatastream?.selectedChecklist?.selectedProfile?.id ?: ""
    }

    static String utc(Date date, String pattern) {
        // Formats in UTC whatever the local time zone is.
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(date.toInstant())
    }

    String reportName() {
        def config = assessment.assessmentConfig
        // rp wins; otherwise host and file name without a trailing .xml, so host "web1" and file
        // "bench.xml" give "web1-bench".
        def prefix = config.rp ?: "${host}-${assessment.assessmentFile.name.replaceFirst(/\.xml$/, '')}"
        // With nts no time stamp is added; otherwise the end time follows in UTC.
        return config.nts ? prefix : "${prefix}-${utc(endTime, "yyyyMMdd'T'HHmmss'Z'")}"
    }

    String testResultXml(MarkupBuilder xml) {
        def time = { Date d -> utc(d, "yyyy-MM-dd'T'HH:mm:ss'Z'") }
        // Every character other than word characters, dots and hyphens becomes an underscore, so
        // "a b/c" gives "a_b_c".
        xml.TestResult(xmlns: XCCDF_NS, id: "xccdf_org.prirolio_testresult_${benchmarkId.replaceAll(/[^\w.-]/, '_')}",
                'start-time': time(startTime), 'end-time': time(endTime)) {
            benchmark(id: benchmarkId, href: assessment.assessmentFile.name)
            title(assessment.title)
            if (profileId) profile(idref: profileId)
            target(host)
            // Every rule-result carries the end time rather than a time of its own.
            results.each { r ->
                'rule-result'(idref: r.id, time: time(endTime)) { result(r.result) }
            }
            // Built through xml explicitly, with the score field as the element's text.
            xml.score(system: "urn:xccdf:scoring:default", maximum: "100", score)
        }
    }

    String resultsXml() {
        def writer = new StringWriter()
        def xml = new MarkupBuilder(writer)
        // With narf the bare TestResult is written; otherwise it is wrapped in an ARF collection
        // as report xccdf1.
        if (assessment.assessmentConfig.narf) {
            testResultXml(xml)
        } else {
            xml.'arf:asset-report-collection'('xmlns:arf': ARF_NS) {
                'arf:reports' {
                    'arf:report'(id: "xccdf1") { 'arf:content' { testResultXml(xml) } }
                }
            }
        }
        // Reparses and reformats the built markup, adding an XML declaration to the returned
        // string.
        return XmlUtil.serialize(writer.toString())
    }

    String html() {
        def writer = new StringWriter()
        new MarkupBuilder(writer).html {
            head { title("Assessment Report: ${assessment.title}") }
            body {
                h1(assessment.title)
                p("Target: ${host}; Profile: ${profileId}; Score: ${score}%")
                table(border: "1") {
                    tr { th("Rule"); th("Title"); th("Result") }
                    results.each { r -> tr { td(r.id); td(r.title); td(r.result) } }
                }
            }
        }
        return writer.toString()
    }

    String csv() {
        // Quotes every field and doubles embedded quotes, so commas and quotes in titles keep the
        // columns intact; null becomes an empty field.
        def quote = { String s -> '"' + (s ?: "").replace('"', '""') + '"' }
        return (["Rule,Title,Result"] + results.collect { r -> [r.id, r.title, r.result].collect(quote).join(",") }).join("\n") + "\n"
    }

    String text() {
        def lines = ["Assessment Report: ${assessment.title}", "Target: ${host}", "Profile: ${profileId}", ""]
        // The result is padded to 12 characters so the rule ids line up.
        lines += results.collect { r -> "${r.result.padRight(12)} ${r.id} - ${r.title}" }
        lines += ["", "Pass: ${counts.pass}, Fail: ${counts.fail}, Error: ${counts.error}, Unknown: ${counts.unknown}, Not Selected: ${counts.notselected}", "Score: ${score}%"]
        return lines.join("\n") + "\n"
    }

    String json(List<Map> rows) {
        return JsonOutput.prettyPrint(JsonOutput.toJson([benchmark: benchmarkId, title: assessment.title, profile: profileId, target: host,
                                                          score: score, summary: counts, results: rows]))
    }

    def write() {
        def config = assessment.assessmentConfig
        // Built once, then used both for the file and for the POST.
        def xml = resultsXml()
        // Files are skipped only when both u and nrf are set; nrf alone still writes them.
        if (!(config.u && config.nrf)) {
            writeFiles(config, xml)
        }
        if (config.u) {
            post(config.u, xml, config.ui)
        }
    }

    def writeFiles(def config, String xml) {
        def name = reportName()
        // The XML report is always written; the other formats depend on their options.
        def files = [(name + ".xml"): xml]
        if (config.html) files[name + ".html"] = html()
        if (config.csv) files[name + ".csv"] = csv()
        if (config.txt) files[name + ".txt"] = text()
        if (config.json) files[name + ".json"] = json(results)
        // Keeps fail, error and unknown rows; pass, notselected and every other result are left
        // out.
        if (config.npr) files[name + "-NonPassing.json"] = json(results.findAll { it.result in ["fail", "error", "unknown"] })
        try {
            // The mkdirs result is not checked; a folder that cannot be created surfaces as an
            // IOException on the first write.
            config.rd.mkdirs()
            // Files are written one by one; a failure partway leaves the earlier files in place
            // and ends the run with the report-writing exit code.
            files.each { fileName, content ->
                def f = new File(config.rd, fileName)
                f.setText(content, "UTF-8")
                assessment.console.writeLine("Report written to ${f.canonicalPath}")
            }
        } catch (IOException e) {
            assessment.console.writeSelection("ERROR: Could not write the reports to ${config.rd}: ${e.message}")
            throw new ExitCodeException(ExitValues.EV_ERROR_WRITING_REPORT)
        }
    }

    def post(String url, String xml, boolean ignoreCertificates) {
        try {
            def connection = (HttpURLConnection) new URL(url).openConnection()
            // With ui set and an HTTPS URL, the connection accepts any certificate and any host
            // name.
            if (ignoreCertificates && connection instanceof HttpsURLConnection) {
                def trustAll = [getAcceptedIssuers: { -> new X509Certificate[0] }, checkClientTrusted: { a, b -> },
                                checkServerTrusted: { a, b -> }] as X509TrustManager
                def context = SSLContext.getInstance("TLS")
                context.init(null, [trustAll] as TrustManager[], null)
                connection.SSLSocketFactory = context.socketFactory
                connection.hostnameVerifier = { h, s -> true }
            }
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
            connection.outputStream.withStream { it.write(xml.getBytes("UTF-8")) }
            // Reading the status sends the request and waits for the response.
            int status = connection.responseCode
            assessment.console.writeLine("POSTed the results to ${url}; HTTP status ${status}")
            // Any status of 300 or more, redirects included, counts as a failure and, like a
            // connection error, ends with the posting exit code.
            if (status >= 300) throw new IOException("HTTP status ${status}")
        } catch (IOException e) {
            assessment.console.writeSelection("ERROR: Could not POST the results to ${url}: ${e.message}")
            throw new ExitCodeException(ExitValues.EV_ERROR_POSTING_REPORT)
        }
    }
}
