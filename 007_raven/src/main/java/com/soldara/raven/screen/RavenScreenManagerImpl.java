/*
 * Builds and maintains the Jira screens, screen schemes and issue type screen scheme entries used
 * by the plugin's issue types, both in the instance-wide default issue type screen scheme and in
 * per-project copies. Each type gets a create/edit screen bound to the default (null) operation
 * and a view screen bound to the view operation. The global create methods look these up by fixed
 * ids, while the per-project ones reuse whatever the given scheme already maps for the type and
 * create prefixed, uniquely named objects only when something is absent. Shared private
 * find-or-create helpers for screens, tabs, scheme items and entities let repeated runs reuse
 * existing objects. The remaining public methods patch tabs on existing screens, list or remove a
 * project's screens and schemes, and setupProjectScreens wires a new project together through the
 * per-project methods.
 */
package com.soldara.raven.screen;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItemImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.ProjectFieldScreenHelper;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntityImpl;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeImpl;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.ProjectIssueTypeScreenSchemeHelper;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.JiraEntitiesDAO;
import com.soldara.raven.issuetype.RavenIssueTypeSchemeManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenProperties;
import com.soldara.raven.util.RavenScreenConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond injected collaborators; persistent state lives in the Jira
 * managers and in RavenProperties, which findOrCreateTab and findTab read and which
 * findOrCreateTab writes.
 */
public class RavenScreenManagerImpl implements RavenScreenManager {

    private static final Logger LOG = LoggerFactory.getLogger(RavenScreenManagerImpl.class);
    /**
     * Sentinel id meaning "let the store assign the id". findOrCreateScreen and the scheme helpers
     * skip both the lookup and setId when they receive it. Per-project creation always passes it;
     * global creation passes fixed ids instead.
     */
    private static final int NO_ID = -1;

    /**
     * Used to fetch screens by id, to build new FieldScreenImpl and scheme item instances, and to
     * list every screen in getScreensForProject.
     */
    private final FieldScreenManager fieldScreenManager;
    /**
     * Backs every FieldScreenSchemeImpl, scheme item and entity built here, and supplies the full
     * scheme list that findScreenSchemeById and getSchemesForProject scan.
     */
    private final FieldScreenSchemeManager fieldScreenSchemeManager;
    /**
     * Source of the instance default issue type screen scheme used by the global create methods,
     * and of project associations used by setupProjectScreens, isFieldOnExecutionScreen and
     * removeProjectSchemes.
     */
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final ConstantsManager constantsManager;
    /**
     * Resolves the plugin's issue types: getIssueType in the global methods, safeGetIssueType
     * (returning an Optional) in the per-project methods.
     */
    private final RavenIssueTypeService issueTypeService;
    /**
     * Supplies the translated suffixes that setupProjectScreens and createProjectScreenScheme
     * append to the project prefix.
     */
    private final I18nHelper i18nHelper;
    /**
     * Used only by setupProjectScreens to create the project's issue type scheme and associate it
     * with the project.
     */
    private final RavenIssueTypeSchemeManager issueTypeSchemeManager;
    /**
     * Answers which projects use a screen scheme or an issue type screen scheme; drives
     * getSchemesForProject and getIssueTypeSchemesForProject.
     */
    private final ProjectIssueTypeScreenSchemeHelper projectIssueTypeScreenSchemeHelper;
    /**
     * Answers which projects use a screen; isScreenUsedByProject wraps it so that failures count
     * as "not used".
     */
    private final ProjectFieldScreenHelper projectFieldScreenHelper;
    /**
     * Queried only by uniqueFieldName and uniqueSchemeName to learn which names are already taken.
     */
    private final JiraEntitiesDAO jiraEntitiesDAO;

    /**
     * Only assigns collaborators; no lookups happen here, so construction succeeds even before the
     * plugin's issue types or custom fields exist.
     */
    public RavenScreenManagerImpl(FieldScreenManager fieldScreenManager, FieldScreenSchemeManager fieldScreenSchemeManager,
            IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, ConstantsManager constantsManager,
            RavenIssueTypeService issueTypeService, I18nHelper i18nHelper, RavenIssueTypeSchemeManager issueTypeSchemeManager,
            ProjectIssueTypeScreenSchemeHelper projectIssueTypeScreenSchemeHelper,
            ProjectFieldScreenHelper projectFieldScreenHelper, JiraEntitiesDAO jiraEntitiesDAO) {
        this.fieldScreenManager = fieldScreenManager;
        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.constantsManager = constantsManager;
        this.issueTypeService = issueTypeService;
        this.i18nHelper = i18nHelper;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.projectIssueTypeScreenSchemeHelper = projectIssueTypeScreenSchemeHelper;
        this.projectFieldScreenHelper = projectFieldScreenHelper;
        this.jiraEntitiesDAO = jiraEntitiesDAO;
    }

