package com.soldara.raven.license;

import com.soldara.atlassian.license.validator.LicenseValidationStatus;

/**
 * The outcome of checking the installed licence: only {@link LicenseValidationStatus#OK} is valid.
 */
public class LicenseStatus
{
    private final LicenseValidationStatus validationStatus;

    private final String message;

    public LicenseStatus(LicenseValidationStatus validationStatus, String message)
    {
        this.validationStatus = validationStatus;
        this.message = message;
    }

    public LicenseValidationStatus getValidationStatus()
    {
        return validationStatus;
    }

    public boolean isValid()
    {
        // Any status other than OK, including null, counts as not valid.
        return validationStatus == LicenseValidationStatus.OK;
    }

    public String getMessage()
    {
        return message;
    }

    public String getErrorMessage()
    {
        // Null whenever the status is valid, even if a message was given.
        return isValid() ? null : message;
    }
}
