/*
 * Prints the CLI welcome banner. It fetches application information from Utilities, stores the
 * first three elements as title, build date and version, and writes them into an ASCII-art banner
 * through the inherited writeLine.
 */
package org.prirolio.assessor.cli

import org.prirolio.wrapper.StandardConsole

class CommandLineConsole extends StandardConsole {
    /**
     * These are fields, so after displayWelcome runs they keep the values last shown.
     */
    def title
    def buildDate
    def version
    def welcome

    @Override
    def displayWelcome() {
        // Elements are read by position: element 0 is the title, 1 is the build date and 2 is the
        // version, and any further elements are ignored.
        def info = Utilities.instance.getApplicationInformation()
        title = info[0]
        buildDate = info[1]
        version = info[2]
        // The GString fills in title, buildDate and version when this assignment runs, so welcome
        // keeps those values from that moment.
        welcome =
                """
--------------------------------------------------------------------------------------
   ,o88888o.    8888    d888888o.          ,o88888o.           8.    8888888888888888 
  8888    `88.  8888  .`8888:' `88.       8888    `88.        .88.         8888       
,88888      `8. 8888  8.`8888.   Y8     ,88888      `8.      .8888.        8888       
888888          8888  `8.`8888.         888888              .`88888.       8888       
888888          8888   `8.`8888.   888  888888             .8.`88888.      8888       
888888          8888    `8.`8888.  888  888888            .8`8.`88888.     8888       
888888          8888     `8.`8888.      888888           .8' `8.`88888.    8888       
`88888      .8' 8888 8b   `8.`8888.     `88888      .8' .8'   `8.`88888.   8888       
  8888    ,88'  8888 `8b.  ;8.`8888       8888    ,88' .888888888.`88888.  8888       
   `888888P'    8888  `Y8888P ,88P'        `888888P'  .8'       `8.`88888. 8888       
--------------------------------------------------------------------------------------
         Welcome to ${title}; built on ${buildDate}
--------------------------------------------------------------------------------------
  This is the Center for Internet Security Configuration Assessment Tool, ${version}
          At any time during the selection process, enter 'q!' to exit.
--------------------------------------------------------------------------------------
		"""

        writeLine(welcome)
    }

}
