/*
 * One piece of assessment content and its run: the selections made on it, the session it is
 * evaluated on, and its results. preInitialize reads the OVAL variables, initialize applies the
 * -dm, -cl and -p selections, preEvaluate takes the session and resolves the selected rules, and
 * evaluate evaluates them, writes the summary and hands the results to the reports.
 */
package org.prirolio.wrapper.console

import com.helger.schematron.pure.SchematronResourcePure
import com.helger.schematron.svrl.SVRLHelper
import org.prirolio.assessor.intf.IConsole
import org.prirolio.engine.ContentEngine
import org.prirolio.engine.OvalEvaluator
import org.prirolio.exceptions.ExitCodeException
import org.prirolio.reports.ReportWriter
import org.prirolio.util.ExitValues
import org.prirolio.wrapper.AssessmentConfiguration

import javax.xml.crypto.AlgorithmMethod
import javax.xml.crypto.KeySelector
import javax.xml.crypto.KeySelectorException
import javax.xml.crypto.KeySelectorResult
import javax.xml.crypto.XMLCryptoContext
import javax.xml.crypto.dsig.XMLSignature
import javax.xml.crypto.dsig.keyinfo.KeyInfo
import javax.xml.crypto.dsig.keyinfo.KeyValue
import javax.xml.crypto.dsig.keyinfo.X509Data
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.stream.StreamSource
import java.security.cert.X509Certificate

/**
 * Callers run preInitialize, initialize, preEvaluate and evaluate in that order, because each
 * reads fields the earlier steps set. initialize prints a selectionError recorded by
 * preInitialize, preEvaluate refuses to run when one exists, and evaluate needs the session and
 * selectedRules that preEvaluate stores.
 */
class AssessmentBase {
    AssessmentConfiguration assessmentConfig
    IConsole console
    File assessmentFile
    String title
    String version
    def variables
    ContentEngine engine
    def datastreamOption, checklistOption, profileOption

    /**
     * Maps each variable id to its values from the OVAL variables file. It is reset on each
     * preInitialize and handed to every evaluator.
     */
    Map<String, List<String>> variableValues = [:]
    /**
     * Each failed lookup overwrites this, so only the last problem is kept. Any non-null value
     * makes preEvaluate throw.
     */
    String selectionError
    def session
    /**
     * One map per rule or definition, holding id, title, selected and either rule or definition.
     * preEvaluate builds it and evaluate consumes it.
     */
    List<Map> selectedRules

    def preInitialize() {
        variableValues = [:]
        if (variables) {
            // The variables path is resolved like content: as given, then under the working
            // folder, then the application folder, then its benchmarks folder.
            def f = new AssessmentFactory(applicationDirectory: assessmentConfig.jd, workingDirectory: assessmentConfig.d).resolve(variables)
            // A missing variables file does not stop the run here. The error is recorded, so
            // preEvaluate later refuses to evaluate.
            if (!f) {
                selectionError = "Unable to find OVAL variables file '${variables}'."
            } else {
                variableValues = OvalEvaluator.readVariables(f)
            }
        }
    }

    def initialize() {
        if (datastreamOption) {
            // The data stream, checklist and profile are applied in this order because
            // listChecklists and listProfiles read the engine's current selection. A failed
            // earlier match leaves whatever the engine had already selected for the later lookups.
            def i = listDatastreams().findIndexOf { it.datastreamIdentifier == datastreamOption }
            i < 0 ? (selectionError = "Data stream '${datastreamOption}' is not in ${assessmentFile.name}.") : selectDatastream(i)
        }
        if (checklistOption) {
            def i = listChecklists().findIndexOf { it.id == checklistOption }
            i < 0 ? (selectionError = "Checklist '${checklistOption}' is not in the selected data stream of ${assessmentFile.name}.") : selectChecklist(i)
        }
        if (profileOption) {
            // A profile matches by id or by title, so '-p L2' and '-p "Level 2"' both find it; the
            // first match wins.
            def i = listProfiles().findIndexOf { it.id == profileOption || it.title == profileOption }
            i < 0 ? (selectionError = "Profile '${profileOption}' is not in the selected checklist of ${assessmentFile.name}.") : selectProfile(i)
        }
        // writeSelection is used so the message shows even in quiet mode.
        if (selectionError) console.writeSelection(selectionError)
        // The title follows the checklist now selected. It keeps the title given at load when
        // there is no checklist, as with OVAL-only content.
        title = engine.selectedDatastream?.selectedChecklist?.title ?: title
    }

