/*
 * Turns one recorded test run activity entry into a single display sentence for document
 * templates. The action name is mapped to a TestRunActivityType. Every handled case then starts
 * with the user's display name and a space, followed by localized text from the I18nHelper and,
 * for several types, old or new values from the first activity item or the current step name.
 * Cases that read items.get(0) require a non-empty item list, while UPDATE_CUSTOM_FIELD walks all
 * items. Types without a case produce an empty string.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.beans.TestRunActivityItemBean;

import java.util.List;

public abstract class TestRunActivityAction {

    /**
     * This separator goes between the display name and each following text or value part; no
     * trailing space is added after the last part.
     */
    private static final char CONST_SPACE = ' ';

    /**
     * converts a test run activity action in a decent template presentation
     *
     * @param displayName the user's display name
     * @param action the activity action
     * @param items the actions activity
     * @param i18nHelper the I18nHelper
     * @param currentStepName the current step name
     * @return the action's human-readable representation
     */
    public static String convertAction(String displayName, String action, List<TestRunActivityItemBean> items, I18nHelper i18nHelper, String currentStepName) {
        // valueOf needs the exact enum constant name: an unknown action throws
        // IllegalArgumentException and a null one throws NullPointerException before anything is
        // built.
        TestRunActivityType type = TestRunActivityType.valueOf(action);
        StringBuilder builder = new StringBuilder();
        // Each case builds and returns its own string, so there is no fall-through between cases.
        switch (type) {
            // This case and the other fixed-summary cases (reset, merge, comment, add attachment,
            // import, custom field added or removed) ignore items and currentStepName, so an empty
            // item list is fine for them.
            case START_EXEC:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.start-exec.summary"));
                return builder.toString();
            case RESET_EXEC:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.reset-exec.summary"));
                return builder.toString();
            case MERGE_EXEC:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.merge-exec.summary"));
                return builder.toString();
            // Only the first item is read even if more exist; with old value PASS and new value
            // FAIL the result is '<name> <part1> PASS <part2> FAIL'.
            case CHANGE_STATUS:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.change-status.summary.part1"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getOldValue())
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.change-status.summary.part2"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getNewValue());
                return builder.toString();
            case CHANGE_COMMENT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.change-comment.summary"));
                return builder.toString();
            // The defect value is passed as a message argument, not appended, so its position
            // depends on the localized text; the same holds for the other getText calls with
            // arguments below.
            case ADD_DEFECT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.add-defect.summary", items.get(0).getNewValue()));
                return builder.toString();
            // Removal reads the old value of the first item rather than the new one.
            case REMOVE_DEFECT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.remove-defect.summary", items.get(0).getOldValue()));
                return builder.toString();
            case ADD_ATTACHMENT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.add-attachment.summary"));
                return builder.toString();
            case REMOVE_ATTACHMENT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.remove-attachment.summary", items.get(0).getOldValue()));
                return builder.toString();
            // This case needs only currentStepName, not items.
            case ADD_STEP_ATTACHMENT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.add-step-attachment.summary", currentStepName));
                return builder.toString();
            // Two arguments are passed in order: the removed attachment's old value, then the step
            // name.
            case REMOVE_STEP_ATTACHMENT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.remove-step-attachment.summary", items.get(0).getOldValue(), currentStepName));
                return builder.toString();
            case EDIT_TEST_STEP_RESULT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.edit-step-result.summary", currentStepName));
                return builder.toString();
            // The step name goes into part1 as an argument, then the old and new values are
            // appended around the shared 'to' text.
            case EDIT_TEST_EXAMPLE_RESULT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.change-example-status.summary.part1", currentStepName))
                        .append(CONST_SPACE)
                        .append(items.get(0).getOldValue())
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.common.to"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getNewValue());
                return builder.toString();
            case IMPORT_TEST_RUN_RESULT:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("template.execution.label.import-external"));
                return builder.toString();
            // Only the new requirement status is shown; the old value is not read.
            case CHANGE_REQUIREMENT_STATUS:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.change-requirement-status.summary"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getNewValue());
                return builder.toString();
            case CHANGE_ASSIGNEE:
                builder.append(displayName)
                        .append(CONST_SPACE);
                // A null new value selects the test execution wording instead of a user name.
                if (items.get(0).getNewValue() == null) {
                    builder.append(i18nHelper.getText("execute-test-action.activity.assignee.test-execution"));
                } else if ("\\u241Eunassigned\\u241E".equals(items.get(0).getNewValue())) {
                    builder.append(i18nHelper.getText("execute-test-action.activity.assignee.unassigned"));
                } else {
                    builder.append(i18nHelper.getText("execute-test-action.activity.assignee.user"))
                            .append(CONST_SPACE)
                            .append(items.get(0).getNewValue());
                }
                return builder.toString();
            // Dates are appended exactly as stored in the item values, with no formatting here;
            // the start date case below has the same shape.
            case EDIT_FINISH_DATE:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.edit-date-finishedon-from"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getOldValue())
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.common.to"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getNewValue());
                return builder.toString();
            case EDIT_START_DATE:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.edit-date-startedon-from"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getOldValue())
                        .append(CONST_SPACE).append(i18nHelper.getText("execute-test-action.activity.common.to"))
                        .append(CONST_SPACE)
                        .append(items.get(0).getNewValue());
                return builder.toString();
            case UPDATE_CUSTOM_FIELD:
                builder.append(displayName).append(CONST_SPACE);
                // Items are appended in list order, and a null old or new value prints the
                // localized empty text; an item F1 going from a to null yields '<name> F1
                // <updated> a <to> <empty>'. An empty list yields only the name and a trailing
                // space.
                items.forEach(item -> {
                    builder.append(item.getField())
                            .append(CONST_SPACE).append(i18nHelper.getText("execute-test-action.activity.update.custom-field"));
                    if (item.getOldValue() != null) {
                        builder.append(CONST_SPACE).append(item.getOldValue());
                    } else {
                        builder.append(CONST_SPACE).append(i18nHelper.getText("execute-test-action.activity.common.empty"));
                    }
                    builder.append(CONST_SPACE).append(i18nHelper.getText("execute-test-action.activity.common.to"));

                    if (item.getNewValue() != null) {
                        builder.append(CONST_SPACE).append(item.getNewValue());
                    } else {
                        builder.append(CONST_SPACE).append(i18nHelper.getText("execute-test-action.activity.common.empty"));
                    }
                });
                return builder.toString();
            case ADDED_CUSTOM_FIELD:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.added.custom-field"));
                return builder.toString();
            case REMOVED_CUSTOM_FIELD:
                builder.append(displayName)
                        .append(CONST_SPACE)
                        .append(i18nHelper.getText("execute-test-action.activity.removed.custom-field"));
                return builder.toString();
            // Enum constants without a case here render as an empty string instead of failing.
            default:
                return "";
        }
    }
}
