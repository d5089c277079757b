package com.soldara.raven.license;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * A Raven licence as decoded from its key. Dates are ISO dates (yyyy-MM-dd); a key that did not decode has no
 * dates and is not valid.
 */
public class LicenseInfo
{
    /**
     * Compared ignoring case, so "Evaluation" also counts.
     */
    private static final String EVALUATION_TYPE = "evaluation";

    private final String licenseKey;
    private final String validFrom;
    private final String validTo;
    private final String serverId;
    private final String maxUsers;
    private final boolean unlimitedUsers;
    private final String type;

    public LicenseInfo(String licenseKey, String validFrom, String validTo, String serverId, String maxUsers,
            boolean unlimitedUsers, String type)
    {
        this.licenseKey = licenseKey;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.serverId = serverId;
        this.maxUsers = maxUsers;
        this.unlimitedUsers = unlimitedUsers;
        this.type = type;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public String getValidFrom()
    {
        return validFrom;
    }

    public String getValidTo()
    {
        return validTo;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getMaxUsers()
    {
        return maxUsers;
    }

    public boolean isUnlimitedUsers()
    {
        return unlimitedUsers;
    }

    public String getType()
    {
        return type;
    }

    public boolean isEvaluation()
    {
        return EVALUATION_TYPE.equalsIgnoreCase(type);
    }

    /**
     * Whether the key decoded and today lies within its dates.
     */
    public boolean isValid()
    {
        // A missing or unparsable date counts as absent, which makes the licence invalid rather
        // than throwing.
        LocalDate from = parse(validFrom);
        LocalDate to = parse(validTo);
        LocalDate today = LocalDate.now();
        // Both ends are inclusive: a licence whose validTo is today is still valid.
        return type != null && serverId != null && from != null && to != null
                && !today.isBefore(from) && !today.isAfter(to);
    }

    /**
     * Whether the key decoded with an end date that has passed.
     */
    public boolean isExpired()
    {
        LocalDate to = parse(validTo);
        // A missing end date is never expired, though such a licence is not valid either.
        return to != null && LocalDate.now().isAfter(to);
    }

    /**
     * Days until the end date, 0 once it has passed or when there is none.
     */
    public long getDaysLeft()
    {
        LocalDate to = parse(validTo);
        // Whole days from today: ten days before validTo gives 10, the last day gives 0, and past
        // dates are clamped to 0 instead of going negative.
        return to == null ? 0 : Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), to));
    }

    private static LocalDate parse(String date)
    {
        if (date == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before the ISO parse.
            return LocalDate.parse(date.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