    List listDatastreams() {
        return engine.datastreams
    }

    def selectDatastream(int i) {
        return engine.selectDatastream(i)
    }

    List listChecklists() {
        // Returns an empty list instead of null when nothing is selected, so findIndexOf simply
        // gives -1.
        return engine.selectedDatastream?.checklists ?: []
    }

    def selectChecklist(int i) {
        return engine.selectChecklist(i)
    }

    List listProfiles() {
        return engine.selectedDatastream?.selectedChecklist?.profiles ?: []
    }

    def selectProfile(int i) {
        return engine.selectProfile(i)
    }

    /**
     * Describes the file and every data stream, checklist and profile in it, whatever is selected.
     * The GStrings are turned into Strings on return.
     */
    List<String> generateContentInformation() {
        def lines = ["Title: ${title}", "Version: ${version ?: ''}", "File: ${assessmentFile.canonicalPath}"]
        if (engine.definitionsOnly) {
            lines << "OVAL Definitions: ${engine.document.definitions.definition.size()}"
        }
        engine.datastreams.each { ds ->
            lines << "Data Stream: ${ds.datastreamIdentifier}"
            ds.checklists.each { cl ->
                lines << "  Checklist: ${cl.id} - ${cl.title}"
                cl.profiles.each { p -> lines << "    Profile: ${p.id} - ${p.title}" }
            }
        }
        return lines*.toString()
    }

    /** Checks a content file against the shipped Schematron rules and prints each failed assert. */
    boolean validateSchematron(String path, boolean verbose, String contentTitle) {
        // Loads the rules from the classpath and runs them on the file. Each failed assertion is
        // printed with its text and location.
        def schematron = SchematronResourcePure.fromClassPath("schematron/assessment-content.sch")
        def failures = SVRLHelper.getAllFailedAssertions(schematron.applySchematronValidationToSVRL(new StreamSource(new File(path))))
        failures.each { f ->
            console.writeSelection("Schematron validation failed for '${contentTitle}': ${f.text.trim()} (${f.location})")
        }
        // Failures always print through writeSelection; a pass is reported only in verbose mode.
        if (verbose && failures.isEmpty()) {
            console.writeLine("Schematron validation passed for '${contentTitle}'")
        }
        return failures.isEmpty()
    }

