/*
 * The OVAL rules that rule results rest on: criteria operators with negate and extend_definition,
 * check and check_existence over several items, file existence, and a variable with no value.
 */
package org.prirolio.engine

import groovy.xml.XmlSlurper
import org.junit.Test

/**
 * Builds a small OVAL definitions document in memory and checks the results OvalEvaluator gives
 * for tests and definitions placed in it. Each test method passes its own test and definition XML
 * to evaluator, which wraps them around fixed objects and one state, and backs file reads with
 * FILES. A method then asserts all its results in one list comparison, so one mismatch shows the
 * whole list. Each method builds a new evaluator, so no state carries between them.
 */
class OvalEvaluatorTest {

    /**
     * The only readable file: /etc/gone is absent, so readFile yields null for it. The two Port
     * lines give o:ports two items, capturing 22 and 2222.
     */
    static final Map FILES = ["/etc/ports": "Port 22\nPort 2222\n"]

    static OvalEvaluator evaluator(String definitions, String tests) {
        // The doubled backslashes give the pattern ^Port\s+(\d+) in the XML; o:var refers to
        // v:none, which no variable element in the document defines.
        def document = new XmlSlurper().parseText("""<oval_definitions xmlns="http://oval.mitre.org/XMLSchema/oval-definitions-5"
            xmlns:ind="http://oval.mitre.org/XMLSchema/oval-definitions-5#independent" xmlns:unix="http://oval.mitre.org/XMLSchema/oval-definitions-5#unix">
          <definitions>${definitions}</definitions><tests>${tests}</tests>
          <objects>
            <ind:textfilecontent54_object id="o:ports"><ind:filepath>/etc/ports</ind:filepath><ind:pattern operation="pattern match">^Port\\s+(\\d+)</ind:pattern></ind:textfilecontent54_object>
            <unix:file_object id="o:here"><unix:filepath>/etc/ports</unix:filepath></unix:file_object>
            <unix:file_object id="o:gone"><unix:filepath>/etc/gone</unix:filepath></unix:file_object>
            <unix:file_object id="o:var"><unix:filepath var_ref="v:none"/></unix:file_object>
          </objects>
          <states><ind:textfilecontent54_state id="s:22"><ind:subexpression>22</ind:subexpression></ind:textfilecontent54_state></states>
        </oval_definitions>""")
        def session = [readFile: { String path -> FILES[path] }, family: "unix"]
        return new OvalEvaluator(document, session, [:])
    }

    static String test(String id, String type, String object, String attributes = "", String state = "") {
        // An empty state is false in Groovy, so the test gets no state element.
        def stateRef = state ? "<ind:state state_ref='${state}'/>" : ""
        // Every test goes in the unix namespace whatever its type; attributes are pasted verbatim
        // into the start tag, such as "check='all'".
        return "<unix:${type} id='${id}' ${attributes}><unix:object object_ref='${object}'/>${stateRef}</unix:${type}>"
    }

    @Test
    void checkAndExistenceOverItems() {
        def e = evaluator("", [test("all22", "textfilecontent54_test", "o:ports", "check='all'", "s:22"),
                               test("one22", "textfilecontent54_test", "o:ports", "check='at_least_one'", "s:22"),
                               test("none22", "textfilecontent54_test", "o:ports", "check='none_satisfy'", "s:22"),
                               test("here", "file_test", "o:here"), test("gone", "file_test", "o:gone"),
                               test("goneNone", "file_test", "o:gone", "check_existence='none_exist'"),
                               test("hereNone", "file_test", "o:here", "check_existence='none_exist'"),
                               test("var", "file_test", "o:var")].join(""))
        // all22 is false because 2222 fails s:22, and none22 is false because 22 satisfies it;
        // gone is false while goneNone is true; var, with no value, is error.
        assert ["all22", "one22", "none22", "here", "gone", "goneNone", "hereNone", "var"].collect { e.evaluateTest(it) } ==
                ["false", "true", "false", "true", "false", "true", "false", "error"]
    }

    @Test
    void criteriaOperatorsNegateAndExtendDefinition() {
        def tests = [test("t", "file_test", "o:here"), test("f", "file_test", "o:gone"), test("u", "password_test", "o:here"),
                     test("e", "file_test", "o:var")].join("")
        // Traces: andFalse is false because false outranks unknown under AND; negated is f false
        // AND (NOT t) false, giving false, negated to true; nested is (f OR t) true AND NOT
        // andFalse, giving true.
        def definitions = [
                "<definition id='andUnknown'><criteria><criterion test_ref='t'/><criterion test_ref='u'/></criteria></definition>",
                "<definition id='andFalse'><criteria><criterion test_ref='u'/><criterion test_ref='f'/></criteria></definition>",
                "<definition id='orError'><criteria operator='OR'><criterion test_ref='f'/><criterion test_ref='e'/></criteria></definition>",
                "<definition id='orTrue'><criteria operator='OR'><criterion test_ref='e'/><criterion test_ref='t'/></criteria></definition>",
                "<definition id='negated'><criteria negate='true'><criterion test_ref='f'/><criterion test_ref='t' negate='true'/></criteria></definition>",
                "<definition id='nested'><criteria><criteria operator='OR'><criterion test_ref='f'/><criterion test_ref='t'/></criteria>" +
                        "<extend_definition definition_ref='andFalse' negate='true'/></criteria></definition>",
                "<definition id='negUnknown'><criteria><criterion test_ref='u' negate='true'/></criteria></definition>"].join("")
        def e = evaluator(definitions, tests)
        // "missing" has no definition in the document and is expected to give error.
        assert ["andUnknown", "andFalse", "orError", "orTrue", "negated", "nested", "negUnknown", "missing"].collect { e.evaluateDefinition(it) } ==
                ["unknown", "false", "error", "true", "true", "true", "unknown", "error"]
    }
}
