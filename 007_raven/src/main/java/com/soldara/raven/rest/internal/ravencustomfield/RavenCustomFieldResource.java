/*
 * Exposes the REST endpoints under /customFields/ for creating, cloning, deleting, moving and
 * importing test steps, reading and editing test run custom field values, rendering step values,
 * and storing per-user view preferences. Most endpoints first call checkLicense from the base
 * class and return its response when one is present. Otherwise they hand off to a chain of small
 * private methods that unwrap nullable parameters through Optional, PairOptional or RavenOptional
 * and end in invalidParameters, notFound or failure. The real work is done by the injected field,
 * step, run and modular-test services, whose OperationResult or ServiceResultBean outcomes are
 * turned into HTTP responses. All fields are final collaborators set in the constructor, so the
 * resource keeps no mutable state of its own.
 */
package com.soldara.raven.rest.internal.ravencustomfield;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.beans.ImportStepBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestStepMoveBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.ImportStepsTableBean;
import com.soldara.raven.beans.customfields.mapping.ColumnMappingValidationBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.customfield.CustomFieldBeanValidator;
import com.soldara.raven.event.analytics.CallTestEvent;
import com.soldara.raven.event.analytics.CallTestEventType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.ViewMode;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.ravencustomfield.beans.DateAndDateTimeConfigBean;
import com.soldara.raven.rest.internal.ravencustomfield.beans.RankedTestStep;
import com.soldara.raven.service.ColumnMappingValidator;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.modulartests.ModularTestsService;
import com.soldara.raven.service.modulartests.impl.ModularTestsServiceImpl;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.DateTimeFormatUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.PairOptional;
import com.soldara.raven.util.RavenCustomFieldUtil;
import com.soldara.raven.util.RavenOptional;
import com.soldara.raven.util.UserUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raven Custom Field API
 *
 */
@Path("/customFields/")
public class RavenCustomFieldResource extends RavenBaseResource {

    /**
     * Sentinel step id that moveStep rejects outright. A request with id=-1 gets invalidParameters
     * before any lookup is made.
     */
    private static final int INVALID_ID = -1;
    
    /**
     * Used only by getDateAndDateTimeFormat, when the user time zone lookup reports errors.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RavenCustomFieldResource.class);

    private final ProjectManager projectManager;
    private final RavenFieldService ravenFieldService;
    private final TestStepService testStepService;
    private final IssueManager issueManager;
    private final RavenUserPreferences userPreferences;
    private final TestRunManager testRunManager;
    private final TestRunService testRunService;
    /**
     * The same helper is also passed to the base class. It is kept here to resolve the localized
     * error texts built in this class.
     */
    private final I18nHelper i18nHelper;
    private final ColumnMappingValidator columnMappingValidator;
    private final CustomFieldBeanValidator customFieldBeanValidator;
    private final RavenIssueTypeService issueTypeService;
    /**
     * Read only by getDateAndDateTimeFormat, for the configured date and date-time patterns.
     */
    private final ApplicationProperties applicationProperties;
    private final TimeZoneService timeZoneService;
    /**
     * Consulted only by validateTableStepsMapping, which answers forbidden when the caller cannot
     * edit the target test.
     */
    private final PermissionService permissionService;
    private final ModularTestsService modularTestsService;
    /**
     * Publishes one CALL_STEP event after each successful clone, and nowhere else in this class.
     */
    private final XrayEventPublisherService xrayEventPublisher;
    private final TestVersionManager testVersionManager;
    /**
     * Used only to pre-render unsaved values in renderTemporaryValues. Everything that persists
     * goes through ravenFieldService.
     */
    private final RavenFieldManager ravenFieldManager;

    /**
     * licenseService and i18nHelper go to the base class. checkLicense and the shared
     * invalidParameters, notFound, failure and resultResponse helpers used throughout come from
     * there, because they are not declared in this class.
     */
    public RavenCustomFieldResource(LicenseService licenseService,
                                    ProjectManager projectManager,
                                    RavenFieldService ravenFieldService,
                                    TestStepService testStepService,
                                    IssueManager issueManager,
                                    RavenUserPreferences userPreferences,
                                    TestRunManager testRunManager,
                                    ColumnMappingValidator columnMappingValidator,
                                    TestRunService testRunService,
                                    I18nHelper i18nHelper,
                                    CustomFieldBeanValidator customFieldBeanValidator,
                                    RavenIssueTypeService issueTypeService,
                                    ApplicationProperties applicationProperties,
                                    TimeZoneService timeZoneService,
                                    PermissionService permissionService,
                                    ModularTestsService modularTestsService,
                                    XrayEventPublisherService xrayEventPublisher,
                                    TestVersionManager testVersionManager,
                                    RavenFieldManager ravenFieldManager) {
        super(licenseService, i18nHelper);
        this.projectManager = projectManager;
        this.ravenFieldService = ravenFieldService;
        this.testStepService = testStepService;
        this.issueManager = issueManager;
        this.userPreferences = userPreferences;
        this.testRunManager = testRunManager;
        this.columnMappingValidator = columnMappingValidator;
        this.testRunService = testRunService;
        this.i18nHelper = i18nHelper;
        this.customFieldBeanValidator = customFieldBeanValidator;
        this.issueTypeService = issueTypeService;
        this.applicationProperties = applicationProperties;
        this.timeZoneService = timeZoneService;
        this.permissionService = permissionService;
        this.modularTestsService = modularTestsService;
        this.xrayEventPublisher = xrayEventPublisher;
        this.testVersionManager = testVersionManager;
        this.ravenFieldManager = ravenFieldManager;
    }
    
    
    /**
     * Deletes a test step of the given test.
     *
     * @param testKey key of the test
     * @param id id of the step
     */
    @DELETE
    public Response deleteStep(@QueryParam("testKey") String testKey, @QueryParam("id") Integer id) {
        // The lambda postpones the deletion, so nothing is looked up or deleted when checkLicense
        // returns a response.
        return checkLicense()
                .orElseGet(() -> deleteStepOrFallback(testKey, id));
    }

    /**
     * Both query parameters are paired. Whenever the pair yields no response, the endpoint answers
     * with invalidParameters.
     */
    private Response deleteStepOrFallback(@Nullable String testKey, @Nullable Integer id) {
        return PairOptional.of(testKey, id)
                .map(this::deleteStepOfTestKey)
                .orElseGet(this::invalidParameters);
    }

    /**
     * An unknown key and an issue that isTest rejects both end in invalidParameters rather than
     * notFound.
     */
    private Response deleteStepOfTestKey(String testKey, int stepId) {
        return Optional.ofNullable(issueManager.getIssueObject(testKey))
                .filter(issueTypeService::isTest)
                .map(issue -> deleteStepOfIssue(issue, stepId))
                .orElseGet(this::invalidParameters);
    }

