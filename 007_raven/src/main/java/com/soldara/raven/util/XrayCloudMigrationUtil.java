/*
 * Static helpers that turn migration data into zipped JSON and hand it to an ExportWriter or
 * ManifestStorage stream for one migration. Each export serializes an object with Jackson and
 * writes it as one or more .json entries into a ZipOutputStream wrapped around the opened stream.
 * On IOException it retries, making at most three attempts, and then reports or logs the failure.
 * Labels and entry names are built from the data type key, a project or entity id, and a batch or
 * index number. The class also holds shared sizing constants, the Jira-home temp directory,
 * project chunking, time formatting, attachment conversion, archived-issue filtering, JSON array
 * joining and service ordering.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Lists;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.ExportWriter;
import com.soldara.raven.appmigration.ExportContext;
import com.soldara.raven.appmigration.beans.ManifestBean;
import com.soldara.raven.appmigration.beans.ManifestPreMigrationBean;
import com.soldara.raven.appmigration.beans.ServiceManifestBean;
import com.soldara.raven.appmigration.beans.settings.GlobalSettingsBean;
import com.soldara.raven.appmigration.beans.settings.ProjectSettingsBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationAttachmentBean;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.beans.TestStepAttachmentBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.service.CloudMigrationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XrayCloudMigrationUtil {
    private static final Logger logger = LoggerFactory.getLogger(XrayCloudMigrationUtil.class);
    /**
     * Appended directly to the Jira home path, which is why it starts with a slash;
     * getMigrationRootPath adds the migration id and a trailing slash after it.
     */
    public static final String XRAY_TMP_DIR = "/XRAY/migrations/";
    public static final String XRAY_PROJECT_DIR = "XRAY/";
    public static final String XRAY_ATTACHMENT_ZIP = "Attachments.zip";
    /**
     * Sublist size for getProjectsChunks; the last sublist holds the remainder, e.g. 120 projects
     * give sublists of 50, 50 and 20.
     */
    public static final int CHUNK_SIZE = 50;
    public static final int BUFFER_SIZE = 1024 * 1024; // 1 MB
    public static final int PARTITION_SIZE = 10_000;
    private static final long LABEL_SIZE_IN_BYTES = 400 * 1024L * 1024L; // 400 MB

    public static long getLabelSizeInBytes() {
        return LABEL_SIZE_IN_BYTES;
    }

    /**
     * Yields <jira home>/XRAY/migrations/<migrationId>/ with a trailing slash, so callers can
     * append file names directly; the JiraHome component is looked up again on every call.
     */
    public static String getMigrationRootPath(String migrationId) {
        JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);
        return jiraHome.getHomePath() + XrayCloudMigrationUtil.XRAY_TMP_DIR + migrationId + "/";
    }

    /**
     * A new Jackson ObjectMapper is made per call, so no mapper settings are shared between
     * exports.
     */
    public static byte[] serializeData(Object obj) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsBytes(obj);
    }

    /**
     * Write a file to a zip
     *
     * @param obj Object containing the data that is supposed to be written to the file. The object is serialized to a json
     * @param fileName Name of the json file to write the data to
     * @param out OutputStream to use
     */
    public static void writeFileToZip(Object obj, String fileName, OutputStream out)
            throws IOException {

        // Write the data JSON to the zip file, using the fileName as the JSON file name in the
        // export
        try (ZipOutputStream bundleZip = new ZipOutputStream(out)) {
            // The zip holds exactly one entry named fileName plus .json, e.g. "manifest" gives
            // manifest.json; closing the ZipOutputStream finishes the archive and also closes the
            // caller's stream out.
            bundleZip.putNextEntry(new ZipEntry(fileName + ".json"));
            bundleZip.write(serializeData(obj));
        }
    }

    /**
     * Writes one entry per map key, in the map's iteration order; since the caller builds the map
     * with Collectors.toMap, that order is not fixed.
     */
    private static void writeSettingsFileToZip(Map<String, Object> settings, OutputStream out, ManifestSession manifestSession)
            throws IOException {

        // Write the different Settings JSON to the zip file, using the key as the JSON file name in the
        // export
        try (ZipOutputStream bundleZip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                bundleZip.putNextEntry(new ZipEntry(entry.getKey() + ".json"));
                bundleZip.write(serializeData(entry.getValue()));
            }
            // Runs once every entry is written but before the try block closes the zip stream.
            manifestSession.markExported("SETTINGS");
        }
    }

    /**
     * Global data uses the data type key as both the writer label and the entry name, e.g. key K
     * gives label K and entry K.json.
     */
    public static void exportGlobalData(ExportContext context, ExportWriter fileWriter) {
        String label = context.getDataType().getKey();
        exportData(label, label, fileWriter, context);
    }

    /**
     * The label is <key>_<projectId>_<batch> while the entry is <key>_<projectId>.json, so
     * different batches of one project share the entry name but not the label.
     */
    public static void exportProjectData(ExportContext context, ProjectExportContext projectExportContext) {
        Project project = projectExportContext.getProject();
        String label = createLabel(context, project);
        String fileName = context.getDataType().getKey() + "_" + project.getId();
        exportData(label, fileName, projectExportContext, context);
    }

    /**
     * The caller supplies the id part: the label is <key>_<suffix>_<batch> and the entry
     * <key>_<suffix>.json, and the ProjectExportContext acts as the writer.
     */
    public static void exportProjectData(ExportContext context, String suffix, ProjectExportContext projectExportContext) {
        MigrationDataType dataType = context.getDataType();
        String label = createLabel(dataType, suffix, context.getBatch());

        exportData(label, dataType.getKey() + "_" + suffix, projectExportContext, context);
    }

    /**
     * Starts the retry chain with zero failures.
     */
    private static void exportData(String label, String uniqueFileName, ExportWriter fileWriter, ExportContext context) {
        int failCount = 0;
        retryableExportData(label, uniqueFileName, fileWriter, context, failCount);
    }

    /**
     * @param label file label
     * @param uniqueFileName unique name of the exported json file
     * @param fileWriter writer the data is exported with
     * @param context context containing the data to be exported
     * @param failCount number of failures
     */
    private static void retryableExportData(String label, String uniqueFileName,
                                            ExportWriter fileWriter, ExportContext context, int failCount) {
        // Each attempt opens a new stream under the same label, so a retry writes the whole
        // payload again rather than resuming.
        try (OutputStream out = fileWriter.openStream(label)) {
            writeFileToZip(context.getData(), uniqueFileName, out);
        } catch (IOException e) {
            // The first two IOExceptions recurse with the raised count, and the third reports the
            // error to the writer, so there are at most three attempts.
            failCount++;
            if (failCount >= 3) {
                logger.error("Error exporting data", e);
                fileWriter.reportError(label, "Error uploading data " + e.getMessage());
            } else {
                logger.error("Error exporting data, attempt {}", failCount, e);
                retryableExportData(label, uniqueFileName, fileWriter, context, failCount);
            }
            // Returning here skips reportSuccess even when a nested retry succeeded, because that
            // nested call has already reported success.
            return;
        }
        // Reached only after the stream is closed, so an IOException thrown on close also counts
        // as a failed attempt.
        fileWriter.reportSuccess(context);
    }

    /**
     * Takes the third part from the context's batch, while createZipLabel takes an explicit index,
     * e.g. key K, project 10100 and index 2 give K_10100_2.
     */
    public static String createLabel(ExportContext context, Project project) {
        return createLabel(context.getDataType().getKey(), String.valueOf(project.getId()), String.valueOf(context.getBatch()));
    }

    public static String createZipLabel(ExportContext context, Project project, int index) {
        return createLabel(context.getDataType().getKey(), String.valueOf(project.getId()), String.valueOf(index));
    }

    /**
     * All parts are already strings, so MessageFormat only joins them with underscores.
     */
    private static String createLabel(String type, String id, String batch) {
        return MessageFormat.format("{0}_{1}_{2}", type, id, batch);
    }

    /**
     * The index is passed as an int, so MessageFormat applies locale number formatting, e.g. 1234
     * becomes 1,234 in an English locale, unlike the string-based overload.
     */
    public static String createLabel(MigrationDataType type, String entityId, int index) {
        return MessageFormat.format("{0}_{1}_{2}", type.getKey(), entityId, index);
    }

    /**
     * Writes the whole session manifest under the storage key MANIFEST for this migration id.
     */
    public static void exportManifest(ManifestSession manifestSession, ManifestStorage s3Bucket) {
        int failCounts = 0;
        retryableExportManifest(manifestSession.getManifest(), s3Bucket, manifestSession.getMigrationId(), "MANIFEST", failCounts);
    }

    /**
     * Gives a one-entry map holding only the label whose key equals the data type key, or an empty
     * map when the manifest has none.
     */
    private static Map<String, Integer> getServiceLabels(MigrationDataType exportType, ManifestBean manifestBean) {
        return manifestBean.getLabels().entrySet().stream()
                .filter(e -> e.getKey().equals(exportType.getKey()))
                .findFirst()
                .map(e -> Collections.singletonMap(e.getKey(), e.getValue()))
                .orElseGet(Collections::emptyMap);
    }

    /**
     * Same filter as getServiceLabels, applied to the entity counts.
     */
    private static Map<String, Long> getServiceCounts(MigrationDataType exportType, ManifestBean manifestBean) {
        return manifestBean.getEntityCounts().entrySet().stream()
                .filter(e -> e.getKey().equals(exportType.getKey()))
                .findFirst()
                .map(e -> Collections.singletonMap(e.getKey(), e.getValue()))
                .orElseGet(Collections::emptyMap);
    }

    /**
     * Builds a per-type manifest that copies version and platform and holds only this type's label
     * and count, with the two middle maps left empty.
     */
    private static Object getServiceMigrationManifest(MigrationDataType exportType, ManifestSession manifestSession) {
        ManifestBean manifestBean = manifestSession.getManifest();
        return new ServiceManifestBean(manifestBean.getVersion(), manifestBean.getAppPlatform(),
                getServiceLabels(exportType, manifestBean), Collections.emptyMap(), Collections.emptyMap(),
                getServiceCounts(exportType, manifestBean));
    }

    /**
     * Writes one manifest per data type of the export type, one after another.
     */
    public static void exportServiceManifest(ManifestSession manifestSession, ExportType exportType, ManifestStorage s3Bucket) {
        exportType.getDataTypes().forEach(e -> exportEntityManifest(manifestSession, e, s3Bucket));
    }

    private static void exportEntityManifest(ManifestSession manifestSession, MigrationDataType exportType, ManifestStorage s3Bucket) {
        int failCounts = 0;
        // The storage key uses the constant's name(), e.g. MANIFEST_<name>, while the label and
        // count filters match on getKey().
        retryableExportManifest(getServiceMigrationManifest(exportType, manifestSession), s3Bucket, manifestSession.getMigrationId(), "MANIFEST_" + exportType.name(), failCounts);
    }

    /**
     * Carries the version, platform, projects and pre-migration report from the session manifest.
     */
    private static Object getPreMigrationManifest(ManifestSession manifestSession) {
        ManifestBean manifestBean = manifestSession.getManifest();
        return new ManifestPreMigrationBean(manifestBean.getVersion(), manifestBean.getAppPlatform(), manifestBean.getProjects(),
                manifestBean.getReports().getPreMigrationReport());
    }

    public static void exportPreMigrationManifest(ManifestSession manifestSession, ManifestStorage s3Bucket) {
        int failCounts = 0;
        retryableExportManifest(getPreMigrationManifest(manifestSession), s3Bucket, manifestSession.getMigrationId(), "MANIFEST_PRE_MIGRATION", failCounts);
    }

    /**
     * Unlike the data and settings exports, running out of attempts here only logs: nothing goes
     * to the session and no exception reaches the caller.
     */
    private static void retryableExportManifest(Object manifestBean, ManifestStorage s3Bucket, String jobId, String key, int failCounts) {
        try (OutputStream out = s3Bucket.openStream(jobId, key)) {
            logger.warn("Exporting Manifest");
            // The entry is always manifest.json, whatever storage key is used.
            writeFileToZip(manifestBean, "manifest", out);
            logger.warn("Finished exporting Manifest");
        } catch (IOException main) {
            failCounts++;
            logger.error("Error exporting manifest, failures {}", failCounts, main);
            // Failure counts 1 and 2 retry and 3 stops, so there are at most three attempts.
            if (failCounts < 3) {
                retryableExportManifest(manifestBean, s3Bucket, jobId, key, failCounts);
            } else {
                logger.error("Error exporting manifest, unable to complete", main);
            }
        }
    }

    public static void exportSettings(GlobalSettingsBean globalSettings, Map<Long, ProjectSettingsBean> projectSettings,
                                      ManifestStorage s3Bucket, String migrationId, ManifestSession manifestSession) {
        int failCount = 0;
        retryableExportSettings(globalSettings, projectSettings, s3Bucket, migrationId, manifestSession, failCount);
    }

    private static void retryableExportSettings(GlobalSettingsBean globalSettings, Map<Long, ProjectSettingsBean> projectSettings,
                                                ManifestStorage s3Bucket, String migrationId, ManifestSession manifestSession, int failCount) {
        // Each attempt reopens the SETTINGS stream for the migration id and rebuilds the settings
        // map.
        try (OutputStream outputStream = s3Bucket.openStream(migrationId, "SETTINGS")) {
            // Each project becomes projectSettings_<projectId>, e.g. 10100 gives
            // projectSettings_10100.json; the prefixed keys stay unique because the source map
            // keys are unique.
            Map<String, Object> settings = projectSettings.entrySet().stream()
                    .map(e -> Pair.of("projectSettings_" + e.getKey(), e.getValue()))
                    .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
            // Every project key has the prefix, so the global entry can never overwrite a project
            // entry.
            settings.put("global", globalSettings);
            writeSettingsFileToZip(settings, outputStream, manifestSession);
        } catch (IOException e) {
            failCount++;
            logger.error("Error writing settings data, failCount {}", failCount, e);
            // On the third failure the error goes to the session under SETTINGS; earlier failures
            // log and retry with the raised count.
            if (failCount >= 3) {
                manifestSession.reportError("SETTINGS", "Error exporting settings: " + e.getMessage());
            } else {
                logger.error("Error exporting settings, unable to complete", e);
                retryableExportSettings(globalSettings,projectSettings,s3Bucket,migrationId,manifestSession,failCount);
            }
            return;
        }
        // The count covers project settings only, not the global entry; after a successful retry
        // it is reported once, by the nested call.
        manifestSession.reportCount("SETTINGS", projectSettings.size());
    }

    /**
     * Splits the projects into chunks of CHUNK_SIZE, which the migration services process in
     * parallel.
     */
    public static List<List<Project>> getProjectsChunks(Set<Project> projects) {
        // Copies the set in its iteration order and returns consecutive sublists of at most
        // CHUNK_SIZE; an empty set gives an empty list.
        return Lists.partition(new ArrayList<>(projects), CHUNK_SIZE);
    }

    /**
     * Example: 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms, formatted as "01 Day
     * 01 Hour 01 Minute 01 Second 1 Millisecond"; days are not capped, so long runs can exceed two
     * digits.
     */
    public static String formatElapsedTime(long millis) {
        //Note: we are ignoring years and months
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        // Converting milliseconds to milliseconds changes nothing, so this is millis modulo 1000,
        // e.g. 1500 gives 500.
        long milliseconds = TimeUnit.MILLISECONDS.toMillis(millis) % 1000;
        // Each unit only keeps what is left over from the next larger unit; the units are padded with zeros.
        return String.format("%02d Day %02d Hour %02d Minute %02d Second %d Millisecond", days, hours, minutes, seconds, milliseconds);
    }

    /**
     * Converts the attachments of a FieldValuesBean to a list of MigrationAttachmentBeans.
     * @param fieldValuesBean the FieldValuesBean entity
     * @return the list of MigrationAttachmentBeans
     */
    public static List<MigrationAttachmentBean> toAttachmentBeans(FieldValuesBean fieldValuesBean) {
        // Each attachment keeps its id as a string plus its file name, in the order the field
        // values list them.
        return fieldValuesBean.getAttachments().stream()
                .map(TestStepAttachmentBean::getAttachment)
                .map(attachment -> new MigrationAttachmentBean(String.valueOf(attachment.getId()), attachment.getFileName()))
                .collect(Collectors.toList());
    }

    /**
     * Utility method to create temporary root directory for the migration.
     *
     * @param migrationId id of the migration
     */
    public static void createMigrationTempDirectory(String migrationId) {
        File file = new File(getMigrationRootPath(migrationId));
        // Returns early whenever the path exists, even if it is a regular file rather than a
        // directory.
        if (file.exists()) {
            return;
        }

        // mkdirs also creates missing parents; a failure is only logged, so callers cannot assume
        // the directory exists afterwards.
        if (!file.mkdirs()) {
            logger.error("Could not create migration temp directory {}", migrationId);
        }
    }

    /**
     * Retrieve issues from the input list that are not archived.
     *
     * @param issueIds Collection of issue ids
     * @return Set of unarchived issues
     */
    public static Set<Long> getUnarchivedIssues(Collection<Long> issueIds) {
        // Archive filtering runs only on Jira 8.1 or later, through the IssueDAO component.
        if (PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 1)) {
            IssueDAO issueDAO = ComponentAccessor.getOSGiComponentInstanceOfType(IssueDAO.class);
            return issueDAO.getUnarchivedIssueIds(issueIds);
        }
        // On older versions every id is kept, in input order with duplicates dropped.
        return new LinkedHashSet<>(issueIds);
    }

    /**
     * Merges the byte arrays into one by adding a ',' between them and wrapping them in '[' and ']'.
     *
     * @param  strings List of byte arrays
     * @return byte array
     * @throws IOException When writing fails
     */
    public static byte[] concatenateByteArrays(List<byte[]> strings) throws IOException {
        // Bytes are copied verbatim, e.g. arrays holding 1 and 2 give [1,2], and an empty list
        // gives [].
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        arrayOutputStream.write("[".getBytes());
        boolean first = true;
        for (byte[] s : strings) {
            if (!first) {
                arrayOutputStream.write(",".getBytes());
            }
            arrayOutputStream.write(s);
            first = false;
        }
        arrayOutputStream.write("]".getBytes());
        return arrayOutputStream.toByteArray();
    }

    /**
     * Sort Services by their export type and returns an unmodifiable list
     *
     * @param list List of services, sorted in place
     *
     * @return unmodifiable list
     */
    public static List<CloudMigrationService> getSortedMigratorServices(List<CloudMigrationService> list) {
        // Sorts the caller's list in place by each service's ExportType; Optional.get throws
        // NoSuchElementException for a service that has none.
        list.sort(Comparator.comparing(service -> ExportType.ofClass(service).get()));
        // The copy keeps later changes to the caller's list from showing in the result.
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

}
