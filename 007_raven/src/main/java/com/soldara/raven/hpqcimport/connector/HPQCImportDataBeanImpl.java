/*
 * Reads domains, projects, folders and manual tests out of an HP QC/ALM server over HTTP and turns
 * them into import objects. Domain and project lists arrive as XML, which is converted to JSON.
 * Every other call asks for a JSON entity collection and maps it through parseJsonResponse. A test
 * import first counts the tests under the given parents, then fetches them page by page, and for
 * each test makes further requests for its attachments, design steps (each with its own
 * attachments) and parameters. Results travel upward as ImportResponse objects whose errors and
 * warnings are merged at each level, while folder work is handed to folder clients and importers
 * built fresh for each call.
 */
package com.soldara.raven.hpqcimport.connector;

import io.atlassian.fugue.Either;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.raven.hpqcimport.exception.HttpConnectionException;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.model.HPQCAttachment;
import com.soldara.raven.hpqcimport.model.HPQCDesignStep;
import com.soldara.raven.hpqcimport.model.HPQCTestObject;
import com.soldara.raven.hpqcimport.model.HPQCTestParameter;
import com.soldara.raven.hpqcimport.response.Response;
import com.soldara.raven.hpqcimport.response.ResponseEntity;
import com.soldara.raven.hpqcimport.response.ResponseField;
import com.soldara.raven.hpqcimport.response.ResponseValue;
import com.soldara.raven.hpqcimport.util.URLBuilder;
import com.soldara.raven.hpqcimport.util.URLBuilder.UrlBuilderWithParams;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.util.TextUtils;

import java.io.ByteArrayOutputStream;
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
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own. Every method builds its URLs from urlBuilder and sends them
 * through the shared connection, so calls do not depend on each other's order.
 */
public class HPQCImportDataBeanImpl implements HPQCImportDataBean {

    private final static Logger LOG = LoggerFactory.getLogger(HPQCImportDataBeanImpl.class);

    /**
     * Collection names passed to buildGetCollectionUrl. TEST and DESIGN_STEP are also sent as the
     * parent-type when asking for attachments of a test or of a step.
     */
    private final static String TEST = "test";
    final static String FOLDER = "test-folder";
    private final static String ATTACHMENT = "attachment";
    private final static String DESIGN_STEP = "design-step";
    /**
     * Query keys that filter a collection by its owner. Attachments need both, so the query names
     * both the owner id and the kind of owner.
     */
    private final static String PARENT_ID = "parent-id";
    private final static String PARENT_TYPE = "parent-type";
    private final static String TEST_PARAMETER = "test-parameter";
    /**
     * Element names in the XML domain and project listings. After XML.toJSONObject they become
     * JSON keys, and an element that repeats becomes a JSONArray instead of a JSONObject.
     */
    private static final String DOMAIN = "Domain";
    private static final String DOMAINS = "Domains";
    private static final String NAME = "Name";
    private static final String PROJECTS = "Projects";
    private static final String PROJECT = "Project";

    private final QCConnection connection;
    private final URLBuilder urlBuilder;
    private final TestRepositoryManager testRepositoryManager;
    private final TestRepositoryPermissionService testRepositoryRepositoryService;
    private final ProjectManager projectManager;

    /**
     * Only stores the collaborators. The connection and urlBuilder are reused by every request,
     * and the other three are handed on to each HPQCFolderImporter.
     */
    HPQCImportDataBeanImpl(final QCConnection connection,
                           final URLBuilder urlBuilder,
                           final TestRepositoryManager testRepositoryManager,
                           final TestRepositoryPermissionService testRepositoryRepositoryService,
                           final ProjectManager projectManager) {

        this.connection = connection;
        this.urlBuilder = urlBuilder;
        this.testRepositoryManager = testRepositoryManager;
        this.testRepositoryRepositoryService = testRepositoryRepositoryService;
        this.projectManager = projectManager;

    }

    /**
     * Builds a new HPQCFolderClient on every call; the result is empty when findFolder finds no
     * folder with that name.
     */
    @Override
    public Optional<Long> getHPQCFolderId(String hpqcFolderName) {

        return new HPQCFolderClient(connection, urlBuilder).findFolder(hpqcFolderName);
    }

    /**
     * Converts the XML domain list to JSON and returns each domain's Name. An IOException is
     * logged and rethrown as HttpConnectionException, and a Domain value that is neither an array
     * nor an object gives an empty list.
     */
    @Override
    public Collection<String> getAllDomains() throws ImportException {

        try (CloseableHttpResponse response = connection.getHttpResponse(urlBuilder.buildDomainsListUrl(), "application/xml")) {
            final String jsonString = EntityUtils.toString(response.getEntity(), Consts.UTF_8);
            final JSONObject domainsJsonObject = XML.toJSONObject(jsonString);
            // org.json's getJSONObject throws an unchecked JSONException when the Domains element
            // is missing, so that case is not caught here.
            final JSONObject rawJsonDomains = domainsJsonObject.getJSONObject(DOMAINS);
            final Object domains = rawJsonDomains.get(DOMAIN);
            // XML.toJSONObject gives an array for two or more Domain elements and a single object
            // for exactly one, so both shapes must be handled.
            if (domains instanceof JSONArray) {
                return getJSONArrayNameValues((JSONArray) domains);
            } else if (domains instanceof JSONObject) {
                return getJSONObjectNameValue((JSONObject) domains);
            } else {
                LOG.error("Failed to get domains from JSON '{}'", jsonString);
            }
        } catch (IOException e) {
            LOG.error("Failed to obtain HP QC/ALM domains list.", e);
            throw new HttpConnectionException(e);
        }

        return Collections.emptyList();

    }

