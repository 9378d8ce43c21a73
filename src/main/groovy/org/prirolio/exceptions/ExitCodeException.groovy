/*
 * Ends an assessment with an exit code; the message is the code as a decimal number, which is how
 * Assessor.launchAssessment reads it back.
 */
package org.prirolio.exceptions

class ExitCodeException extends Exception {
    ExitCodeException(int exitValue) {
        super(String.valueOf(exitValue))
    }
}
