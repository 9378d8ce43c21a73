/*
 * What a run may assess, as decided by its licence.
 */
package org.prirolio.restrictions

interface ICiscatRestrictions {
    boolean isLite()

    boolean isLiteBenchmark(def assessment)
}