    /**
     * Keeps only array entries that are objects with a String Name, in array order. Any other
     * entry is dropped silently rather than failing the whole list.
     */
    private List<String> getJSONArrayNameValues(final JSONArray array) {
        return StreamSupport.stream(array.spliterator(), false)
                .filter(o -> o instanceof JSONObject).map(JSONObject.class::cast)
                .map(object -> object.get(NAME))
                .filter(o -> o instanceof String).map(String.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the array case, the Name value is converted with toString whatever its type.
     * org.json's get throws JSONException if Name is absent.
     */
    private List<String> getJSONObjectNameValue(final JSONObject jsonObject) {
        final Object rawName = jsonObject.get(NAME);
        return Collections.singletonList(rawName.toString());
    }

    /**
     * Same XML-to-JSON handling as getAllDomains, but for the projects of one domain. If the
     * Project value has neither shape, the empty list is returned without logging.
     */
    @Override
    public ArrayList<String> getAllProjectsInDomain(final String domain) throws ImportException {

        ArrayList<String> projects = new ArrayList<>();
        try (final CloseableHttpResponse response = connection.getHttpResponse(urlBuilder.buildProjectsListUrl(domain), "application/xml")) {
            final String jsonString = EntityUtils.toString(response.getEntity(), Consts.UTF_8);
            final JSONObject projectsJsonObject = XML.toJSONObject(jsonString);
            final JSONObject rawJsonProjects = projectsJsonObject.getJSONObject(PROJECTS);
            final Object projectValue = rawJsonProjects.get(PROJECT);

            if (projectValue instanceof JSONArray) {
                projects.addAll(getJSONArrayNameValues((JSONArray) projectValue));
            } else if (projectValue instanceof JSONObject) {
                projects.addAll(getJSONObjectNameValue((JSONObject) projectValue));
            }

        } catch (IOException e) {
            LOG.error("Failed to obtain HP QC/ALM projects list available in domain {}.", domain, e);
            throw new HttpConnectionException(e);
        }

        return projects;

    }

    /**
     * An empty parent set adds no query filter, so the count covers every test in the project.
     */
    @Override
    public int getNumberOfTests() {

        return queryNumberOfTests(Collections.emptySet());
    }

    /**
     * Returns -1 when the name is blank or no folder matches. Otherwise it counts the tests whose
     * parent is one of the ids from findSubFolderIds.
     */
    @Override
    public int getNumberOfTests(final String folderName) {
        int result = -1;

        if (StringUtils.isNotBlank(folderName)) {

            Optional<Long> folderId = getHPQCFolderId(folderName);

            if (folderId.isPresent()) {

                HPQCFolderClient hpqcFolderClient = new HPQCFolderClient(connection, urlBuilder);
                final Set<String> parentIds = hpqcFolderClient.findSubFolderIds(folderId.get());

                result = queryNumberOfTests(parentIds);
            }

        }

        return result;
    }

    /**
     * A blank name asks the client for the project-wide folder count. A non-blank name returns the
     * number of ids from findSubFolderIds. Both a missing folder and a Left result give -1.
     */
    @Override
    public int getNumberOfFolders(String folderName) {
        HPQCFolderClient hpqcFolderClient = new HPQCFolderClient(connection, urlBuilder);
        int result = -1;

        if (StringUtils.isNotBlank(folderName)) {

            Optional<Long> folderId = getHPQCFolderId(folderName);

            if (folderId.isPresent()) {
                final Set<String> foldersIds = hpqcFolderClient.findSubFolderIds(folderId.get());
                result = foldersIds.size();
            }

        } else {

            Either<String, Integer> e = hpqcFolderClient.getNumberOfFolders();

            if (e.isRight()) {
                result = e.right().get();
            }
        }

        return result;
    }

    @Override
    public int getNumberOfTests(final Set<String> parentIds) {
        return queryNumberOfTests(parentIds);
    }

    /**
     * Returns the server's totalResults for the test collection, or -1 if the URL cannot be built
     * or the request fails with an ImportException.
     */
    private int queryNumberOfTests(final Set<String> parentIds) {

        try {
            // Only the ID field and a single-entity page are requested, because only the total
            // count in the response is read.
            UrlBuilderWithParams builder = new UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl(TEST))
                    .withFieldsParam(new Field[]{TestFields.ID})
                    .withLimitParam(1)
                    .withPageSizeParam(1)
                    .withStartIndexParam(1);

            if (!parentIds.isEmpty()) {
                // The parent ids are OR-ed into one value, e.g. {"12", "15"} becomes "12 or 15";
                // set iteration order decides the sequence.
                final Map<String, String> query = Collections.singletonMap(PARENT_ID, parentIds.stream().collect(Collectors.joining(" or ")));
                builder.withQueryParam(query);
            }

            String url = builder.toUrl();

            return parseJsonResponse(connection.getHttpResponse(url, "application/json")).getTotalResults();

        } catch (ImportException | URISyntaxException e1) {
            LOG.error("Failed to obtain HP QC/ALM Tests.", e1);
        }

        return -1;
    }

    /**
     * Counts the tests first to know how many pages to request, then concatenates the objects,
     * errors and warnings of every page in page order.
     */
    @Override
    public ImportResponse<HPQCTestObject> getTests(final Set<String> parentIds, final ProgressState progressState) throws ImportException {
        final List<HPQCTestObject> objectList = new ArrayList<>();
        final List<String> errorList = new ArrayList<>();
        final List<String> warningList = new ArrayList<>();

        try {
            final int numberOfTests = getNumberOfTests(parentIds);
            // A count of -1 means the count query failed. No page is fetched and an empty response
            // is returned.
            if (numberOfTests != -1) {

                // Integer division plus one. With a page size of 100, 250 tests give 250/100+1 = 3
                // pages, and exactly 200 tests also give 3 pages, the last one fetched with a
                // start index past the end.
                final int numberOfPages = numberOfTests / PAGE_SIZE + 1;

                // Start indexes are 1-based and advance by PAGE_SIZE. With a page size of 100 the
                // pages start at 1, 101 and 201.
                for (int pageNumber = 0, startIndex = 1; pageNumber < numberOfPages; pageNumber++, startIndex += PAGE_SIZE) {
                    ImportResponse<HPQCTestObject> response = getTestsByPage(parentIds, startIndex, progressState);
                    objectList.addAll(response.getObjects());
                    errorList.addAll(response.getErrors());
                    warningList.addAll(response.getWarnings());
                }
            }

            return new ImportResponse<>(objectList, errorList, warningList);

        } catch (HttpConnectionException e) {
            LOG.error("Failed to get number of tests.", e);
            throw new HttpConnectionException(e);
        }

    }

    /**
     * Builds a one-off importer that uses this bean's connection, passing null for the local
     * depth, and only asks it for the folders under the given parent.
     */
    @Override
    public Optional<Set<Long>> getHpqcFoldersBasedOnParentFolder(long parentFolderId, String projectKey,
                                                                        ProgressState progressState, ApplicationUser user) {
        HPQCFolderImporter hpqcFolderImporter = new HPQCFolderImporter(testRepositoryManager, testRepositoryRepositoryService,
                projectManager, null, projectKey, parentFolderId,
                new HPQCFolderClient(connection, urlBuilder), progressState, user);

        return hpqcFolderImporter.getHpqcFoldersFromParent(projectKey);
    }

    /**
     * Each call gets its own importer and folder client, so no folder state is carried from one
     * import to the next.
     */
    @Override
    public FolderImportResponse importFolders(final long parentFolderId,
                                              final @Nullable Integer localDepth,
                                              final @Nullable String warningMessagePrefix,
                                              final ProgressState progressState,
                                              final ApplicationUser user) {

        return new HPQCFolderImporter(testRepositoryManager, testRepositoryRepositoryService,
        projectManager, localDepth, warningMessagePrefix, parentFolderId,
                new HPQCFolderClient(connection, urlBuilder), progressState, user).importFolders();
    }

    /**
     * True exactly when findFolder returns a folder id for the name.
     */
    @Override
    public boolean hpqcFolderExists(final String hpqcFolderName) {

        boolean result = false;

        HPQCFolderClient hpqcFolderClient = new HPQCFolderClient(connection, urlBuilder);
        Optional<Long> folderId = hpqcFolderClient.findFolder(hpqcFolderName);

        if (folderId.isPresent())
            result = true;

        return result;

    }

    /**
     * Builds the URL for one page of manual tests under the given parents and delegates to the URL
     * overload. A bad URI becomes an ImportException.
     */
    private ImportResponse<HPQCTestObject> getTestsByPage(final Set<String> parentIds,
                                                          final int startIndex,
                                                          final ProgressState progressState) throws ImportException {

        try {
            // The ascending sort on ORDER gives every page request the same order, so successive
            // start indexes walk one sequence of tests. Start index and offset both get the same
            // value.
            UrlBuilderWithParams builder = new UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl(TEST))
                    .withFieldsParam(TestFields.values())
                    .withLimitParam(100)
                    .withPageSizeParam(PAGE_SIZE)
                    .withStartIndexParam(startIndex)
                    .withOffsetParam(startIndex)
                    .withOrderByParam(TestFields.ORDER.getSortClause("ASC"))
                    .withQueryParam(ImmutableMap.of(PARENT_ID, String.join(" or ", parentIds),
                            TestFields.SUBTYPE.getValue(), "MANUAL"));

            String url = builder.toUrl();

            return getTestsByPage(url, startIndex, progressState);

        } catch (URISyntaxException e) {
            LOG.debug("Error getting tests for a certain page: ", e);
            throw new ImportException("Error getting tests for a certain page: " + e.getMessage());
        }
    }

