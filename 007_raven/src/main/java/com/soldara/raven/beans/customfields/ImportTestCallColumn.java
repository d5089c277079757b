package com.soldara.raven.beans.customfields;

/**
 * Import columns that hold a call to another test and that call's parameters.
 */
public enum ImportTestCallColumn {
    TEST_CALL, TEST_CALL_PARAMETERS
}
