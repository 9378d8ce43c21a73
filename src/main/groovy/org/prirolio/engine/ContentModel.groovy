/*
 * The parts of loaded content that selection and evaluation work on: data streams holding
 * checklists (XCCDF benchmarks), their profiles and rules.
 */
package org.prirolio.engine

class Datastream {
    String datastreamIdentifier
    List<Benchmark> checklists = []
    Benchmark selectedChecklist
    /** Resolves a check's href to the OVAL document it names inside this content. */
    Closure ovalResolver

    Benchmark getSelectedChecklist() {
        return selectedChecklist
    }
}

class Benchmark {
    String id
    String title
    String version
    List<Profile> profiles = []
    List<Rule> rules = []
    Profile selectedProfile

    String getTitle() {
        return title
    }

    Profile getSelectedProfile() {
        return selectedProfile
    }
}

class Profile {
    String id
    String title
    String extendsId
    Profile extendsProfile
    /** Rule and group ids mapped to their selected attribute, as this profile's own select elements say. */
    Map<String, Boolean> selections = [:]

    /** The selections of the profile it extends, overridden by its own. */
    Map<String, Boolean> effectiveSelections() {
        return (extendsProfile ? extendsProfile.effectiveSelections() : [:]) + selections
    }
}

class Rule {
    String id
    String title
    boolean selected
    /** Ids of the enclosing groups, nearest first. */
    List<String> groupIds = []
    String checkSystem
    String checkHref
    String checkName

    boolean isSelectedBy(Profile profile) {
        def selections = profile ? profile.effectiveSelections() : [:]
        def id = ([this.id] + groupIds).find { selections.containsKey(it) }
        return id ? selections[id] : selected
    }
}
