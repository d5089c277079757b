/*
 * Renders a test-param macro body either as a raw {test-param} placeholder or as a non-editable
 * raven-test-param element whose class marks the parameter valid or invalid. execute reads the
 * issue, the test version and any supplied parameter map from the render context and strips a
 * wrapping paragraph. With neither an issue nor a version, the form token decides between
 * placeholder and invalid element. An issue id of -1 is always invalid, and an unparameterized
 * version without parameters keeps the placeholder. Otherwise the body is checked against the
 * supplied names or, if none were supplied, the names the parameter search returns.
 */
package com.soldara.raven.macro;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.service.ParameterSearchService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>This class manages how the content between {test-param} {test-param} and <raven-test-param></raven-test-param> tags
 * is rendered.</p>
 *
 * <p>Depending on the render context, the content is either kept as a {test-param} placeholder or wrapped in a
 * <raven-test-param> element, marked as invalid when it does not match a known parameter.</p>
 */
@RavenComponent
public class TestParamMacro extends BaseMacro {

    private static final String PARAGRAPH_REGEX = "<p>(.*)</p>";
    private static final String INVALID_PARAMETER_CLASS = "invalid-parameter";
    private static final String TEST_PARAM_DELIMITER = "$$";
    /**
     * Together with the delimiter this frames a flag inside the form token, and the text between
     * this marker and the next $$ is read as a boolean.
     */
    private static final String IGNORE_ISSUE_ID_PARAM = "$$TEST_PARAM_IGNORE_ISSUE_ID=";
    /**
     * This sentinel id makes execute mark the body invalid without any lookup.
     */
    private static final Long NO_ISSUE_ID = -1L;

    private final PermissionService permissionService;
    private final IssueManager issueManager;
    private final ParameterSearchService parameterSearchService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final TestVersionManager testVersionManager;

    public TestParamMacro(PermissionService permissionService, IssueManager issueManager, ParameterSearchService parameterSearchService,
                          RavenIssueTypeService issueTypeService, RavenCustomFieldValueProvider customFieldValueProvider,
                          TestVersionManager testVersionManager) {
        this.permissionService = permissionService;
        this.issueManager = issueManager;
        this.parameterSearchService = parameterSearchService;
        this.issueTypeService = issueTypeService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.allow(9223372036586340351L);
    }

    @Override
    public String execute(Map<String, Object> m, String body, RenderContext renderContext) {

        Optional<Long> issueId = resolveIssueId(renderContext);
        Optional<Integer> testVersionId = resolveTestVersionId(renderContext);
        Map<String, String> parameters = getRavenParams(renderContext);

        // Stripping happens before any branch so that every output, whether placeholder or
        // element, wraps the bare parameter text.
        body = stripParagraph(body);

        // With neither an issue nor a version there is nothing to validate against, so renderParam
        // chooses between placeholder and invalid element.
        if(!issueId.isPresent() && !testVersionId.isPresent()) {
            return renderParam(renderContext, body);
        }

        if (issueId.isPresent() && issueId.get().equals(NO_ISSUE_ID)) {
            return renderInvalidParam(body);
        }

        // Reached also when only a test version is present, in which case the issue is the one
        // that test version belongs to.
        MutableIssue issue = issueId.isPresent()
                ? this.issueManager.getIssueObject(issueId.get())
                : testVersionId.flatMap(testVersionManager::findById)
                        .map(TestVersion::getEntityId)
                        .map(this.issueManager::getIssueObject)
                        .orElse(null);

        // Versions that are neither parameterized nor carry parameters keep the raw placeholder
        // even when an issue was resolved; this check only applies when a version id was given.
        if (testVersionId.isPresent() && !testVersionManager.isParameterized(testVersionId.get()) && !testVersionManager.hasParameters(testVersionId.get())) {
            return String.format("{test-param}%s{test-param}", body);
        }

        // issue is null when only a version id was given and no version is found for it; it then
        // goes on to the permission check as is.
        return renderForIssue(issue, testVersionId.orElse(null), body, parameters);
    }

    private boolean isTestParamAllowed(Issue issue, Integer testVersion) {
        return Optional.ofNullable(testVersion)
                .map(testVersionManager::isParameterized)
                .orElseGet(() -> customFieldValueProvider.isManualTestIssue(issue));
    }

