/*
 * Converts the execution status bar bean to and from JSON with Gson, wraps it for the REST field
 * representation and gives it a text form. prepareBean attaches stringifyBar to a bean, and
 * stringifyBar writes one entry for each status the status manager knows, in the manager's order.
 * It uses the bean's count and percentage where the bean has that status and zeros otherwise.
 * statusesToString, by contrast, lists only the statuses the bean holds, using their own toString.
 */
package com.soldara.raven.customfield.service.impl;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.google.gson.Gson;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.customfield.service.ExecStatusBarCFHelper;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.MathUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ExecStatusBarCFHelperImpl implements ExecStatusBarCFHelper {
    private final TestStatusManager statusManager;

    public ExecStatusBarCFHelperImpl(TestStatusManager statusManager) {
        this.statusManager = statusManager;
    }

    @Override
    public ExecStatusBarBean prepareBean(@Nullable ExecStatusBarBean bean) {
        // A null bean is replaced by the shared EMPTY bean, which gets no stringify function here;
        // any other bean is changed in place and returned.
        if (bean == null) {
            return ExecStatusBarBean.EMPTY;
        }

        bean.setStringify(this::stringifyBar);
        return bean;
    }

    @Override
    public String toJson(ExecStatusBarBean bean) {
        final Gson gson = new Gson();
        // A null bean gives null, not the JSON text null.
        return Optional.ofNullable(bean)
                .map(gson::toJson)
                .orElse(null);
    }

    @Override
    public ExecStatusBarBean fromJson(String json) throws FieldValidationException {
        // Null input gives a null bean; a parsed bean does not pass through prepareBean, so it has
        // no stringify function until a caller adds one.
        return Optional.ofNullable(json)
                .map(it -> new Gson().fromJson(it, ExecStatusBarBean.class))
                .orElse(null);
    }

    @Override
    public FieldJsonRepresentation toFieldJsonRepresentation(ExecStatusBarBean bean) {
        return new FieldJsonRepresentation(new JsonData(bean));
    }

    @Override
    public JsonType buildJsonType(String key, CustomField field) {
        // The field is described as a custom JSON type of "any", tied to the field's numeric id.
        return JsonTypeBuilder.custom("any", key, field.getIdAsLong());
    }

    @Override
    public String statusesToString(ExecStatusBarBean bean) {
        return bean.getStatuses()
                .stream()
                .map(TestExecStatusBean::toString)
                .collect(Collectors.joining(", "));
    }

    private String stringifyBar(ExecStatusBarBean bean) {
        final List<TestRunStatus> statuses = statusManager.getAllStatuses();
        // Beans are indexed by status id for lookup; two beans with the same id make toMap throw
        // IllegalStateException.
        final Map<Integer, TestExecStatusBean> beans = bean.getStatuses()
                .stream()
                .collect(Collectors.toMap(TestRunStatusBean::getId, it -> it));

        // Statuses present in the bean but unknown to the manager are left out of the text.
        return statuses.stream()
                .map(status -> formatStatusLine(status, beans))
                .collect(Collectors.joining(", "));
    }

    private String formatStatusLine(TestRunStatus status, Map<Integer, TestExecStatusBean> beans) {
        if (beans.containsKey(status.getId())) {
            final TestExecStatusBean bean = beans.get(status.getId());
            // When the bean holds the status, the bean's own name is used rather than the status's
            // name.
            return formatStatusEntry(bean.getName(), bean.getStatusCount(), bean.getStatusPercent());
        }
        return formatStatusEntry(status.getName(), 0L, 0.0);
    }

    private String formatStatusEntry(String name, long count, double percent) {
        // For example, name PASS with count 3 gives "PASS : 3(", then the percent rounded by
        // MathUtil to two places, then "%)".
        return name + " : " + count + "(" + MathUtil.round(percent, 2) + "%)";
    }
}
