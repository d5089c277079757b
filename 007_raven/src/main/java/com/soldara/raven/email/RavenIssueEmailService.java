package com.soldara.raven.email;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.email.item.EmailChangeItem;
import com.soldara.raven.email.model.StepChange;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Emails about changes of a Test or Pre-Condition: its fields and its steps.
 */
@RavenComponent
public interface RavenIssueEmailService {

    void sendPreconditionEmail(EmailEventType emailEventType, @Nullable String changeName, @Nullable String beforeValue,
                               @Nullable String afterValue, Issue issue);

    void sendPreconditionEmailAs(EmailEventType emailEventType, @Nullable String changeName, @Nullable String beforeValue,
                                 @Nullable String afterValue, Issue issue, ApplicationUser user);

    void sendStepChangeEmail(String changeName, List<StepChange> steps, Issue issue);

    void sendStepEditEmail(List<StepChange> steps, Issue issue);

    void sendStepCreateEmail(List<StepChange> step, Issue issue);

    void sendStepDeleteEmail(List<StepChange> step, Issue issue);

    void sendStepCloneEmail(List<StepChange> step, Issue issue);

    void sendStepsUpdatedEmail(List<String> oldStep, List<String> newStep, Issue issue);

    void sendStepsCreatedEmail(List<String> stepList, Issue issue);

    void sendStepMoveEmail(Issue issue, int oldPosition, int newPosition);

    void sendDataChangeEmail(EmailEventType emailEventType, String changeName, List<Pair<String, String>> preconditionChanges,
                             List<Pair<String, String>> dataChanges, List<Pair<String, String>> resultChanges, Issue issue);

    /**
     * Publishes the update event and sends the email when the value really changed.
     */
    void onPreconditionUpdated(@Nullable String changeName, @Nullable String beforeValue, @Nullable String afterValue,
                               @Nullable Issue issue);

    void onPreconditionUpdatedBy(ApplicationUser user, String changeName, String beforeValue, String afterValue, Issue issue);

    /**
     * This and notifyFieldChanged are aliases of onPreconditionUpdated with the same arguments.
     */
    default void notifyFieldChange(String changeName, String beforeValue, String afterValue, Issue issue) {
        onPreconditionUpdated(changeName, beforeValue, afterValue, issue);
    }

    default void notifyFieldChanged(String changeName, String beforeValue, String afterValue, Issue issue) {
        onPreconditionUpdated(changeName, beforeValue, afterValue, issue);
    }

    /**
     * Alias of onPreconditionUpdatedBy, sending as the given user.
     */
    default void sendFieldChangeNotification(ApplicationUser user, String changeName, String beforeValue,
                                             String afterValue, Issue issue) {
        onPreconditionUpdatedBy(user, changeName, beforeValue, afterValue, issue);
    }

    /**
     * Goes straight to sendPreconditionEmail, not through onPreconditionUpdated.
     */
    default void sendEmail(EmailEventType emailEventType, String changeName, String beforeValue, String afterValue,
                           Issue issue) {
        sendPreconditionEmail(emailEventType, changeName, beforeValue, afterValue, issue);
    }

    /**
     * The copy is needed because a List<EmailChangeItem> is not a List<StepChange> in Java
     * generics. Added steps use the clone email.
     */
    default void sendStepAddedEmail(List<EmailChangeItem> items, Issue issue) {
        sendStepCloneEmail(new ArrayList<>(items), issue);
    }

    /**
     * A created step uses the create email.
     */
    default void sendStepCreatedEmail(List<EmailChangeItem> items, Issue issue) {
        sendStepCreateEmail(new ArrayList<>(items), issue);
    }

    /**
     * A removed step uses the delete email.
     */
    default void sendStepRemovedEmail(List<EmailChangeItem> items, Issue issue) {
        sendStepDeleteEmail(new ArrayList<>(items), issue);
    }

    /**
     * An updated step uses the edit email.
     */
    default void sendStepUpdatedEmail(List<EmailChangeItem> items, Issue issue) {
        sendStepEditEmail(new ArrayList<>(items), issue);
    }

    default void sendStepMovedEmail(Issue issue, int oldPosition, int newPosition) {
        sendStepMoveEmail(issue, oldPosition, newPosition);
    }

    /**
     * Argument order flips here: this alias takes the new steps first, while sendStepsUpdatedEmail
     * takes the old steps first.
     */
    default void sendStepsChangedEmail(List<String> newSteps, List<String> oldSteps, Issue issue) {
        sendStepsUpdatedEmail(oldSteps, newSteps, issue);
    }

    /**
     * Alias of sendStepsCreatedEmail.
     */
    default void sendStepsSavedEmail(List<String> steps, Issue issue) {
        sendStepsCreatedEmail(steps, issue);
    }
}
