/*
 * Formats a date field with the pattern given as the function parameter. resolve gets the raw text
 * through FunctionMappingProcessor.resolve and then tries parsers in a fixed order: ISO zoned
 * date-time, day-month-year with time, day-month-year alone, ISO local date, and finally a
 * newline- or comma-separated list of ISO zoned values. Local values are placed in the user's time
 * zone from the issue map, or in the system default zone. The pattern is applied with the user's
 * locale, or the UK locale when none is set.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * This class formats the value of a given Date field using the format given as the function parameter.
 * </p>
 * <br />
 *
 */
public class DateFormatMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DateFormatMappingProcessor.class);

    public DateFormatMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    @Override
    public Object resolve() {
    	
        String renderResult = "";

        // The pattern comes from the function parameters, not from the field; quotes are stripped
        // from it further down.
        String format = getFunctionField().getParameters();
        String value;
        try {
            value = (String) super.resolve();
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            value = "";
        }

        // A null or blank value yields an empty string, and the format is never touched.
        if (value == null || "".equals(value.trim())) {
            LOGGER.debug("There was no date value to be processed.");
            return renderResult;
        }
    	
    	// A missing userTimeZone entry becomes an empty string, which the fallbacks below turn
    	// into the system default zone.
    	String userTimeZoneId = getMappingManager().getIssueMap().get("userTimeZone") == null ? "" : getMappingManager().getIssueMap().get("userTimeZone").toString();

    	DateTimeFormatter isoDtf = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        DateTimeFormatter xporterDateDtf = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        DateTimeFormatter xporterDateTimeDtf = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        
        // The UK locale is used unless the issue map carries a userLocale, which getLocaleObject
        // converts. The locale affects localized text in the output, such as month and day names.
        Locale userLocale = Locale.UK;
        Object locale = getMappingManager().getIssueMap().get("userLocale");
        
        if(locale != null) {
            userLocale = XporterBuilderUtils.getLocaleObject(locale);
        }
      
        try {
            // Straight and typographic double quotes are removed, so a parameter written inside
            // quotation marks still yields a bare pattern.
            format = format.replaceAll("\u201d", "");
            format = format.replaceAll("\u201c", "");
            format = format.replaceAll("\"", "");
            DateTimeFormatter parameterDtf = DateTimeFormatter.ofPattern(format,userLocale);
                
                try {
                    // The first attempt expects ISO zoned text with an offset and an optional
                    // region id, and that text keeps its own zone.
                    ZonedDateTime zdt = ZonedDateTime.parse(value,isoDtf);
                    renderResult = zdt.format(parameterDtf);
                }
                catch (DateTimeParseException dtpe) {
                    try{
                        // The same text is parsed twice with the day-month-year-with-seconds
                        // pattern, once for its date and once for its time. The two parts are then
                        // joined in the user's zone.
                        LocalDate localDate = LocalDate.parse(value,xporterDateTimeDtf);
                        LocalTime localTime = LocalTime.parse(value,xporterDateTimeDtf);
                        ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString() : userTimeZoneId);
                        ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atTime(localTime), userZoneID);
                        renderResult = zoneDateTime.format(parameterDtf);
                    }
                        catch (DateTimeParseException e){
                        try{
                            LocalDate localDate = LocalDate.parse(value, xporterDateDtf);
                            ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString() : userTimeZoneId);
                            // A date-only value starts at midnight in the user's zone, so a
                            // pattern that prints hours shows zeros and zone letters still
                            // resolve.
                            ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                            renderResult = zoneDateTime.format(parameterDtf);
                        } catch (DateTimeParseException e2) {

                            try {
                                // The no-argument parse expects ISO local dates in year-month-day
                                // order.
                                LocalDate localDate = LocalDate.parse(value);
                                ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString() : userTimeZoneId);
                                ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                                renderResult = zoneDateTime.format(parameterDtf);
                            } catch (DateTimeParseException e3) {
                                // The last step handles lists of ISO zoned values joined by
                                // newlines or commas. Any element that fails to parse throws to
                                // the outer catch, which returns the raw value. A value matching
                                // no parser and holding neither separator is returned unchanged.
                                if (value.contains("\n")) {
                                    String[] splitStringDate = value.split("\n");
                                    renderResult = Arrays.stream(splitStringDate).map(date -> ZonedDateTime.parse(date, isoDtf).format(parameterDtf))
                                            .collect(Collectors.joining("\n"));                                            
                                }
                                else if (value.contains(",")) {
                                    String[] splitStringDate = value.split(",");
                                    renderResult = Arrays.stream(splitStringDate).map(date -> ZonedDateTime.parse(date, isoDtf).format(parameterDtf))
                                            .collect(Collectors.joining(", "));                                            
                                }
                                else {
                                    renderResult = value;
                                }
                            }
                        }
                    }
                }                            
        } catch (DateTimeParseException e) {
            LOGGER.error("Error formatting date field: {}  with the value: {}", format, value);
            LOGGER.error("Exception thrown", e);
            renderResult = value;
        }
        return renderResult;
    }
}
