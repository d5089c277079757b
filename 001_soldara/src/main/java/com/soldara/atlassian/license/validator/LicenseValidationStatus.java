package com.soldara.atlassian.license.validator;

/**
 * Outcome of checking an installed licence. Only OK lets the licensed features run.
 */
public enum LicenseValidationStatus {
    OK,
    /**
     * NO_LICENSE, INVALID and EXPIRED all stop the licensed features.
     */
    NO_LICENSE,
    INVALID,
    EXPIRED
}