    /**
     * An unknown step id gives invalidParameters. Otherwise the service's deletion result is
     * passed straight to resultResponse.
     */
    private Response deleteStepOfIssue(Issue issue, int stepId) {
        return testStepService.getStep(stepId)
                .map(step -> ravenFieldService.deleteStep(issue, step))
                .map(this::resultResponse)
                .orElseGet(this::invalidParameters);
    }


    /**
     * Creates a TestStep.
     *
     * @return the values of the created step
     */
    @POST
    @Path("/createStep")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createStep(@QueryParam("testId") Long testId, FieldValuesBean fieldValues) {
        // Checks the license first, then validates and parses the body before a step is created.
        return checkLicense()
                .orElseGet(() -> createStepOrFallback(testId, fieldValues));
    }


    /**
     * validateFieldValues returns a 400 response carrying the validator errors. When that response
     * is present it short-circuits creation, so an invalid bean never reaches the service.
     */
    private Response createStepOrFallback(@Nullable Long testId, @Nullable FieldValuesBean fieldValues) {
        return validateFieldValues(fieldValues)
                .orElseGet(() -> createStepForTestId(testId, fieldValues));
    }

    /**
     * testId passes through unchanged via Function.identity, while the bean goes through
     * parseFieldValues, which returns an Optional. When the pair yields nothing, the result is
     * invalidParameters.
     */
    private Response createStepForTestId(@Nullable Long testId, @Nullable FieldValuesBean fieldValues) {
        return PairOptional.of(testId, fieldValues)
                .biFlatMapRight(Function.identity(), ravenFieldService::parseFieldValues)
                .map(this::createStepInIssue)
                .orElseGet(this::invalidParameters);
    }

    /**
     * saveFieldValues returns the new step's id. The response is then built from a fresh
     * getStepFieldValues lookup of that id, not from the request bean.
     */
    private Response createStepInIssue(Long issueId, FieldValuesBean fieldValuesBean) {
        MutableIssue issue = issueManager.getIssueObject(issueId);
        if (issue == null) {
            return notFound(issueId);
        }
        OperationResult<Integer> result = ravenFieldService.saveFieldValues(fieldValuesBean, issue);
        if (result.failed()) {
            return failure(result.getMessage());
        }
        return resultResponse(ravenFieldService.getStepFieldValues(result.get()));
    }
    

    /**
     * Gets the custom field structure of a project for the given entity type.
     *
     * @return the serialized FieldValuesBean
     */
    @GET
    @Path("/fieldStructure")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFieldStructure(@QueryParam("projectId") Long projectId,
                                      @QueryParam("entityType") FieldEntity entityType) {
        // Returns the project's field layout for one entity type as a JSON string.
        return checkLicense()
                .orElseGet(() -> fieldStructureOrFallback(projectId, entityType));
    }


    /**
     * A missing projectId or entityType gives invalidParameters.
     */
    private Response fieldStructureOrFallback(@Nullable Long projectId, @Nullable FieldEntity entityType) {
        return PairOptional.of(projectId, entityType)
                .map(this::buildFieldStructure)
                .orElseGet(this::invalidParameters);
    }

    /**
     * An unknown project id is reported as invalidParameters, not notFound. A service failure
     * passes its message to failure.
     */
    private Response buildFieldStructure(Long projectId, FieldEntity entityType) {
        Project project = projectManager.getProjectObj(projectId);
        if (project == null) {
            return invalidParameters();
        }
        OperationResult<FieldValuesBean> result = ravenFieldService.getProjectFieldValues(project, entityType);
        if (result.failed()) {
            return failure(result.getMessage());
        }
        // The bean is serialized to a string up front. If serialization produces nothing, the
        // endpoint answers invalidParameters instead of sending an empty body.
        return serializeFieldValues(result.get())
                .map(Response::ok)
                .map(Response.ResponseBuilder::build)
                .orElseGet(this::invalidParameters);
    }

    private Optional<String> serializeFieldValues(FieldValuesBean fieldValuesBean){
        return RavenCustomFieldUtil.map(fieldValuesBean);
    }

    @GET
    @Path("/testRunValues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunValues(@QueryParam("testRunId") Long testRunId) {
        // License check first, then the viewable values of one test run.
        return checkLicense()
                .orElseGet(() -> getTestRunValuesOrFallback(testRunId));

    }

    /**
     * The Long id is narrowed with intValue before the lookup, so ids outside the int range wrap;
     * for example, 4294967297 becomes 1. A null id, or a null run from getTestRunById, both end in
     * testRunNotFound.
     */
    private Response getTestRunValuesOrFallback(@Nullable Long testRunId) {
        Optional<TestRun> testRun = Optional.ofNullable(testRunId)
                .map(Long::intValue)
                .map(testRunManager::getTestRunById);
        if(!testRun.isPresent()){
            return testRunNotFound(testRunId);
        }
        OperationResult testRunValues = ravenFieldService.getViewableRunFieldValues(testRun.get());
        if(testRunValues.failed()){
            return failure(testRunValues.getMessage());
        }
        // getViewableRunFieldValues is used as a raw OperationResult, so the mapped value arrives
        // as Object and the final result needs the cast to Response.
        return (Response) testRunValues
                .mapToOptional()
                .map(RavenCustomFieldUtil::mapValueResponse)
                .orElseGet(() -> testRunNotFound(testRunId));
    }

    /**
     * Updates a single custom field value for a Test Run based on its id
     * @param testRunId
     * @param customFieldId
     * @return the changed value
     */
    @POST
    @Path("/testRunValues")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateTestRunValues(@QueryParam("testRunId") int testRunId,
                                        @QueryParam("customFieldId") int customFieldId,
                                        Object fieldValue) {
        
        // Because testRunId and customFieldId are primitive ints, JAX-RS supplies 0 for an absent
        // parameter rather than null.
        Optional<Response> initialization = checkLicense();
        if(initialization.isPresent()){
            return initialization.get();
        }
        
        Optional<TestRun> testRun = testRunManager.findTestRunOptionalById(testRunId);
        
        if(!testRun.isPresent()){
            return testRunNotFound(testRunId);
        }
        
        // Wraps the field id and the raw JSON value (any type) into the single update entry that
        // the run service expects.
        UpdateTestRunCustomFields<?> fieldsToUpdate = createUpdateFields(customFieldId, fieldValue);
        
        // The update is applied inside validateTestRunUpdate. Any errors it reports stop the
        // request before the stored value is read back.
        Optional<String> possibleErrorMessage = validateTestRunUpdate(testRun.get(), fieldsToUpdate);
        if(possibleErrorMessage.isPresent()){
            return failure(possibleErrorMessage.get());
        }
        
        // The field is re-read from the run after the update, so the 201 body holds the value as
        // the service now returns it, not the posted value.
        OperationResult<CustomFieldValueBean> updatedTestRunValue = fetchTestRunFieldValue(testRun.get(), fieldsToUpdate);

        if(updatedTestRunValue.failed()){
            return failure(updatedTestRunValue.getMessage());
        }

        // The body is only the field's value, not the whole CustomFieldValueBean.
        return Response.status(Status.CREATED)
                .entity(updatedTestRunValue.get().getValue()).build();

    }

