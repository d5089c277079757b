/*
 * Converts a stored test example result into an XML/JSON bean for the REST API. The static
 * factories look up the result's status through the OSGi TestStatusManager. The private
 * constructor then copies the id and rank, parses the JSON row into values, formats the duration,
 * and sorts the converted step beans into hooks, backgrounds and scenario steps. The public
 * no-argument constructor starts hooks and backgrounds as empty lists, while steps starts empty at
 * its declaration.
 */
package com.soldara.raven.rest.api.beans.testrun;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

@XmlRootElement (name = "example")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestExampleResultBean {

	@XmlAttribute private Integer id;
	@XmlAttribute private Integer rank;
	// Cells of one example row, parsed from a JSON array of strings held in the stored result.
	@XmlElement(name = "values") private List<String> values;
	@XmlElement(name = "status") private String status;
	@XmlElement(name = "statusDescription") private String statusDescription;
	@XmlElement(name = "duration") private String duration;
	@XmlElement(name = "backgrounds") private List<TestExampleStepBean> backgrounds;
	@XmlElement(name = "hooks") private List<TestExampleStepBean> hooks;
	@XmlElement(name = "steps") private List<TestExampleStepBean> steps = Lists.newArrayList();

	public static TestExampleResultBean create(@Nonnull TestExampleResult result) {
		return create(result, false);
	}

	// Passing true for withoutDescription leaves statusDescription null, so only the status name
	// is set.
	public static TestExampleResultBean create(@Nonnull TestExampleResult result, boolean withoutDescription) {
		TestStatusManager testStatusManager = ComponentAccessor
				.getOSGiComponentInstanceOfType(TestStatusManager.class);
		Optional<TestRunStatus> testStatusOpt = Optional.ofNullable(testStatusManager.findStatus(result.getStatus()));

		// unknown statuses fall back to TODO
		return testStatusOpt
				.map(status -> new TestExampleResultBean(result, status, withoutDescription))
				.orElse(new TestExampleResultBean(result, NativeTestRunStatus.TODO, withoutDescription));
	}

	public TestExampleResultBean(){
		this.hooks = Lists.newArrayList();
		this.backgrounds = Lists.newArrayList();
	}

	private TestExampleResultBean(TestExampleResult result, TestRunStatus status, boolean withoutDescription)
	{
		// Chaining to the no-argument constructor first gives hooks and backgrounds non-null lists
		// before they are reassigned below.
		this();
		this.id = result.getID();
		this.rank = result.getTestExampleRank();
		// The TypeToken keeps the generic List<String> type for Gson, so a row text of ["a","b"]
		// yields the values a and b.
		this.values = new Gson().fromJson(result.getTestExampleRow(), new TypeToken<List<String>>(){}.getType());
		this.status = status.getName();
		this.duration = BeanUtils.toFormattedMilliseconds(result.getDuration());
		if (!withoutDescription) {
			this.statusDescription = status.getDescription();
		}

		// Optional.of throws NullPointerException if the result returns null steps, so orElse
		// supplies an empty list only when TestExampleStepBean.create itself returns null.
		List<TestExampleStepBean> testExampleSteps = Optional.of(result.getTestExampleSteps())
				.map(TestExampleStepBean::create)
				.orElse(Lists.newArrayList());

		// The same converted list is filtered three times, once for each element type: hook,
		// background and scenario.
		this.hooks = BeanUtils.collect(testExampleSteps, CucumberModel.ElementType.hook);
		this.backgrounds = BeanUtils.collect(testExampleSteps, CucumberModel.ElementType.background);
		this.steps = BeanUtils.collect(testExampleSteps, CucumberModel.ElementType.scenario);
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
		return this.statusDescription;
	}

	public void setStatusDescription(String description) {
		this.statusDescription = description;
	}

	public List<TestExampleStepBean> getSteps() {
		return this.steps;
	}

	// Backgrounds, hooks and steps have no setters, so outside JAXB field access they are filled
	// only by the constructors.
	public List<TestExampleStepBean> getBackgrounds() {
		return backgrounds;
	}

	public List<TestExampleStepBean> getHooks() {
		return hooks;
	}

	// Holds the text produced by BeanUtils.toFormattedMilliseconds from the stored duration, not a
	// raw number.
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
