package com.soldara.jiraxporter.commons.document.builder.api.dto;

/**
 * The host's time tracking settings: working hours per day, working days per week, display format
 * and default unit.
 */
public class TimeTrackingConfigDto {

    /**
     * Zero or negative hours or days are kept here as given; DurationManager replaces them with 8
     * and 5.
     */
    private final int workingHoursPerDay;
    private final int workingDaysPerWeek;
    private final String timeFormat;
    private final String defaultUnit;

    public TimeTrackingConfigDto(int workingHoursPerDay, int workingDaysPerWeek, String timeFormat,
            String defaultUnit) {
        this.workingHoursPerDay = workingHoursPerDay;
        this.workingDaysPerWeek = workingDaysPerWeek;
        this.timeFormat = timeFormat;
        this.defaultUnit = defaultUnit;
    }

    public int getWorkingHoursPerDay() {
        return workingHoursPerDay;
    }

    public int getWorkingDaysPerWeek() {
        return workingDaysPerWeek;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDefaultUnit() {
        return defaultUnit;
    }
}
