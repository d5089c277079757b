/*
 * Turns a stored TestExampleResult into a JAXB-serializable view of one example row. create
 * resolves the stored status through the TestStatusManager OSGi component. The private constructor
 * then copies id and rank, parses the row's JSON into values, copies the status name, id and
 * description, formats the duration, and splits the converted steps into hooks, backgrounds and
 * scenario steps. getAllScenarioSteps and getAllScenarioStepsIds rejoin those three lists in a
 * fixed order.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.CucumberModel;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.util.BeanUtils;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "example")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExampleResultBean {

    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private Integer rank;

    @XmlElement(name = "values")
    private List<String> values;

    @XmlElement(name = "status")
    private String status;

    @XmlElement(name = "statusId")
    private int statusId;

    @XmlElement(name = "statusDescription")
    private String statusDescription;

    @XmlElement(name = "duration")
    private String duration;

    @XmlElement(name = "backgrounds")
    private List<TestExampleStepBean> backgrounds;

    @XmlElement(name = "hooks")
    private List<TestExampleStepBean> hooks;

    @XmlElement(name = "steps")
    private List<TestExampleStepBean> steps;

    public static TestExampleResultBean create(TestExampleResult example) {
        // falls back to TODO when the stored status is not known to the status manager
        Optional<TestRunStatus> statusOpt = Optional.ofNullable(ComponentAccessor
                .getOSGiComponentInstanceOfType(TestStatusManager.class)
                .findStatus(example.getStatus()));
        return new TestExampleResultBean(example, statusOpt.orElse(NativeTestRunStatus.TODO));
    }

    /**
     * Starts with empty step lists so getAllScenarioSteps works on an instance JAXB created; the
     * other fields stay null, and statusId stays 0.
     */
    public TestExampleResultBean() {
        this.steps = Lists.newArrayList();
        this.hooks = Lists.newArrayList();
        this.backgrounds = Lists.newArrayList();
    }
    private TestExampleResultBean(TestExampleResult example, TestRunStatus testRunStatus) {
        this.id = example.getID();
        this.rank = example.getTestExampleRank();
        // The row is stored as a JSON array string, and Gson parses it into a list of strings, so
        // '["red","3"]' becomes ["red", "3"]; a null row gives null values.
        this.values = new Gson().fromJson(example.getTestExampleRow(), new TypeToken<List<String>>() {
        }.getType());
        this.status = testRunStatus.getName();
        this.statusId = testRunStatus.getId();
        this.statusDescription = testRunStatus.getDescription();
        this.duration = BeanUtils.toFormattedMilliseconds(example.getDuration());

        // TestExampleStepBean.create converts the whole step list in one call; orElse only matters
        // if that conversion returns null.
        Optional<List<TestExampleStepBean>> steps = Optional.of(example.getTestExampleSteps())
                .map(TestExampleStepBean::create);
        List<TestExampleStepBean> list = steps.orElse(Lists.newArrayList());

        // Hooks, backgrounds and scenario steps are kept in separate lists here and are only
        // rejoined by getAllScenarioSteps.
        this.hooks = BeanUtils.collect(list, CucumberModel.ElementType.hook);
        this.backgrounds = BeanUtils.collect(list, CucumberModel.ElementType.background);
        this.steps = BeanUtils.collect(list, CucumberModel.ElementType.scenario);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public List<TestExampleStepBean> getSteps() {
        return steps;
    }

    public List<TestExampleStepBean> getBackgrounds() {
        return backgrounds;
    }

    public List<TestExampleStepBean> getHooks() {
        return hooks;
    }

    /**
     * Order is hooks, then backgrounds, then scenario steps; with 1 hook, 2 backgrounds and 3
     * steps the result has 6 entries and the hook comes first. Guava's builder throws
     * NullPointerException on a null list or a null element.
     */
    public ImmutableCollection<TestExampleStepBean> getAllScenarioSteps() {
        ImmutableList.Builder<TestExampleStepBean> builder = new ImmutableList.Builder<>();
        builder.addAll(hooks);
        builder.addAll(backgrounds);
        builder.addAll(steps);
        return builder.build();
    }

    /**
     * Ids follow the same order as getAllScenarioSteps, collected into a new list.
     */
    public Collection<Integer> getAllScenarioStepsIds() {
        return getAllScenarioSteps().stream().map(TestExampleStepBean::getId).collect(Collectors.toList());
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }
}