    /**
     * Global setup for the Test type. Screens with fixed ids are reused when present and built
     * otherwise. The fixed-id screen scheme then gets a default item for the edit screen and a
     * view item, and the type is mapped to that scheme in the default issue type screen scheme.
     * Any exception inside the try is logged and rethrown as CreateException, so callers learn of
     * a failure.
     */
    @Override
    public void createTestScreens() throws CreateException {
        LOG.info("Creating Xray test screens");

        try {
            // Looking up the fixed id first means a second run reuses the existing screen instead
            // of building another one; the builder only runs when nothing has that id.
            FieldScreen testScreen = fieldScreenManager.getFieldScreen(6543210L);
            if (testScreen == null) {
                testScreen = createDefaultTestScreen(6543210L,
                        "Xray Default Test Screen", "This is the default screen for the create/edit operations on Test issues");
            }
            FieldScreen testViewScreen = fieldScreenManager.getFieldScreen(6543214L);
            if (testViewScreen == null) {
                testViewScreen = createViewTestScreen(6543214L,
                        "Xray View Test Screen", "This is the view operation screen for Test issue type");
            }

            // createTestScheme returns any existing scheme with this id, so the scheme items below
            // are find-or-create on the same scheme across runs.
            FieldScreenScheme testScheme = createTestScheme(876543210L,
                    "Default Xray Test Screen Scheme");
            // A null operation addresses the scheme's default item, which serves every operation
            // that lacks its own item; here that covers create and edit.
            testScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testScreen, testScheme, null));
            testScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testViewScreen, testScheme, IssueOperations.VIEW_ISSUE_OPERATION));
            // If getIssueType yields null, the getId call throws inside the try, and the catch
            // below wraps that exception in CreateException.
            IssueTypeScreenSchemeEntity testEntity = findOrCreateEntity(testScheme, issueTypeService.getIssueType(RavenIssueType.TEST).getId());
            // The entity is found or created against the default issue type screen scheme and is
            // then added to that same scheme, so the Test type maps to the scheme built above
            // unless it was already mapped elsewhere.
            issueTypeScreenSchemeManager.getDefaultScheme().addEntity(testEntity);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test screens!", e);
            throw new CreateException(e);
        }

    }

    /**
     * Per-project variant. It reuses whatever the given issue type screen scheme already maps for
     * the Test type and creates only the missing pieces, naming them with the project key prefix.
     * When the Test type does not exist it returns without touching the scheme, so a project can
     * be set up without that type.
     */
    @Override
    public void createTestScreensForProject(Project project, IssueTypeScreenScheme issueTypeScreenScheme) throws CreateException {
        LOG.info("Creating Xray test screens");

        String projectPrefix = buildProjectPrefix(project);
        // safeGetIssueType gives an empty Optional when the type is absent; mapping to the id
        // keeps only what the scheme lookups below need.
        Optional<String> issueTypeIdOptional = issueTypeService.safeGetIssueType(RavenIssueType.TEST).map(IssueConstant::getId);
        if (!issueTypeIdOptional.isPresent()) {
            LOG.debug("Issue Type Test does not exist");
            return;
        }
        String issueTypeId = issueTypeIdOptional.get();

        try {
            // orElseGet defers creation, so a screen is built only when the scheme has no
            // default-operation screen for the type. Example: for project ABC the name tried is
            // "ABC: Xray Default Test Screen"; if that exact name is taken, uniqueFieldName
            // returns it with " (1)" appended.
            FieldScreen testScreen = findScreenForIssueType(issueTypeScreenScheme, issueTypeId).orElseGet(() -> createDefaultTestScreen(
                    NO_ID, uniqueFieldName(projectPrefix + "Xray Default Test Screen"),
                    "This is the default screen for the create/edit operations on Test issues")
            );

            // The view screen is looked up for the view operation specifically. NO_ID makes
            // findOrCreateScreen skip the id lookup, so a fresh screen with a store-assigned id is
            // created.
            FieldScreen testViewScreen = findScreenForIssueTypeOperation(issueTypeScreenScheme, issueTypeId,
                    IssueOperations.VIEW_ISSUE_OPERATION).orElseGet(() -> createViewTestScreen(NO_ID,
                            uniqueFieldName(projectPrefix + "Xray View Test Screen"),
                            "This is the view operation screen for Test issue type")
            );

            // When the type already has an entry, its existing screen scheme receives the items
            // below; otherwise a new scheme with a unique project-prefixed name is created.
            FieldScreenScheme testScheme = getFieldScreenSchemeForIssueType(issueTypeScreenScheme, issueTypeId).orElseGet(() ->
                    createScreenScheme(uniqueSchemeName(projectPrefix + "Xray Test Screen Scheme"),
                            "This is the screen scheme used by Xray issue type Test"));
            // createDefaultSchemeItem keeps an existing default item, so a reused scheme keeps its
            // current edit screen and testScreen is only attached to a scheme that lacked one.
            testScheme.addFieldScreenSchemeItem(createDefaultSchemeItem(testScreen, testScheme));
            testScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testViewScreen, testScheme, IssueOperations.VIEW_ISSUE_OPERATION));
            // The type is mapped only when the scheme has no entry for it; an existing entry is
            // never replaced.
            addEntityIfAbsent(issueTypeScreenScheme, testScheme, issueTypeId);

        } catch (Exception e) {
            LOG.error("Error occurred while creating test screens!", e);
            throw new CreateException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return FieldScreenTab Preconditions tab
     * @see com.soldara.raven.screen.RavenScreenManager#configurePreconditionsTab(FieldScreen)
     */
    @Override
    public FieldScreenTab configurePreconditionsTab(FieldScreen screen) {
        // Reuses the tab matched by its remembered id or by name; otherwise a new tab is appended
        // to the screen and its id is saved.
        FieldScreenTab preconditionsTab = findOrCreateTab(screen, RavenScreenConstants.TEST_PRECONDITIONS_TAB_NAME,
                RavenScreenConstants.TEST_PRECONDITIONS_CODE_LABEL_TAB);

        //move preconditions right after the test sets tab
        for (int i = 0; i < screen.getTabs().size(); i++) {
            if (RavenScreenConstants.TEST_SETS_TAB_NAME.equals(screen.getTab(i).getName())) {
                screen.moveFieldScreenTabToPosition(preconditionsTab.getPosition(), i + 1);
                screen.store();
            }
        }

        // The precondition field is first stripped from every tab, including the preconditions tab
        // itself. As a result, the check below re-adds it, and it ends up as the last item of the
        // preconditions tab.
        String fieldToAddId = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PRECONDITION).getId();
        for (FieldScreenTab tab : screen.getTabs()) {
            if (tab.getFieldScreenLayoutItem(fieldToAddId) != null) {
                tab.removeFieldScreenLayoutItem(tab.getFieldScreenLayoutItem(fieldToAddId).getPosition());
            }
        }
        if (preconditionsTab.getFieldScreenLayoutItem(fieldToAddId) == null) {
            preconditionsTab.addFieldScreenLayoutItem(fieldToAddId);
        }

        return preconditionsTab;
    }

    /**
     * {@inheritDoc}
     * 
     * @return FieldScreenTab Test Plans tab
     * @see com.soldara.raven.screen.RavenScreenManager#configureTestPlansTab(FieldScreen)
     */
    @Override
    public FieldScreenTab configureTestPlansTab(FieldScreen screen) {
        // Same positioning as configurePreconditionsTab, but relative to the preconditions tab.
        // Unlike that method, other tabs are not cleared, so a copy of the Test Plan field
        // elsewhere on the screen stays in place.
        FieldScreenTab testPlansTab = findOrCreateTab(screen, RavenScreenConstants.TEST_TESTPLANS_TAB_NAME,
                RavenScreenConstants.TEST_TESTPLANS_CODE_LABEL_TAB);

        //move testplans right after the preconditions tab
        for (int i = 0; i < screen.getTabs().size(); i++) {
            // Comparison is by tab name only, so if the preconditions tab was renamed, no move
            // happens and the test plans tab stays where findOrCreateTab left it.
            if (RavenScreenConstants.TEST_PRECONDITIONS_TAB_NAME.equals(screen.getTab(i).getName())) {
                screen.moveFieldScreenTabToPosition(testPlansTab.getPosition(), i + 1);
                screen.store();
            }
        }

        String fieldToAddId = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTPLAN).getId();
        // The field is added only when this tab lacks it, so repeated calls do not duplicate it.
        if (testPlansTab.getFieldScreenLayoutItem(fieldToAddId) == null) {
            testPlansTab.addFieldScreenLayoutItem(fieldToAddId);
        }

        return testPlansTab;
    }

    /**
     * Returns empty only when the scheme has neither an entry for the type nor a default entry; in
     * every other case it defers to the scheme's own resolution of the effective screen scheme.
     * Null arguments fail fast with NullPointerException.
     */
    @Override
    public Optional<FieldScreenScheme> getEffectiveSchemeForType(@Nonnull Project project, @Nonnull IssueTypeScreenScheme scheme,
            @Nonnull IssueType type) {
        Objects.requireNonNull(project);
        Objects.requireNonNull(scheme);
        Objects.requireNonNull(type);

        IssueTypeScreenSchemeEntity typeEntity = scheme.getEntity(type.getId());
        // The entry stored under a null issue type id is the scheme's default, which applies to
        // every type without an entry of its own.
        IssueTypeScreenSchemeEntity defaultEntity = scheme.getEntity(null);

        if (typeEntity == null && defaultEntity == null) {
            LOG.debug("IssueTypeScreenSchemeEntity configuration for project {} is " +
                            "missing the Default and Issue Type {} entries", project, type);
            return Optional.empty();
        }
        return Optional.of(scheme.getEffectiveFieldScreenScheme(type));
    }

    /**
     * Lays out the create/edit screen for Test issues. Tabs are found or created in this order:
     * General, Details, Test Sets, Preconditions, Test Plans, associated issues. Fields are
     * appended in the order written. Unlike the other type builders it does not clear existing
     * tabs first, so an existing screen keeps its tabs. The screen is stored once at the end and
     * returned.
     */
    private FieldScreen createDefaultTestScreen(long screenId, String name, String description) {
        FieldScreen testScreen = findOrCreateScreen(screenId, name, description);

        FieldScreenTab generalTab = findOrCreateTab(testScreen, RavenScreenConstants.TEST_GENERAL_TAB_NAME,
                RavenScreenConstants.TEST_GENERAL_CODE_LABEL_TAB);
        FieldScreenTab detailsTab = findOrCreateTab(testScreen, RavenScreenConstants.TEST_DETAILS_TAB_NAME,
                RavenScreenConstants.TEST_DETAILS_CODE_LABEL_TAB);
        FieldScreenTab testSets = findOrCreateTab(testScreen, RavenScreenConstants.TEST_SETS_TAB_NAME,
                RavenScreenConstants.TEST_SETS_CODE_LABEL_TAB);
        FieldScreenTab preconditions = findOrCreateTab(testScreen, RavenScreenConstants.TEST_PRECONDITIONS_TAB_NAME,
                RavenScreenConstants.TEST_PRECONDITIONS_CODE_LABEL_TAB);
        FieldScreenTab testPlans = findOrCreateTab(testScreen, RavenScreenConstants.TEST_TESTPLANS_TAB_NAME,
                RavenScreenConstants.TEST_TESTPLANS_CODE_LABEL_TAB);
        FieldScreenTab associatedDefectsTab = findOrCreateTab(testScreen, RavenScreenConstants.TEST_ASSOC_ISSUES_TAB_NAME,
                RavenScreenConstants.TEST_ASSOC_ISSUES_CODE_LABEL_TAB);

        // System fields are referenced by their fixed Jira field ids; custom fields below are
        // resolved through CustomFieldUtil by key.
        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("attachment");
        generalTab.addFieldScreenLayoutItem("labels");
        // Every custom field here except the automated test type is required: if CustomFieldUtil
        // returns null for the key, getId throws and the calling create method's catch handles it.
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil
                .getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH).getId());

        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE).getId());
        CustomField automatedTestTypeCF = CustomFieldUtil.getCustomField(CustomFieldKey.AUTOMATED_TEST_TYPE);
        // The only optional field on this screen; when it does not exist, the Details tab is
        // simply built without it.
        if (automatedTestTypeCF != null) {
            detailsTab.addFieldScreenLayoutItem(automatedTestTypeCF.getId());
        }
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_STEPS).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PATH).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.MANUAL_TEST_STEPS).getId());

        testSets.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTSETS).getId());
        preconditions.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PRECONDITION).getId());
        testPlans.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTPLAN).getId());

        associatedDefectsTab.addFieldScreenLayoutItem("issuelinks");

        // A single store persists the screen after all tabs and items are in place.
        testScreen.store();
        LOG.info("Default test screen created.");

        return testScreen;
    }

    /**
     * Builds the view screen for Test issues with one Details tab of system fields plus the
     * repository path. Compared with the edit screen, it leaves out fix versions, attachments and
     * the plugin's relation fields.
     */
    private FieldScreen createViewTestScreen(long id, String name, String description) {
        FieldScreen testViewScreen = findOrCreateScreen(id, name, description);

        FieldScreenTab detailsTab = findOrCreateTab(testViewScreen, RavenScreenConstants.TEST_DETAILS_TAB_NAME,
                RavenScreenConstants.TEST_DETAILS_CODE_LABEL_TAB);

        detailsTab.addFieldScreenLayoutItem("summary");
        detailsTab.addFieldScreenLayoutItem("description");
        detailsTab.addFieldScreenLayoutItem("reporter");
        detailsTab.addFieldScreenLayoutItem("assignee");
        detailsTab.addFieldScreenLayoutItem("priority");
        detailsTab.addFieldScreenLayoutItem("components");
        detailsTab.addFieldScreenLayoutItem("environment");
        detailsTab.addFieldScreenLayoutItem("labels");
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH).getId());

        testViewScreen.store();
        LOG.info("View test screen created.");

        return testViewScreen;
    }

    /**
     * Example: project key "ABC" gives "ABC: ", which is prepended to every per-project screen and
     * scheme name.
     */
    private String buildProjectPrefix(Project project) {
        return project.getKey() + ": ";
    }

    /**
     * Global setup for the Pre-Condition type, following the same flow as createTestScreens with
     * its own fixed screen and scheme ids. Failures are logged and rethrown as CreateException.
     */
    @Override
    public void createPreConditionScreens() throws CreateException {
        LOG.info("Creating Xray pre-condition screens");

        try {
            // Fixed-id lookup first, so only a missing screen reaches the builder, which would
            // otherwise clear its tabs.
            FieldScreen preConditionScreen = fieldScreenManager.getFieldScreen(6543213L);
            if (preConditionScreen == null) {
                preConditionScreen = createDefaultPreConditionScreen(6543213L,
                        "Xray Default Pre-Condition Screen",
                        "This is the default screen for the create/edit operations on Pre-Condition issues");
            }
            FieldScreen preConditionViewScreen = fieldScreenManager.getFieldScreen(6543217L);
            if (preConditionViewScreen == null) {
                preConditionViewScreen = createViewPreConditionScreen(6543217L,
                        "Xray View Pre-Condition Screen", "This is the view operation screen for Pre-Condition issue type");
            }

            // Returns the existing scheme with this id when there is one; otherwise creates and
            // stores it.
            FieldScreenScheme preConditionScheme = createPreConditionScheme(876543213L,
                    "Default Xray Pre-Condition Screen Scheme");
            preConditionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(preConditionScreen, preConditionScheme, null));
            preConditionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(preConditionViewScreen, preConditionScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // A null issue type from getIssueType makes getId throw here, which the catch below
            // converts into CreateException.
            IssueTypeScreenSchemeEntity preConditionEntity = findOrCreateEntity(preConditionScheme,
                    issueTypeService.getIssueType(RavenIssueType.PRECONDITION).getId());
            issueTypeScreenSchemeManager.getDefaultScheme().addEntity(preConditionEntity);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating pre-condition screens!", e);
            throw new CreateException(e);
        }

    }

    /**
     * Per-project Pre-Condition setup. It reuses screens and the screen scheme already mapped for
     * the type in the given scheme, creates missing ones with the project prefix and unique names,
     * and returns quietly when the type does not exist.
     */
    @Override
    public void createPreConditionScreensForProject(Project project, IssueTypeScreenScheme issueTypeScreenScheme) throws CreateException {
        LOG.info("Creating Xray pre-condition screens");

        String projectPrefix = buildProjectPrefix(project);
        Optional<String> issueTypeIdOptional = issueTypeService.safeGetIssueType(RavenIssueType.PRECONDITION).map(IssueConstant::getId);
        if (!issueTypeIdOptional.isPresent()) {
            LOG.debug("Issue Type Pre-Condition does not exist");
            return;
        }
        String issueTypeId = issueTypeIdOptional.get();

        try {
            // Creation is lazy: the builder and uniqueFieldName only run when the scheme has no
            // default-operation screen for the type.
            FieldScreen preConditionScreen = findScreenForIssueType(issueTypeScreenScheme, issueTypeId).orElseGet(() ->
                    createDefaultPreConditionScreen(NO_ID, uniqueFieldName(projectPrefix + "Xray Default Pre-Condition Screen"),
                            "This is the default screen for the create/edit operations on Pre-Condition issues")
            );

            FieldScreen preConditionViewScreen = findScreenForIssueTypeOperation(issueTypeScreenScheme, issueTypeId,
                    IssueOperations.VIEW_ISSUE_OPERATION).orElseGet(() ->
                    createViewPreConditionScreen(NO_ID,
                            uniqueFieldName(projectPrefix + "Xray View Pre-Condition Screen"),
                            "This is the view operation screen for Pre-Condition issue type")
            );

            // A type that already has an entry keeps its screen scheme; otherwise a new uniquely
            // named scheme is created for it.
            FieldScreenScheme preConditionScheme = getFieldScreenSchemeForIssueType(issueTypeScreenScheme, issueTypeId)
                    .orElseGet(() -> createScreenScheme(
                            uniqueSchemeName(projectPrefix + "Xray Pre-Condition Screen Scheme"),
                            "This is the screen scheme used by raven issue type pre-condition"));
            preConditionScheme.addFieldScreenSchemeItem(createDefaultSchemeItem(preConditionScreen, preConditionScheme));
            preConditionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(preConditionViewScreen, preConditionScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // The mapping is added only if the type has no entry yet, so this never overrides an
            // existing configuration.
            addEntityIfAbsent(issueTypeScreenScheme, preConditionScheme, issueTypeId);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating pre-condition screens!", e);
            throw new CreateException(e);
        }

    }

    /**
     * Builds the Pre-Condition create/edit screen. removeAllTabs runs before any tab lookup, so
     * findOrCreateTab finds nothing and the screen is rebuilt from empty with General, Details and
     * Tests tabs.
     */
    private FieldScreen createDefaultPreConditionScreen(long screenId, String name, String description) {
        FieldScreen preConditionScreen = findOrCreateScreen(screenId, name, description);
        removeAllTabs(preConditionScreen);

        FieldScreenTab generalTab = findOrCreateTab(preConditionScreen, RavenScreenConstants.PRECONDITION_GENERAL_TAB_NAME,
                RavenScreenConstants.PRECONDITION_GENERAL_CODE_LABEL_TAB);
        FieldScreenTab detailsTab = findOrCreateTab(preConditionScreen, RavenScreenConstants.PRECONDITION_DETAILS_TAB_NAME,
                RavenScreenConstants.PRECONDITION_DETAILS_CODE_LABEL_TAB);
        FieldScreenTab testsTab = findOrCreateTab(preConditionScreen, RavenScreenConstants.PRECONDITION_TESTS_TAB_NAME,
                RavenScreenConstants.PRECONDITION_TESTS_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("attachment");
        generalTab.addFieldScreenLayoutItem("labels");

        // Both Details fields are required; a missing custom field makes getId throw into the
        // caller's catch.
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TYPE).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_CONDITIONS).getId());

        testsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TEST).getId());

        preConditionScreen.store();
        LOG.info("Default pre-condition screen created.");

        return preConditionScreen;
    }

    /**
     * Builds the Pre-Condition view screen: existing tabs are cleared and one General tab of
     * system fields is recreated; no custom fields are shown.
     */
    private FieldScreen createViewPreConditionScreen(long id, String name, String description) {
        FieldScreen preConditionViewScreen = findOrCreateScreen(id, name, description);
        removeAllTabs(preConditionViewScreen);

        FieldScreenTab generalTab = findOrCreateTab(preConditionViewScreen, RavenScreenConstants.PRECONDITION_GENERAL_TAB_NAME,
                RavenScreenConstants.PRECONDITION_GENERAL_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("labels");

        preConditionViewScreen.store();
        LOG.info("View pre-condition screen created.");

        return preConditionViewScreen;
    }

    /**
     * Ensures the Pre-Condition's tests field lives only on its Tests tab. The tab is found or
     * created without reordering, the field is stripped from every tab, and then it is re-added,
     * so it ends as the last item of the Tests tab.
     */
    @Override
    public FieldScreenTab configurePreConditionTestsTab(FieldScreen screen) {
        FieldScreenTab preconditionTestsTab = findOrCreateTab(screen, RavenScreenConstants.PRECONDITION_TESTS_TAB_NAME,
                RavenScreenConstants.PRECONDITION_TESTS_CODE_LABEL_TAB);

        String fieldToAddId = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TEST).getId();
        // Includes the target tab itself; clearing it first is what moves the field to the end
        // when it was already there.
        for (FieldScreenTab tab : screen.getTabs()) {
            if (tab.getFieldScreenLayoutItem(fieldToAddId) != null) {
                tab.removeFieldScreenLayoutItem(tab.getFieldScreenLayoutItem(fieldToAddId).getPosition());
            }
        }
        if (preconditionTestsTab.getFieldScreenLayoutItem(fieldToAddId) == null) {
            preconditionTestsTab.addFieldScreenLayoutItem(fieldToAddId);
        }

        return preconditionTestsTab;
    }

    /**
     * Global setup for the Test Set type. Unlike the Test and Pre-Condition variants, a failure
     * here is only logged and no CreateException reaches the caller, so setup continues even if
     * the type or its fields are missing.
     */
    @Override
    public void createTestSetScreens() throws CreateException {
        LOG.info("Creating Xray test set screens");

        try {
            // Fixed ids are checked first so that a rerun reuses the screens instead of rebuilding
            // them.
            FieldScreen testSetScreen = fieldScreenManager.getFieldScreen(6543211L);
            if (testSetScreen == null) {
                testSetScreen = createDefaultTestSetScreen(6543211L,
                        "Xray Default Test Set Screen", "This is the default screen for the create/edit operations on Test Set issues");
            }
            FieldScreen testSetViewScreen = fieldScreenManager.getFieldScreen(6543215L);
            if (testSetViewScreen == null) {
                testSetViewScreen = createViewTestSetScreen(6543215L,
                        "Xray View Test Set Screen", "This is the view operation screen for Test Set issue type");
            }

            // Returns the existing scheme with this id when present, so its current name and
            // description are kept.
            FieldScreenScheme testSetScheme = createTestSetScheme(876543211L,
                    "Default Xray Test Set Screen Scheme");
            // findOrCreateSchemeItem returns an existing default item unchanged, so testSetScreen
            // is only attached when the scheme had no default item.
            testSetScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testSetScreen, testSetScheme, null));
            testSetScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testSetViewScreen, testSetScheme, IssueOperations.VIEW_ISSUE_OPERATION));
            IssueTypeScreenSchemeEntity testSetEntity = findOrCreateEntity(testSetScheme,
                    issueTypeService.getIssueType(RavenIssueType.TESTSET).getId());
            issueTypeScreenSchemeManager.getDefaultScheme().addEntity(testSetEntity);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test set screens!", e);
        }

    }

    /**
     * Per-project Test Set setup; it follows the same reuse-or-create steps as the Test variant
     * and wraps failures in CreateException.
     */
    @Override
    public void createTestSetScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        LOG.info("Creating Xray test set screens");

        String projectPrefix = buildProjectPrefix(project);
        Optional<String> issueTypeIdOptional = issueTypeService.safeGetIssueType(RavenIssueType.TESTSET).map(IssueConstant::getId);
        if (!issueTypeIdOptional.isPresent()) {
            LOG.debug("Issue Type Test Set does not exist");
            return;
        }
        String issueTypeId = issueTypeIdOptional.get();

        try {
            // Only runs the builder when the scheme has no default-operation screen for Test Set;
            // the new name is made unique among existing screen names.
            FieldScreen testSetScreen = findScreenForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createDefaultTestSetScreen(NO_ID, uniqueFieldName(projectPrefix + "Xray Default Test Set Screen"),
                            "This is the default screen for the create/edit operations on Test Set issues"));

            FieldScreen testSetViewScreen = findScreenForIssueTypeOperation(scheme, issueTypeId,
                    IssueOperations.VIEW_ISSUE_OPERATION).orElseGet(() ->
                    createViewTestSetScreen(NO_ID, uniqueFieldName(projectPrefix + "Xray View Test Set Screen"),
                            "This is the view operation screen for Test Set issue type"));

            // Reuses the type's current screen scheme if it has an entry; otherwise creates a
            // uniquely named one.
            FieldScreenScheme testSetScheme = getFieldScreenSchemeForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createScreenScheme(uniqueSchemeName(projectPrefix + "Xray Test Set Screen Scheme"),
                            "This is the screen scheme used by Xray issue type test set"));
            testSetScheme.addFieldScreenSchemeItem(createDefaultSchemeItem(testSetScreen, testSetScheme));
            testSetScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testSetViewScreen, testSetScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // Leaves an existing mapping for the type untouched.
            addEntityIfAbsent(scheme, testSetScheme, issueTypeId);
        } catch (Exception e) {
            LOG.error("Error occurred while creating test set screens!", e);
            throw new CreateException(e);
        }
    }

    /**
     * Builds the Test Set create/edit screen from empty: tabs are cleared, then General (system
     * fields) and Tests (the Test Set's tests field) are created.
     */
    private FieldScreen createDefaultTestSetScreen(long id, String name, String description) {
        FieldScreen testSetScreen = findOrCreateScreen(id, name, description);
        removeAllTabs(testSetScreen);

        FieldScreenTab generalTab = findOrCreateTab(testSetScreen, RavenScreenConstants.TESTSET_GENERAL_TAB_NAME,
                RavenScreenConstants.TESTSET_GENERAL_CODE_LABEL_TAB);
        FieldScreenTab testsTab = findOrCreateTab(testSetScreen, RavenScreenConstants.TESTSET_TESTS_TAB_NAME,
                RavenScreenConstants.TESTSET_TESTS_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("labels");

        // The tests field is required; a missing custom field throws into the caller's catch.
        testsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTSET_TEST).getId());

        testSetScreen.store();
        LOG.info("Default test set screen created.");

        return testSetScreen;
    }

    /**
     * Builds the Test Set view screen: existing tabs are cleared and one General tab with system
     * fields only is recreated.
     */
    private FieldScreen createViewTestSetScreen(long id, String name, String description) {
        FieldScreen testSetViewScreen = findOrCreateScreen(id, name, description);
        removeAllTabs(testSetViewScreen);

        FieldScreenTab generalTab = findOrCreateTab(testSetViewScreen, RavenScreenConstants.TESTSET_GENERAL_TAB_NAME,
                RavenScreenConstants.TESTSET_GENERAL_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("labels");

        testSetViewScreen.store();
        LOG.info("View test set screen created.");

        return testSetViewScreen;
    }

    /**
     * Ensures the Test Set's tests field appears only on its Tests tab, stripping it from all tabs
     * and re-adding it at the end of that tab; tab order is not changed.
     */
    @Override
    public FieldScreenTab configureTestSetTestsTab(FieldScreen screen) {
        FieldScreenTab testSetTestsTab = findOrCreateTab(screen, RavenScreenConstants.TESTSET_TESTS_TAB_NAME,
                RavenScreenConstants.TESTSET_TESTS_CODE_LABEL_TAB);

        String fieldToAddId = CustomFieldUtil.getCustomField(CustomFieldKey.TESTSET_TEST).getId();
        for (FieldScreenTab tab : screen.getTabs()) {
            if (tab.getFieldScreenLayoutItem(fieldToAddId) != null) {
                tab.removeFieldScreenLayoutItem(tab.getFieldScreenLayoutItem(fieldToAddId).getPosition());
            }
        }
        if (testSetTestsTab.getFieldScreenLayoutItem(fieldToAddId) == null) {
            testSetTestsTab.addFieldScreenLayoutItem(fieldToAddId);
        }

        return testSetTestsTab;
    }

    /**
     * Global setup for the Test Execution type with its fixed ids. As with Test Set, exceptions
     * are logged but not rethrown.
     */
    @Override
    public void createTestExecutionScreens() throws CreateException {
        LOG.info("Creating Xray test execution screens");

        try {
            // Fixed-id lookups keep reruns from creating duplicate screens.
            FieldScreen testExecutionScreen = fieldScreenManager.getFieldScreen(6543212L);
            if (testExecutionScreen == null) {
                testExecutionScreen = createDefaultTestExecutionScreen(6543212L,
                        "Xray Default Test Execution Screen",
                        "This is the default screen for the create/edit operations on Test Execution issues");
            }
            FieldScreen testExecutionViewScreen = fieldScreenManager.getFieldScreen(6543216L);
            if (testExecutionViewScreen == null) {
                testExecutionViewScreen = createViewTestExecutionScreen(6543216L,
                        "Xray View Test Execution Screen", "This is the view operation screen for Test Execution issue type");
            }

            // Returns the existing scheme with this id when present; otherwise creates and stores
            // it.
            FieldScreenScheme testExecutionScheme = createTestExecutionScheme(876543212L,
                    "Default Xray Test Execution Screen Scheme");
            testExecutionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testExecutionScreen, testExecutionScheme, null));
            testExecutionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testExecutionViewScreen, testExecutionScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));

            // The entity is found or created in the default issue type screen scheme, then added
            // to it.
            IssueTypeScreenSchemeEntity testExecutionEntity = findOrCreateEntity(testExecutionScheme,
                    issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId());
            issueTypeScreenSchemeManager.getDefaultScheme().addEntity(testExecutionEntity);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test execution screens!", e);
        }
    }

    /**
     * Per-project Test Execution setup; it reuses what the scheme already maps for the type,
     * creates what is missing, and wraps failures in CreateException.
     */
    @Override
    public void createTestExecutionScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        LOG.info("Creating Xray test execution screens");

        String projectPrefix = buildProjectPrefix(project);
        Optional<String> issueTypeIdOptional = issueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION).map(IssueConstant::getId);
        if (!issueTypeIdOptional.isPresent()) {
            LOG.debug("Issue Type Test Execution does not exist");
            return;
        }
        String issueTypeId = issueTypeIdOptional.get();

        try {
            // The builder runs only when no default-operation screen is mapped; its name is made
            // unique among screen names.
            FieldScreen testExecutionScreen = findScreenForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createDefaultTestExecutionScreen(NO_ID, uniqueFieldName(projectPrefix + "Xray Default Test Execution Screen"),
                            "This is the default screen for the create/edit operations on Test Execution issues"));

            FieldScreen testExecutionViewScreen = findScreenForIssueTypeOperation(scheme, issueTypeId,
                    IssueOperations.VIEW_ISSUE_OPERATION).orElseGet(() ->
                    createViewTestExecutionScreen(NO_ID, uniqueFieldName(projectPrefix + "Xray View Test Execution Screen"),
                            "This is the view operation screen for Test Execution issue type"));

            // Reuses an existing screen scheme for the type or creates a uniquely named one.
            FieldScreenScheme testExecutionScheme = getFieldScreenSchemeForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createScreenScheme(uniqueSchemeName(projectPrefix + "Xray Test Execution Screen Scheme"),
                            "This is the screen scheme used by Xray issue type Test Execution"));
            testExecutionScheme.addFieldScreenSchemeItem(createDefaultSchemeItem(testExecutionScreen, testExecutionScheme));
            testExecutionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testExecutionViewScreen, testExecutionScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // Adds the type's entry only if the scheme has none.
            addEntityIfAbsent(scheme, testExecutionScheme, issueTypeId);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test execution screens!", e);
            throw new CreateException(e);
        }
    }

    /**
     * Global setup for the Test Plan type with its fixed ids; exceptions are logged and not
     * rethrown.
     */
    @Override
    public void createTestPlanScreens() throws CreateException {
        LOG.info("Creating Xray test plan screens");

        try {
            // Fixed-id lookups keep reruns from rebuilding the screens.
            FieldScreen testPlanScreen = fieldScreenManager.getFieldScreen(6543218L);
            if (testPlanScreen == null) {
                testPlanScreen = createDefaultTestPlanScreen(6543218L,
                        "Xray Default Test Plan Screen", "This is the default screen for the create/edit operations on Test Plan issues");
            }
            FieldScreen testPlanViewScreen = fieldScreenManager.getFieldScreen(6543219L);
            if (testPlanViewScreen == null) {
                testPlanViewScreen = createViewTestPlanScreen(6543219L,
                        "Xray View Test Plan Screen", "This is the view operation screen for Test Plan issue type");
            }

            // Looks the scheme up by fixed id and creates it only if absent.
            FieldScreenScheme testPlanScheme = findOrCreateTestPlanScheme(876543214L,
                    "Default Xray Test Plan Screen Scheme");
            testPlanScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testPlanScreen, testPlanScheme, null));
            testPlanScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testPlanViewScreen, testPlanScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // The entity comes from the default issue type screen scheme, so an existing mapping
            // for Test Plan is reused as is.
            IssueTypeScreenSchemeEntity testPlanEntity = findOrCreateEntity(testPlanScheme,
                    issueTypeService.getIssueType(RavenIssueType.TESTPLAN).getId());

            issueTypeScreenSchemeManager.getDefaultScheme().addEntity(testPlanEntity);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test plan screens!", e);
        }
    }

    /**
     * Per-project Test Plan setup; it follows the same reuse-or-create steps as the other
     * per-project methods and wraps failures in CreateException.
     */
    @Override
    public void createTestPlanScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        LOG.info("Creating Xray test plan screens");

        String projectPrefix = buildProjectPrefix(project);
        Optional<String> issueTypeIdOptional = issueTypeService.safeGetIssueType(RavenIssueType.TESTPLAN).map(IssueConstant::getId);
        if (!issueTypeIdOptional.isPresent()) {
            LOG.debug("Issue Type Test Plan does not exist");
            return;
        }
        String issueTypeId = issueTypeIdOptional.get();

        try {
            // The builder runs only when no default-operation screen is mapped for Test Plan.
            FieldScreen testPlanScreen = findScreenForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createDefaultTestPlanScreen(NO_ID, uniqueFieldName(projectPrefix + "Xray Default Test Plan Screen"),
                            "This is the default screen for the create/edit operations on Test Plan issues"));

            FieldScreen testPlanViewScreen = findScreenForIssueTypeOperation(scheme, issueTypeId,
                    IssueOperations.VIEW_ISSUE_OPERATION).orElseGet(() ->
                    createViewTestPlanScreen(NO_ID, uniqueFieldName(projectPrefix + "Xray View Test Plan Screen"),
                            "This is the view operation screen for Test Plan issue type"));

            // Reuses the type's screen scheme when an entry exists; otherwise a uniquely named
            // scheme is created.
            FieldScreenScheme testPlanScheme = getFieldScreenSchemeForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createScreenScheme(uniqueSchemeName(projectPrefix + "Xray Test Plan Screen Scheme"),
                            "This is the screen scheme used by Xray issue type Test Plan"));
            testPlanScheme.addFieldScreenSchemeItem(createDefaultSchemeItem(testPlanScreen, testPlanScheme));
            testPlanScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testPlanViewScreen, testPlanScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // Adds the type's entry only when missing.
            addEntityIfAbsent(scheme, testPlanScheme, issueTypeId);
        } catch (Exception e) {
            LOG.error("Error occurred while creating test plan screens!", e);
            throw new CreateException(e);
        }
    }

    /**
     * Looks the scheme up by id among all schemes and creates it only when absent. NO_ID skips
     * setId so the store assigns one. An existing scheme keeps its own name and description; the
     * name argument only applies to a new scheme.
     */
    private FieldScreenScheme findOrCreateTestPlanScheme(long id, String name) {
        FieldScreenScheme testPlanScheme = findScreenSchemeById(id);

        if (testPlanScheme == null) {
            testPlanScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
            if (id != NO_ID) {
                testPlanScheme.setId(id);
            }
            testPlanScheme.setName(name);
            testPlanScheme.setDescription("This is the screen scheme used by Xray issue type Test Plan");
            testPlanScheme.store();
        }

        return testPlanScheme;
    }

    /**
     * Builds the Test Plan view screen: tabs are cleared and one General tab is created with
     * system fields followed by the execution start date, end date and revision fields.
     */
    private FieldScreen createViewTestPlanScreen(long id, String name, String description) {
        FieldScreen testPlanViewScreen = findOrCreateScreen(id, name, description);
        removeAllTabs(testPlanViewScreen);

        FieldScreenTab generalTab = findOrCreateTab(testPlanViewScreen, RavenScreenConstants.TESTPLAN_GENERAL_TAB_NAME,
                RavenScreenConstants.TESTPLAN_GENERAL_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("versions");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("labels");
        // These three custom fields are required; a missing one makes getId throw into the
        // caller's catch.
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getId());
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getId());
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId());

        testPlanViewScreen.store();
        LOG.info("View test execution screen created.");

        return testPlanViewScreen;
    }

    /**
     * Builds the Test Plan create/edit screen from empty with a General tab of system fields,
     * including time tracking and attachments, and a Details tab for dates, the plan's tests and
     * the plan filter field.
     */
    private FieldScreen createDefaultTestPlanScreen(long screenId, String name, String description) {
        FieldScreen testsPlanScreen = findOrCreateScreen(screenId, name, description);
        removeAllTabs(testsPlanScreen);

        FieldScreenTab generalTab = findOrCreateTab(testsPlanScreen, RavenScreenConstants.TESTPLAN_GENERAL_TAB_NAME,
                RavenScreenConstants.TESTPLAN_GENERAL_CODE_LABEL_TAB);
        FieldScreenTab detailsTab = findOrCreateTab(testsPlanScreen, RavenScreenConstants.TESTPLAN_DETAILS_TAB_NAME,
                RavenScreenConstants.TESTPLAN_DETAILS_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("versions");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("timetracking");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("attachment");
        generalTab.addFieldScreenLayoutItem("labels");

        // All four Details fields are required; any missing custom field throws into the caller's
        // catch.
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTPLAN_TEST).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN_FILTER).getId());

        testsPlanScreen.store();
        LOG.info("Default test plan screen created.");

        return testsPlanScreen;
    }

    /**
     * Builds the Test Execution create/edit screen from empty with a General tab of system fields
     * and a Details tab of execution fields.
     */
    private FieldScreen createDefaultTestExecutionScreen(long screenId, String name, String description) {
        FieldScreen testExecutionScreen = findOrCreateScreen(screenId, name, description);
        removeAllTabs(testExecutionScreen);

        FieldScreenTab generalTab = findOrCreateTab(testExecutionScreen, RavenScreenConstants.TESTEXEC_GENERAL_TAB_NAME,
                RavenScreenConstants.TESTEXEC_GENERAL_CODE_LABEL_TAB);
        FieldScreenTab detailsTab = findOrCreateTab(testExecutionScreen, RavenScreenConstants.TESTEXEC_DETAILS_TAB_NAME,
                RavenScreenConstants.TESTEXEC_DETAILS_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("versions");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("timetracking");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("attachment");
        generalTab.addFieldScreenLayoutItem("labels");

        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId());
        // Called after the revision field is added, so addTestEnvironmentsField finds it and
        // inserts Test Environments right after it. The tests and Test Plan fields then append
        // after that.
        addTestEnvironmentsField(detailsTab);
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_TESTS).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getId());

        testExecutionScreen.store();
        LOG.info("Default test execution screen created.");

        return testExecutionScreen;
    }

    /**
     * Moves the execution's date, revision and tests fields from the General tab to the Details
     * tab. It returns the Details tab when at least one field moved. It returns null when the
     * General tab is missing or none of those fields was on it.
     */
    @Override
    public FieldScreenTab moveExecutionFieldsToDetailsTab(FieldScreen screen) {
        //Getting Xray customfields
        CustomField testExecutionStartDate = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE);
        CustomField testExecutionEndDate = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE);
        CustomField testExecutionRevision = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        CustomField testsField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_TESTS);

        List<String> fieldsToMove = new ArrayList<>();
        // Custom fields that do not exist are skipped rather than failing, so the list holds only
        // ids of fields present in the instance.
        if (testExecutionStartDate != null) {
            fieldsToMove.add(testExecutionStartDate.getId());
        }
        if (testExecutionEndDate != null) {
            fieldsToMove.add(testExecutionEndDate.getId());
        }
        if (testExecutionRevision != null) {
            fieldsToMove.add(testExecutionRevision.getId());
        }
        if (testsField != null) {
            fieldsToMove.add(testsField.getId());
        }

        List<String> fieldsMoved = new ArrayList<>();
        // findTab never creates a tab, so a screen without a General tab is left unchanged.
        FieldScreenTab generalTab = findTab(screen, RavenScreenConstants.TESTEXEC_GENERAL_TAB_NAME,
                RavenScreenConstants.TESTEXEC_GENERAL_CODE_LABEL_TAB);
        if (generalTab != null) {
            //Move field to the details tab
            for (String fieldId : fieldsToMove) {
                FieldScreenLayoutItem item = generalTab.getFieldScreenLayoutItem(fieldId);
                if (item != null) {
                    // Each found item is removed and recorded, so only fields that were actually
                    // on General are moved.
                    item.remove();
                    fieldsMoved.add(fieldId);
                }
            }

            // The Details tab is found or created only when something moved. Example: General
            // holds the start date and revision; both leave General and are appended to Details in
            // that order, skipping any already there.
            if (!fieldsMoved.isEmpty()) {
                FieldScreenTab detailsTab = findOrCreateTab(screen, RavenScreenConstants.TESTEXEC_DETAILS_TAB_NAME,
                        RavenScreenConstants.TESTEXEC_DETAILS_CODE_LABEL_TAB);
                for (String fieldID : fieldsMoved) {
                    if ((detailsTab.getFieldScreenLayoutItem(fieldID) == null)
                            && (detailsTab.getFieldScreenLayoutItem(fieldID) == null)) {
                        detailsTab.addFieldScreenLayoutItem(fieldID);
                    }
                }
                return detailsTab;
            }
        }
        return null;
    }

    /**
     * Adds the Test Plan field to the execution Details tab and stores the screen. It returns the
     * screen only when it made that addition. It returns null when the field or tab is missing,
     * the field is already there, or an IllegalStateException is raised, which is logged at debug.
     */
    @Override
    public FieldScreen addTestPlanFieldToExecutionDetails(FieldScreen screen) {
        CustomField testPlan = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN);
        try {
            if (testPlan != null) {
                FieldScreenTab tab = findTab(screen, RavenScreenConstants.TESTEXEC_DETAILS_TAB_NAME,
                        RavenScreenConstants.TESTEXEC_DETAILS_CODE_LABEL_TAB);
                if (tab == null) {
                    return null;
                }

                FieldScreenLayoutItem tp = tab.getFieldScreenLayoutItem(testPlan.getId());
                if (tp == null) {
                    tab.addFieldScreenLayoutItem(testPlan.getId());
                    screen.store();
                    return screen;
                }
            }
        } catch (IllegalStateException e) {
            LOG.debug("Exception adding Test Plan CF to Screen: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Same contract as addTestPlanFieldToExecutionDetails, for the plan filter field on the Test
     * Plan Details tab; the IllegalStateException is logged at error instead of debug.
     */
    @Override
    public FieldScreen addTestPlanFilterToTestPlanDetails(FieldScreen screen) {
        CustomField testPlanFilter = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN_FILTER);
        try {
            if (testPlanFilter != null) {
                FieldScreenTab tab = findTab(screen, RavenScreenConstants.TESTPLAN_DETAILS_TAB_NAME,
                        RavenScreenConstants.TESTPLAN_DETAILS_CODE_LABEL_TAB);
                if (tab == null) {
                    return null;
                }

                FieldScreenLayoutItem tpt = tab.getFieldScreenLayoutItem(testPlanFilter.getId());
                if (tpt == null) {
                    tab.addFieldScreenLayoutItem(testPlanFilter.getId());
                    screen.store();
                    return screen;
                }
            }
        } catch (IllegalStateException e) {
            LOG.error("Exception adding Test Plan Test Filter CF to Screen: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Variant for the execution General tab. It uses findOrCreateTab, so a missing General tab is
     * created instead of making the method return null.
     */
    @Override
    public FieldScreen addTestPlanFieldToExecutionGeneral(FieldScreen screen) {
        CustomField testPlan = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN);
        try {
            if (testPlan != null) {
                FieldScreenTab tab = findOrCreateTab(screen, RavenScreenConstants.TESTEXEC_GENERAL_TAB_NAME,
                        RavenScreenConstants.TESTEXEC_GENERAL_CODE_LABEL_TAB);
                if (tab == null) {
                    return null;
                }

                FieldScreenLayoutItem tp = tab.getFieldScreenLayoutItem(testPlan.getId());
                if (tp == null) {
                    tab.addFieldScreenLayoutItem(testPlan.getId());
                    screen.store();
                    return screen;
                }
            }
        } catch (IllegalStateException e) {
            LOG.debug("Exception adding Test Plan CF to Screen: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Removes the repository path field from the Test General tab. The screen is returned whenever
     * that tab exists, whether or not the field was on it. Empty is returned when the custom field
     * or the tab is missing.
     */
    @Override
    public Optional<FieldScreen> removeRepositoryPathFromTestGeneral(FieldScreen screen) {
        CustomField repositoryPath = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH);
        if (repositoryPath != null) {
            FieldScreenTab tab = findTab(screen, RavenScreenConstants.TEST_GENERAL_TAB_NAME,
                    RavenScreenConstants.TEST_GENERAL_CODE_LABEL_TAB);
            return removeCustomFieldFromTab(screen, repositoryPath, tab);
        }
        return Optional.empty();
    }

    /**
     * Same removal, but targets whatever tab sits at index 0, whatever its name.
     */
    @Override
    public Optional<FieldScreen> removeRepositoryPathFromFirstTab(FieldScreen screen) {
        CustomField repositoryPath = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH);
        if (repositoryPath != null) {
            // A null screen gives a null tab, which removeCustomFieldFromTab turns into an empty
            // result.
            FieldScreenTab tab = (screen != null && screen.getTab(0) != null) ? screen.getTab(0) : null;
            return removeCustomFieldFromTab(screen, repositoryPath, tab);
        }
        return Optional.empty();
    }

    /**
     * The screen is stored only when an item was actually removed, but it is returned whenever the
     * tab exists. Callers therefore cannot tell from the result whether anything changed.
     */
    private Optional<FieldScreen> removeCustomFieldFromTab(FieldScreen screen, CustomField field, FieldScreenTab tab) {
        if (tab != null) {
            Optional.ofNullable(tab.getFieldScreenLayoutItem(field.getId())).ifPresent(fieldLayoutItem -> {
                tab.removeFieldScreenLayoutItem(fieldLayoutItem.getPosition());
                screen.store();
            });
            return Optional.of(screen);
        }
        return Optional.empty();
    }

    /**
     * Removing and then re-adding moves the repository path to the end of the General tab.
     * Example: [summary, repo path, labels] becomes [summary, labels, repo path]. The screen is
     * returned when the tab exists and the field was added, and empty otherwise.
     */
    @Override
    public Optional<FieldScreen> resetRepositoryPathInTestGeneral(FieldScreen screen) {
        CustomField repositoryPath = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH);
        if (repositoryPath != null) {
            FieldScreenTab tab = findTab(screen, RavenScreenConstants.TEST_GENERAL_TAB_NAME,
                    RavenScreenConstants.TEST_GENERAL_CODE_LABEL_TAB);
            // The result of the removal is ignored; only the add decides what is returned.
            removeCustomFieldFromTab(screen, repositoryPath, tab);
            return addCustomFieldToTab(screen, repositoryPath, tab);
        }

        return Optional.empty();
    }

    /**
     * Same reset as resetRepositoryPathInTestGeneral but on the tab at index 0; a null screen
     * yields empty.
     */
    @Override
    public Optional<FieldScreen> resetRepositoryPathInFirstTab(FieldScreen screen) {
        CustomField repositoryPath = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH);
        if (repositoryPath != null) {
            FieldScreenTab tab = (screen != null && screen.getTab(0) != null) ? screen.getTab(0) : null;
            removeCustomFieldFromTab(screen, repositoryPath, tab);
            return addCustomFieldToTab(screen, repositoryPath, tab);
        }

        return Optional.empty();
    }

    /**
     * Empty means there was no tab or the field was already on it; only an actual addition is
     * stored and reported with the screen.
     */
    private Optional<FieldScreen> addCustomFieldToTab(FieldScreen screen, CustomField field, FieldScreenTab tab) {
        if (tab != null) {
            if (tab.getFieldScreenLayoutItem(field.getId()) == null) {
                tab.addFieldScreenLayoutItem(field.getId());
                screen.store();
                return Optional.of(screen);
            }
        }
        return Optional.empty();
    }

    /**
     * Inserts the Test Environments field right after the revision field when the tab has it, and
     * appends it otherwise. A tab that already holds the field is returned unchanged. Example:
     * revision at position 4 puts Test Environments at 5. An IllegalStateException is logged at
     * debug and the tab is still returned.
     */
    @Override
    public FieldScreenTab addTestEnvironmentsField(FieldScreenTab tab) {
        boolean fieldPlacedTestEnv = false;
        try {
            // Checking for the field first keeps repeated calls from adding a second copy.
            FieldScreenLayoutItem item = tab.getFieldScreenLayoutItem(
                    CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getId());
            if (item == null) {
                for (FieldScreenLayoutItem fieldItem : tab.getFieldScreenLayoutItems()) {
                    // The first item whose field id equals the revision field id decides the
                    // insertion point; the loop stops there.
                    if (CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId().equals(fieldItem.getFieldId())) {
                        tab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getId(),
                                fieldItem.getPosition() + 1);
                        fieldPlacedTestEnv = true;
                        break;
                    }
                }
                // Without a revision field on the tab, the field falls back to the end.
                if (!fieldPlacedTestEnv) {
                    tab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getId());
                }
                return tab;
            }
        } catch (IllegalStateException e) {
            LOG.debug("Exception adding Test Environment CF to Screen: {}", e.getMessage());
        }
        return tab;
    }

    /**
     * Builds the Test Execution view screen from empty with one General tab. Test Environments is
     * added before the revision field is on the tab, so it lands after the Test Plan field, and
     * start date, end date and revision follow it.
     */
    private FieldScreen createViewTestExecutionScreen(long id, String name, String description) {
        FieldScreen testExecutionViewScreen = findOrCreateScreen(id, name, description);
        removeAllTabs(testExecutionViewScreen);

        FieldScreenTab generalTab = findOrCreateTab(testExecutionViewScreen,
                RavenScreenConstants.TESTEXEC_GENERAL_TAB_NAME,
                RavenScreenConstants.TESTEXEC_GENERAL_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("versions");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("labels");
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getId());
        addTestEnvironmentsField(generalTab);
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getId());
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getId());
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId());

        testExecutionViewScreen.store();
        LOG.info("View test execution screen created.");

        return testExecutionViewScreen;
    }

    /**
     * Global setup for the sub-task execution type with its fixed ids; as with the other later
     * types, failures are logged and not rethrown.
     */
    @Override
    public void createSubTaskTestExecutionScreens() throws CreateException {
        LOG.info("Creating Xray sub-task test execution screens");

        try {
            // Fixed-id lookups keep reruns from rebuilding the screens.
            FieldScreen subTestExecutionScreen = fieldScreenManager.getFieldScreen(6543220L);
            if (subTestExecutionScreen == null) {
                subTestExecutionScreen = createDefaultSubTestExecutionScreen(6543220L,
                        "Xray Default Sub Test Execution Screen",
                        "This is the default screen for the create/edit operations on Sub Test Execution issues");
            }
            FieldScreen subTestExecutionViewScreen = fieldScreenManager.getFieldScreen(6543221L);
            if (subTestExecutionViewScreen == null) {
                subTestExecutionViewScreen = createViewSubTestExecutionScreen(6543221L,
                        "Xray View Sub Test Execution Screen", "This is the view operation screen for Sub Test Execution issue type");
            }

            // Finds the scheme by its fixed id or creates it.
            FieldScreenScheme subTestExecutionScheme = findOrCreateSubTestExecutionScheme(876543215L,
                    "Default Xray Sub Test Execution Screen Scheme");
            subTestExecutionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(subTestExecutionScreen, subTestExecutionScheme, null));
            subTestExecutionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(subTestExecutionViewScreen, subTestExecutionScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // An unresolved sub-task type makes getId throw, which the catch logs.
            IssueTypeScreenSchemeEntity testExecutionEntity = findOrCreateEntity(subTestExecutionScheme, issueTypeService.getIssueType(
                    RavenIssueType.SUBTASKTESTEXECUTION).getId());
            issueTypeScreenSchemeManager.getDefaultScheme().addEntity(testExecutionEntity);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating sub-task test execution screens!", e);
        }
    }

    /**
     * Per-project setup for the sub-task execution type; it reuses the scheme's existing mapping
     * for the type, creates what is missing, and wraps failures in CreateException.
     */
    @Override
    public void createSubTaskTestExecutionScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        LOG.info("Creating Xray sub-task test execution screens");

        String projectPrefix = buildProjectPrefix(project);

        Optional<String> issueTypeIdOptional = issueTypeService.safeGetIssueType(RavenIssueType.SUBTASKTESTEXECUTION)
                .map(IssueConstant::getId);
        if (!issueTypeIdOptional.isPresent()) {
            LOG.debug("Issue Type Sub Test Execution does not exist");
            return;
        }
        String issueTypeId = issueTypeIdOptional.get();

        try {
            // The builder runs only when no default-operation screen is mapped for the sub-task
            // type.
            FieldScreen testExecutionScreen = findScreenForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createDefaultSubTestExecutionScreen(NO_ID,
                            uniqueFieldName(projectPrefix + "Xray Default Sub Test Execution Screen"),
                            "This is the default screen for the create/edit operations on Sub Test Execution issues"));

            FieldScreen testExecutionViewScreen = findScreenForIssueTypeOperation(scheme, issueTypeId,
                    IssueOperations.VIEW_ISSUE_OPERATION).orElseGet(() ->
                    createViewSubTestExecutionScreen(NO_ID,
                            uniqueFieldName(projectPrefix + "Xray View Sub Test Execution Screen"),
                            "This is the view operation screen for Sub Test Execution issue type"));

            // Reuses the type's screen scheme when present; otherwise a uniquely named one is
            // created.
            FieldScreenScheme testExecutionScheme = getFieldScreenSchemeForIssueType(scheme, issueTypeId).orElseGet(() ->
                    createScreenScheme(uniqueSchemeName(projectPrefix + "Xray Sub Test Execution Screen Scheme"),
                            "This is the screen scheme used by Xray issue type Sub Test Execution"));
            testExecutionScheme.addFieldScreenSchemeItem(createDefaultSchemeItem(testExecutionScreen, testExecutionScheme));
            testExecutionScheme.addFieldScreenSchemeItem(findOrCreateSchemeItem(testExecutionViewScreen, testExecutionScheme,
                    IssueOperations.VIEW_ISSUE_OPERATION));
            // Adds the type's entry only when missing.
            addEntityIfAbsent(scheme, testExecutionScheme, issueTypeId);
        } catch (Exception e) {
            LOG.error("Error occurred while creating sub-task test execution screens!", e);
            throw new CreateException(e);
        }
    }

    /**
     * Builds the sub-task execution create/edit screen from empty. Its layout matches the Test
     * Execution edit screen but uses the sub-task tab names and code labels, so tab ids are
     * remembered separately.
     */
    private FieldScreen createDefaultSubTestExecutionScreen(long screenId, String name, String description) {
        FieldScreen subTestExecutionScreen = findOrCreateScreen(screenId, name, description);
        removeAllTabs(subTestExecutionScreen);

        FieldScreenTab generalTab = findOrCreateTab(subTestExecutionScreen,
                RavenScreenConstants.SUBTASK_TESTEXEC_GENERAL_TAB_NAME,
                RavenScreenConstants.SUBTASK_TESTEXEC_GENERAL_CODE_LABEL_TAB);
        FieldScreenTab detailsTab = findOrCreateTab(subTestExecutionScreen,
                RavenScreenConstants.SUBTASK_TESTEXEC_DETAILS_TAB_NAME,
                RavenScreenConstants.SUBTASK_TESTEXEC_DETAILS_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("versions");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("timetracking");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("attachment");
        generalTab.addFieldScreenLayoutItem("labels");

        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId());
        // As on the Test Execution screen, revision is already on the tab, so Test Environments is
        // inserted directly after it.
        addTestEnvironmentsField(detailsTab);
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_TESTS).getId());
        detailsTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getId());

        subTestExecutionScreen.store();
        LOG.info("Default sub-task test execution screen created.");

        return subTestExecutionScreen;
    }

    /**
     * Builds the sub-task execution view screen from empty. Test Environments is appended after
     * the Test Plan field, and dates and revision follow.
     */
    private FieldScreen createViewSubTestExecutionScreen(long id, String name, String description) {
        FieldScreen subTestExecutionViewScreen = findOrCreateScreen(id, name, description);
        removeAllTabs(subTestExecutionViewScreen);

        FieldScreenTab generalTab = findOrCreateTab(subTestExecutionViewScreen,
                RavenScreenConstants.SUBTASK_TESTEXEC_GENERAL_TAB_NAME,
                RavenScreenConstants.SUBTASK_TESTEXEC_GENERAL_CODE_LABEL_TAB);

        generalTab.addFieldScreenLayoutItem("summary");
        generalTab.addFieldScreenLayoutItem("description");
        generalTab.addFieldScreenLayoutItem("reporter");
        generalTab.addFieldScreenLayoutItem("assignee");
        generalTab.addFieldScreenLayoutItem("priority");
        generalTab.addFieldScreenLayoutItem("versions");
        generalTab.addFieldScreenLayoutItem("fixVersions");
        generalTab.addFieldScreenLayoutItem("components");
        generalTab.addFieldScreenLayoutItem("environment");
        generalTab.addFieldScreenLayoutItem("labels");
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getId());
        addTestEnvironmentsField(generalTab);
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getId());
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getId());
        generalTab.addFieldScreenLayoutItem(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId());

        subTestExecutionViewScreen.store();
        LOG.info("View sub-task test execution screen created.");

        return subTestExecutionViewScreen;
    }

    /**
     * Find-or-create for the Test screen scheme by id. An existing scheme is returned unchanged; a
     * new one gets the given name, a fixed description and, unless the id is NO_ID, the given id.
     */
    private FieldScreenScheme createTestScheme(long id, String name) {
        FieldScreenScheme testScheme = findScreenSchemeById(id);

        if (testScheme == null) {
            testScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
            if (id != NO_ID) {
                testScheme.setId(id);
            }
            testScheme.setName(name);
            testScheme.setDescription("This is the screen scheme used by Xray issue type Test");
            testScheme.store();
        }

        return testScheme;
    }

    /**
     * Always creates and stores a new scheme without an explicit id; per-project callers pass a
     * name already made unique by uniqueSchemeName.
     */
    private FieldScreenScheme createScreenScheme(String name, String description) {
        FieldScreenScheme testScheme;

        testScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
        testScheme.setName(name);
        testScheme.setDescription(description);
        testScheme.store();

        return testScheme;
    }

    /**
     * Find-or-create for the Pre-Condition screen scheme by id; an existing scheme keeps its name
     * and description.
     */
    private FieldScreenScheme createPreConditionScheme(long id, String name) {
        FieldScreenScheme preConditionScheme = findScreenSchemeById(id);

        if (preConditionScheme == null) {
            preConditionScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
            if (id != NO_ID) {
                preConditionScheme.setId(id);
            }
            preConditionScheme.setName(name);
            preConditionScheme.setDescription("This is the screen scheme used by raven issue type pre-condition");
            preConditionScheme.store();
        }

        return preConditionScheme;
    }

    /**
     * Find-or-create for the Test Set screen scheme by id; an existing scheme keeps its name and
     * description.
     */
    private FieldScreenScheme createTestSetScheme(long id, String name) {
        FieldScreenScheme testSetScheme = findScreenSchemeById(id);

        if (testSetScheme == null) {
            testSetScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
            if (id != NO_ID) {
                testSetScheme.setId(id);
            }
            testSetScheme.setName(name);
            testSetScheme.setDescription("This is the screen scheme used by Xray issue type test set");
            testSetScheme.store();
        }

        return testSetScheme;
    }

    /**
     * Find-or-create for the Test Execution screen scheme by id; an existing scheme keeps its name
     * and description.
     */
    private FieldScreenScheme createTestExecutionScheme(long id, String name) {
        FieldScreenScheme executionScheme = findScreenSchemeById(id);

        if (executionScheme == null) {
            executionScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
            if (id != NO_ID) {
                executionScheme.setId(id);
            }
            executionScheme.setName(name);
            executionScheme.setDescription("This is the screen scheme used by Xray issue type Test Execution");
            executionScheme.store();
        }

        return executionScheme;
    }

    /**
     * Find-or-create for the sub-task execution screen scheme by id; an existing scheme keeps its
     * name and description.
     */
    private FieldScreenScheme findOrCreateSubTestExecutionScheme(long id, String name) {
        FieldScreenScheme subExecutionScheme = findScreenSchemeById(id);

        if (subExecutionScheme == null) {
            subExecutionScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
            if (id != NO_ID) {
                subExecutionScheme.setId(id);
            }
            subExecutionScheme.setName(name);
            subExecutionScheme.setDescription("This is the screen scheme used by Xray issue type Sub Test Execution");
            subExecutionScheme.store();
        }

        return subExecutionScheme;
    }

    /**
     * Linear scan over every screen scheme, returning the first whose id equals schemeId, or null
     * via the Iterables.find default when none matches.
     */
    private FieldScreenScheme findScreenSchemeById(long schemeId) {
        return Iterables.find(fieldScreenSchemeManager.getFieldScreenSchemes(), new Predicate<FieldScreenScheme>() {
            public boolean matchesSchemeId(@Nullable FieldScreenScheme scheme) {
                // The scheme id is unboxed and compared numerically with the primitive argument.
                return scheme.getId() == schemeId;
            }

            @Override
            public boolean apply(@Nullable FieldScreenScheme scheme) {
                return matchesSchemeId(scheme);
            }
        }, null);
    }

    /**
     * Performs no work; the instance holds only injected collaborators and keeps no resources of
     * its own to release.
     */
    @Override
    public void destroy() throws RemoveException {
        // NOOP
    }

    /**
     * With a null or NO_ID id, the lookup is skipped and the id left unset, so a new screen is
     * created every time. With a real id, an existing screen with that id is returned as is and
     * the name and description arguments are not applied to it.
     */
    private FieldScreen findOrCreateScreen(Long id, String name, String description) {
        FieldScreen screen = null;
        if (id != null && id != NO_ID) {
            screen = fieldScreenManager.getFieldScreen(id);
        }
        if (screen == null) {
            screen = new FieldScreenImpl(fieldScreenManager);
            if (id != null && id != NO_ID) {
                screen.setId(id);
            }
            screen.setName(name);
            screen.setDescription(description);
            // The new screen is stored before any tabs are added, so callers can add tabs to a
            // persisted screen.
            screen.store();
        }
        return screen;
    }

    /**
     * A tab matches when its id equals the id saved under codeLabel in RavenProperties or when its
     * name equals tabName, and the first match wins. When none matches, a tab named tabName is
     * appended and its id is saved under codeLabel, so later lookups can match it by id even if it
     * is renamed.
     */
    private FieldScreenTab findOrCreateTab(final FieldScreen screen, final String tabName, final String codeLabel) {
        FieldScreenTab tab = Iterables.find(screen.getTabs(), new Predicate<FieldScreenTab>() {
            @Override
            public boolean apply(FieldScreenTab candidate) {
                return matches(candidate);
            }

            public boolean matches(FieldScreenTab tab) {
                // match by the tab id stored under the code label, or else by the tab name
                Long tabId = RavenProperties.getLong(codeLabel);
                // The id check comes first, so a renamed tab is still found; the name check covers
                // tabs created before any id was saved.
                return (tabId != null && tabId.equals(tab.getId())) || tab.getName().equals(tabName);
            }
        }, null);

        if (tab == null) {
            tab = screen.addTab(tabName);

            // Saving the id after addTab means the next call on this screen finds the tab by id.
            RavenProperties.set(codeLabel, tab.getId());
        }
        return tab;
    }

    /**
     * Uses the same id-or-name predicate as findOrCreateTab but never creates anything; it returns
     * null when the screen has no matching tab.
     */
    private FieldScreenTab findTab(final FieldScreen screen, final String tabName, final String codeLabel) {
        return Iterables.find(screen.getTabs(), new Predicate<FieldScreenTab>() {
            @Override
            public boolean apply(FieldScreenTab candidate) {
                return matches(candidate);
            }

            public boolean matches(FieldScreenTab tab) {
                // match by the tab id stored under the code label, or else by the tab name
                Long tabId = RavenProperties.getLong(codeLabel);
                return (tabId != null && tabId.equals(tab.getId())) || tab.getName().equals(tabName);
            }
        }, null);
    }

    /**
     * Removes index 0 once per original tab because each removal shifts the rest down; removing by
     * a rising index would skip every other tab. Example: three tabs take three removals of index
     * 0. A null screen is ignored.
     */
    private void removeAllTabs(FieldScreen screen) {
        if (screen != null) {
            int tabCount = screen.getTabs().size();
            for (int i = 0; i < tabCount; i++) {
                screen.removeTab(0);
            }
        }
    }

    /**
     * A null operation denotes the default item, which covers every operation without its own
     * item.
     */
    private FieldScreenSchemeItem createDefaultSchemeItem(FieldScreen screen, FieldScreenScheme scheme) {
        return findOrCreateSchemeItem(screen, scheme, null);
    }

    /**
     * The scheme's existing item for the operation wins, so the screen argument is ignored when
     * one exists. Otherwise a new item linking operation, screen and scheme is built and stored.
     */
    private FieldScreenSchemeItem findOrCreateSchemeItem(FieldScreen screen, FieldScreenScheme scheme, ScreenableIssueOperation operation) {
        FieldScreenSchemeItem schemeItem = scheme.getFieldScreenSchemeItem(operation);
        if (schemeItem == null) {
            schemeItem = new FieldScreenSchemeItemImpl(fieldScreenSchemeManager, (GenericValue) null, fieldScreenManager);
            schemeItem.setIssueOperation(operation);
            schemeItem.setFieldScreen(screen);
            schemeItem.setFieldScreenScheme(scheme);
            schemeItem.store();
        }

        return schemeItem;
    }

    /**
     * Works only against the instance default issue type screen scheme. An existing entry for the
     * type is returned as is, even if it points at another screen scheme; otherwise a new stored
     * entry maps the type to the given scheme.
     */
    private IssueTypeScreenSchemeEntity findOrCreateEntity(FieldScreenScheme scheme, String issueTypeId) {
        IssueTypeScreenSchemeEntity schemeEntity = issueTypeScreenSchemeManager.getDefaultScheme().getEntity(issueTypeId);
        if (schemeEntity == null) {
            schemeEntity = new IssueTypeScreenSchemeEntityImpl(issueTypeScreenSchemeManager, (GenericValue) null, fieldScreenSchemeManager, constantsManager);
            schemeEntity.setIssueTypeId(issueTypeId);
            schemeEntity.setIssueTypeScreenScheme(issueTypeScreenSchemeManager.getDefaultScheme());
            schemeEntity.setFieldScreenScheme(scheme);
            schemeEntity.store();
        }

        return schemeEntity;
    }

    /**
     * Used by the per-project methods so that an existing mapping for the type is never replaced.
     * A new entry is stored first and then added to the issue type screen scheme.
     */
    private void addEntityIfAbsent(IssueTypeScreenScheme issueTypeScreenScheme, FieldScreenScheme screenScheme, String issueTypeId) {
        if (issueTypeScreenScheme.getEntity(issueTypeId) != null) {
            return;
        }

        IssueTypeScreenSchemeEntity schemeEntity = new IssueTypeScreenSchemeEntityImpl(issueTypeScreenSchemeManager,
                (GenericValue) null, fieldScreenSchemeManager, constantsManager);
        schemeEntity.setIssueTypeId(issueTypeId);
        schemeEntity.setIssueTypeScreenScheme(issueTypeScreenScheme);
        schemeEntity.setFieldScreenScheme(screenScheme);
        schemeEntity.store();
        issueTypeScreenScheme.addEntity(schemeEntity);
    }

    /**
     * Walks every CustomFieldKey that takes no arguments and ensures its field appears somewhere
     * on the default screen, appending it to the first tab when absent. Missing custom fields are
     * warned about and skipped. A missing default screen, or one with no tabs, leaves the key
     * unhandled.
     */
    @Override
    public void addRequirementFieldsToDefaultScreen() {
        Iterable<CustomFieldKey> noArgsKeys = Iterables.filter(Arrays.asList(CustomFieldKey.values()),
                new Predicate<CustomFieldKey>() {
                    @Override
                    public boolean apply(@Nullable CustomFieldKey key) {
                        return hasNoArguments(key);
                    }

                    /**
                     * <p>
                     * Check if {@link CustomFieldKey} has no arguments.
                     * </p>
                     *
                     * @param input the CustomFieldKey to check
                     * @return true when the CustomFieldKey has no arguments
                     */
                    public boolean hasNoArguments(@Nullable CustomFieldKey input) {
                        // A null array and a zero-length array both count as "no arguments", so
                        // either kind of key is included.
                        return input.getArguments() == null || input.getArguments().length == 0;
                    }
                });

        for (CustomFieldKey customFieldKey : noArgsKeys) {
            CustomField customField = CustomFieldUtil.getCustomField(customFieldKey);

            if (customField == null) {
                LOG.warn("Custom field '{}' was not found or DefaultScreen has been tampered with!", customFieldKey.getFieldName());
                continue;
            }

            // The default screen is fetched inside the loop, once per key.
            FieldScreen fieldScreen = fieldScreenManager.getFieldScreen(FieldScreen.DEFAULT_SCREEN_ID);
            // containsField looks at every tab, so a field already placed on any tab is left where
            // it is and not copied to the first tab.
            if (fieldScreen == null
                    || fieldScreen.containsField(customField.getId())
                    || fieldScreen.getTabs() == null || fieldScreen.getTabs().size() <= 0) {
                continue;
            }

            FieldScreenTab firstFieldScreenTab = fieldScreen.getTab(0);
            // The extra per-tab check keeps the first tab from getting a second copy of the field.
            if (firstFieldScreenTab != null && firstFieldScreenTab.getFieldScreenLayoutItem(customField.getId()) == null) {
                firstFieldScreenTab.addFieldScreenLayoutItem(customField.getId());
                LOG.warn("Requirement custom field '{}' added to Default issue screen.", customField.getName());
            }
        }
    }

    /**
     * Performs no work; there is nothing to stop.
     */
    @Override
    public void stop() throws RemoveException {

    }

    /**
     * Performs no work; there is nothing to close.
     */
    @Override
    public void close() throws RemoveException {

    }

    /**
     * Performs no work; there is nothing to shut down.
     */
    @Override
    public void shutdown() throws RemoveException {

    }

    /**
     * Wires a new project in order. It creates and associates a project-prefixed issue type
     * scheme, then creates and stores an issue type screen scheme. Next it builds a screen scheme
     * whose default item uses a copy of the default screen, maps that as the default entry, and
     * adds per-type screens for the plugin's types. Only then does it associate the issue type
     * screen scheme with the project.
     */
    @Override
    public void setupProjectScreens(Project project) {
        // Same prefix as buildProjectPrefix, e.g. "ABC: " for key ABC.
        String projectPrefix = project.getKey() + ": ";
        //create issue type scheme with project name
        FieldConfigScheme fcs = issueTypeSchemeManager
                .createIssueTypeScheme(projectPrefix + i18nHelper.getText("xray.project-template.issue-type-scheme-name"));

        // The issue type scheme is associated right away, before any screen work, so it stays
        // associated even if screen creation fails.
        issueTypeSchemeManager.associateProject(project, fcs);

        //create issue type screen scheme
        IssueTypeScreenScheme itss = new IssueTypeScreenSchemeImpl(issueTypeScreenSchemeManager, null);
        itss.setName(projectPrefix + i18nHelper.getText("xray.project-template.issue-type-screen-scheme-name"));
        // Stored before entities are added, so the scheme exists when the per-type entities are
        // stored against it.
        itss.store();

        //create field screen scheme
        FieldScreenScheme fss = createProjectScreenScheme(project);

        //create selections for scheme
        FieldScreenSchemeItem defaultItem = createProjectSchemeItem(createProjectScreen(project));
        // The copied screen becomes this scheme's default item and serves every operation.
        fss.addFieldScreenSchemeItem(defaultItem);

        //create issue type screen scheme entity
        IssueTypeScreenSchemeEntity entity = createProjectEntity(fss);
        // The entity has a null issue type id, making it the default entry for all types without
        // their own entry. createAllProjectScreens then adds entries for the plugin's types
        // alongside it.
        itss.addEntity(entity);

        // create field screens for screen scheme
        createAllProjectScreens(project, itss);

        //add project to issue type screen scheme
        issueTypeScreenSchemeManager.addSchemeAssociation(project, itss);
    }

    /**
     * Creates and stores a new screen scheme named from the project prefix and a translated
     * suffix; no id is set, so the store assigns one.
     */
    private FieldScreenScheme createProjectScreenScheme(Project project) {
        String projectPrefix = project.getKey() + ": ";
        FieldScreenScheme fss = new FieldScreenSchemeImpl(fieldScreenSchemeManager, null);
        fss.setName(projectPrefix + i18nHelper.getText("xray.project-template.scheme-name"));
        fss.store();

        return fss;
    }

    /**
     * Copies the instance default screen into a new project-prefixed screen tab by tab, naming the
     * tabs "Xray default tab 1", "Xray default tab 2" and so on. If no default screen exists, it
     * builds a one-tab screen with basic system fields instead.
     */
    private FieldScreen createProjectScreen(Project project) {
        FieldScreen project_screen;
        FieldScreen default_screen = fieldScreenManager.getFieldScreen(FieldScreen.DEFAULT_SCREEN_ID);
        project_screen = new FieldScreenImpl(fieldScreenManager, null);
        if (default_screen != null) {
            project_screen.setName(project.getKey() + ": " + default_screen.getName());
            fieldScreenManager.createFieldScreen(project_screen);

            // Tabs are added in source order, so getTab(i) on the new screen is the tab just added
            // for source index i.
            final int tabsNumber = default_screen.getTabs().size();
            for (int i = 0; i < tabsNumber; i++) {
                List fieldScreenLayoutItems = default_screen.getTab(i).getFieldScreenLayoutItems();

                project_screen.addTab("Xray default tab " + (i + 1));
                for (Object fieldScreenLayoutItem : fieldScreenLayoutItems) {

                    FieldScreenLayoutItem itm = (FieldScreenLayoutItem) fieldScreenLayoutItem;
                    int size = project_screen.getTab(i).getFieldScreenLayoutItems().size();
                    int position = itm.getPosition();
                    // The position is clamped to the new tab's current size so an insertion never
                    // points past the end. Example: an item at position 5 copied while the new tab
                    // holds 3 items is inserted at 3.
                    position = position > size ? size : position;
                    project_screen.getTab(i).addFieldScreenLayoutItem(itm.getFieldId(), position);
                }
            }
        } else {
            // create default field screen
            project_screen.setName(project.getKey() + ": Xray default");
            fieldScreenManager.createFieldScreen(project_screen);
            project_screen.setDescription("default screen for xray project");

            FieldScreenTab tab = project_screen.addTab("default tab");
            tab.addFieldScreenLayoutItem("summary");
            tab.addFieldScreenLayoutItem("description");
            tab.addFieldScreenLayoutItem("reporter");
            tab.addFieldScreenLayoutItem("assignee");
            tab.addFieldScreenLayoutItem("priority");
            tab.addFieldScreenLayoutItem("components");
            tab.addFieldScreenLayoutItem("environment");
            tab.addFieldScreenLayoutItem("labels");
        }
        return project_screen;
    }

    /**
     * Builds an unsaved default-operation item pointing at the screen; no scheme is set here, and
     * the caller attaches it through addFieldScreenSchemeItem.
     */
    private FieldScreenSchemeItem createProjectSchemeItem(FieldScreen screen) {
        FieldScreenSchemeItem item;
        item = new FieldScreenSchemeItemImpl(fieldScreenSchemeManager, fieldScreenManager);
        item.setIssueOperation(null);
        item.setFieldScreen(screen);
        return item;
    }

    /**
     * Builds an unsaved entity with a null issue type id, i.e. the default entry; it is not stored
     * here, and the caller adds it to the issue type screen scheme.
     */
    private IssueTypeScreenSchemeEntity createProjectEntity(FieldScreenScheme fss) {
        IssueTypeScreenSchemeEntity entity = new IssueTypeScreenSchemeEntityImpl(issueTypeScreenSchemeManager,
                (GenericValue) null, fieldScreenSchemeManager, constantsManager);
        entity.setIssueTypeId(null);
        entity.setFieldScreenScheme(fss);
        return entity;
    }

    /**
     * Creates per-project screens type by type, starting with Pre-Condition. All calls share one
     * try, so a CreateException from one type skips every type after it. The exception is printed
     * and not rethrown, so setupProjectScreens still associates the scheme.
     */
    private void createAllProjectScreens(Project project, IssueTypeScreenScheme itss) {
        try {
            createPreConditionScreensForProject(project, itss);
            createTestScreensForProject(project, itss);
            createTestSetScreensForProject(project, itss);
            createTestExecutionScreensForProject(project, itss);
            createTestPlanScreensForProject(project, itss);
            createSubTaskTestExecutionScreensForProject(project, itss);
        } catch (CreateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the screen that the effective screen scheme uses for creating Test Execution
     * issues. It returns false when that scheme or screen is missing.
     */
    @Override
    public boolean isFieldOnExecutionScreen(Project project, String customFieldId) {
        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);
        FieldScreenScheme screenScheme = issueTypeScreenScheme.getEffectiveFieldScreenScheme(
                issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION));

        if (screenScheme == null) {
            return false;
        }

        // Asks the scheme for the create operation's screen; when there is no create-specific
        // item, the scheme's default item is the expected fallback.
        FieldScreen screen = screenScheme.getFieldScreen(IssueOperations.CREATE_ISSUE_OPERATION);
        if (screen == null) {
            return false;
        }
        return screen.containsField(customFieldId);
    }

    /**
     * Any exception from the helper counts as "not used" and is logged at debug with the screen
     * name.
     */
    private boolean isScreenUsedByProject(FieldScreen screen, Project project) {
        try {
            return projectFieldScreenHelper.getProjectsForFieldScreen(screen).contains(project);
        } catch (Exception e) {
            LOG.debug("Couldn't get the {} field screen projects. ", screen.getName(), e);
        }
        return false;
    }

    /**
     * Full scan of all screens, one helper call per screen; the Set drops duplicates.
     */
    @Override
    public Collection<FieldScreen> getScreensForProject(Project project) {
        return fieldScreenManager.getFieldScreens().stream()
                .filter(e -> isScreenUsedByProject(e, project))
                .collect(Collectors.toSet());
    }

    /**
     * Removes each given screen in iteration order; an empty collection does nothing.
     */
    @Override
    public void removeScreens(Collection<FieldScreen> screens) {
        screens.forEach(FieldScreen::remove);
    }

    /**
     * A scheme is included when the helper lists the project among its users, so schemes shared
     * with other projects are included too.
     */
    @Override
    public Collection<FieldScreenScheme> getSchemesForProject(Project project) {
        return fieldScreenSchemeManager.getFieldScreenSchemes().stream()
                .filter(e -> projectIssueTypeScreenSchemeHelper.getProjectsForFieldScreenScheme(e)
                        .contains(project))
                .collect(Collectors.toSet());
    }

    /**
     * Removes each given scheme in iteration order; an empty collection does nothing.
     */
    @Override
    public void removeSchemes(Collection<FieldScreenScheme> schemes) {
        schemes.forEach(FieldScreenScheme::remove);
    }

    /**
     * Full scan of issue type screen schemes, keeping those whose project list contains the
     * project.
     */
    private Set<IssueTypeScreenScheme> getIssueTypeSchemesForProject(Project project) {
        return issueTypeScreenSchemeManager.getIssueTypeScreenSchemes().stream()
                .filter(e -> projectIssueTypeScreenSchemeHelper.getProjectsForScheme(e).contains(project))
                .collect(Collectors.toSet());
    }

    /**
     * For every issue type screen scheme that lists the project, including one shared with other
     * projects, the project's association is removed first and then the scheme itself.
     */
    @Override
    public void removeProjectSchemes(Project project) {
        getIssueTypeSchemesForProject(project).forEach(scheme -> {
            issueTypeScreenSchemeManager.removeSchemeAssociation(project, scheme);
            scheme.remove();
        });
    }

    /**
     * Finds the field screen that is to be shown for an issue type when not performing any operations on this issue.
     * The returned value can be used to check if an issue type has a valid configuration in the issue type screen scheme.
     *
     * @param scheme the issue type scheme
     * @param issueTypeId the issue type id, as string, to check
     * @return the screen associated to the issue type during no operation, or empty if the configuration is missing something
     */
    private Optional<FieldScreen> findScreenForIssueType(IssueTypeScreenScheme scheme, String issueTypeId) {
        return findScreenForIssueTypeOperation(scheme, issueTypeId, null);
    }

    /**
     * Searches for the screen associated to an issue type and an issue operation.
     *
     * @param scheme the issue type screen scheme to search on
     * @param issueTypeId the issue type id, as string, to check
     * @param operation the operation, use {@code null} if you need the screen shown during no operation is performed
     * @return an instance of {@link FieldScreen} that matches the search criteria, empty is returned if the configuration in the scheme is missing something.
     */
    private Optional<FieldScreen> findScreenForIssueTypeOperation(IssueTypeScreenScheme scheme, String issueTypeId,
            ScreenableIssueOperation operation) {
        IssueTypeScreenSchemeEntity issueTypeEntity = scheme.getEntity(issueTypeId);

        if (issueTypeEntity == null) {
            LOG.debug("IssueTypeScreenSchemeEntity is null for issue type {}", issueTypeId);
            return Optional.empty();
        }

        FieldScreenScheme screenScheme = issueTypeEntity.getFieldScreenScheme();
        if (screenScheme == null) {
            LOG.debug("FieldScreenScheme is null for issue type {}", issueTypeId);
            return Optional.empty();
        }

        // A null operation fetches the scheme's default item, which is how findScreenForIssueType
        // asks for the edit screen.
        FieldScreenSchemeItem defaultOperation = screenScheme.getFieldScreenSchemeItem(operation);
        if (defaultOperation == null) {
            LOG.debug("FieldScreenSchemeItem is null for the Screen Scheme and operation {} associated with the issue type {}",
                    operation != null ? operation.getId() : null, issueTypeId);
            return Optional.empty();
        }

        // An item with no screen also yields empty, which the per-project callers treat the same
        // as a missing entry.
        return Optional.ofNullable(defaultOperation.getFieldScreen());
    }

    /**
     * Gets the screen scheme stored in the issue type screen scheme for the specified issue type.
     *
     * @param scheme the issue type screen scheme
     * @param issueTypeId the issue type id, as string, for which the screen scheme should be retrieved
     * @return an instance to the retrieved screen scheme or empty if the configuration of the issue type screen scheme has missing information
     */
    private Optional<FieldScreenScheme> getFieldScreenSchemeForIssueType(IssueTypeScreenScheme scheme, String issueTypeId) {
        IssueTypeScreenSchemeEntity issueTypeEntity = scheme.getEntity(issueTypeId);

        if (issueTypeEntity == null) {
            LOG.debug("IssueTypeScreenSchemeEntity is null for issue type {}", issueTypeId);
            return Optional.empty();
        }

        // An entry whose screen scheme is null also yields empty.
        return Optional.ofNullable(issueTypeEntity.getFieldScreenScheme());
    }

    /**
     * Asks the DAO for screen names related to the requested one and adds a numeric suffix only
     * when the exact name is already taken. Example: requesting "ABC: Xray View Test Screen" when
     * only that name exists yields "ABC: Xray View Test Screen (1)".
     */
    public String uniqueFieldName(String fieldName) {
        Set<String> existingFieldsWithPrefix = jiraEntitiesDAO.findScreensByName(fieldName);
        if (existingFieldsWithPrefix.contains(fieldName)) {
            return makeUniqueName(fieldName, existingFieldsWithPrefix);
        }
        return fieldName;
    }

    /**
     * Same rule as uniqueFieldName, checked against screen scheme names.
     */
    public String uniqueSchemeName(String schemeName) {
        Set<String> existingSchemesWithPrefix = jiraEntitiesDAO.findScreenSchemesByName(schemeName);
        if (existingSchemesWithPrefix.contains(schemeName)) {
            return makeUniqueName(schemeName, existingSchemesWithPrefix);
        }
        return schemeName;
    }

    /**
     * An empty set returns the base name unchanged.
     */
    private String makeUniqueName(String baseName, Set<String> existing) {
        if (CollectionUtils.isEmpty(existing)) {
            return baseName;
        }

        String uniqueName = baseName + " (1)";
        // Each pass tries "base (i)" and returns the first name not in the set. Example: {"N", "N
        // (1)"} has size 2: "N (1)" is taken, so "N (2)" is tried and returned. Because both
        // callers pass a set that contains the base name, which is never a candidate, at least one
        // of the size candidates is free and the loop returns before it ends.
        for (int i = 1; i <= existing.size(); i++) {
            if (!existing.contains(uniqueName)) {
                return uniqueName;
            }
            LOG.debug("Already exists an entity with name {}", uniqueName);
            uniqueName = baseName + " (" + (i + 1) + ")";
        }
        return uniqueName;
    }
}
