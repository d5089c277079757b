package com.soldara.raven.screen;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Creates and maintains the screens, screen schemes and tabs of the Xray issue types, globally
 * and per project.
 */
@RavenComponent
public interface RavenScreenManager {

    void createTestScreens() throws CreateException;

    void createTestScreensForProject(Project project, IssueTypeScreenScheme issueTypeScreenScheme) throws CreateException;

    void createPreConditionScreens() throws CreateException;

    void createPreConditionScreensForProject(Project project, IssueTypeScreenScheme issueTypeScreenScheme) throws CreateException;

    void createTestSetScreens() throws CreateException;

    void createTestSetScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException;

    void createTestExecutionScreens() throws CreateException;

    void createTestExecutionScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException;

    void createTestPlanScreens() throws CreateException;

    void createTestPlanScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException;

    void createSubTaskTestExecutionScreens() throws CreateException;

    void createSubTaskTestExecutionScreensForProject(Project project, IssueTypeScreenScheme scheme) throws CreateException;

    FieldScreenTab configurePreconditionsTab(FieldScreen screen);

    FieldScreenTab configureTestPlansTab(FieldScreen screen);

    FieldScreenTab configurePreConditionTestsTab(FieldScreen screen);

    FieldScreenTab configureTestSetTestsTab(FieldScreen screen);

    FieldScreenTab moveExecutionFieldsToDetailsTab(FieldScreen screen);

    FieldScreen addTestPlanFieldToExecutionDetails(FieldScreen screen);

    FieldScreen addTestPlanFilterToTestPlanDetails(FieldScreen screen);

    FieldScreen addTestPlanFieldToExecutionGeneral(FieldScreen screen);

    Optional<FieldScreen> removeRepositoryPathFromTestGeneral(FieldScreen screen);

    Optional<FieldScreen> removeRepositoryPathFromFirstTab(FieldScreen screen);

    Optional<FieldScreen> resetRepositoryPathInTestGeneral(FieldScreen screen);

    Optional<FieldScreen> resetRepositoryPathInFirstTab(FieldScreen screen);

    FieldScreenTab addTestEnvironmentsField(FieldScreenTab tab);

    /**
     * The screen scheme the project's issue type screen scheme gives the issue type.
     */
    Optional<FieldScreenScheme> getEffectiveSchemeForType(@Nonnull Project project, @Nonnull IssueTypeScreenScheme scheme,
                                                          @Nonnull IssueType type);

    void addRequirementFieldsToDefaultScreen();

    void setupProjectScreens(Project project);

    /**
     * Whether the field is on the create screen of the project's Test Executions.
     */
    boolean isFieldOnExecutionScreen(Project project, String customFieldId);

    Collection<FieldScreen> getScreensForProject(Project project);

    void removeScreens(Collection<FieldScreen> screens);

    Collection<FieldScreenScheme> getSchemesForProject(Project project);

    void removeSchemes(Collection<FieldScreenScheme> schemes);

    /**
     * Detaches the project's issue type screen schemes from it and removes them.
     */
    void removeProjectSchemes(Project project);

    void destroy() throws RemoveException;

    void stop() throws RemoveException;

    void close() throws RemoveException;

    void shutdown() throws RemoveException;

    /**
     * This and the add, find, get and remove defaults below only delegate. Implement the abstract
     * method; overriding an alias changes only the callers of that name.
     */
    default void addTestScreenScheme(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        createTestScreensForProject(project, scheme);
    }

    default void addPreconditionScreenScheme(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        createPreConditionScreensForProject(project, scheme);
    }

    default void addTestSetScreenScheme(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        createTestSetScreensForProject(project, scheme);
    }

    default void addTestExecutionScreenScheme(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        createTestExecutionScreensForProject(project, scheme);
    }

    default void addTestPlanScreenScheme(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        createTestPlanScreensForProject(project, scheme);
    }

    default void addSubTestExecutionScreenScheme(Project project, IssueTypeScreenScheme scheme) throws CreateException {
        createSubTaskTestExecutionScreensForProject(project, scheme);
    }

    /**
     * Singular alias of addTestEnvironmentsField.
     */
    default FieldScreenTab addTestEnvironmentField(FieldScreenTab tab) {
        return addTestEnvironmentsField(tab);
    }

    default Optional<FieldScreenScheme> findFieldScreenScheme(Project project, IssueTypeScreenScheme scheme, IssueType type) {
        return getEffectiveSchemeForType(project, scheme, type);
    }

    default Collection<FieldScreenScheme> getFieldScreenSchemes(Project project) {
        return getSchemesForProject(project);
    }

    /**
     * Delegates to removeProjectSchemes, which both detaches the schemes and removes them.
     */
    default void removeFieldScreenSchemeAssociations(Project project) {
        removeProjectSchemes(project);
    }

    default void removeFieldScreenSchemes(Collection<FieldScreenScheme> schemes) {
        removeSchemes(schemes);
    }

    default void removeFieldScreens(Collection<FieldScreen> screens) {
        removeScreens(screens);
    }

    /**
     * The argument is passed on as a custom field id, and only the create screen of Test
     * Executions is checked, whatever the name suggests.
     */
    default boolean isFieldInCreateScreen(Project project, String fieldName) {
        return isFieldOnExecutionScreen(project, fieldName);
    }
}
