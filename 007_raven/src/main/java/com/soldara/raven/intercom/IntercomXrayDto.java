package com.soldara.raven.intercom;

/**
 * Licence facts the in-app support chat is offered by: the entitlement number and the licence
 * period, as "yyyy-MM-dd HH:mm" texts.
 */
public class IntercomXrayDto {

    /**
     * All three are null when no licence is installed.
     */
    private final String entitlementIdSen;
    private final String licenseStartDate;
    private final String licenseEndDate;

    /**
     * The dates are passed on as texts; nothing here parses or checks them.
     */
    public IntercomXrayDto(String entitlementIdSen, String licenseStartDate, String licenseEndDate) {
        this.entitlementIdSen = entitlementIdSen;
        this.licenseStartDate = licenseStartDate;
        this.licenseEndDate = licenseEndDate;
    }

    public String getEntitlementIdSen() {
        return entitlementIdSen;
    }

    public String getLicenseStartDate() {
        return licenseStartDate;
    }

    public String getLicenseEndDate() {
        return licenseEndDate;
    }
}
