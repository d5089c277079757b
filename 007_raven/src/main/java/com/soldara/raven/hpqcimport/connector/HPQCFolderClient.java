/*
 * Queries the QC/ALM test-folder collection over HTTP for three jobs: counting folders, reading
 * them 100 per page ordered by hierarchical path, and resolving either a slash-separated path or a
 * subtree of IDs. Path lookup searches one name per level, using each found folder's ID as the
 * parent filter for the next level. Subtree lookup recurses through parent-id queries. Failed page
 * reads and unmatched searches add messages to a shared error list, which callers read through
 * getErrors and which is never cleared here.
 */
package com.soldara.raven.hpqcimport.connector;

import io.atlassian.fugue.Either;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.model.HPQCFolder;
import com.soldara.raven.hpqcimport.response.ResponseEntity;
import com.soldara.raven.hpqcimport.response.ResponseField;
import com.soldara.raven.hpqcimport.response.ResponseValue;
import com.soldara.raven.hpqcimport.util.URLBuilder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPQCFolderClient {
    private static final Logger LOG = LoggerFactory.getLogger(HPQCFolderClient.class);

    private final QCConnection connection;
    private final URLBuilder urlBuilder;
    private static final String PATH_SEPARATOR = "/";
    /**
     * Stands for the parent of top-level folders when a path walk begins; a search under it
     * filters by name only.
     */
    private static final long HPQC_ROOT_FOLDER_ID = 0L;
    /**
     * Thread-safe list that accumulates over every call on this instance; getErrors returns the
     * live list.
     */
    private List<String> errors = new CopyOnWriteArrayList<>();

    public HPQCFolderClient(QCConnection connection, URLBuilder urlBuilder) {
        this.connection = connection;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Requests a one-entry page only to read the server's total-results count, returned on the
     * right, or a message on the left when the URL cannot be built or the response cannot be
     * parsed.
     */
    public Either<String, Integer> getNumberOfFolders() {
        try {
            String url = new URLBuilder.UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl("test-folder"))
                    .withFieldsParam(FolderFields.values())
                    .withLimitParam(1)
                    .withPageSizeParam(1)
                    .withStartIndexParam(1)
                    .withOffsetParam(1)
                    .toUrl();
            final Integer total = HPQCImportDataBeanImpl.parseJsonResponse(connection.getHttpResponse(url, "application/json")).getTotalResults();
            return Either.right(total);
        } catch (ImportException | URISyntaxException e) {
            LOG.debug("Failed to obtain HP QC/ALM Tests. " + e.getMessage());
            return Either.left("Failed to obtain HP QC/ALM Tests. " + e.getMessage());
        }
    }

    /**
     * Fetches up to 100 folders starting at the 1-based startIndex, ordered by hierarchical path;
     * if the URL builder yields nothing, a default ImportResponse is returned.
     */
    public ImportResponse<HPQCFolder> getFoldersByPage(int startIndex) {
        Optional<String> url = urlBuilder.buildGetSortedCollectionUrl(
                "test-folder", 100, startIndex, FolderFields.values(), FolderFields.HIERARCHICAL_PATH.getSortClause("ASC"));

        return url.map(this::getPageFromUrl).orElse(new ImportResponse<>());
    }

    private Optional<HPQCFolder> searchFolder(long parentId, String folderName) {
        Map<String, String> query = new HashMap<>();
        query.put(FolderFields.NAME.getValue(), folderName);
        // E.g. parentId 12 and name "Smoke" query name=Smoke and parent-id=12, while a root parent
        // queries the name alone, so the first same-named folder in path order is taken.
        if (parentId != HPQC_ROOT_FOLDER_ID) query.put(FolderFields.PARENT.getValue(), String.valueOf(parentId));

        try {
            String url = new URLBuilder.UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl("test-folder"))
                    .withFieldsParam(FolderFields.values())
                    .withLimitParam(100)
                    .withPageSizeParam(100)
                    .withStartIndexParam(1)
                    .withOffsetParam(1)
                    .withOrderByParam(FolderFields.HIERARCHICAL_PATH.getSortClause("ASC"))
                    .withQueryParam(query)
                    .toUrl();
            return searchFolder(url);
        } catch (URISyntaxException e) {
            LOG.debug("Error searching for folder: ", e);
        }
        return Optional.empty();
    }

    /**
     * Takes the first folder on the page; a failed read copies its errors and an empty page
     * records a not-found message, both into the shared error list.
     */
    private Optional<HPQCFolder> searchFolder(String url) {
        final ImportResponse<HPQCFolder> response = getPageFromUrl(url);
        if (!response.wasSuccessful()) {
            errors.addAll(response.getErrors());
            return Optional.empty();
        }
        if (response.getObjects().size() > 0) {
            return Optional.of(response.getObjects().get(0));
        } else {
            errors.add("Folder not found for query= " + url);
        }
        return Optional.empty();
    }

    /**
     * Reads one page and converts each entity, while try-with-resources closes the HTTP response.
     * An IO or parse failure records one error and returns the folders converted up to that point,
     * if any.
     */
    private ImportResponse<HPQCFolder> getPageFromUrl(String url) {
        List<HPQCFolder> folders = new ArrayList<>();
        List<String> folderErrors = new ArrayList<>();
        List<String> folderWarnings = new ArrayList<>();

        try (CloseableHttpResponse response = connection.getHttpResponse(url, "application/json")) {
            for (ResponseEntity responseEntity : HPQCImportDataBeanImpl.parseJsonResponse(response).getEntities()) {
                SingleObjectImportResponse<HPQCFolder> folderImportResponse = getALMFolderInformation(responseEntity.getFields());
                if (!folderImportResponse.wasSuccessful()) {
                    folderErrors.addAll(folderImportResponse.getErrors());
                    folderWarnings.addAll(folderImportResponse.getWarnings());
                } else {
                    folders.add(folderImportResponse.getValue());
                    folderWarnings.addAll(folderImportResponse.getWarnings());
                }
            }
        } catch (IOException | ImportException e) {
            folderErrors.add("Failed to obtain HP QC/ALM Folders: " + e.getMessage());
        }
        return new ImportResponse<>(folders, folderErrors, folderWarnings);
    }

    /**
     * Builds a folder from the first value of the id, name, parent-id and order-id fields; a
     * missing field or a non-numeric value throws at runtime instead of becoming an error entry.
     */
    private SingleObjectImportResponse<HPQCFolder> getALMFolderInformation(Map<String, ResponseField> fields) {
        int folderId = Integer.parseInt(getValue(fields, FolderFields.ID));
        String folderName = getValue(fields, FolderFields.NAME);
        long parentId = Long.parseLong(getValue(fields, FolderFields.PARENT));
        int order = Integer.parseInt(getValue(fields, FolderFields.ORDER));
        HPQCFolder folder = new HPQCFolder(folderId, parentId, order, folderName);
        return new SingleObjectImportResponse<>(folder, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Throws if the field is absent from the map or carries no values.
     */
    private String getValue(Map<String, ResponseField> fields, FolderFields field) {
        return fields.get(field.getValue()).getValues().get(0).getValue();
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Splits on "/" and trims each segment, e.g. "Root / Smoke" becomes ["Root", "Smoke"]; an
     * empty segment, such as one from a leading slash, stays in the list and is searched as a
     * name.
     */
    public Optional<Long> findFolder(String fullPath) {
        List<String> splitFullPath = Stream.of(fullPath.split(PATH_SEPARATOR)).map(String::trim).collect(Collectors.toList());

        return findFolder(splitFullPath);
    }

    /**
     * Requires the server to report a folder count before walking the path; a failed count is
     * logged and gives empty.
     */
    private Optional<Long> findFolder(List<String> fullPath) {
        final Either<String, Integer> eitherNumberOfFolders = getNumberOfFolders();
        if (eitherNumberOfFolders.isLeft()) {
            return folderNotFound(eitherNumberOfFolders.left().get());
        }
        return findFolder(fullPath, eitherNumberOfFolders.right().get());
    }

    private Optional<Long> folderNotFound(String message) {
        LOG.error(message);
        return folderNotFound();
    }

    private Optional<Long> folderNotFound() {
        return Optional.empty();
    }

    /**
     * Resolves segments left to right from root ID 0, each found ID becoming the next parent
     * filter; the first segment not found ends the walk with empty, e.g. "A/B" finds A, then
     * searches B with parent-id set to A's ID.
     */
    private Optional<Long> findFolder(List<String> fullPath, Integer numberOfFolders) {
        if (numberOfFolders == null || numberOfFolders <= 0) {
            LOG.error("invalid folder count found");
            return Optional.empty();
        }

        long parentId = HPQC_ROOT_FOLDER_ID;
        Optional<HPQCFolder> folder = Optional.empty();

        for (String folderName : fullPath) {
            folder = searchFolder(parentId, folderName);
            if (!folder.isPresent()) return Optional.empty();
            parentId = folder.get().getId();
        }
        return folder.map(HPQCFolder::getId);
    }

    /**
     * Returns the given ID plus every descendant ID as strings, found depth-first; null gives an
     * empty set. Each folder visited costs one count request plus one request per started block of
     * 100 children.
     */
    public Set<String> findSubFolderIds(Long folderId) {
        if (folderId == null) return Collections.emptySet();
        Set<String> folderIds = Sets.newHashSet(folderId.toString());
        Set<String> subFolderIds = querySubFolderIds(folderId);
        subFolderIds.forEach(id -> folderIds.addAll(findSubFolderIds(Long.valueOf(id))));
        return folderIds;
    }

    private Set<String> querySubFolderIds(Long folderId) {
        if (folderId == null) return Collections.emptySet();

        // Children are selected by parent-id alone.
        Map<String, String> idQuery = Collections.singletonMap(FolderFields.PARENT.getValue(), String.valueOf(folderId));

        try {
            // Asks for no fields and one row, because only the total count is read from this
            // response.
            String folderIdsQuery = new URLBuilder.UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl("test-folder"))
                .withFieldsParam(new FolderFields[0])
                .withLimitParam(1)
                .withPageSizeParam(1)
                .withQueryParam(idQuery)
                .toUrl();
            final Integer total = HPQCImportDataBeanImpl.parseJsonResponse(connection.getHttpResponse(
                folderIdsQuery, "application/json")).getTotalResults();

            // Round up the total to a whole number of pages
            Integer totalRoundedUp = (int) (Math.ceil(total / 100.0) * 100.0);
            Set<String> subFolderIds = Sets.newHashSet();
            // With 250 children totalRoundedUp is 300, so pages start at 1, 101 and 201; with 0
            // children no page is requested.
            for (int startIndex = 1; startIndex <= totalRoundedUp; startIndex += 100) {
                subFolderIds.addAll(getSubFolderIdsByPage(folderId, startIndex));
            }
            return subFolderIds;
        } catch (URISyntaxException | ImportException e) {
            LOG.debug("Error searching for folder ids: ", e);
        }

        return Collections.emptySet();
    }

    /**
     * Fetches up to 100 child IDs from one page, requesting only the id field.
     */
    private Set<String> getSubFolderIdsByPage(Long folderId, int startIndex) {
        Map<String, String> idQuery = new HashMap<>();
        idQuery.put(FolderFields.PARENT.getValue(), String.valueOf(folderId));

        try {
            String subFolderIdsQuery = new URLBuilder.UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl("test-folder"))
                .withFieldsParam(new FolderFields[]{FolderFields.ID})
                .withPageSizeParam(100)
                .withStartIndexParam(startIndex)
                .withQueryParam(idQuery)
                .toUrl();
            return parseFolderIds(HPQCImportDataBeanImpl.parseJsonResponse(
                connection.getHttpResponse(subFolderIdsQuery, "application/json")).getEntities());
        } catch (URISyntaxException | ImportException e) {
            LOG.debug("Error searching for folder ids: ", e);
        }
        return Collections.emptySet();
    }

    /**
     * Skips entities whose id field has no values; the set removes any duplicates.
     */
    private Set<String> parseFolderIds(Collection<ResponseEntity> entities) {
        return entities.stream()
            .map(ResponseEntity::getFields)
            .map(this::getFolderId)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toSet());
    }

    /**
     * Empty when the id field has no values; an entity with no id field at all throws.
     */
    private Optional<String> getFolderId(Map<String, ResponseField> fields) {
        return Optional.ofNullable(
            Iterables.getFirst(fields.get(FolderFields.ID.getValue()).getValues(), null))
            .map(ResponseValue::getValue);
    }
}
