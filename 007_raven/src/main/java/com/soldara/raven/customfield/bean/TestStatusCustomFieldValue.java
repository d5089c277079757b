package com.soldara.raven.customfield.bean;

import com.google.gson.Gson;
import com.soldara.raven.DoNotObfuscate;

import java.util.Collection;
import java.util.function.Function;

/**
 * The value of the Test Run Status custom field of a test: its status bundles and the time they were
 * calculated at.
 */
@DoNotObfuscate
public class TestStatusCustomFieldValue {

	private static final Gson GSON = new Gson();

	private static final Function<TestStatusCustomFieldValue, String> DEFAULT_TO_STRING_TRAIT = GSON::toJson;

	public static TestStatusCustomFieldValue empty(Long issueId) {
		// Leaves the timestamp null, which getTimestamp reports as not known.
		return new TestStatusCustomFieldValue(issueId, new StatusResultBundle[0]);
	}

	public static TestStatusCustomFieldValue empty(Long issueId, long timestamp) {
		return new TestStatusCustomFieldValue(issueId, new StatusResultBundle[0], timestamp);
	}

	/**
	 * Transient, so Gson leaves it out of the JSON that toString writes.
	 */
	private transient Function<TestStatusCustomFieldValue, String> toStringTrait = DEFAULT_TO_STRING_TRAIT;

	private Long issueId;
	private StatusResultBundle[] statuses;
	/**
	 * Boxed so that a value built without a timestamp reports null rather than 0.
	 */
	private Long timestamp;

	public TestStatusCustomFieldValue() {
		this.statuses = new StatusResultBundle[0];
	}

	public TestStatusCustomFieldValue(Long issueId, StatusResultBundle[] statuses) {
		this.issueId = issueId;
		// The array is kept as given, not copied. getStatuses returns this same array.
		this.statuses = statuses;
	}

	public TestStatusCustomFieldValue(Long issueId, StatusResultBundle[] statuses, long timestamp) {
		this(issueId, statuses);
		this.timestamp = timestamp;
	}

	public TestStatusCustomFieldValue(Long issueId, Collection<StatusResultBundle> statuses) {
		// The bundles keep the collection's iteration order.
		this(issueId, statuses.toArray(new StatusResultBundle[0]));
	}

	public Long getIssueId() {
		return issueId;
	}

	public StatusResultBundle[] getStatuses() {
		return statuses;
	}

	/** The calculation time in milliseconds; null when not known. */
	public Long getTimestamp() {
		return timestamp;
	}

	public void setToStringTrait(Function<TestStatusCustomFieldValue, String> toStringTrait) {
		this.toStringTrait = toStringTrait;
	}

	@Override
	public String toString() {
		// A trait set to null falls back to the JSON form instead of failing.
		return (toStringTrait != null ? toStringTrait : DEFAULT_TO_STRING_TRAIT).apply(this);
	}
}