    private Optional<Long> resolveIssueId(RenderContext renderContext) {
        // the "jira.issue" context parameter takes precedence over "issueId"
        Optional<Long> issueId = Optional.ofNullable(renderContext.getParam("jira.issue"))
                .map(o -> (Issue) o)
                .map(Issue::getKey)
                .map(this.issueManager::getIssueObject)
                .map(Issue::getId);

        // Falls back to a Long issueId parameter; a value of any other type here fails the cast.
        if (!issueId.isPresent()) {
            issueId = Optional.ofNullable((Long) renderContext.getParam("issueId"));
        }

        return issueId;
    }

    private Optional<Integer> resolveTestVersionId(RenderContext renderContext) {
        return Optional.ofNullable((Integer) renderContext.getParam("testVersionId"));
    }

    /**
     * When this map is not empty, its keys replace the parameter search as the list of valid
     * names.
     */
    private Map<String, String> getRavenParams(RenderContext renderContext) {
        return Optional.ofNullable(renderContext.getParam("raven.params"))
                .map(o -> (Map<String, String>) o)
                .orElse(Collections.emptyMap());
    }

    /**
     * Strips the wrapping <p> tag from the macro body.
     */
    private String stripParagraph(String body) {
        // The greedy group spans from the first <p> to the last </p> on one line, so '<p>user</p>'
        // becomes 'user'; a body without such a pair is returned unchanged.
        Matcher matcher = Pattern.compile(PARAGRAPH_REGEX).matcher(body);
        return matcher.find()
                ? matcher.group(1)
                : body;
    }

    private String renderParam(RenderContext renderContext, String body) {
        if (isIgnoreIssueRequested(renderContext)) {
            return wrapWithClass(body, INVALID_PARAMETER_CLASS);
        }

        return wrapTestParam(body);
    }

    private String renderInvalidParam(String body) {
        return wrapWithClass(body, validateParam(body, Collections.emptyList()));
    }

    private String renderForIssue(Issue issue, Integer testVersion, String body, Map<String, String> parameters) {
        // A user who cannot view the issue gets an invalid marker, and no parameter names are
        // looked up.
        if (!permissionService.canViewIssue(issue)) {
            return wrapWithClass(body, INVALID_PARAMETER_CLASS);
        }

        // Despite its name this holds the test version id widened to Long, and it is passed as the
        // third findParams argument. It is null for precondition issues and when no version was
        // given.
        final Long issueIdArg = issueTypeService.isPreCondition(issue) ? null : Optional.ofNullable(testVersion).map(Long::valueOf).orElse(null);

        List<String> paramNames;
        // Supplied names take priority, and the search runs only when raven.params was absent or
        // empty.
        if (MapUtils.isNotEmpty(parameters)) {
            paramNames = new ArrayList<>(parameters.keySet());
        } else {
            Collection<ParamDefinition> params = parameterSearchService.findParams(issue, DatasetEntityType.TEST.name(), issueIdArg, "");
            paramNames = params.stream().map(ParamDefinition::getName).collect(Collectors.toList());
        }

        return wrapWithClass(body, validateParam(body, paramNames));
    }

    private boolean isIgnoreIssueRequested(RenderContext renderContext) {
        // A missing token becomes an empty string, so no marker is found and the flag defaults to
        // false.
        String render_form_token = Optional.ofNullable(renderContext.getParam("atlassian-renderer-form-token"))
                .map(Object::toString)
                .orElse("");

       // A token containing '$$TEST_PARAM_IGNORE_ISSUE_ID=true$$' yields true, and BooleanUtils
       // also accepts values such as yes or on. A missing marker or closing $$ gives null and so
       // false.
       return Optional.ofNullable(StringUtils.substringBetween(render_form_token, IGNORE_ISSUE_ID_PARAM, TEST_PARAM_DELIMITER))
                .map(BooleanUtils::toBoolean)
                .orElse(false);
    }

    private String wrapWithClass(String body, String parameterClass) {
        // The attributes keep the editor from focusing or editing the element, and an empty class
        // means a valid parameter.
        return String.format("<raven-test-param data-mce-tabindex='-1' tabindex='-1' contenteditable='false' class='%s'>%s</raven-test-param>", parameterClass, body);
    }

    private String wrapTestParam(String body) {
        return String.format("{test-param}%s{test-param}", body);
    }

    private String validateParam(String body, List<String> parameters) {
        // Matching is exact and case-sensitive: with names [user, pass], 'user' gives an empty
        // class and 'User' gives invalid-parameter.
        return parameters.stream()
                .anyMatch(param -> param.equals(body))
                ? ""
                : INVALID_PARAMETER_CLASS;
    }
}
