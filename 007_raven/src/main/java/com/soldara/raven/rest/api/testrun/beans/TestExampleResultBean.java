package com.soldara.raven.rest.api.testrun.beans;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestExampleStepBean;
import com.soldara.raven.model.CucumberModel;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.BeanUtils;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "example")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestExampleResultBean {

    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private Integer rank;

    @XmlElement(name = "values")
    private List<String> values;

    @XmlElement(name = "status")
    private String status;

    @XmlElement(name = "statusDescription")
    private String statusDescription;

    @XmlElement(name = "duration")
    private String duration;

    @XmlElement(name = "backgrounds")
    private List<TestExampleStepBean> backgrounds;

    @XmlElement(name = "hooks")
    private List<TestExampleStepBean> hooks;

    /**
     * Steps are initialised here and hooks and backgrounds in the no-arg constructor, so all three
     * lists are non-null on a fresh bean.
     */
    @XmlElement(name = "steps")
    private List<TestExampleStepBean> steps = Lists.newArrayList();

    /**
     * Same as create with omitDescription false, so the status description is included.
     */
    public static TestExampleResultBean create(@Nonnull TestExampleResult exampleResult) {
            return create(exampleResult, false);
    }

    public static TestExampleResultBean create(@Nonnull TestExampleResult exampleResult, boolean omitDescription) {
        TestStatusManager testStatusManager =
                ComponentAccessor.getOSGiComponentInstanceOfType(TestStatusManager.class);

        return Optional.ofNullable(testStatusManager.findStatus(exampleResult.getStatus()))
                .map(testStatus -> new TestExampleResultBean(exampleResult, testStatus, omitDescription))
                .orElse(new TestExampleResultBean(exampleResult, NativeTestRunStatus.TODO, omitDescription));
    }

    public TestExampleResultBean() {
        hooks = Lists.newArrayList();
        backgrounds = Lists.newArrayList();
    }

    private TestExampleResultBean(TestExampleResult exampleResult, TestRunStatus status, boolean omitDescription) {
        // Runs the no-arg constructor first so hooks and backgrounds start as empty lists. The
        // step split below then replaces them.
        this();

        this.id = exampleResult.getID();
        this.rank = exampleResult.getTestExampleRank();
        // the example row is stored as a JSON array of values
        this.values = new Gson().fromJson(exampleResult.getTestExampleRow(), new TypeToken<List<String>>() {}.getType());
        // Only the status name is stored, not its id, so readers of this bean see names.
        this.status = status.getName();
        this.duration = BeanUtils.toFormattedMilliseconds(exampleResult.getDuration());

        // When omitDescription is true, statusDescription stays null.
        if (!omitDescription) {
            this.statusDescription = status.getDescription();
        }

        // getTestExampleSteps must not return null, because Optional.of throws on null. The
        // empty-list fallback applies only when TestExampleStepBean.create yields null.
        final List<TestExampleStepBean> allSteps = Optional.of(exampleResult.getTestExampleSteps()).map(TestExampleStepBean::create)
                .orElse(Lists.newArrayList());
        // All three lists are drawn from the same allSteps and selected by element type: hook,
        // background and scenario respectively.
        this.hooks = BeanUtils.collect(allSteps, CucumberModel.ElementType.hook);
        this.backgrounds = BeanUtils.collect(allSteps, CucumberModel.ElementType.background);
        this.steps = BeanUtils.collect(allSteps, CucumberModel.ElementType.scenario);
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

    /**
     * Steps, backgrounds and hooks have no setters, and with FIELD access JAXB writes those fields
     * directly.
     */
    public List<TestExampleStepBean> getSteps() {
        return steps;
    }

    public List<TestExampleStepBean> getBackgrounds() {
        return backgrounds;
    }

    public List<TestExampleStepBean> getHooks() {
        return hooks;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
