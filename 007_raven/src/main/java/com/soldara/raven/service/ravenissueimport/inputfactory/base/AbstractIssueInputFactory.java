/*
 * Builds Jira issue input parameters for importing an issue of one fixed issue type, either from
 * an uploaded JSON info file or from a bare project key. The public entry point resolves that
 * issue type's ID first, then takes one of two private paths, and each path returns an Either that
 * carries an error collection on the left or the parameters on the right. Protected helpers let
 * subclasses add reporter, assignee, summary, description and custom field option values
 * afterwards. The class holds only the injected services and the issue type, all set once in the
 * constructor.
 */
package com.soldara.raven.service.ravenissueimport.inputfactory.base;

import io.atlassian.fugue.Either;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.ravenissueimport.helper.JsonInfoObjectParser;
import com.soldara.raven.util.ProjectUtil;
import com.soldara.raven.util.UserUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIssueInputFactory
{
    /**
     * Key of the issue type entry in the update bean's field map, which setIssueTypeField
     * overwrites.
     */
    private static final String ISSUE_TYPE_KEY = "issuetype";
    /**
     * Key of the project entry in the update bean's field map, read by isProjectProvided and
     * written by setProjectField.
     */
    protected static final String PROJECT_KEY = "project";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractIssueInputFactory.class);

    protected final IssueService issueService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueType issueType;
    private final JsonInfoObjectParser jsonInfoParser;
    protected final OptionsManager optionsManager;
    protected final I18nHelper i18nHelper;

    protected AbstractIssueInputFactory(IssueService issueService,
                                        RavenIssueTypeService issueTypeService,
                                        RavenIssueType issueType,
                                        JsonInfoObjectParser jsonInfoParser,
                                        OptionsManager optionsManager, I18nHelper i18nHelper)
    {
        this.issueService = issueService;
        this.issueTypeService = issueTypeService;
        this.issueType = issueType;
        this.jsonInfoParser = jsonInfoParser;
        this.optionsManager = optionsManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Creates the issue input parameters for the given issue import request
     */
    public Either<ErrorCollection, IssueInputParameters> createIssueInputParameters(String projectKey, FilePart jsonInfoFile, UriInfo uriInfo)
    {
        // The issue type is resolved before anything else, so every call fails with NOT_FOUND when
        // it is missing, whatever the project or file.
        Optional<String> issueTypeId = issueTypeService.safeGetIssueType(issueType).map(IssueConstant::getId);

        if(!issueTypeId.isPresent())
        {
            LOG.error("Issue Type {} not found", issueType.getName());
            String msg = MessageFormat.format("Issue Type {0} not found", issueType.getName());
            return Either.left(new SimpleErrorCollection(msg, ErrorCollection.Reason.NOT_FOUND));
        }

        // Build from the JSON info file, when one was provided
        if(jsonInfoFile != null)
        {
            // The URI info is needed only on the JSON path, where the parser uses it to build the
            // parameters, so a missing one is a SERVER_ERROR there and ignored on the project key
            // path.
            if(uriInfo == null)
            {
                final String msg = "URInfo is null";
                LOG.error(msg);
                return Either.left(new SimpleErrorCollection(msg, ErrorCollection.Reason.SERVER_ERROR));
            }

            // When a file is given, the project key is only a fallback; a project already set in
            // the JSON takes precedence.
            return createFromJsonInfo(projectKey, issueTypeId.get(), jsonInfoFile, uriInfo);
        }
        else
        {
            return createFromProjectKey(projectKey, issueTypeId.get());
        }
    }

    /**
     * Sets the reporterId and assigneeId from the logged in user,
     * if they weren't explicitly set
     */
    protected Optional<ErrorCollection> applyDefaultUsers(@Nonnull IssueInputParameters issueInputParameters)
    {
        // Blank means null, empty or whitespace only, so a reporter of "  " is replaced just like
        // a missing one.
        final boolean isReporterBlank = StringUtils.isBlank(issueInputParameters.getReporterId());
        final boolean isAssigneeBlank = StringUtils.isBlank(issueInputParameters.getAssigneeId());

        final Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();

        // The logged-in user is required only if at least one of the two IDs must be filled; when
        // both are already set, a missing user is not an error.
        if(!user.isPresent() && (isReporterBlank || isAssigneeBlank))
        {
            final String msg = "Logged in user not present";
            LOG.error(msg);
            return singleErrorOptional(msg);
        }

        // user.get() below cannot fail: reaching here with a blank ID means the check above found
        // the user present.
        if(isReporterBlank)
        {
            issueInputParameters.setReporterId(user.get().getName());
        }

        if(isAssigneeBlank)
        {
            issueInputParameters.setAssigneeId(user.get().getName());
        }

        return Optional.empty();
    }

    /**
     * Sets the issue summary if it was explicitly provided
     */
    protected void applySummary(@Nonnull IssueInputParameters issueInputParameters, String summary)
    {
        // A blank summary leaves any summary already in the parameters untouched.
        if(StringUtils.isNotBlank(summary))
        {
            issueInputParameters.setSummary(summary);
        }
    }

    /**
     * Sets the issue description, unless one is already set
     */
    protected void applyDescription(@Nonnull IssueInputParameters issueInputParameters, String description)
    {
        // Only if not already provided
        if(issueInputParameters.getDescription() == null)
        {
            // Only a null description counts as missing, so an empty string already set is kept
            // and the given description is dropped.
            issueInputParameters.setDescription(description);
        }
    }

    /**
     * Adds the given values for the custom field, if the custom field is present
     */
    protected void addCustomFieldValues(@Nonnull IssueInputParameters issueInputParameters, @Nullable CustomField customField,
                                        @Nonnull String... values)
    {
        // A null custom field is silently skipped, so callers can pass the result of an optional
        // lookup directly.
        if(customField != null)
        {
            issueInputParameters.addCustomFieldValue(customField.getIdAsLong(), values);
        }
    }

    /**
     * Finds a custom field option with the given option ID in the given project
     */
    protected Optional<Long> findOptionIdInProject(Project project, CustomField customField, long optionId)
    {
        // Options are read from the field configuration that applies to the project's context, so
        // an option ID that exists only in another project's configuration yields an empty result.
        return optionsManager.getOptions(customField.getRelevantConfig(new IssueContextImpl(project.getId(), null)))
                .stream()
                .filter(option -> option.getOptionId() != null)
                .filter(option -> option.getOptionId() == optionId)
                .findFirst()
                .map(Option::getOptionId);
    }

    /**
     * Finds a custom field option with the given option ID as a global option
     */
    protected Optional<Long> findGlobalOptionId(CustomField customField, long optionId)
    {
        // Same lookup as findOptionIdInProject but against the global context; the null filter
        // comes first because comparing a null Long with a long would throw on unboxing.
        return optionsManager.getOptions(customField.getRelevantConfig(IssueContext.GLOBAL))
                .stream()
                .filter(option -> option.getOptionId() != null)
                .filter(option -> option.getOptionId() == optionId)
                .findFirst()
                .map(Option::getOptionId);
    }

    /**
     * Checks whether the given issue input parameters has the given custom
     * field present with actual values
     */
    protected boolean hasCustomFieldValue(long customFieldId, IssueInputParameters issueInputParameters)
    {
        // Returns false for null parameters, for a field with no entry, and for an empty value
        // array; only a non-empty array counts as a value.
        return Optional.ofNullable(issueInputParameters)
                .map(p -> p.getCustomFieldValue(customFieldId))
                .filter(ArrayUtils::isNotEmpty)
                .isPresent();
    }

    /**
     * Builds a single error entry, and creates an optional from it
     */
    protected Optional<ErrorCollection> singleErrorOptional(String msg)
    {
        // No reason is attached, unlike the errors built with SimpleErrorCollection's two-argument
        // constructor elsewhere in this class.
        ErrorCollection errorCollection = new SimpleErrorCollection();
        errorCollection.addErrorMessage(msg);
        return Optional.of(errorCollection);
    }

    /*
     * Internal implementation to create the issue input parameters from JSON file
     */
    private Either<ErrorCollection, IssueInputParameters> createFromJsonInfo(@Nonnull String projectKey, @Nonnull String issueTypeId,
                                                                             @Nonnull FilePart jsonInfoFile, @Nonnull UriInfo uriInfo)
    {
        // A parse failure is passed through unchanged, so the caller sees the parser's own errors.
        Either<ErrorCollection, IssueUpdateBean> parsed = jsonInfoParser.parseJsonInfo(jsonInfoFile);

        if(parsed.isLeft())
        {
            return Either.left(parsed.left().get());
        }

        IssueUpdateBean issue = parsed.right().get();

        // Check if the project is in the JSON file
        Optional<ErrorCollection> err = setProjectField(issue, projectKey);
        // The project step runs before the issue type step, so a missing project stops the call
        // before the bean is changed further.
        if(err.isPresent())
        {
            return Either.left(err.get());
        }

        // Add the raven issue type to the issue update bean
        setIssueTypeField(issue, issueTypeId);

        // Conversion happens only after both project and issue type have been written into the
        // bean's field map.
        Either<ErrorCollection, IssueInputParameters> response = jsonInfoParser.toIssueInputParameters(issue, uriInfo);

        if(response.isLeft())
        {
            return Either.left(response.left().get());
        }

        return Either.right(response.right().get());
    }

    private Either<ErrorCollection, IssueInputParameters> createFromProjectKey(String projectKey, String issueTypeId)
    {
        // This path sets only the issue type and project ID; everything else is left for
        // subclasses to add through the protected helpers.
        IssueInputParameters input = issueService.newIssueInputParameters();

        // check the projectKey
        if(StringUtils.isBlank(projectKey))
        {
            LOG.debug("No project was provided");

            // A blank key here is a VALIDATION_FAILED error, while the JSON path reports the same
            // case through singleErrorOptional with no reason.
            ErrorCollection collection = new SimpleErrorCollection("Project key is required", ErrorCollection.Reason.VALIDATION_FAILED);
            return Either.left(collection);
        }

        // Add the Raven Issue Type to the IssueInputParameters
        input.setIssueTypeId(issueTypeId);

        // A key that is not blank but matches no project gives NOT_FOUND.
        Optional<Project> project = ProjectUtil.findProject(projectKey);

        if(!project.isPresent())
        {
            LOG.debug("Project {} not found", projectKey);

            ErrorCollection collection = new SimpleErrorCollection(MessageFormat.format("Project {0} not found", projectKey),
                    ErrorCollection.Reason.NOT_FOUND);
            return Either.left(collection);
        }

        // Add the project ID to the IssueInputParameters
        input.setProjectId(project.get().getId());

        return Either.right(input);
    }

    private void setIssueTypeField(IssueUpdateBean updateBean, String issueTypeId)
    {
        // Any issue type given in the JSON is replaced, so imported issues always get this
        // factory's type.
        final Map<String,Object> issueType = new HashMap<>();
        issueType.put("id", issueTypeId);
        updateBean.fields().put(ISSUE_TYPE_KEY, issueType);
    }

    private Optional<ErrorCollection> setProjectField(@Nonnull IssueUpdateBean fields, String projectKey)
    {
        // A project given in the JSON wins, and the projectKey argument is then not checked at
        // all, not even for blankness.
        if(isProjectProvided(fields))
        {
            return Optional.empty();
        }

        if(StringUtils.isBlank(projectKey))
        {
            LOG.debug("No project was provided");
            return singleErrorOptional("No project was provided");
        }

        Optional<Project> project = ProjectUtil.findProject(projectKey);
        if(!project.isPresent())
        {
            LOG.debug("Project {} not found", projectKey);
            return singleErrorOptional(MessageFormat.format("Project {0} not found", projectKey));
        }
        else
        {
            // The ID is stored as a string because isProjectProvided accepts only string IDs; for
            // example, project 10000 is written as {"id": "10000"}.
            project.map(Project::getId)
                    .ifPresent(projectId -> {
                        final Map<String, Object> projectMap = new HashMap<>();
                        projectMap.put("id", projectId.toString());
                        fields.fields().put(PROJECT_KEY, projectMap);
                    });
        }
        return Optional.empty();
    }

    private boolean isProjectProvided(IssueUpdateBean updateBean)
    {
        // The JSON project counts as provided only if it is a map with a non-blank string id, or
        // with no id and a non-blank string key.
        final Object field = updateBean.fields().get(PROJECT_KEY);
        if(field instanceof Map)
        {
            // An id of another type decides the result without looking at the key: {"id": 10000,
            // "key": "ABC"} is false because 10000 is not a String, while {"key": "ABC"} is true.
            final Object id = ((Map) field).get("id");
            if(id == null)
            {
                final Object key = ((Map) field).get("key");
                return key instanceof String && StringUtils.isNotBlank((String) key);
            }
            else
            {
                return id instanceof String && StringUtils.isNotBlank((String) id);
            }
        }

        // Absent or non-map values fall through here, so the projectKey argument is used instead.
        LOG.debug("Project is not instance of map. Assuming project is not provided via JSON info object.");
        return false;
    }
}
