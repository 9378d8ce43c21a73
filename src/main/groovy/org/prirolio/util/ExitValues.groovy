/*
 * Process exit codes. EV_SUCCESS is 0; every other value names one way a run can end.
 */
package org.prirolio.util

/**
 * Exit codes the command line ends with. The tests check them directly: 2 for a missing -props
 * file, 3 for a missing sessions file, 5 for content that cannot be found, 6 for a bad interactive
 * choice, 9 for -e without -ep, 11 for a wrong -fp and 16 for a missing configuration XML.
 */
class ExitValues {
    static final int EV_SUCCESS = 0
    static final int EV_FAILURE = 1
    static final int EV_CANT_FIND_CUSTOM_PROPERTIES = 2
    static final int EV_CANT_FIND_CUSTOM_SESSIONS_CONFIG = 3
    static final int EV_ERROR_PARSING_USER_DEFINED_PROPERTIES = 4
    static final int EV_ERROR_PARSING_XML_NO_FILE = 5
    static final int EV_INVALID_INTERACTIVE_SELECTION = 6
    static final int EV_INVALID_SESSION_CONNECTION = 7
    static final int EV_LITE_UNACCEPTABLE_BENCHMARK = 8
    static final int EV_MISSING_ENCRYPTION_OPTION = 9
    static final int EV_FAILURE_ENCRYPTING_FILE = 10
    static final int EV_FAILURE_DECRYPTING_FILE = 11
    static final int EV_ERROR_INVALID_SIGNATURE = 12
    static final int EV_ERROR_POSTING_REPORT = 13
    static final int EV_INVALID_CONTENT_SELECTION = 14
    static final int EV_ERROR_WRITING_REPORT = 15
    static final int EV_CANT_FIND_CONFIGURATION = 16
}
