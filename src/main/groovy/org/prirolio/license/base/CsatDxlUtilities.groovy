/*
 * Licence check run before any work. The application information comes from the
 * IApplicationInformation registered under META-INF/services. A licence file is looked for at the
 * default licence path; no licence can be verified by this build, so every run is unlicensed and
 * the restrictions factory hands out the Lite handler.
 */
package org.prirolio.license.base

import org.prirolio.util.IApplicationInformation
import org.slf4j.LoggerFactory

@Singleton
class CsatDxlUtilities {
    def log = LoggerFactory.getLogger(CsatDxlUtilities)

    def initialize() {
        def info = ServiceLoader.load(IApplicationInformation).find()
        if (!info) {
            log.warn("No application information is registered; running unlicensed.")
            println("No application information is registered; running unlicensed (Lite).")
            return false
        }
        def nameAndVersion = info.retrieveApplicationInformation()
        def licenseFile = new File(info.retrieveDefaultLicenseFilepath() as String)
        log.info("Checking license for ${nameAndVersion[0]} ${nameAndVersion[1]} at ${licenseFile.absolutePath}")
        if (licenseFile.isFile()) {
            println("The license at '${licenseFile.absolutePath}' could not be verified; running unlicensed (Lite).")
        } else {
            println("No license found at '${licenseFile.absolutePath}'; running unlicensed (Lite).")
        }
        return false
    }
}
