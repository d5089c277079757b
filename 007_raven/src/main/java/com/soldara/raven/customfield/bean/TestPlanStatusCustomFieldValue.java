/*
 * Holds a test plan's per-test status list keyed by the plan's issue id, readable as JSON through
 * Gson and as XML through JAXB under the testExecStatus root. Both constructors install the
 * default toString trait, which renders the object as JSON, so toString output can be read back by
 * fromJson. The second constructor also copies the list it is given. The trait field is transient,
 * so neither Gson nor JAXB writes it.
 */
package com.soldara.raven.customfield.bean;

import com.google.gson.Gson;
import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@DoNotObfuscate
@XmlRootElement(name = "testExecStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlanStatusCustomFieldValue {

	/**
	 * Shared by every instance; Gson instances are thread-safe, so concurrent toString and
	 * fromJson calls can use it.
	 */
	private static final Gson GSON = new Gson();

	public static final TestPlanStatusCustomFieldValue empty(Long issueId) {
		return new TestPlanStatusCustomFieldValue(issueId, Collections.emptyList());
	}

	/**
	 * Any parse failure, such as malformed JSON, yields an empty value with a null issue id
	 * instead of an exception. Gson uses the no-argument constructor, so a parsed value still has
	 * the default trait and, when the JSON has no tests entry, an empty list.
	 */
	public static final TestPlanStatusCustomFieldValue fromJson(String json) {
		try {
			return GSON.fromJson(json, TestPlanStatusCustomFieldValue.class);
		} catch (Exception e) {
			return empty(null);
		}
	}

	private static final Function<TestPlanStatusCustomFieldValue, String> DEFAULT_TO_STRING_TRAIT = v -> GSON.toJson(v);

	// ----------------------------------------------------------------
	// Transient Members
	// ----------------------------------------------------------------

	private transient Function<TestPlanStatusCustomFieldValue, String> toStringTrait = null;

	// ----------------------------------------------------------------
	// Persistent Members
	// ----------------------------------------------------------------

	@XmlElement(name = "issueId")
	private Long issueId;

	@XmlElement(name = "tests")
	private List<TestStatusCustomFieldValue> testStatuses;

	public TestPlanStatusCustomFieldValue() {
		this.testStatuses = new ArrayList<TestStatusCustomFieldValue>();

		// traits
		this.toStringTrait = DEFAULT_TO_STRING_TRAIT;
	}

	public TestPlanStatusCustomFieldValue(Long issueId, List<TestStatusCustomFieldValue> testStatuses) {
		this.issueId = issueId;
		// Copied so that later changes to the caller's list do not reach this value;
		// setTestStatuses, by contrast, stores the reference it is given.
		this.testStatuses = new ArrayList<TestStatusCustomFieldValue>(testStatuses);

		// traits
		this.toStringTrait = DEFAULT_TO_STRING_TRAIT;
	}

	// getters and setters

	public Long getIssueId() {
		return issueId;
	}

	public void setIssueId(Long issueId) {
		this.issueId = issueId;
	}

	public List<TestStatusCustomFieldValue> getTestStatuses() {
		return testStatuses;
	}

	public void setTestStatuses(List<TestStatusCustomFieldValue> testStatuses) {
		this.testStatuses = testStatuses;
	}

	public Function<TestPlanStatusCustomFieldValue, String> getToStringTrait() {
		return toStringTrait;
	}

	/**
	 * Setting null makes toString throw a NullPointerException.
	 */
	public void setToStringTrait(Function<TestPlanStatusCustomFieldValue, String> toStringTrait) {
		this.toStringTrait = toStringTrait;
	}

	@Override
	public String toString() {
		return this.toStringTrait.apply(this);
	}

}
