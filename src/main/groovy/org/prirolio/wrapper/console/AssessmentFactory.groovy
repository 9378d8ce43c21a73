/*
 * Finds assessment content by path (as given, then under the working folder, the application folder
 * and its benchmarks folder) and loads it into an AssessmentBase with the given selections.
 */
package org.prirolio.wrapper.console

import org.prirolio.engine.ContentEngine

class AssessmentFactory {
    File applicationDirectory
    File workingDirectory

    File resolve(def path) {
        if (!path) return null
        def candidates = [new File(path as String), new File(workingDirectory, path as String), new File(applicationDirectory, path as String),
                          new File(new File(applicationDirectory, "benchmarks"), path as String)]
        return candidates.find { it.isFile() }
    }

    /** The loaded content, or null when no file is found at the path. */
    AssessmentBase getAssessment(Map args) {
        def file = resolve(args.contentPath)
        if (!file) return null
        def engine = new ContentEngine().load(file.canonicalFile)
        def checklist = engine.selectedDatastream?.selectedChecklist
        return new AssessmentBase(assessmentFile: file.canonicalFile, engine: engine,
                title: checklist?.title ?: engine.document.generator.product_name.text() ?: file.name, version: checklist?.version,
                datastreamOption: args.datastream, checklistOption: args.checklist, profileOption: args.profile, variables: args.variables)
    }
}
