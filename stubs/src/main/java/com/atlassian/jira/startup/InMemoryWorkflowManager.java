// Stand-in for the Jira host: the one workflow of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Every project and issue type uses the default workflow {@value #DEFAULT_WORKFLOW}, made from the statuses the
 * constants manager holds at the time it is asked for: one step per status (named after it, linked to it by the
 * step's meta attribute {@value #STATUS_ID}) and, from every step, one transition to each other status, named
 * after the status it leads to. The transition to the n-th status (counting from 0) has the id 11 + 10 n in every
 * step. Validators added to a transition (as an administrator adds a workflow validator module to it) are called,
 * in the order added, before the transition moves an issue.
 */
public class InMemoryWorkflowManager implements WorkflowManager {

    /** The key under which a validator finds the issue as it was before the transition. */
    public static final String ORIGINAL_ISSUE = "originalissueobject";

    public static final String DEFAULT_WORKFLOW = "jira";
    public static final String STATUS_ID = "jira.status.id";

    private final ConstantsManager constantsManager;
    private final Map<Integer, Map<Validator, Map<String, Object>>> validators = new HashMap<>();

    public InMemoryWorkflowManager(ConstantsManager constantsManager) {
        this.constantsManager = constantsManager;
    }

    @Override
    public JiraWorkflow getWorkflow(Issue issue) {
        return defaultWorkflow();
    }

    @Override
    public JiraWorkflow getWorkflow(String name) {
        return DEFAULT_WORKFLOW.equals(name) ? defaultWorkflow() : null;
    }

    @Override
    public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        return defaultWorkflow();
    }

    /**
     * The status the transition with the id leads to from the issue's status; null when that status has no such
     * transition.
     */
    @Override
    public String getNextStatusIdForAction(Issue issue, int actionId) {
        DefaultWorkflow workflow = defaultWorkflow();
        StepDescriptor step = workflow.getLinkedStep(issue.getStatusId());
        ActionDescriptor action = step == null ? null : step.getAction(actionId);
        if (action == null || action.getUnconditionalResult() == null) {
            return null;
        }
        return workflow.getStatusId(action.getUnconditionalResult().getStep());
    }

    /** Adds the validator, with its arguments, to the transition of the id. */
    public synchronized void addValidator(int actionId, Validator validator, Map<String, Object> args) {
        validators.computeIfAbsent(actionId, id -> new LinkedHashMap<>()).put(validator, args);
    }

    /**
     * Calls the validators of the transition for the issue, as the workflow does before it moves it; the first that
     * refuses ends the check.
     */
    public void validate(Issue issue, int actionId) throws InvalidInputException, WorkflowException {
        Map<Validator, Map<String, Object>> ofAction;
        synchronized (this) {
            ofAction = new LinkedHashMap<>(validators.getOrDefault(actionId, Collections.emptyMap()));
        }
        for (Map.Entry<Validator, Map<String, Object>> validator : ofAction.entrySet()) {
            Map<String, Object> transientVars = new HashMap<>();
            transientVars.put("issue", issue);
            // The issue itself is passed as the original issue, so a validator comparing the two
            // sees no change; Jira passes the issue as it was before the transition's edits.
            transientVars.put(ORIGINAL_ISSUE, issue);
            transientVars.put("actionId", actionId);
            // The property set is null here, unlike OSWorkflow, which hands a validator the
            // workflow entry's property set.
            validator.getKey().validate(transientVars, new HashMap<>(validator.getValue()), null);
        }
    }

    private DefaultWorkflow defaultWorkflow() {
        return new DefaultWorkflow(new ArrayList<>(constantsManager.getStatuses()));
    }

    private static final class DefaultWorkflow implements JiraWorkflow {

        private final List<Status> statuses;
        private final List<StepDescriptor> steps = new ArrayList<>();

        @SuppressWarnings("unchecked")
        private DefaultWorkflow(List<Status> statuses) {
            this.statuses = statuses;
            for (int i = 0; i < statuses.size(); i++) {
                StepDescriptor step = new StepDescriptor();
                step.setId(i + 1);
                step.setName(statuses.get(i).getName());
                step.getMetaAttributes().put(STATUS_ID, statuses.get(i).getId());
                for (int target = 0; target < statuses.size(); target++) {
                    if (target != i) {
                        ResultDescriptor result = new ResultDescriptor();
                        result.setStep(target + 1);
                        result.setOldStatus("Finished");
                        ActionDescriptor action = new ActionDescriptor();
                        action.setId(11 + 10 * target);
                        action.setName(statuses.get(target).getName());
                        action.setUnconditionalResult(result);
                        action.setParent(step);
                        result.setParent(action);
                        step.getActions().add(action);
                    }
                }
                steps.add(step);
            }
        }

        @Override
        public List<Status> getLinkedStatusObjects() {
            return Collections.unmodifiableList(statuses);
        }

        @Override
        public StepDescriptor getLinkedStep(Status status) {
            return status == null ? null : getLinkedStep(status.getId());
        }

        private StepDescriptor getLinkedStep(String statusId) {
            return steps.stream().filter(step -> Objects.equals(statusId, step.getMetaAttributes().get(STATUS_ID)))
                    .findFirst().orElse(null);
        }

        private String getStatusId(int stepId) {
            return stepId >= 1 && stepId <= statuses.size() ? statuses.get(stepId - 1).getId() : null;
        }
    }
}
