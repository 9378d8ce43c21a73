/*
 * Hands out the restriction handler for this run. No licence can be verified by this build, so it
 * is always the Lite handler.
 */
package org.prirolio.restrictions

class CiscatRestrictionsFactory {
    static ICiscatRestrictions getRestrictionHandler() {
        return new LiteRestrictions()
    }
}
