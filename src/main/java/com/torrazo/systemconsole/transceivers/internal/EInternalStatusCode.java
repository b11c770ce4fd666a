/*
 * Four status constants whose names refer to finding a next test case. No behaviour is attached.
 */
package com.torrazo.systemconsole.transceivers.internal;

public enum EInternalStatusCode {

    FINDNEXTTESTCASE_LAST_CONDITION_RETURNED,

    FINDNEXTTESTCASE_LAST_CONDITION_PASSED_CANNOT_INCREMENT,

    FINDNEXTTESTCASE_INVALID_CONDITION_PASSED,

    FINDNEXTTESTCASE_OK

}
