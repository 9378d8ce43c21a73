/*
 * Supplies the application name and version, and builds the default license and fabric config
 * paths inside a license folder next to the JAR directory.
 */
package org.prirolio.assessor.cli

import org.prirolio.util.IApplicationInformation

/**
 * Provides the application name and version and the default license and fabric config file paths.
 **/
class CliApplicationInformation implements IApplicationInformation {

    @Override
    def retrieveApplicationInformation() {
        return Utilities.instance.getApplicationNameAndVersion()
    }

    def retrieveDefaultLicenseFilepath() {
        // The parts are joined with the platform separator; on Unix this gives
        // jarDir/license/license.xml.
        return [Utilities.instance.getJarDirectoryPath(), "license", "license.xml"].join(File.separator)
    }

    def retrieveDefaultFabricConfigFilepath() {
        return [Utilities.instance.getJarDirectoryPath(), "license", "dxlclient.config"].join(File.separator)
    }
}