    /** Verifies an XML digital signature the content carries; content without one passes. */
    boolean validateSignatureParametersSchema() {
        def dbf = DocumentBuilderFactory.newInstance()
        // Namespace awareness is needed for getElementsByTagNameNS to find the signature element.
        dbf.namespaceAware = true
        def doc = dbf.newDocumentBuilder().parse(assessmentFile)
        def signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature")
        // Content without a signature counts as valid and prints nothing.
        if (signatures.length == 0) return true
        // Only the first Signature element is checked.
        def context = new DOMValidateContext(new KeyValueKeySelector(), signatures.item(0))
        // Registers every id or Id attribute as an XML ID, so the signature's same-document
        // references can be looked up during validation.
        def all = doc.getElementsByTagName("*")
        for (int i = 0; i < all.length; i++) {
            ["id", "Id"].each { if (all.item(i).hasAttribute(it)) context.setIdAttributeNS(all.item(i), null, it) }
        }
        boolean valid
        try {
            // Any exception during unmarshalling or validation, including a KeySelectorException
            // for a missing key, is reported as NOT valid and is not thrown on.
            valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)
        } catch (Exception e) {
            valid = false
        }
        console.writeSelection("The XML digital signature of '${title}' is ${valid ? 'valid' : 'NOT valid'}.")
        return valid
    }

    def preEvaluate(def session) {
        // ConfigurationBasedAssessor.run reads the exit value back from this exception's message,
        // here 14.
        if (selectionError) {
            throw new ExitCodeException(ExitValues.EV_INVALID_CONTENT_SELECTION)
        }
        this.session = session
        if (engine.definitionsOnly) {
            // For OVAL definitions content, every definition becomes a selected entry, keyed by
            // its id attribute.
            selectedRules = engine.document.definitions.definition.collect { d ->
                [id: d.@id.text(), title: d.metadata.title.text(), selected: true, definition: d.@id.text()]
            }
        } else {
            def benchmark = engine.selectedDatastream.selectedChecklist
            // Every rule is kept. selected is worked out against the chosen profile, so rules
            // outside it still appear in the results as notselected.
            selectedRules = benchmark.rules.collect { r ->
                [id: r.id, title: r.title, selected: r.isSelectedBy(benchmark.selectedProfile), rule: r]
            }
        }
    }

    def evaluate() {
        console.writeLine("Assessing '${title}'...")
        // Holds one OvalEvaluator per OVAL document: key '' for definitions-only content,
        // otherwise the rule's checkHref. Rules that share a document therefore share one
        // evaluator.
        def evaluators = [:]
        def start = new Date()
        def results = selectedRules.collect { entry ->
            String result
            // The result is chosen in this order: unselected gives notselected; a check system
            // other than OVAL gives unknown; an href that resolves to no document gives error;
            // otherwise the OVAL result goes through ruleResult.
            if (!entry.selected) {
                result = "notselected"
            } else if (engine.definitionsOnly) {
                def evaluator = evaluators.computeIfAbsent("") { new OvalEvaluator(engine.document, session, variableValues) }
                result = ruleResult(evaluator.evaluateDefinition(entry.definition))
            } else if (entry.rule.checkSystem != ContentEngine.OVAL_SYSTEM) {
                result = "unknown"
            } else {
                def document = engine.selectedDatastream.ovalResolver(entry.rule.checkHref)
                result = document == null ? "error" : ruleResult(evaluators.computeIfAbsent(entry.rule.checkHref) {
                    new OvalEvaluator(document, session, variableValues)
                }.evaluateDefinition(entry.rule.checkName))
            }
            console.writeLine("  ${entry.title} ... ${result}")
            [id: entry.id, title: entry.title, result: result]
        }
        // Counts only these five results. Any other string that ruleResult passes through is
        // counted in none of them.
        def counts = ["pass", "fail", "error", "unknown", "notselected"].collectEntries { r -> [(r): results.count { it.result == r }] }
        def scored = counts.pass + counts.fail
        // The score is passes over passes plus fails, rounded half-up to two places. For example,
        // 2 pass and 1 fail gives 200.0/3, which rounds to 66.67, and no pass or fail at all gives
        // 0. Error, unknown and notselected results never change it.
        def score = scored ? (counts.pass * 100.0 / scored).setScale(2, BigDecimal.ROUND_HALF_UP) : 0.00
        console.writeLine("Total Pass: ${counts.pass}, Fail: ${counts.fail}, Error: ${counts.error}, Unknown: ${counts.unknown}, Not Selected: ${counts.notselected}")
        console.writeLine("Score: ${score}%")
        // Reports are written after the summary lines. Their start and end times span the rule
        // evaluations.
        new ReportWriter(assessment: this, results: results, counts: counts, score: score, startTime: start, endTime: new Date()).write()
        return results
    }

    /**
     * Maps OVAL true to pass and false to fail; any other definition result is passed on as it is.
     */
    static String ruleResult(String definitionResult) {
        switch (definitionResult) {
            case OvalEvaluator.TRUE: return "pass"
            case OvalEvaluator.FALSE: return "fail"
            default: return definitionResult
        }
    }
}

/** Takes the verifying key from the signature's own KeyValue or X509Data. */
class KeyValueKeySelector extends KeySelector {
    KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
        // Uses the first KeyInfo item that yields a key: a KeyValue's public key, or the public
        // key of the first X509Certificate inside an X509Data.
        def key = keyInfo?.content?.findResult { item ->
            item instanceof KeyValue ? item.publicKey : item instanceof X509Data ? item.content.find { it instanceof X509Certificate }?.publicKey : null
        }
        // Throwing here makes validation fail, and validateSignatureParametersSchema then reports
        // NOT valid.
        if (!key) throw new KeySelectorException("No key in the signature's KeyInfo")
        // A closure coerced to KeySelectorResult; its getKey returns the chosen key.
        return { -> key } as KeySelectorResult
    }
}
