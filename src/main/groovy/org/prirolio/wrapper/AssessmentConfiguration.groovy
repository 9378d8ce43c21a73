/*
 * The settings of one run that every assessment reads: the application, working, benchmarks and
 * reports folders, the user properties and the report options. Each assessment gets its own clone.
 */
package org.prirolio.wrapper

import groovy.transform.AutoClone

@AutoClone
class AssessmentConfiguration {
    File jd, d, bd, dd, rd, scripts
    Map userProperties
    def rp, u
    boolean test, nts, ui, html, csv, txt, json, narf, nrf, npr, gui, vdd, verbose, q
}