    /**
     * Turns each entity of one page into a test object and reports progress. An IOException is
     * recorded as an error for that page instead of being thrown, so getTests still requests the
     * remaining pages.
     */
    private ImportResponse<HPQCTestObject> getTestsByPage(final String url,
                                                          final int startIndex,
                                                          final ProgressState progressState) throws ImportException {
        final List<HPQCTestObject> importObjects = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        try (CloseableHttpResponse response = connection.getHttpResponse(url, "application/json")) {

            Response importedResponse = parseJsonResponse(response);

            for (ResponseEntity e : importedResponse.getEntities()) {

                // One entity at a time. An ImportException from a nested request propagates and
                // ends the whole page loop.
                final ImportResponse<HPQCTestObject> importResponse = getALMTestInformation(e.getFields());
                // A test with errors, such as a failed design-step request, is not imported. Its
                // errors are still recorded and its progress task completed.
                if (!importResponse.getErrors().isEmpty()) {
                    errors.addAll(importResponse.getErrors());
                    progressState.addErrorStatistic(StringUtils.join(importResponse.getErrors(), "\n"));
                    progressState.completeTask();

                } else {


                // getALMTestInformation returns exactly one object whenever it reports no errors,
                // so each entity completes exactly one progress task on either branch.
                importResponse.getObjects().stream().findFirst().ifPresent(o -> {

                    // Warnings are kept only for tests that will be imported. Those of a skipped
                    // test are dropped along with it.
                    if (o.canBeImported()) {
                        importObjects.add(o);
                        warnings.addAll(importResponse.getWarnings());
                        progressState.addWarningStatistic(StringUtils.join(importResponse.getWarnings(), "\n"));

                        LOG.info("Successfully obtained HP QC/ALM Test with id {}. It will be imported.", o.getId());
                    } else {
                        LOG.info("Successfully obtained HP QC/ALM Test with id {}. It will NOT be imported.", o.getId());
                    }

                    progressState.completeTask();
                });
                }

            }

        } catch (IOException e) {

            LOG.error("Failed to obtain HP QC/ALM Tests from page {}.", startIndex, e);
            errors.add("Failed to obtain HP QC/ALM Tests from page " + startIndex);
        }

        return new ImportResponse<>(importObjects, errors, warnings);

    }

