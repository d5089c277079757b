package com.soldara.raven.license;

/**
 * What Raven shows of the installed licence.
 */
public class EvaluationLicense
{
    /**
     * Type, dates and user limits are read from info on each call; only the entitlement number,
     * company and hosting values are held here.
     */
    private final LicenseInfo info;
    private final String sen;
    private final String companyName;
    private final String hostingType;
    private final String jiraPlatform;

    public EvaluationLicense(LicenseInfo info, String sen, String companyName, String hostingType, String jiraPlatform)
    {
        this.info = info;
        this.sen = sen;
        this.companyName = companyName;
        this.hostingType = hostingType;
        this.jiraPlatform = jiraPlatform;
    }

    public boolean isEvaluation()
    {
        // True when the type is "evaluation", compared without regard to case.
        return info.isEvaluation();
    }

    /**
     * Whether the licence is in force today.
     */
    public boolean isActive()
    {
        // Dates are checked against today on each call, so the answer can change from one day to
        // the next.
        return info.isValid();
    }

    public long getDaysRemaining()
    {
        // Never negative: 0 once the end date has passed or when there is none.
        return info.getDaysLeft();
    }

    public String getServerId()
    {
        return info.getServerId();
    }

    public String getSen()
    {
        return sen;
    }

    /**
     * Same value as getSen under another name; several date getters below likewise share one
     * value.
     */
    public String getEntitlementId()
    {
        return sen;
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public String getHostingType()
    {
        return hostingType;
    }

    public String getJiraPlatform()
    {
        return jiraPlatform;
    }

    public String getLicenseType()
    {
        return info.getType();
    }

    public String getXrayLicense()
    {
        return info.getType();
    }

    public String getMaxUsers()
    {
        return info.getMaxUsers();
    }

    public boolean isUnlimitedUsers()
    {
        return info.isUnlimitedUsers();
    }

    public String getValidFrom()
    {
        return info.getValidFrom();
    }

    public String getStartDate()
    {
        return info.getValidFrom();
    }

    public String getValidTo()
    {
        return info.getValidTo();
    }

    public String getEndDate()
    {
        return info.getValidTo();
    }

    public String getExpiryDate()
    {
        return info.getValidTo();
    }
}
