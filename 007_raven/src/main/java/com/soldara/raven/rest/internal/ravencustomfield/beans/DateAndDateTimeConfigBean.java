/*
 * Holds five strings for date formats, date-time formats and a time zone, written as XML under the
 * root name dateAndDateTimeFormat. All five are set together in the constructor and can be changed
 * one by one through setters. No method checks a value or derives one from another, so the caller
 * must keep the extracted date and time parts consistent with dateTimeFormat.
 */
package com.soldara.raven.rest.internal.ravencustomfield.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dateAndDateTimeFormat")
@XmlAccessorType (XmlAccessType.FIELD)
@DoNotObfuscate
public class DateAndDateTimeConfigBean
{
    @XmlElement
    private String dateFormat;
    
    @XmlElement
    private String dateTimeFormat;
    
    // Stored as given; the bean never splits dateTimeFormat itself, so this field and the next one
    // match it only if the caller built them from the same value.
    @XmlElement
    private String dateFormatExtractedFromDateTimeFormat;
    
    @XmlElement
    private String timeFormatExtractedFromDateTimeFormat;
    
    // Kept as a plain string; nothing here checks it against known zone ids.
    @XmlElement
    private String timeZoneId;
    
    public DateAndDateTimeConfigBean(String dateFormat, String dateTimeFormat, String dateFormatExtractedFromDateTimeFormat,
                                     String timeFormatExtractedFromDateTimeFormat, String timeZoneId)
    {
        // Each argument is stored unchanged, including null, which the binding leaves out of the
        // output as a missing element.
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.dateFormatExtractedFromDateTimeFormat = dateFormatExtractedFromDateTimeFormat;
        this.timeFormatExtractedFromDateTimeFormat = timeFormatExtractedFromDateTimeFormat;
        this.timeZoneId = timeZoneId;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getDateFormatExtractedFromDateTimeFormat() {
        return dateFormatExtractedFromDateTimeFormat;
    }

    public void setDateFormatExtractedFromDateTimeFormat(String dateFormatExtractedFromDateTimeFormat) {
        this.dateFormatExtractedFromDateTimeFormat = dateFormatExtractedFromDateTimeFormat;
    }

    public String getTimeFormatExtractedFromDateTimeFormat() {
        return timeFormatExtractedFromDateTimeFormat;
    }

    public void setTimeFormatExtractedFromDateTimeFormat(String timeFormatExtractedFromDateTimeFormat) {
        this.timeFormatExtractedFromDateTimeFormat = timeFormatExtractedFromDateTimeFormat;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }



}