    /**
     * Builds one HPQCTestObject from a test entity's fields, making extra requests for
     * attachments, parameters and design steps. Errors come back only from the design-step fetch,
     * and then no object is returned.
     */
    private ImportResponse<HPQCTestObject> getALMTestInformation(final Map<String, ResponseField> fields) throws ImportException {

        final List<HPQCDesignStep> designSteps = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        // ID, ATTACHMENTS, TEST_CONFIGURATIONS and STEPS are read directly and must each be
        // present with at least one value. Otherwise a NullPointerException,
        // IndexOutOfBoundsException or NumberFormatException escapes.
        final int testId = Integer.parseInt(fields.get(TestFields.ID.getValue()).getValues().get(0).getValue());

        LOG.debug("Starting to obtain HP QC/ALM Test with id {}.", testId);

        Optional<String> testName = getFieldString(TestFields.NAME, fields);
        String name;
        if (testName.isPresent()) {
            name = testName.get();
            // If rendering fails, name keeps the raw HTML text and a warning is added. A
            // NullPointerException from the renderer is reported as a blank name.
            try {
                name = TextUtils.renderHTMLToWiki(name);
            } catch (IOException e) {
                warnings.add("Failed to parse HP QC/ALM Test Name text.");
                LOG.error("Failed to parse HP QC/ALM Test Name text. \n{}\n", name, e);
            } catch (NullPointerException npe) {
                warnings.add("HP QC/ALM Test with id " + testId + " has Name blank.");
                LOG.warn("HP QC/ALM Test with id {} has Name blank.", testId);
            }
        } else {
            LOG.warn("NAME field not present, will assume \"{}\"", testId);
            // A test with no name is named after its id, e.g. id 42 gives "42".
            name = "" + testId;
        }

        String description = "";
        Optional<String> hpqcTestDescription = getFieldString(TestFields.DESCRIPTION, fields);
        if (hpqcTestDescription.isPresent()) {
            // On failure, description stays the empty string it started as, and a warning is
            // added.
            try {
                description = TextUtils.renderHTMLToWiki(hpqcTestDescription.get());
            } catch (IOException e) {
                warnings.add("Failed to parse HP QC/ALM Test Description text.");
                LOG.error("Failed to parse HP QC/ALM Test Description text. \n{}\n", description, e);
            } catch (NullPointerException npe) {
                warnings.add("HP QC/ALM Test with id " + testId + " has Description blank.");
                LOG.warn("HP QC/ALM Test with id {} has Description blank.", testId);
            }
        } else {
            LOG.warn("DESCRIPTION field is not present, will assume \"\"");
        }

        String subType = "";
        Optional<String> hpqcTestSubtype = getFieldString(TestFields.SUBTYPE, fields);
        if (hpqcTestSubtype.isPresent()) subType = hpqcTestSubtype.get();
        // A missing or blank subtype defaults to MANUAL, matching the subtype filter of the page
        // query.
        if (StringUtils.isBlank(subType)) {
            LOG.warn("SUBTYPE-ID field is not present, will assume test is MANUAL");
            subType = "MANUAL";
        }

        List<HPQCAttachment> attachmentList = new ArrayList<>();

        // The first ATTACHMENTS value only acts as a flag: any non-null value triggers a separate
        // attachment request. Attachment failures arrive as warnings and never drop the test.
        if (fields.get(TestFields.ATTACHMENTS.getValue()).getValues().get(0).getValue() != null) {
            final ImportResponse<HPQCAttachment> attachments = getAttachments(testId, TEST, testId);
            attachmentList.addAll(attachments.getObjects());
            warnings.addAll(attachments.getWarnings());

            LOG.debug("Obtained {} HP QC/ALM Attachments for test with id {}.", attachments.getObjects().size(), testId);
        }


        //Get Test Parameters only for information
        final int parameterCount = getTestParameters(testId).getObjects().size();

        // Must be an integer string. Unlike the optional fields, there is no default here.
        int testConfigurations = Integer.parseInt(fields.get(TestFields.TEST_CONFIGURATIONS.getValue()).getValues().get(0).getValue());

        boolean templateBoolean = false;
        Optional<String> template = getFieldString(TestFields.TEMPLATE, fields);
        if (template.isPresent()) {
            // Only the exact value "Y" marks a template. Any other value, including "y", counts as
            // not a template.
            if (template.get().equals("Y")) {
                templateBoolean = true;
            }
        } else {
            LOG.warn("TEMPLATE field is not present, will assume test is not template");
        }

        boolean hasLinkedTest = false;
        // The step count only decides whether to fetch the steps. The steps list itself comes from
        // the design-step request.
        if (Integer.parseInt(fields.get(TestFields.STEPS.getValue()).getValues().get(0).getValue()) > 0) {
            final Pair<ImportResponse<HPQCDesignStep>, Boolean> designStepsByTest = getDesignStepsByTest(testId);
            designSteps.addAll(designStepsByTest.getLeft().getObjects());
            hasLinkedTest = designStepsByTest.getRight();

            warnings.addAll(designStepsByTest.getLeft().getWarnings());

            final List<String> errors = new ArrayList<>(designStepsByTest.getLeft().getErrors());
            // Any step error discards the whole test, returning no object but keeping the
            // collected warnings.
            if (!errors.isEmpty()) {
                return new ImportResponse<>(new ArrayList<>(), errors, warnings);
            }
        }

        long parent;
        // A missing parent id defaults to 0. A present but non-numeric value throws
        // NumberFormatException through getFieldLong.
        Optional<Long> parentOptional = getFieldLong(TestFields.PARENT, fields);
        if (parentOptional.isPresent()) {
            parent = parentOptional.get();
        } else {
            LOG.warn("PARENT-ID field is not present, will assume 0");
            parent = 0;
        }


        final HPQCTestObject hpqcTestObject =
                new HPQCTestObject(testId, name, description, subType, attachmentList, designSteps, parameterCount, testConfigurations, templateBoolean, hasLinkedTest,parent);

        final List<HPQCTestObject> importTests = new ArrayList<>(Collections.singletonList(hpqcTestObject));
        return new ImportResponse<>(importTests, new ArrayList<>(), warnings);
    }

