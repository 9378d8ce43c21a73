/*
 * Loads assessment content and holds what is selected in it. An XCCDF benchmark file is one data
 * stream with one checklist; a source data stream collection has its data streams and checklists;
 * an OVAL definitions file has neither and is evaluated whole. parameters maps XCCDF, OVAL_DEF (OVAL
 * file name to file) and COLLECTION as the content has them.
 */
package org.prirolio.engine

import groovy.xml.XmlSlurper
import groovy.xml.slurpersupport.GPathResult

import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/**
 * Built in two steps: load parses the file and fills datastreams, then selectDatastream,
 * selectChecklist and selectProfile move the selection. Selecting a data stream resets the
 * checklist choice to its first checklist, so the calls must run in that order.
 */
class ContentEngine {
    /**
     * collectRules prefers a rule's check with this system over the rule's first check.
     */
    static final String OVAL_SYSTEM = "http://oval.mitre.org/XMLSchema/oval-definitions-5"

    File file
    GPathResult document
    Map parameters = [:]
    List<Datastream> datastreams = []
    /**
     * Stays null when the content has no data streams, as for an OVAL definitions file.
     */
    Datastream selectedDatastream
    /**
     * Set only for an OVAL definitions file; LiteRestrictions lets such content through without
     * looking at a benchmark id.
     */
    boolean definitionsOnly = false

