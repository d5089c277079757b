/*
 * Reformats a date string into a caller-given pattern by trying parsers in turn: ISO zoned
 * date-time, then "dd-MM-yyyy HH:mm:ss", then "dd-MM-yyyy", then ISO local date, and finally
 * newline- or comma-separated lists of ISO zoned values. Each failure is caught and passed to the
 * next attempt, so the first parser that succeeds decides the output. Values without a zone are
 * placed in the user's zone, or in the system default zone when the id is empty. Anything that
 * still fails is logged and the input is returned unchanged.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DateHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DateHelper.class);

    private DateHelper() {
    }

    public static String parseDate(String stringDate, String format, String userTimeZoneId, Locale userLocale) {

        StringBuilder parseResult = new StringBuilder();
        String copyFormat = format;
        
        final DateTimeFormatter isoDtf = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        final DateTimeFormatter xporterDateDtf = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        final DateTimeFormatter xporterDateTimeDtf = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

        try {
            /*
             * Replace quotes because they may be provided in the date format parameter
             * e.g. “yyyy-MM-dd”
             */
            copyFormat = copyFormat.replaceAll("”", "");
            copyFormat = copyFormat.replaceAll("“", "");
            copyFormat = copyFormat.replaceAll("\"", "");
            
            // Built once and shared by all branches; an invalid pattern throws here, which skips
            // every parse attempt and lands in the outer catch, so the input is returned.
            final DateTimeFormatter parameterDtf = DateTimeFormatter.ofPattern(copyFormat, userLocale);
            
            try {
                ZonedDateTime zdt = ZonedDateTime.parse(stringDate, isoDtf);
                parseResult.setLength(0);
                parseResult.append(zdt.format(parameterDtf));
            } catch (DateTimeParseException dtpe) {
                try {
                    // One formatter reads the whole text twice, first taking the date and then the
                    // time, and the two are joined below.
                    LocalDate localDate = LocalDate.parse(stringDate, xporterDateTimeDtf);
                    LocalTime localTime = LocalTime.parse(stringDate, xporterDateTimeDtf);
                    
                    // An unknown zone id throws a DateTimeException, which the next catch treats
                    // like a parse failure, so parsing moves on to the next format.
                    final ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty()? ZoneId.systemDefault().toString() : userTimeZoneId);
                    
                    final ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atTime(localTime), userZoneID);
                    
                    parseResult.setLength(0);
                    parseResult.append(zoneDateTime.format(parameterDtf));
                } catch (RuntimeException e) {
                    try {
                        LocalDate localDate = LocalDate.parse(stringDate, xporterDateDtf);

                        final ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty()? ZoneId.systemDefault().toString() : userTimeZoneId);
                        
                        // Date-only input is placed at the start of the day in the user's zone.
                        final ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                        
                        parseResult.setLength(0);
                        parseResult.append(zoneDateTime.format(parameterDtf));
                    } catch (RuntimeException e2) {
                        
                        try {
                            LocalDate localDate = LocalDate.parse(stringDate);

                            final ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty()? ZoneId.systemDefault().toString() : userTimeZoneId);
                            
                            final ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                            
                            parseResult.setLength(0);
                            parseResult.append(zoneDateTime.format(parameterDtf));
                        } catch (RuntimeException e3) {
                            
                            // Each line must be a full ISO zoned value; one bad line throws to the
                            // outer catch, which clears the partial output.
                            if (stringDate.contains("\n")) {
                                String[] splitStringDate = stringDate.split("\n");
                                for (String strDate : splitStringDate) {
                                    ZonedDateTime zdt = ZonedDateTime.parse(strDate, isoDtf);
                                    // Every value, the last one included, gets a trailing newline.
                                    parseResult.append(zdt.format(parameterDtf).concat("\n"));
                                }
                            } else if (stringDate.contains(",")) {
                                String[] splitStringDate = stringDate.split(",");
                                for (int i = 0; i < splitStringDate.length; i++) {
                                    // Pieces are parsed exactly as split, so a space after a comma
                                    // makes the parse throw and the raw input is returned.
                                    ZonedDateTime zdt = ZonedDateTime.parse(splitStringDate[i], isoDtf);
                                    // The separator goes before every value but the first, so
                                    // three values read "a, b, c".
                                    if (i != 0) {
                                        parseResult.append(", ".concat(zdt.format(parameterDtf)));
                                    } else {
                                        parseResult.append(zdt.format(parameterDtf));
                                    }
                                }
                            } else {
                                parseResult.append(stringDate);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.error("Error formating date field: {} with the value: {}", format, stringDate);
            LOGGER.error("Error formating date field: {}", e.getLocalizedMessage(), e);
            parseResult.setLength(0);
            parseResult.append(stringDate);
        }

        return parseResult.toString();
    }

}