    /**
     * Parses the string from getFieldString as a long, and is empty in the same cases.
     */
    private Optional<Long> getFieldLong(TestFields testFields, Map<String, ResponseField> fields) {
        return getFieldString(testFields, fields)
                .map(Long::parseLong);
    }

    /**
     * Empty when the field is missing, has no values, or its first value is null. Only the first
     * value is ever used.
     */
    private Optional<String> getFieldString(TestFields testFields, Map<String, ResponseField> fields) {
        return Optional.ofNullable(fields.get(testFields.getValue()))
                .map(ResponseField::getValues)
                .filter(CollectionUtils::isNotEmpty)
                .map(values -> values.get(0))
                .map(ResponseValue::getValue);
    }

    /**
     * Fetches all design steps of one test. The Boolean is true when at least one step links to
     * another test, and it is always false when errors are returned.
     */
    private Pair<ImportResponse<HPQCDesignStep>, Boolean> getDesignStepsByTest(final int testId) throws ImportException {
        final List<HPQCDesignStep> designStepList = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        boolean hasLinkedTest = false;

        try {
            Map<String, String> query = Collections.singletonMap(PARENT_ID, String.valueOf(testId));
            final String url = new UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl(DESIGN_STEP))
                    .withFieldsParam(StepFields.values())
                    .withQueryParam(query).toUrl();

            final CloseableHttpResponse response = connection.getHttpResponse(url, "application/json");

            // Any status other than 200 is treated as a failure without reading the body.
            if (response.getStatusLine().getStatusCode() != 200) {
                errors.add("Failed to obtain HP QC/ALM Test Design-Steps for test with id" + testId);
                LOG.error("Failed to obtain HP QC/ALM Test Design-Steps for test with id {}.", testId);

                return Pair.of(new ImportResponse<>(designStepList, errors, warnings), false);
            } else {
                final Response importedResponse = parseJsonResponse(response);
                for (ResponseEntity entity : importedResponse.getEntities()) {

                    final Pair<ImportResponse<HPQCDesignStep>, Boolean> result = getDesignStepInformation(testId, entity.getFields());
                    // getDesignStepInformation always returns exactly one step, so get(0) is the
                    // step just built. Steps are added in the order of the response entities.
                    designStepList.add(result.getLeft().getObjects().get(0));
                    warnings.addAll(result.getLeft().getWarnings());

                    if (result.getRight()) hasLinkedTest = true;
                }
                LOG.debug("Obtained {} HP QC/ALM Design-Steps and its attachments for test with id {}.", designStepList.size(), testId);
            }


        } catch (URISyntaxException e) {
            errors.add("Failed to obtain HP QC/ALM Test Design-Steps for test with id" + testId);
            LOG.error("Failed to obtain HP QC/ALM Test Design-Steps for test with id {}.", testId, e);

            return Pair.of(new ImportResponse<>(designStepList, errors, warnings), false);
        }

