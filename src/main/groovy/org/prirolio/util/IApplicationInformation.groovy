/*
 * What the running application tells the licence utilities about itself: its name and version and
 * where its licence and fabric configuration files are by default.
 */
package org.prirolio.util

interface IApplicationInformation {
    def retrieveApplicationInformation()

    def retrieveDefaultLicenseFilepath()

    def retrieveDefaultFabricConfigFilepath()
}