    /**
     * Resolves the run's test execution issue and calls updateTestRunCustomFields with a
     * one-element list and the USER_LOCALE constant. The service's error messages become the
     * returned Optional; an empty Optional means the update succeeded.
     */
    private Optional<String> validateTestRunUpdate(TestRun testRun, UpdateTestRunCustomFields<?> fieldsToUpdate) {
        
        MutableIssue testExec = issueManager.getIssueObject(testRun.getTestExecIssue());
        ServiceResultBean validation = testRunService.updateTestRunCustomFields(Collections.singletonList(fieldsToUpdate),
               testRun,
               testExec,
               CustomFieldConstants.USER_LOCALE);
        return validation.hasErrors() ? Optional.of(validation.getErrorMessages()) : Optional.empty();
    }
    
    /**
     * Deletes the value of a single custom field of a test run.
     *
     * @param testRunId id of the Test Run
     * @param customFieldId id of the custom field
     */
    @DELETE
    @Path("/testRunValues")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteTestRunValue(@QueryParam("testRunId") Integer testRunId, @QueryParam("customFieldId") Integer customFieldId) {
        // License check first, then the value of one custom field of a run is cleared.
        return checkLicense()
                .orElseGet(() -> deleteTestRunValueOrFallback(testRunId, customFieldId));
    }

    /**
     * Unlike most endpoints here, missing parameters give badRequest with a fixed "Missing
     * parameters" text instead of invalidParameters.
     */
    private Response deleteTestRunValueOrFallback(Integer testRunId, @Nullable Integer customFieldId) {
        return PairOptional.of(testRunId, customFieldId)
                .map(this::clearTestRunValueById)
                .orElseGet(() -> badRequest("Missing parameters"));
    }

    /**
     * An unknown run id gives testRunNotFound, which carries the requested id.
     */
    private Response clearTestRunValueById(int testRunId, int customFieldId) {
        return testRunManager.findTestRunOptionalById(testRunId)
                .map(testRun -> clearTestRunValue(testRun, customFieldId))
                .orElseGet(() -> testRunNotFound(testRunId));
    }

    /**
     * Clearing needs the run's existing CustomFieldValueBean for the field. The update entry is
     * built with a null value only to carry the field id into fetchTestRunFieldValue, and the bean
     * found there is passed alone to clearTestRunValues.
     */
    private Response clearTestRunValue(TestRun testRun, int customFieldId) {
        OperationResult<CustomFieldValueBean> updatedTestRunValue = fetchTestRunFieldValue(testRun,
                createUpdateFields(customFieldId, null)
        );
        if (!updatedTestRunValue.isSuccessful()) {
            return failure(updatedTestRunValue.getMessage());
        }

        OperationResult<?> clearResult = ravenFieldService.clearTestRunValues(testRun,
                Collections.singleton(updatedTestRunValue.get()));
        if (clearResult.failed()) {
            return failure(clearResult.getMessage());
        }
        // Success is answered with 204 No Content and no body.
        return Response.noContent()
                       .build();
    }

    /**
     * The wildcard type lets any JSON value, or null, be carried along with the numeric field id.
     */
    private UpdateTestRunCustomFields<?> createUpdateFields(int customFieldId, Object customFieldValue) {
        return new UpdateTestRunCustomFields<>(customFieldId, customFieldValue);
    }
    
