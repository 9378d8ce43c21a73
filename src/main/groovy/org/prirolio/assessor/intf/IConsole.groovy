/*
 * The console every part of the assessor writes to and reads from. Status lines go through
 * writeLine, which quiet mode hides; selections and prompts always reach the user.
 */
package org.prirolio.assessor.intf

interface IConsole {
    def writeLine(def line)

    def writeSelection(def line)

    String readLine(String prompt)

    Integer readNumericInput(String prompt)

    Integer readNumericInputAllowBlank(String prompt)

    void setQuiet(boolean quiet)

    def displayWelcome()

    def getWelcome()
}
