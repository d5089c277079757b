package com.soldara.raven.beans;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.rest.api.beans.testrun.RankedType;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.BeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class TestExampleStepBean implements RankedType {
    private int id;
    private int rank;
    private String type;
    private String keyword;
    private String name;
    private String status;
    private String statusColor;
    private String duration;
    private String error;
    /**
     * Starts empty and is not filled by either constructor. getAttachments returns this same list,
     * so additions to it go straight into the bean.
     */
    private List<AttachmentBean> attachments = new ArrayList<>();

    public TestExampleStepBean() {
    }

    public TestExampleStepBean(TestExampleStep step, TestRunStatus status) {
        this.id = step.getID();
        this.rank = step.getRank();
        this.type = step.getType();
        this.keyword = step.getKeyword();
        this.name = step.getName();
        this.status = status.getName();
        this.statusColor = status.getColor();
        // Duration is kept as a formatted string, not as a number.
        this.duration = BeanUtils.toFormattedMilliseconds(step.getDuration());
        this.error = step.getLogError();
    }

    public static List<TestExampleStepBean> create(TestExampleStep[] steps) {
        // Looked up once per call, not once per step.
        TestStatusManager statusManager = ComponentAccessor.getOSGiComponentInstanceOfType(TestStatusManager.class);
        return Arrays.stream(steps)
                .map(step -> new TestExampleStepBean(step,
                        Optional.ofNullable(statusManager.findStatus(step.getStatus())).orElse(NativeTestRunStatus.TODO)))
                .collect(Collectors.toList());
    }

    public int getId() {
        return id;
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public String getType() {
        return type;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getDuration() {
        return duration;
    }

    public String getError() {
        return error;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }
}
