/*
 * Evaluates the definitions of one OVAL definitions document on one session. Criteria combine with
 * AND or OR and may be negated; family, textfilecontent54 and file tests collect their items through
 * the session only; any other test type is unknown. External variables come from the variables map.
 */
package org.prirolio.engine

import groovy.xml.slurpersupport.GPathResult
import org.slf4j.LoggerFactory

import java.util.regex.Pattern

/**
 * Built once per OVAL document and session; evaluateDefinition is the entry point and recurses
 * through criteria, tests, objects and states. Results are memoized per definition, and any
 * exception inside a test becomes error for that test alone.
 */
class OvalEvaluator {
    /**
     * The four result values; combine and negate work on these strings.
     */
    static final String TRUE = "true", FALSE = "false", ERROR = "error", UNKNOWN = "unknown"

    def log = LoggerFactory.getLogger(OvalEvaluator)

    def session
    Map<String, List<String>> variables = [:]
    /**
     * Indexed by id at construction; every child of the tests, objects and states sections is
     * indexed, whatever its element type.
     */
    Map<String, GPathResult> definitions = [:], tests = [:], objects = [:], states = [:]
    /**
     * Memo of definition results, so each definition is evaluated at most once per evaluator.
     */
    Map<String, String> results = [:]

    OvalEvaluator(GPathResult document, def session, Map<String, List<String>> variables) {
        this.session = session
        // A null map means no external variables; any var_ref then throws in values, and
        // evaluateTest turns that into error.
        this.variables = variables ?: [:]
        document.definitions.definition.each { definitions[it.@id.text()] = it }
        document.tests.children().each { tests[it.@id.text()] = it }
        document.objects.children().each { objects[it.@id.text()] = it }
        document.states.children().each { states[it.@id.text()] = it }
    }

    /** Reads an OVAL variables file into variable ids and their values. */
    static Map<String, List<String>> readVariables(File f) {
        return ContentEngine.parse(f).variables.variable.collectEntries { v -> [(v.@id.text()): v.value*.text()] }
    }

    String evaluateDefinition(String id) {
        if (!results.containsKey(id)) {
            def definition = definitions[id]
            // Marks the definition as error first, so a definition that extends itself, directly
            // or through a cycle, reads error instead of recursing forever.
            results[id] = ERROR
            // An unknown definition id gives error.
            results[id] = definition ? evaluateCriteria(definition.criteria) : ERROR
        }
        return results[id]
    }

    String evaluateCriteria(GPathResult criteria) {
        // Every child is evaluated without short circuit; an unrecognised child element counts as
        // unknown.
        def childResults = criteria.children().collect { child ->
            switch (child.name()) {
                case "criteria": return evaluateCriteria(child)
                case "criterion": return negate(evaluateTest(child.@test_ref.text()), child)
                case "extend_definition": return negate(evaluateDefinition(child.@definition_ref.text()), child)
                default: return UNKNOWN
            }
        }
        // A missing operator means AND; the criteria's own negate applies after combining.
        return negate(combine(criteria.@operator.text() ?: "AND", childResults), criteria)
    }

    /**
     * For OR, any true wins, then error, then unknown, else false; AND is the mirror image. Any
     * operator other than OR is treated as AND. For example, AND of [true, unknown] is unknown and
     * OR of [false, error, true] is true; an empty list gives true for AND and false for OR.
     */
    static String combine(String operator, List<String> values) {
        if (operator == "OR") {
            return values.contains(TRUE) ? TRUE : values.contains(ERROR) ? ERROR : values.contains(UNKNOWN) ? UNKNOWN : FALSE
        }
        return values.contains(FALSE) ? FALSE : values.contains(ERROR) ? ERROR : values.contains(UNKNOWN) ? UNKNOWN : TRUE
    }

    static String negate(String value, GPathResult node) {
        if (node.@negate.text() != "true") return value
        // Only true and false flip; error and unknown pass through unchanged.
        return value == TRUE ? FALSE : value == FALSE ? TRUE : value
    }

