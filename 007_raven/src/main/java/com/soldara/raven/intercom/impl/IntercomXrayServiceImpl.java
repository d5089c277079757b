package com.soldara.raven.intercom.impl;

import com.soldara.raven.intercom.IntercomXrayDto;
import com.soldara.raven.intercom.IntercomXrayService;
import com.soldara.raven.license.EvaluationLicense;
import com.soldara.raven.license.LicenseService;

public class IntercomXrayServiceImpl implements IntercomXrayService {

    private final LicenseService licenseService;

    public IntercomXrayServiceImpl(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public IntercomXrayDto getIntercomConfiguration() {
        EvaluationLicense license = licenseService.getLicense();
        if (license == null) {
            // Gives a DTO of nulls rather than null, so callers can read its fields without a null
            // check.
            return new IntercomXrayDto(null, null, null);
        }
        return new IntercomXrayDto(license.getSen(), license.getValidFrom(), license.getValidTo());
    }
}