        // Reached only when no error was recorded, so an empty error list is returned.
        return Pair.of(new ImportResponse<>(designStepList, new ArrayList<>(), warnings), hasLinkedTest);
    }


    /**
     * Maps one design-step entity to an HPQCDesignStep and fetches that step's attachments. Text
     * that fails to render is kept as raw HTML, with a warning.
     */
    private Pair<ImportResponse<HPQCDesignStep>, Boolean> getDesignStepInformation(final int testId,
                                                                                   final Map<String, ResponseField> fields) {

        final List<String> warnings = new ArrayList<>();

        // ID, STEP_ORDER, NAME, DESCRIPTION, EXPECTED_RESULT and LINKED_TEST must be present with
        // at least one value; get(0) fails on an empty value list.
        final int id = Integer.parseInt(fields.get(StepFields.ID.getValue()).getValues().get(0).getValue());
        final int stepOrder = Integer.parseInt(fields.get(StepFields.STEP_ORDER.getValue()).getValues().get(0).getValue());

        String name = fields.get(StepFields.NAME.getValue()).getValues().get(0).getValue();
        try {
            name = TextUtils.renderHTMLToWiki(name);
        } catch (IOException e) {
            warnings.add("Failed to parse HP QC/ALM Design-Step Name text.");
            LOG.error("Failed to parse HP QC/ALM Design-Step Name text. \n{}\n", name, e);
        } catch (NullPointerException npe) {
            warnings.add("HP QC/ALM Design-Step " + stepOrder + " in test with id " + testId + " has Name blank.");
            LOG.warn("HP QC/ALM Design-Step {} in test with id {} has Name blank.", stepOrder, testId);
        }

        String description = fields.get(StepFields.DESCRIPTION.getValue()).getValues().get(0).getValue();
        try {
            description = TextUtils.renderHTMLToWiki(description);
        } catch (IOException e) {
            warnings.add("Failed to parse HP QC/ALM Design-Step Description text.");
            LOG.error("Failed to parse HP QC/ALM Design-Step Description text. \n{}\n", description, e);
        } catch (NullPointerException npe) {
            warnings.add("HP QC/ALM Design-Step " + stepOrder + " in test with id " + testId + " has Description blank.");
            LOG.warn("HP QC/ALM Design-Step {} in test with id {} has Description blank.", stepOrder, testId);

        }

        boolean hasLinkedTest = false;
        int linkedTestId = -1;
        // A step links to a test when LINKED_TEST has a non-null value. Otherwise linkedTestId stays -1.
        if (fields.get(StepFields.LINKED_TEST.getValue()).getValues().size() > 0
                && fields.get(StepFields.LINKED_TEST.getValue()).getValues().get(0).getValue() != null) {
            hasLinkedTest = true;
            linkedTestId = Integer.parseInt(fields.get(StepFields.LINKED_TEST.getValue()).getValues().get(0).getValue());
        }

        String expectedResult = fields.get(StepFields.EXPECTED_RESULT.getValue()).getValues().get(0).getValue();
        try {
            expectedResult = TextUtils.renderHTMLToWiki(expectedResult);
        } catch (IOException e) {
            warnings.add("Failed to parse HP QC/ALM Design-Step Expected Result text.");
            LOG.error("Failed to parse HP QC/ALM Design-Step Expected text. \n{}\n", expectedResult, e);
        } catch (NullPointerException npe) {
            warnings.add("HP QC/ALM Design-Step " + stepOrder + " in test with id " + testId + " has Expected Result blank.");
            LOG.warn("HP QC/ALM Design-Step {} in test with id {} has Expected Result blank.", stepOrder, testId);
        }

        // The attachments are looked up by the step's own id with parent type design-step, while
        // testId is used only in messages.
        final ImportResponse<HPQCAttachment> attachments = getAttachments(id, DESIGN_STEP, testId);
        List<HPQCAttachment> attachmentsList = attachments.getObjects();
        warnings.addAll(attachments.getWarnings());

        final HPQCDesignStep designStep = new HPQCDesignStep(id, testId, stepOrder, name, description, expectedResult, attachmentsList, linkedTestId);

        final List<HPQCDesignStep> designSteps = new ArrayList<>(Collections.singletonList(designStep));

        return Pair.of(new ImportResponse<>(designSteps, new ArrayList<>(), warnings), hasLinkedTest);
    }

    /**
     * Lists the attachments owned by one entity and downloads each one's content. Every failure
     * message is passed in the warnings position, which callers add to their warnings, so
     * attachment problems never fail a test.
     */
    private ImportResponse<HPQCAttachment> getAttachments(final int parentId,
                                                          final String parentType,
                                                          final int testId) {
        final List<HPQCAttachment> attachmentList = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        Map<String, String> query = new HashMap<>();
        // Both keys are needed: the id alone does not say whether the owner is a test or a design
        // step.
        query.put(PARENT_ID, String.valueOf(parentId));
        query.put(PARENT_TYPE, parentType);

        try {
            final String url = new UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl(ATTACHMENT))
                    .withFieldsParam(AttachmentFields.values())
                    .withQueryParam(query).toUrl();

            final CloseableHttpResponse httpResponse = connection.getHttpResponse(url, "application/json");
            Response response = parseJsonResponse(httpResponse);
            // A failed download skips only that attachment, and the loop goes on with the next
            // entity.
            for (ResponseEntity entity : response.getEntities()) {

                Map<String, ResponseField> fields = entity.getFields();

                final int id = Integer.parseInt(fields.get(AttachmentFields.ID.getValue()).getValues().get(0).getValue());
                final String name = fields.get(AttachmentFields.NAME.getValue()).getValues().get(0).getValue();
                final int size = Integer.parseInt(fields.get(AttachmentFields.FILE_SIZE.getValue()).getValues().get(0).getValue());

                // The whole content is held in memory. Closing a ByteArrayOutputStream has no
                // effect, so the buffer passed to HPQCAttachment is still readable after the try
                // block ends.
                try (ByteArrayOutputStream content = getAttachmentContent(id)) {
                    attachmentList.add(new HPQCAttachment(id, name, size, parentId, parentType, content));
                } catch (IOException | ImportException e) {
                    LOG.error("Failed to obtain content from {} attachment.", name, e);
                    errors.add("Failed to obtain content from " + name + " attachment associated to Test with ID " + testId + ".");
                }
            }

        } catch (ImportException | URISyntaxException e) {

            // A failure to list the attachments, or to download one with an ImportException,
            // yields an empty or partial list plus one message.
            LOG.error("Failed to obtain attachments for {} with HP QC/ALM id {} in Test with id {}.", parentType, parentId, testId, e);
            errors.add("Failed to obtain attachments for " + parentType + " with HP QC/ALM id " + parentId + "in Test with id " + testId + ".");
        }

        return new ImportResponse<>(attachmentList, new ArrayList<>(), errors);
    }

    /**
     * Downloads one attachment as an octet stream into a new in-memory buffer. An IOException or
     * bad URI is rethrown as HttpConnectionException.
     */
    private ByteArrayOutputStream getAttachmentContent(final int id) throws ImportException {

        ByteArrayOutputStream attachmentBytes = new ByteArrayOutputStream();

        try {
            // An empty field array is passed because this request fetches raw content, not entity
            // fields.
            final String url = new UrlBuilderWithParams(urlBuilder.buildGetAttachmentUrl(ATTACHMENT, id)).withFieldsParam(new Field[0]).toUrl();
            final CloseableHttpResponse httpResponse = connection.getHttpResponse(url, "application/octet-stream");

            HttpEntity entity = httpResponse.getEntity();
            // writeTo copies the entire entity body into the buffer before the method returns.
            entity.writeTo(attachmentBytes);

        } catch (IOException | URISyntaxException e) {
            LOG.error("Failed to get content from HP QC/ALM Attachment with id {}.", id, e);
            throw new HttpConnectionException(e);
        }
        return attachmentBytes;
    }

    /**
     * Fetches a test's parameters the same way design steps are fetched. Its only caller keeps
     * just the size of the list, so a non-200 response counts as zero parameters.
     */
    private ImportResponse<HPQCTestParameter> getTestParameters(final int testId) throws ImportException {

        final List<HPQCTestParameter> parameterList = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        try {
            final String url = new UrlBuilderWithParams(urlBuilder.buildGetCollectionUrl(TEST_PARAMETER))
                    .withFieldsParam(TestParametersFields.values())
                    .withQueryParam(Collections.singletonMap(PARENT_ID, String.valueOf(testId))).toUrl();

            final CloseableHttpResponse response = connection.getHttpResponse(url, "application/json");

            // Any status other than 200 returns an error without reading the body.
            if (response.getStatusLine().getStatusCode() != 200) {
                errors.add("Failed to obtain HP QC/ALM Test Parameters for test with id" + testId);
                LOG.error("Failed to obtain HP QC/ALM Test Parameters for test with id {}.", testId);

                return new ImportResponse<>(parameterList, errors, warnings);
            } else {
                final Response importedResponse = parseJsonResponse(response);

                for (ResponseEntity entity : importedResponse.getEntities()) {

                    final ImportResponse<HPQCTestParameter> result = getTestParameterInformation(testId, entity.getFields());
                    parameterList.add(result.getObjects().get(0));
                    warnings.addAll(result.getWarnings());
                }
                LOG.debug("Obtained {} HP QC/ALM Test Parameters for test with id {}.", parameterList.size(), testId);
            }

        } catch (URISyntaxException e) {
            errors.add("Failed to obtain HP QC/ALM Test Parameters for test with id" + testId);
            LOG.error("Failed to obtain HP QC/ALM Test Parameters for test with id {}.", testId, e);

            return new ImportResponse<>(parameterList, errors, warnings);
        }
        return new ImportResponse<>(parameterList, new ArrayList<>(), warnings);

    }

    /**
     * Maps one parameter entity to an HPQCTestParameter. ID, REF_COUNT, NAME and DEFAULT_VALUE
     * must be present with a value.
     */
    private ImportResponse<HPQCTestParameter> getTestParameterInformation(final int testId,
                                                                          final Map<String, ResponseField> fields) {

        final List<String> warnings = new ArrayList<>();

        final int id = Integer.parseInt(fields.get(TestParametersFields.ID.getValue()).getValues().get(0).getValue());
        final int refCount = Integer.parseInt(fields.get(TestParametersFields.REF_COUNT.getValue()).getValues().get(0).getValue());

        String name = fields.get(TestParametersFields.NAME.getValue()).getValues().get(0).getValue();
        // Text that fails to render stays raw HTML. As in the other mappers, a
        // NullPointerException from the renderer is reported as a blank value.
        try {
            name = TextUtils.renderHTMLToWiki(name);
        } catch (IOException e) {
            warnings.add("Failed to parse HP QC/ALM Test Parameter Name text.");
            LOG.error("Failed to parse HP QC/ALM Test Parameter Name text. \n{}\n", name, e);
        } catch (NullPointerException npe) {
            warnings.add("HP QC/ALM Test Parameter with id " + id + " in test with id " + testId + " has Name blank.");
            LOG.warn("HP QC/ALM Test Parameter with id {} in test with id {} has Name blank.", id, testId);
        }

        String defaultValue = fields.get(TestParametersFields.DEFAULT_VALUE.getValue()).getValues().get(0).getValue();
        try {
            defaultValue = TextUtils.renderHTMLToWiki(defaultValue);
        } catch (IOException e) {
            warnings.add("Failed to parse HP QC/ALM Test Parameter Default Value text.");
            LOG.error("Failed to parse HP QC/ALM Test Parameter Default Value text. \n{}\n", defaultValue, e);
        } catch (NullPointerException npe) {
            warnings.add("HP QC/ALM Test Parameter with id " + id + " in test with id " + testId + " has Default Value blank.");
            LOG.warn("HP QC/ALM Test Parameter with id {} in test with id {} has Default Value blank.", id, testId);
        }

        final HPQCTestParameter hpqcTestParameter = new HPQCTestParameter(id, testId, name, defaultValue, refCount);

        final List<HPQCTestParameter> designSteps = new ArrayList<>(Collections.singletonList(hpqcTestParameter));

        return new ImportResponse<>(designSteps, new ArrayList<>(), warnings);
    }

    /**
     * Reads the whole entity body as UTF-8 and maps it onto Response with Gson. An IOException
     * while reading becomes an ImportException.
     */
    public static Response parseJsonResponse(final CloseableHttpResponse response) throws ImportException {
        try {

            String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Pretty printing only affects JSON that Gson writes, so parsing behaves as with a
            // default Gson.
            GsonBuilder builder = new GsonBuilder();
            builder.setPrettyPrinting();
            Gson gson = builder.create();

            return gson.fromJson(strResponse, Response.class);

        } catch (IOException e) {
            throw new ImportException(e);
        }
    }

}