    String evaluateTest(String id) {
        def test = tests[id]
        // A criterion that points at a missing test gives error.
        if (!test) return ERROR
        try {
            // With an unknown object_ref the object is null: file and text content tests then
            // throw and end as error, and family tests do not use it.
            def items = collectItems(test.name(), objects[test.object.@object_ref.text()])
            // Null means the test type is not supported.
            if (items == null) return UNKNOWN
            // check_existence defaults to at_least_one_exists; if it fails the test is false
            // before any state is looked at.
            if (!existenceHolds(test.@check_existence.text() ?: "at_least_one_exists", items.size())) return FALSE
            def stateRefs = test.state*.@state_ref*.text()
            // A test without states checks existence only.
            if (!stateRefs) return TRUE
            // An item counts only if it satisfies every referenced state; a missing state throws
            // and ends as error.
            def satisfied = items.count { item -> stateRefs.every { ref -> satisfies(item, states[ref]) } }
            // check defaults to all, and every value not listed here also requires every item to
            // satisfy. For example, with 3 items of which 2 satisfy, at_least_one is true,
            // only_one false and all false; with zero items, all is true and at_least_one false.
            switch (test.@check.text() ?: "all") {
                case "at_least_one": return satisfied > 0 ? TRUE : FALSE
                case "none_satisfy": return satisfied == 0 ? TRUE : FALSE
                case "only_one": return satisfied == 1 ? TRUE : FALSE
                default: return satisfied == items.size() ? TRUE : FALSE
            }
        } catch (Exception e) {
            log.error("Error evaluating test ${id}", e)
            return ERROR
        }
    }

    static boolean existenceHolds(String checkExistence, int count) {
        switch (checkExistence) {
            case "none_exist": return count == 0
            case "only_one_exists": return count == 1
            case "any_exist": return true
            // Covers at_least_one_exists and every unrecognised value.
            default: return count > 0
        }
    }

    /** The items an object names, each a map of entity names to values; null for an unknown test type. */
    List<Map<String, String>> collectItems(String testType, GPathResult object) {
        switch (testType) {
            case "family_test":
                return [[family: session.family as String]]
            case "file_test":
                // A path exists when the session can read it as a file, so unreadable files count
                // as absent.
                return values(object.filepath).findAll { session.readFile(it) != null }.collect { [filepath: it] }
            case "textfilecontent54_test":
                def items = []
                values(object.filepath).each { path ->
                    def text = session.readFile(path)
                    // Unreadable paths add no items; this return ends only the closure for that
                    // path.
                    if (text == null) return
                    values(object.pattern).each { p ->
                        def matcher = Pattern.compile(p, Pattern.MULTILINE).matcher(text)
                        int instance = 0
                        while (matcher.find()) {
                            // Instance numbers start at 1 for each path and pattern pair.
                            instance++
                            items << [filepath: path, instance: instance as String,
                                      subexpression: matcher.groupCount() > 0 ? matcher.group(1) : matcher.group()]
                        }
                    }
                }
                def wanted = object.instance
                // With an instance entity, items are kept when their number compares true against
                // its first value under its operation; for example, instance 1 keeps the first
                // match of each pattern in each file.
                return wanted.size() ? items.findAll { compare(wanted, it.instance as String, values(wanted)[0]) } : items
            default:
                return null
        }
    }

    /** An entity's values: its text, or the values of the external variable it refers to. */
    List<String> values(GPathResult entity) {
        def ref = entity.@var_ref.text()
        // Without a var_ref the entity's own text is its only value, even if empty.
        if (!ref) return [entity.text()]
        if (!variables.containsKey(ref)) throw new IllegalStateException("No value given for variable ${ref}")
        return variables[ref]
    }

    boolean satisfies(Map<String, String> item, GPathResult state) {
        if (!state) throw new IllegalStateException("Missing state")
        // Every state entity must match: the item needs a field of that name, and one matching
        // value is enough. A state with no child entities is satisfied by every item.
        return state.children().every { entity ->
            def actual = item[entity.name()]
            actual != null && values(entity).any { compare(entity, actual, it) }
        }
    }

    static boolean compare(GPathResult entity, String actual, String expected) {
        switch (entity.@operation.text() ?: "equals") {
            // find, so the pattern may match anywhere in the value unless it is anchored.
            case "pattern match": return Pattern.compile(expected).matcher(actual).find()
            // Compared as numbers; a non-numeric value throws, which evaluateTest reports as
            // error.
            case "greater than or equal": return (actual as BigDecimal) >= (expected as BigDecimal)
            // Every other operation falls back to exact string equality.
            default: return actual == expected
        }
    }
}