    /** The local name of a file's root element, or null when it is not XML. */
    static String rootName(File f) {
        // Any failure, including a missing file or malformed XML, gives null rather than an
        // exception.
        try {
            f.withInputStream { is ->
                def reader = XMLInputFactory.newFactory().createXMLStreamReader(is)
                while (reader.hasNext()) {
                    // Returns at the first start tag, so only the prologue and the root element
                    // are read.
                    if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                        return reader.localName
                    }
                }
                return null
            }
        } catch (Exception ignored) {
            return null
        }
    }

    static GPathResult parse(def source) {
        // Non-validating and namespace-aware, so name() gives local names and load's switch
        // matches "Benchmark" whatever prefix the file uses.
        return new XmlSlurper(false, true).parse(source)
    }

    ContentEngine load(File f) {
        file = f
        document = parse(f)
        // The root's local name picks the kind of content; any other root throws after file and
        // document are already set.
        switch (document.name()) {
            case "Benchmark":
                parameters.XCCDF = f
                def ovalFiles = [:]
                // Each check-content-ref href is taken as a file name beside the benchmark;
                // repeated hrefs collapse to one entry. For example, href "oval.xml" in
                // /c/bench.xml maps to /c/oval.xml.
                document.'**'.findAll { it.name() == "check-content-ref" }.each { ref ->
                    def name = ref.@href.text()
                    ovalFiles[name] = new File(f.parentFile, name)
                }
                parameters.OVAL_DEF = ovalFiles
                // Cache shared with the resolver closure, so each OVAL file is parsed at most once
                // per load.
                def documents = [:]
                def ds = new Datastream(datastreamIdentifier: f.name, checklists: [readBenchmark(document)])
                // Gives null for an href the benchmark does not reference or whose file is
                // missing; otherwise the parsed document, cached by href.
                ds.ovalResolver = { String href ->
                    def ovalFile = ovalFiles[href]
                    if (!ovalFile?.isFile()) return null
                    return documents.computeIfAbsent(href) { parse(ovalFile) }
                }
                datastreams << ds
                break
            case "data-stream-collection":
                parameters.COLLECTION = f
                // Each data-stream element becomes one Datastream in document order, so index 0 is
                // the first.
                document.'data-stream'.each { dsNode -> datastreams << readDatastream(dsNode) }
                break
            case "oval_definitions":
                // Keyed by the file's own name; no Datastream is created, so the selection stays
                // null.
                parameters.OVAL_DEF = [(f.name): f]
                definitionsOnly = true
                break
            default:
                throw new IllegalArgumentException("${f.name} is not an XCCDF benchmark, data stream collection or OVAL definitions file")
        }
        // Makes the first data stream and its first checklist current; for definitions-only
        // content both stay null.
        selectDatastream(0)
        return this
    }

    private Datastream readDatastream(GPathResult dsNode) {
        def components = [:]
        // Components are gathered from the whole collection, not only this data stream, keyed by
        // id.
        document.component.each { components[it.@id.text()] = it }
        def refs = [:]
        dsNode.'**'.findAll { it.name() == "component-ref" }.each { refs[it.@id.text()] = it }
        // An href names a component-ref (or a component) by '#id', or a catalog uri name.
        def resolve = { String href, def catalogRef ->
            def target = href
            if (!target.startsWith("#")) {
                // Looks for a uri element named after the href in the checklist's catalog; with no
                // catalog or no match the href is taken as an id. For example, href "oval.xml"
                // with a catalog uri whose uri is "#cref1" resolves through component-ref cref1.
                def uri = catalogRef?.'**'?.find { it.name() == "uri" && it.@name.text() == href }
                target = uri ? uri.@uri.text() : "#" + href
            }
            def id = target.substring(1)
            if (refs[id]) id = refs[id].'@xlink:href'.text().replaceFirst("^#", "")
            def component = components[id]
            return component ? component.children()[0] : null
        }
        def ds = new Datastream(datastreamIdentifier: dsNode.@id.text())
        def checklistRefs = [:]
        // Only component-refs whose component root is a Benchmark become checklists; the others
        // are skipped.
        dsNode.checklists.'component-ref'.each { ref ->
            def node = resolve("#" + ref.@id.text(), null)
            if (node?.name() == "Benchmark") {
                def benchmark = readBenchmark(node)
                // Remembers which component-ref each benchmark came from, so the resolver can use
                // that ref's catalog.
                checklistRefs[benchmark] = ref
                ds.checklists << benchmark
            }
        }
        // Uses the checklist selected when a check is resolved, not the one selected when the data
        // stream was read.
        ds.ovalResolver = { String href -> resolve(href, checklistRefs[ds.selectedChecklist]) }
        return ds
    }

    private static Benchmark readBenchmark(GPathResult node) {
        def benchmark = new Benchmark(id: node.@id.text(), title: node.title[0].text(), version: node.version.text())
        def profiles = node.Profile.collect { p ->
            new Profile(id: p.@id.text(), title: p.title[0].text() ?: p.@id.text(), extendsId: p.@extends.text() ?: null,
                    selections: p.select.collectEntries { [(it.@idref.text()): it.@selected.text() == "true"] })
        }
        // Links each profile to the one it extends within this benchmark; an unknown extends id
        // leaves extendsProfile null, so only the profile's own selections apply.
        profiles.each { p -> p.extendsProfile = profiles.find { it.id == p.extendsId } }
        benchmark.profiles = profiles
        // The first profile is preselected; without profiles, rules fall back to their own
        // selected flag.
        benchmark.selectedProfile = profiles ? profiles[0] : null
        collectRules(node, [], true, benchmark.rules)
        return benchmark
    }

    /**
     * groupsSelected carries downward: a rule inside a group marked selected="false" is unselected
     * even if its own attribute says true.
     */
    private static void collectRules(GPathResult node, List<String> groupIds, boolean groupsSelected, List<Rule> rules) {
        node.children().each { child ->
            def selected = groupsSelected && child.@selected.text() != "false"
            if (child.name() == "Group") {
                // Prepends this group's id, so groupIds runs nearest group first, the order
                // Rule.isSelectedBy searches.
                collectRules(child, [child.@id.text()] + groupIds, selected, rules)
            } else if (child.name() == "Rule") {
                // Takes the OVAL check if there is one, otherwise the rule's first check whatever
                // its system.
                def check = child.check.find { it.@system.text() == OVAL_SYSTEM } ?: child.check[0]
                rules << new Rule(id: child.@id.text(), title: child.title[0].text() ?: child.@id.text(), selected: selected,
                        groupIds: groupIds, checkSystem: check.@system.text(),
                        checkHref: check.'check-content-ref'.@href.text(), checkName: check.'check-content-ref'.@name.text())
            }
        }
    }

    def selectDatastream(int index) {
        // Groovy list indexing gives null for an index past the end and counts a negative index
        // from the end.
        selectedDatastream = datastreams ? datastreams[index] : null
        // Always resets the checklist to the new data stream's first one, so selectChecklist has
        // to be called after this.
        selectChecklist(0)
        return selectedDatastream
    }

    def selectChecklist(int index) {
        if (selectedDatastream) {
            selectedDatastream.selectedChecklist = selectedDatastream.checklists ? selectedDatastream.checklists[index] : null
        }
    }

    def selectProfile(int index) {
        def benchmark = selectedDatastream?.selectedChecklist
        if (benchmark) {
            // Changes only the profile; rules read it later through isSelectedBy.
            benchmark.selectedProfile = benchmark.profiles ? benchmark.profiles[index] : null
        }
    }

    Datastream getSelectedDatastream() {
        return selectedDatastream
    }
}
