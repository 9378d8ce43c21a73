/*
 * Console on standard input and output. Quiet mode hides the status lines written with writeLine;
 * writeSelection and prompts are always shown. Entering 'q!' at any prompt, or closing standard
 * input, exits the process.
 */
package org.prirolio.wrapper

import org.prirolio.assessor.intf.IConsole
import org.prirolio.util.ExitValues

class StandardConsole implements IConsole {
    boolean quiet = false

    def welcome = ""

    BufferedReader input = new BufferedReader(new InputStreamReader(System.in))

    def writeLine(def line) {
        if (!quiet) println(line)
    }

    def writeSelection(def line) {
        println(line)
    }

    String readLine(String prompt) {
        print(prompt)
        System.out.flush()
        def line = input.readLine()
        if (line == null || line.trim() == "q!") {
            println("")
            println("Exiting; Exit Code: ${ExitValues.EV_SUCCESS}")
            System.exit(ExitValues.EV_SUCCESS)
        }
        return line.trim()
    }

    Integer readNumericInput(String prompt) {
        def line = readLine(prompt)
        while (!line.isInteger()) {
            line = readLine("Please enter a number.${prompt}")
        }
        return line as Integer
    }

    Integer readNumericInputAllowBlank(String prompt) {
        def line = readLine(prompt)
        while (line && !line.isInteger()) {
            line = readLine("Please enter a number, or leave blank.${prompt}")
        }
        return line ? line as Integer : null
    }

    void setQuiet(boolean quiet) {
        this.quiet = quiet
    }

    def displayWelcome() {
        writeLine(welcome)
    }
}
