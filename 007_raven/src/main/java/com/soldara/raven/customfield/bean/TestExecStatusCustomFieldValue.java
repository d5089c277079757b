package com.soldara.raven.customfield.bean;

import com.google.gson.Gson;
import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The value of the test execution status custom field: the run status of each test of the execution.
 */
@DoNotObfuscate
public class TestExecStatusCustomFieldValue {

	private static final Gson GSON = new Gson();

	private static final Function<TestExecStatusCustomFieldValue, String> DEFAULT_TO_STRING_TRAIT = GSON::toJson;

	/**
	 * The empty list is copied into an ArrayList, so tests can still be added to the result's
	 * list.
	 */
	public static TestExecStatusCustomFieldValue empty(Long issueId) {
		return new TestExecStatusCustomFieldValue(issueId, Collections.emptyList());
	}

	/**
	 * Transient, so Gson leaves it out of the JSON that toString writes.
	 */
	private transient Function<TestExecStatusCustomFieldValue, String> toStringTrait = DEFAULT_TO_STRING_TRAIT;

	private Long issueId;
	private List<TestRunResultBean> testStatuses;

	public TestExecStatusCustomFieldValue() {
		this.testStatuses = new ArrayList<>();
	}

	public TestExecStatusCustomFieldValue(Long issueId, List<TestRunResultBean> testStatuses) {
		this.issueId = issueId;
		this.testStatuses = new ArrayList<>(testStatuses);
	}

	public Long getIssueId() {
		return issueId;
	}

	public List<TestRunResultBean> getTestStatuses() {
		return testStatuses;
	}

	public void setToStringTrait(Function<TestExecStatusCustomFieldValue, String> toStringTrait) {
		this.toStringTrait = toStringTrait;
	}

	@Override
	public String toString() {
		// A trait set to null falls back to the JSON form instead of failing.
		return (toStringTrait != null ? toStringTrait : DEFAULT_TO_STRING_TRAIT).apply(this);
	}
}
