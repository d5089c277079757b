package com.soldara.raven.util.reports;

import com.soldara.raven.util.RavenDateFormatter;

import java.util.Date;

/**
 * A util class that provides nice util methods to be used along all classes that deal with some way of exporting reports
 *
 */
public class ExportReportUtils {

    /**
     * Method that gets the file name for csv files
     *
     * @param csvFileBaseName: report name
     * @param csvExtension:    .csv
     */
    public static String getCsvFileName(String csvFileBaseName, String csvExtension) {
        // The result is base name, then the formatted current time, then the extension, with no
        // separators added. The caller must supply the dot in the extension.
        StringBuilder csvFileName = new StringBuilder();

        csvFileName.append(csvFileBaseName);
        csvFileName.append(RavenDateFormatter.getInstance().format(new Date()));
        csvFileName.append(csvExtension);

        return csvFileName.toString();
    }

}