    /**
     * Loads all of the run's field values and returns the first one whose numeric custom field id
     * equals the requested id. The two failures use different message keys, each formatted with
     * the run id and the field id: one for a load that failed, one for a field absent from the
     * run. For example, run 7 with fields 14 and 15, asked for field 16, gets the second message
     * with "7" and "16".
     */
    private OperationResult<CustomFieldValueBean> fetchTestRunFieldValue(TestRun testRun, UpdateTestRunCustomFields<?> fieldsToUpdate){
        OperationResult<FieldValuesBean> testRunValues = ravenFieldService.getRunFieldValues(testRun);
        if(testRunValues.failed()){
            return OperationResult.fail(i18nHelper.getText("raven-custom-field.fo.error-fetching-test-run-values", 
                    String.valueOf(testRun.getID()),
                    String.valueOf(fieldsToUpdate.getId())));
        }
        
        return testRunValues.get()
                .getFields()
                .stream()
                .filter(cfValue -> cfValue.getCustomField().getIdNumeric() == fieldsToUpdate.getId())
                .findFirst()
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail(i18nHelper.getText("raven-custom-field.fo.error-fetching-test-run-memento",
                        String.valueOf(testRun.getID()), 
                        String.valueOf(fieldsToUpdate.getId()))));
    }

    @GET
    @Path("/stepValues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStepValues(@QueryParam("entityId") Integer entityId) {
        // License check first, then the stored values of a single step.
        return checkLicense()
                .orElseGet(() -> getStepValuesOrFallback(entityId));
    }

    /**
     * A null entityId gives notFound(null). Otherwise the service result goes to resultResponse,
     * whatever it holds.
     */
    private Response getStepValuesOrFallback(Integer entityId) {
        return Optional.ofNullable(entityId)
                .map(ravenFieldService::getStepFieldValues)
                .map(this::resultResponse)
                .orElseGet(() -> notFound(entityId));
    }

    @GET
    @Path("/testValues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestValues(@QueryParam("testId") Long testId) {
        // License check first, then values for the test's current step list.
        return checkLicense()
                .orElseGet(() -> getTestValuesOrFallback(testId));
    }

    /**
     * Uses the unversioned step list from getIssueTestSteps(issue), whereas the pre-rendered
     * endpoints work with a specific test version. A null id or unknown issue gives notFound.
     */
    private Response getTestValuesOrFallback(Long testId) {
        return Optional.ofNullable(testId)
                .map(issueManager::getIssueObject)
                .map(this::renderCurrentTestValues)
                .orElseGet(() -> notFound(testId));
    }

    @GET
    @Path("/preRenderedTestValues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreRenderedTestValues(@QueryParam("testId") Long testId, @QueryParam("testVersionId") Integer testVersionId) {
        // testVersionId is optional; without it, the latest version of the test is rendered.
        return checkLicense()
                .orElseGet(() -> getPreRenderedTestValuesOrFallback(testId, testVersionId));
    }

    /**
     * An unknown or missing test id gives notFound before the version is considered.
     */
    private Response getPreRenderedTestValuesOrFallback(Long testId, Integer testVersionId) {
        return Optional.ofNullable(testId)
                .map(issueManager::getIssueObject)
                .map(issue -> renderPreRenderedValues(testVersionId, issue))
                .orElseGet(() -> notFound(testId));
    }

    /**
     * Example: testVersionId=null leads to renderLatestTestValues, while testVersionId=12 loads
     * the steps of version 12.
     */
    private Response renderPreRenderedValues(Integer testVersionId, Issue issue) {
        if (Objects.isNull(testVersionId)) {
            return renderLatestTestValues(issue);
        }
        return renderIssueValuesForVersion(issue, testVersionId);
    }

    /**
     * The version id drives both the step lookup and the value loading, so steps and values belong
     * to the same version.
     */
    private Response renderIssueValuesForVersion(Issue issue, Integer testVersionId) {
        return renderValuesForSteps(issue, testStepService.getIssueTestSteps(issue, testVersionId), testVersionId);
    }

    /**
     * The raw OperationResult is mapped by RavenCustomFieldUtil.mapValueResponse. A failure passes
     * its message to failure.
     */
    private Response renderValuesForSteps(Issue issue, List<TestStep> steps, Integer testVersionId) {
        OperationResult result = ravenFieldService.loadStepValuesForVersion(issue, steps, testVersionId);
        if (result.failed()) {
            return failure(result.getMessage());
        }
        return RavenCustomFieldUtil.mapValueResponse(result.get());
    }

    @GET
    @Path("/preRenderedTestValuesByKey")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreRenderedTestValuesByKey(@QueryParam("testKey") String testKey) {
        // By-key variant of the pre-rendered endpoint. It always renders the latest version.
        return checkLicense()
                .orElseGet(() -> getPreRenderedTestValuesByKeyOrFallback(testKey));
    }

    /**
     * A null key or an unknown key gives notFound with that key.
     */
    private Response getPreRenderedTestValuesByKeyOrFallback(String testKey) {
        return Optional.ofNullable(testKey).map(issueManager::getIssueObject)
                .map(this::renderLatestTestValues)
                .orElseGet(() -> notFound(testKey));
    }

    /**
     * Asks testVersionManager for the latest version id of the issue and then follows the same
     * path as an explicit version.
     */
    private Response renderLatestTestValues(Issue issue) {
        return renderIssueValuesForVersion(issue, testVersionManager.getLatestVersionId(issue.getId()));
    }

    /**
     * Feeds the issue's current steps into loadStepValues, the unversioned counterpart of
     * loadStepValuesForVersion.
     */
    private Response renderCurrentTestValues(Issue issue){
        return renderStepValues(issue, testStepService.getIssueTestSteps(issue));
    }

    private Response renderStepValues(Issue issue, List<TestStep> steps) {
        OperationResult result = ravenFieldService.loadStepValues(issue, steps);
        if (result.failed()) {
            return failure(result.getMessage());
        }
        return RavenCustomFieldUtil.mapValueResponse(result.get());
    }

    /**
     * Saves list of values for XRay entities
     * Expected format is:
     * [
     * {"customField":{"idNumeric":14}, "value": "value A"},
     * {"customField":{"idNumeric":15}, "value": "value B"},
     * ...
     * ]
     * - [1..n] - Mapping elements for custom fields
     *
     * @return the updated values of the entity
     */
    @POST
    @Path("/values")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveValues(final FieldValuesBean fieldValues) {
        // License check first, then validation, parsing, saving and a reload of the saved step's
        // values.
        return checkLicense()
                .orElseGet(() -> saveValuesOrFallback(fieldValues));
    }

    @POST
    @Path("/renderTemporaryValues")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response renderTemporaryValues(final FieldValuesBean fieldValues) {
        // Renders posted values for display. No save method is called on this path.
        return checkLicense()
                .orElseGet(() -> renderTemporaryValuesOrFallback(fieldValues));
    }

    /**
     * The same validateFieldValues gate as the save and create paths, so a bean that would be
     * rejected there is rejected here too, with 400.
     */
    private Response renderTemporaryValuesOrFallback(@Nullable FieldValuesBean fieldValues) {
        return validateFieldValues(fieldValues)
                .orElseGet(() -> renderPreProcessedValues(fieldValues));
    }

    /**
     * Unlike the save path, a parse failure here answers with failure and a fixed "Error
     * pre-processing step values" text rather than invalidParameters.
     */
    private Response renderPreProcessedValues(FieldValuesBean fieldValues) {
        Optional<FieldValuesBean> preProcessedFields = ravenFieldService.parseFieldValues(fieldValues);
        if (!preProcessedFields.isPresent()) {
            return failure("Error pre-processing step values");
        }
        OperationResult result = ravenFieldManager.preRenderFields(preProcessedFields.get());
        if (result.failed()) {
            return failure(result.getMessage());
        }
        return RavenCustomFieldUtil.mapValueResponse(result.get());
    }


    /**
     * Validation errors return 400 before parseFieldValues runs.
     */
    private Response saveValuesOrFallback(@Nullable FieldValuesBean fieldValues) {
        return validateFieldValues(fieldValues)
                .orElseGet(() -> renderMappedValues(fieldValues));
    }

    /**
     * An empty parse result gives invalidParameters.
     */
    private Response renderMappedValues(@Nullable FieldValuesBean fieldValues) {
        return ravenFieldService.parseFieldValues(fieldValues)
                .map(this::renderValuesForEntity)
                .orElseGet(this::invalidParameters);
    }

    /**
     * The saveStepChanges result only gates the chain through Optional.map: a null result gives
     * invalidParameters, and anything else leads to a reload of getStepFieldValues by the request
     * bean's entityId, which becomes the response body.
     */
    private Response renderValuesForEntity(@Nullable FieldValuesBean fieldValues) {
        return Optional.ofNullable(fieldValues)
                .map(ravenFieldService::saveStepChanges)
                .map(notYetPersisted -> ravenFieldService.getStepFieldValues(fieldValues.getEntityId()))
                .map(this::resultResponse)
                .orElseGet(this::invalidParameters);
    }


    @GET
    @Path("/viewMode")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getViewMode() {
        // No license check. Returns the stored enum's name as plain text.
        return Response.ok(userPreferences.getViewMode()
                .name())
                .build();
    }

    @POST
    @Path("/viewMode")
    @Produces(MediaType.TEXT_PLAIN)
    public Response setViewMode(String viewModeString) {
        // An unknown or missing value is ignored and the preference stays as it was, yet the
        // response is still 200.
        Optional.ofNullable(viewModeString)
                .flatMap(ViewMode::ofValue)
                .ifPresent(userPreferences::setViewMode);
        return Response.ok()
                .build();
    }

    @GET
    @Path("/isTestStepViewCollapsed")
    @Produces(MediaType.APPLICATION_JSON)
    public Response isTestStepViewCollapsed() {
        // No license check. The stored boolean is returned as the JSON body.
        return Response.ok(userPreferences.isTestStepViewCollapsed())
                .build();
    }

    @POST
    @Path("/isTestStepViewCollapsed")
    @Produces(MediaType.TEXT_PLAIN)
    public Response setTestStepViewCollapsed(String isCollapsed) {
        // Boolean.parseBoolean yields true only for "true", ignoring case. Null, empty or any
        // other text stores false.
        boolean collapsedBoolean = Boolean.parseBoolean(isCollapsed);
        userPreferences.setTestStepViewCollapsed(collapsedBoolean);
        return Response.ok()
                .build();
    }
    
    @POST
    @Path("/hideOnboarding")
    @Produces(MediaType.TEXT_PLAIN)
    public Response hideOnboarding() {

        // Unlike the other preference endpoints, this one checks the license.
        Optional<Response> initializationResponse = checkLicense();
        if(initializationResponse.isPresent()){
            return initializationResponse.get();
        }

        // With no logged-in user nothing is stored, but the response is still 200.
        UserUtil.getLoggedInUserOpt()
                .ifPresent(userPreferences::hideOnboarding);

        return Response.ok().build();
    }
    
    /**
     * Clones TestStep from the id parameter.
     *
     * @param id id of the step to clone
     * @return the values of the cloned step
     */
    @PUT
    @Path("/{id}/clone")
    public Response cloneStep(@PathParam("id") Integer id) {
        // License check first, then the step is cloned into its own test.
        return checkLicense()
                .orElseGet(() -> cloneStepOrFallback(id));
    }

    /**
     * A null id or an unknown step id gives invalidParameters.
     */
    private Response cloneStepOrFallback(@Nullable Integer id) {
        return RavenOptional.ofNullable(id)
                .flatMapOptional(testStepService::getStep)
                .map(this::cloneStepInTest)
                .orElseGet(this::invalidParameters);


    }

    /**
     * The step's owning issue id is a primitive long, so Optional.of cannot fail here. A null from
     * getIssueObject becomes an empty Optional and leads to notFound with the step id, not the
     * issue id.
     */
    private Response cloneStepInTest(TestStep testStep) {
        long issueId = testStep.getIssue();
        
        Issue testIssue = Optional.of(issueId)
            .map(issueManager::getIssueObject)
            .orElse(null);
        
        return Optional.ofNullable(testIssue)
               .map(issue -> cloneStepIntoIssue(testStep, issue))
               .orElseGet(() -> notFound(testStep.getID()));
    }

    /**
     * addStep produces the clone. The call-step event is published only after a successful clone
     * and before the response is built.
     */
    private Response cloneStepIntoIssue(TestStep testStep, Issue issue) {
        OperationResult<TestStep> cloneResult = ravenFieldService.addStep(testStep, issue);
        if (cloneResult.failed()) {
            return failure(cloneResult.getMessage());
        }
        xrayEventPublisher.publish(new CallTestEvent(CallTestEventType.CALL_STEP));
        // The cast picks Entity::getID as the mapper for the clone. Its id is used to reload the
        // new step's values. If that last stage fails, notFound reports the original step's id.
        return cloneResult.map((Function<TestStep, Integer>) Entity::getID)
                .map(ravenFieldService::getStepFieldValues)
                .map(this::resultResponse)
                .orElseGet(errorMessage -> notFound(testStep.getID()));
    }

    /**
     * Validates Import Steps Rank mapping.
     * Checks if the imports provided goes beyond the 100 direct calls limit.
     * Returns the error message if the limit is exceeded, otherwise 200 (OK) with the list of import errors.
     * @param targetTestKey The String key of the target Test
     * @param rankedTestSteps List of rank mapping of the steps to import
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/importSteps/validate")
    public Response validateImportSteps(@QueryParam("targetTestKey") String targetTestKey, @QueryParam("replaceSteps") boolean replaceSteps, List<RankedTestStep> rankedTestSteps) {
        // Returns the grouped validation messages without importing anything. replaceSteps=true
        // skips the call limit check.
        return checkLicense()
                .orElseGet(() -> validateImportStepsOrFallback(targetTestKey, replaceSteps, rankedTestSteps));
    }

    /**
     * Only steps that load and are calls to another test survive the conversion, so both the limit
     * check and the validation see only those steps.
     */
    private Response validateImportStepsOrFallback(String targetTestKey, boolean replaceSteps, List<RankedTestStep> rankedTestSteps) {
        List<FieldValuesBean> fieldValuesBeans = toFieldValuesBeans(rankedTestSteps);

        MutableIssue targetTest = issueManager.getIssueObject(targetTestKey);
        if (targetTest == null) {
            return notFound(targetTestKey);
        }

        // Example, assuming a limit of 100: a target with 98 direct calls plus 3 call steps gives
        // 101 and fails when replaceSteps is false. With replaceSteps true the count is not
        // checked.
        if (exceedsDirectCallLimit(replaceSteps, targetTest, fieldValuesBeans)) {
            String callStepLimitErrorMessage = i18nHelper.getText("raven.modular-tests.test-call.more-than-100-direct-call-" +
                    "test-steps.error", ModularTestsServiceImpl.MAX_DIRECT_CALL_STEPS);

            return failure(callStepLimitErrorMessage);
        }

        // Answers 200 even when messages exist. An empty list means every call step passed.
        return Response.ok(collectImportErrors(targetTest, fieldValuesBeans)).build();
    }
    
    /**
     * Imports the provided tests steps to the chosen targetTest in order.
     * Checks if the imports provided goes beyond the 100 direct calls limit.
     * @param importStepBean an object representing the import request.
     */
    @POST
    @Path("/importSteps")
    public Response importSteps(ImportStepBean importStepBean){
        // License check first, then the same checks as the validate endpoint. Unlike validate, any
        // error blocks the import here.
        return checkLicense()
                .orElseGet(() -> importStepsOrFallback(importStepBean));
    }

    /**
     * The order matters: request shape, target lookup, call limit, then per-call validation; only
     * after all of these is ravenFieldService.importSteps given the original request bean. The
     * converted beans are used for checking only.
     */
    private Response importStepsOrFallback(@Nullable ImportStepBean importStepBean) {
        if(!isvalidImportRequest(importStepBean)){
            return invalidParameters();
        }
        List<FieldValuesBean> fieldValuesBeans = toFieldValuesBeans(importStepBean.getRankedTestSteps());

        MutableIssue targetTest = issueManager.getIssueObject(importStepBean.getTargetTestKey());
        if (targetTest == null) {
            return notFound(importStepBean.getTargetTestKey());
        }

        if (exceedsDirectCallLimit(importStepBean.getReplaceSteps(), targetTest, fieldValuesBeans)) {
            String callStepLimitErrorMessage = i18nHelper.getText("raven.modular-tests.test-call.more-than-100-direct-call-" +
                    "test-steps.error", ModularTestsServiceImpl.MAX_DIRECT_CALL_STEPS);

            return failure(callStepLimitErrorMessage);
        }

        List<String> importErrors = collectImportErrors(targetTest, fieldValuesBeans);
        if(!importErrors.isEmpty()){
            // All grouped messages are joined with newlines into a single failure message.
            return failure(String.join("\n", importErrors));
        }

        OperationResult<?> importResult = ravenFieldService.importSteps(importStepBean);
        if (importResult.failed()) {
            return failure(importResult.getMessage());
        }
        return resultResponse(importResult);
    }

    /**
     * Replacing the steps skips the limit check entirely, so the count is applied only when steps
     * are appended.
     */
    private boolean exceedsDirectCallLimit(boolean replaceSteps, Issue targetTest, List<FieldValuesBean> fieldValuesBeans) {
        return !replaceSteps && exceedsCallLimit(targetTest, fieldValuesBeans);
    }

    /**
     * Adds the existing direct calls of the target to the number of surviving call steps and
     * compares the sum with MAX_DIRECT_CALL_STEPS using a strict greater-than, so reaching the
     * limit exactly is allowed.
     */
    private boolean exceedsCallLimit(Issue targetTest, List<FieldValuesBean> fieldValuesBeans) {
        long currentCalledTestsCount = modularTestsService.countTestCalls(targetTest.getId());
        return currentCalledTestsCount + fieldValuesBeans.size() > ModularTestsServiceImpl.MAX_DIRECT_CALL_STEPS;
    }

    /**
     * Unknown step ids and steps that are not test calls are dropped without any error. The result
     * may be shorter than the input or empty.
     */
    @NotNull
    private List<FieldValuesBean> toFieldValuesBeans(List<RankedTestStep> rankedTestSteps) {
        return rankedTestSteps.stream()
                .map(this::toFieldValuesBean)
                .filter(OperationResult::isSuccessful)
                .map(OperationResult::get)
                .collect(Collectors.toList());
    }

    /**
     * The requested rank is copied onto the loaded bean so that later errors can be reported by
     * rank instead of by step id.
     */
    private OperationResult<FieldValuesBean> toFieldValuesBean(RankedTestStep rankedTestStep) {
        OperationResult<FieldValuesBean> fieldValuesBeanResult = ravenFieldService.getStepFieldValues(rankedTestStep.getStepId());
        if(fieldValuesBeanResult.failed()){
            return fieldValuesBeanResult;
        }

        FieldValuesBean fieldValuesBean = fieldValuesBeanResult.get();
        if(!fieldValuesBean.isCallToTest()){
            return OperationResult.fail("fieldValuesBean is not a test call");
        }

        fieldValuesBean.setRank(rankedTestStep.getRank());
        return OperationResult.success(fieldValuesBean);
    }
    

    @NotNull
    private List<String> collectImportErrors(Issue targetTest, List<FieldValuesBean> fieldValuesBeans) {
        // group the validation errors of every test call by message
        Map<String, Set<Long>> errorMessageToStepRanks = new HashMap<>();
        // Each call step is validated against the target, and its rank is added under every
        // message it produced.
        fieldValuesBeans.forEach(fieldValuesBean -> recordImportError(targetTest, fieldValuesBean, errorMessageToStepRanks));

        // The map is a HashMap, so the order of the returned messages is not fixed, while the
        // ranks within one message are.
        return errorMessageToStepRanks.entrySet()
                .stream()
                .map(this::formatImportError)
                .collect(Collectors.toList());
    }

    /**
     * Joins the ranks with ", " and inserts them and the message into a localized template.
     * Example: ranks 1 and 3 with message X give "1, 3" and X as the template arguments.
     */
    private String formatImportError(Map.Entry<String, Set<Long>> errorMessageSetEntry) {
        String steps = errorMessageSetEntry.getValue().stream().map(Object::toString).collect(Collectors.joining(", "));
        return i18nHelper.getText("import-steps.mapping.error.csv-import-has-error", steps,
                errorMessageSetEntry.getKey());
    }

    /**
     * A TreeSet per message sorts the ranks and drops duplicates. Example: rank 3 fails with X and
     * Y and rank 1 with X, giving X→{1, 3} and Y→{3}.
     */
    private void recordImportError(Issue targetTest, FieldValuesBean fieldValuesBean, Map<String, Set<Long>> errorMessageToStepRanks) {
        TestCallBean testCall = fieldValuesBean.getTestCallBean();
        ServiceResultBean<Integer> validationResult = validateTestCall(targetTest, testCall);
        if(validationResult.hasErrors()){
            ErrorCollection errorCollection = validationResult.getErrorCollection();
            errorCollection.getErrorMessages().forEach(errorMsg -> {
                errorMessageToStepRanks.computeIfAbsent(errorMsg, key -> new TreeSet<>()).add(fieldValuesBean.getRank());
            });
        }
    }

    /**
     * First asks the modular-test service whether the called issue may be called from the target.
     * The deleted flag is checked before the invalid-type flag, so a step with both flags gets
     * only the deleted message.
     */
    private ServiceResultBean<Integer> validateTestCall(Issue targetTest, TestCallBean testCallBean) {
        ServiceResultBean<Integer> testCallServiceResult = modularTestsService.validateCallChain(testCallBean.getIssueId(), targetTest.getId());
        ErrorCollection errorCollection = new SimpleErrorCollection();
        if(testCallServiceResult.hasErrors()) {
            // When the chain check has errors, its own collection is reused, so a flag message is
            // appended to those errors. Otherwise the flag message goes into a fresh, empty
            // collection.
            errorCollection = testCallServiceResult.getErrorCollection();
        }

        if(testCallBean.isDeletedIssue()) {
            errorCollection.addErrorMessage(i18nHelper.getText("raven-modular-tests.called-issue-deleted"));
            return ServiceResultBean.error(errorCollection);
        }
        if(testCallBean.isInvalidIssueType()) {
            errorCollection.addErrorMessage(i18nHelper.getText("raven-modular-tests.called-issue-type-invalid"));
            return ServiceResultBean.error(errorCollection);
        }

        // Without either flag, the chain check's result is returned unchanged, errors included.
        return testCallServiceResult;
    }

    @POST
    @Path("/importStepsFromTable")
    public Response importStepsFromTable(ImportStepsTableBean importStepsTableBean){
        // License check first, then a table import, which the service handles entirely.
        return checkLicense()
                .orElseGet(() -> importStepsFromTableOrFallback(importStepsTableBean));
    }

    /**
     * Only a non-blank target key is checked here. Every other rule is left to importStepsTable.
     */
    private Response importStepsFromTableOrFallback(@Nullable ImportStepsTableBean importStepsTableBean) {
        if(!hasTargetTestKey(importStepsTableBean)){
            return invalidParameters();
        }

        OperationResult<?> importResult = ravenFieldService.importStepsTable(importStepsTableBean);
        if (importResult.failed()) {
            return failure(importResult.getMessage());
        }
        return resultResponse(importResult);
    }

    @POST
    @Produces("application/json")
    @Consumes("application/json")
    @Path("/validateTableStepsMapping")
    public Response validateTableStepsMapping(ImportStepsTableBean importStepsTableBean){
        // License check first, then the column mapping is checked against the target test.
        return checkLicense()
                .orElseGet(() -> validateTableStepsMappingOrFallback(importStepsTableBean));

    }

    /**
     * Resolves the target through getIssueByCurrentKey. A null bean, a null key or an unknown key
     * all give invalidParameters.
     */
    private Response validateTableStepsMappingOrFallback(ImportStepsTableBean importStepsTableBean) {
        Optional<Issue> targetTest = Optional.ofNullable(importStepsTableBean)
                .map(ImportStepsTableBean::getTargetTestKey)
                .map(issueManager::getIssueByCurrentKey);

        if(!targetTest.isPresent()){
            return invalidParameters();
        }

        // The edit permission is checked before validation, so a caller without it gets forbidden
        // even for a bad mapping.
        if(!permissionService.canEdit(targetTest.get())){
            return forbidden();
        }


        // A valid mapping returns an empty 200 marked not to be cached. An invalid one returns 400
        // with the whole validation bean as the body.
        ColumnMappingValidationBean columnMappingValidationResult = columnMappingValidator.validate(importStepsTableBean, targetTest.get());
        return columnMappingValidationResult.mappingIsValid() ?
                Response.ok().cacheControl(ResponseHelper.noCacheControl).build() :
                Response.status(Status.BAD_REQUEST).entity(columnMappingValidationResult).build();
    }

    /**
     * Blank keys count as missing, so "  " is rejected just like null.
     */
    private boolean hasTargetTestKey(ImportStepsTableBean importStepsTableBean) {
        return importStepsTableBean != null && StringUtils.isNotBlank(importStepsTableBean.getTargetTestKey());
    }
    
    /**
     * The source key must be non-blank and differ from the target key. For example, source A-1 and
     * target A-1 are rejected, and a blank source is rejected whatever the target.
     */
    private boolean isvalidImportRequest(ImportStepBean importStepBean) {
        return importStepBean != null && StringUtils.isNotBlank(importStepBean.getSourceTestKey()) &&
               !StringUtils.equals(importStepBean.getSourceTestKey(), importStepBean.getTargetTestKey());
    }
    
    /**
     * Modifies the step position (reorders) of the step specified by id in the parameter
     * @param testKey key of the test the step belongs to
     * @param id The TestStep's id
     * @param testStepMoveBean testStepMoveBean type object that specify the new index, position or what step URI it will be placed after
     * @return 200 (OK) if step position modification was successful
     */
    @POST
    @Path("/move")
    @Consumes(value = MediaType.APPLICATION_JSON)
    public Response moveStep(@QueryParam("testKey") String testKey, @QueryParam("id") Integer id, TestStepMoveBean testStepMoveBean) {
        // No license check on this endpoint. Null id, null body or the -1 sentinel give
        // invalidParameters before any lookup.
        return PairOptional.of(id, testStepMoveBean)
                .filter((stepId, moveBean) -> stepId != INVALID_ID)
                .map((stepId, moveBean) -> moveStepByKey(stepId, testKey, moveBean))
                .orElseGet(this::invalidParameters);
    }

    /**
     * The key is resolved to an issue and the id to a step. If either lookup fails, the answer is
     * invalidParameters.
     */
    private Response moveStepByKey(int stepId, String testKey, TestStepMoveBean testStepMoveBean) {
        return PairOptional.of(testKey, stepId)
                .biFlatMapRight(issueManager::getIssueObject, testStepService::getStep)
                .map((issue, testStep) -> moveStepToPlace(issue, testStep, testStepMoveBean))
                .orElseGet(this::invalidParameters);
    }

    /**
     * The fields are checked in a fixed order: index wins over position, and position wins over
     * the after link.
     */
    private Response moveStepToPlace(Issue issue, TestStep testStep, TestStepMoveBean testStepMoveBean) {
        return testStepMoveBean.getIndex() != null ?
                moveStepToIndex(issue, testStep, testStepMoveBean) :
                moveStepByPosition(issue, testStep, testStepMoveBean);
    }

    private Response moveStepByPosition(Issue issue, TestStep testStep, TestStepMoveBean testStepMoveBean) {
        return testStepMoveBean.getPosition() != null ?
                moveStepToPosition(issue, testStep, testStepMoveBean.getPosition()) :
                moveStepAfter(issue, testStep, testStepMoveBean);
    }

    /**
     * When no after link is given either, the request succeeds with 200 and nothing is moved.
     */
    private Response moveStepAfter(Issue issue, TestStep testStep, TestStepMoveBean testStepMoveBean) {
        return Optional.ofNullable(testStepMoveBean.getAfter())
                .map(afterUri -> moveStepAfterLink(issue, testStep, afterUri))
                .orElseGet(() -> Response.ok().build());
    }

    /**
     * The anchor step is found from the last path segment of the link. An unknown anchor id gives
     * notFound with that id.
     */
    private Response moveStepAfterLink(Issue issue, TestStep testStep, URI afterUri) {
        int afterTestStepId = parseStepIdFromPath(afterUri.getPath());
        Optional<TestStep> testStepOptional = testStepService.getStep(afterTestStepId);
        if(!testStepOptional.isPresent()){
           return notFound(afterTestStepId);
        }

        int currentIndex = testStep.getIndex();
        int newIndex = testStepOptional.get()
                .getIndex();
        // When the anchor sits before the step, the target index is one past it; otherwise the
        // anchor's own index is used. Example: moving the step at 5 after the step at 2 sends 3,
        // while moving the step at 2 after the step at 5 sends 5.
        if(newIndex < currentIndex) {
            newIndex++;
        }
        OperationResult ravenFieldResult = ravenFieldService.moveStep(issue, testStep.getID(), newIndex);
        if(ravenFieldResult.failed()) {
            return failure(ravenFieldResult.getMessage());
        } else {
            return Response.ok().build();
        }
    }

    /**
     * Earlier and Later send the current index minus or plus one, and First sends index 1. None of
     * these values is range-checked before it reaches moveStep.
     */
    private Response moveStepToPosition(Issue issue, TestStep testStep, TestStepMoveBean.Position position) {
        int testStepId = testStep.getID();
        OperationResult ravenFieldResult;
        switch (position) {
            case Earlier:
                ravenFieldResult = ravenFieldService.moveStep(issue, testStepId, testStep.getIndex() - 1);
                break;
            case Later:
                ravenFieldResult = ravenFieldService.moveStep(issue, testStepId, testStep.getIndex() + 1);
                break;
            case First:
                ravenFieldResult = ravenFieldService.moveStep(issue, testStepId, 1);
                break;
            // Last loads the issue from the step's own issue id and looks up the last step of the
            // step's test version, then sends that step's index.
            case Last: {
                MutableIssue mutableIssue = issueManager.getIssueObject(testStep.getIssue());
                Integer versionId = testStep.getTestVersion()
                                            .getID();
    
                TestStep lastTestStep = testStepService.getLastTestStepByVersion(mutableIssue, versionId);
    
                ravenFieldResult = ravenFieldService.moveStep(issue, testStepId, lastTestStep.getIndex());
                break;
            }
            // A position value not listed above becomes a failure with the message "Position type
            // not found."
            default:
                ravenFieldResult = OperationResult.fail("Position type not found.");
                break;
        }

        if(ravenFieldResult.failed()) {
            return failure(ravenFieldResult.getMessage());
        } else {
            return Response.ok().build();
        }
    }

    /**
     * The index from the body goes to moveStep as is. Only the service's result decides between
     * 200 and failure.
     */
    private Response moveStepToIndex(Issue issue, TestStep testStep, TestStepMoveBean testStepMoveBean) {
        OperationResult result = ravenFieldService.moveStep(issue, testStep.getID(), testStepMoveBean.getIndex());
        if(result.failed()) {
            return failure(result.getMessage());
        } else {
            return Response.ok().build();
        }
    }
    
    /**
     * Takes the text after the last slash. For example, "/steps/42" gives 42, and a path without a
     * slash is parsed whole. Text that is not a number makes Integer.parseInt throw
     * NumberFormatException, which is not caught here.
     */
    private int parseStepIdFromPath(String afterUriPath) {
        int idSlashIndex = afterUriPath.lastIndexOf('/');
        String afterStepIdString = afterUriPath.substring(idSlashIndex + 1);
        return Integer.parseInt(afterStepIdString);
    }
    
    /**
     * No license check. Reports the date and date-time patterns and the user's time zone id for
     * display on the client.
     */
    @GET
    @Path("/getDateAndDateTimeFormat")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDateAndDateTimeFormat() {
        String dateFormat = applicationProperties
                .getDefaultBackedString("jira.lf.date.dmy");
        // The "Fns" pattern is derived from the date-only property.
        String dateFormatFns = DateTimeFormatUtil.convertToDateFnsFormat(dateFormat);
        
        String dateTimeFormat = applicationProperties
                .getDefaultBackedString("jira.lf.date.complete");
        String dateTimeFormatFns = DateTimeFormatUtil.convertToDateTimeFnsFormat(dateTimeFormat);
        // The reused variable is overwritten: the plain date format sent back is taken from the
        // converted date-time pattern, not from the date-only property.
        dateFormat = DateTimeFormatUtil.extractDateFormatFromDateTime(dateTimeFormatFns);
        final String timeFormat = DateTimeFormatUtil.extractTimeFormatFromDateTime(dateTimeFormatFns);

        ErrorCollection errorCollection = new SimpleErrorCollection();
        // An anonymous request passes a null user. Problems are reported through the context's
        // ErrorCollection, so that collection is checked after the lookup instead of relying on an
        // exception.
        final JiraServiceContextImpl ctx = new JiraServiceContextImpl(UserUtil.getLoggedInUserOpt()
                .orElse(null), errorCollection, i18nHelper);
        final TimeZone userTimeZone = timeZoneService
                .getUserTimeZoneInfo(ctx)
                .toTimeZone();
        if(errorCollection.hasAnyErrors()) {
            LOG.error("There was an error at retrieving the Logged in User Timezone");
            return failure(errorCollection.toString());
        } else {
            // Both converted patterns, the date and time parts split from the date-time pattern,
            // and the zone id are returned together.
            DateAndDateTimeConfigBean dateAndDateTimeConfigBean =
                    new DateAndDateTimeConfigBean(dateFormatFns, dateTimeFormatFns,
                            dateFormat, timeFormat,
                            userTimeZone.getID());
            return Response.ok(dateAndDateTimeConfigBean, MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Groups values by entity id in a Multimap that keeps duplicates in order. A null value is
     * stored under a null key. Example: values for entities 4, 4 and 7 give key 4 with two values
     * and key 7 with one.
     */
    private Multimap<Object, CustomFieldValueBean> toValuesByEntity(List<CustomFieldValueBean> fields) {
        final Multimap<Object, CustomFieldValueBean> values = ArrayListMultimap.create();
        fields.forEach(value -> values.put(value == null ? null : value.getEntityId(), value));
        return values;
    }

    /**
     * A present Optional means reject. A null bean or null field list counts as no errors and
     * passes. Otherwise every error value from the validator's result map is collected, and any
     * error yields 400 with the error list as the body.
     */
    private Optional<Response> validateFieldValues(FieldValuesBean fieldValuesBean) {
        final List<?> errors = Optional.ofNullable(fieldValuesBean)
                .map(FieldValuesBean::getFields)
                .map(fields -> new ArrayList<>(customFieldBeanValidator.validate(toValuesByEntity(fields)).values()))
                .orElseGet(ArrayList::new);

        if (CollectionUtils.isNotEmpty(errors)) {
            return Optional.of(Response.status(Status.BAD_REQUEST)
                    .entity(errors)
                    .build());
        }
        return Optional.empty();
    }

    /**
     * Get the tests called by the requested test.
     *
     * @param testId id of the requested test
     * @return A {@link Response} containing the called tests, 400 if testId is null.
     */
    @GET
    @Path("/testCalls")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCalls(@QueryParam("testId") Long testId) {
        // License check first, then the list of tests called by the given test.
        return checkLicense()
                .orElseGet(() -> getTestCallsOrFallback(testId));
    }

    /**
     * A null id gives a 400 with a localized JSON error. Service errors keep the HTTP status code
     * the service reports, with the errors as a JSON body. On success the result goes back as a
     * 200 body.
     */
    private Response getTestCallsOrFallback(Long testId) {
        if (testId == null) {
            ErrorMessageBean error = new ErrorMessageBean(i18nHelper.getText("raven.common.resource.test-id.required"));
            return ResponseHelper.errorResponse(Status.BAD_REQUEST, error.toJson());
        }
        ServiceResultBean<?> result = modularTestsService.getCalledTestIssues(testId);
        if (result.hasErrors()) {
            String errorJson = new ErrorMessageBean(result.getErrorCollection()).toJson();
            return ResponseHelper.errorResponse(result.getHttpStatusCode(), errorJson);
        }

        return Response.ok(result
                .getResult()).build();
    }
    
}
