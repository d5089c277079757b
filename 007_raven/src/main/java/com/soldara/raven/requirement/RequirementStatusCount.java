/*
 * Collects the ids of covering tests for one requirement issue and scope into four sets, one per
 * status, and can nest further counts as sub-requirements. addTest sorts a test into a set, and
 * getStatus reads only this node's sets. The getAll and getOverall methods take unions down the
 * sub-requirement tree, so a test found at several levels counts once. The object maps to XML with
 * field access and to JSON through Gson, and toString delegates to a replaceable function that
 * prints that JSON by default.
 */
package com.soldara.raven.requirement;

import com.google.gson.Gson;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.TestEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access every non-static, non-transient field is bound, so environment and
 * subRequirements are written too, under their field names.
 */
@XmlRootElement(name = "requirementStatus")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class RequirementStatusCount implements Serializable {
	@XmlElement(name = "issueId")
	private long reqIssueId;

	@XmlElement(name = "scope")
	private String scopeName;

	private TestEnvironment environment;

	@XmlElement(name = "okTests")
	private final Set<Long> ok = new HashSet<>();

	@XmlElement(name = "nokTests")
	private final Set<Long> nok = new HashSet<>();

	@XmlElement(name = "notRunTests")
	private final Set<Long> notRun = new HashSet<>();

	@XmlElement(name = "unknownTests")
	private final Set<Long> unknown = new HashSet<>();

	private final List<RequirementStatusCount> subRequirements = new ArrayList<>();

	private static final Gson GSON = new Gson();

	private static final Function<RequirementStatusCount, String> DEFAULT_TO_STRING_TRAIT = count -> GSON.toJson(count);

	// transient, so Gson does not serialize it
	private transient Function<RequirementStatusCount, String> toStringTrait = null;

	/**
	 * Leaves reqIssueId at 0 and scopeName and environment null. It still installs the default
	 * toString function, without which toString would throw.
	 */
	public RequirementStatusCount() {
		this.toStringTrait = DEFAULT_TO_STRING_TRAIT;
	}

	/**
	 * reqIssueId is unboxed to a long here, so a null id throws NullPointerException.
	 */
	public RequirementStatusCount(final Long reqIssueId, final String scopeName) {
		super();
		this.reqIssueId = reqIssueId;
		this.scopeName = scopeName;
		this.toStringTrait = DEFAULT_TO_STRING_TRAIT;
	}

	public RequirementStatusCount(final Long reqIssueId, final String scopeName, final TestEnvironment environment) {
		this(reqIssueId, scopeName);
		this.environment = environment;
	}

	public long getReqIssueId() {
		return reqIssueId;
	}

	public String getScopeName() {
		return scopeName;
	}

	/**
	 * Counts the test under the requirement status it has.
	 */
	void addTest(final Long testId, final RequirementStatus status) {
		// A null status throws NullPointerException. UNKNOWN and UNCOVERED both fall to the
		// default branch and land in the unknown set.
		switch (status) {
			case OK:
				ok.add(testId);
				break;
			case NOK:
				nok.add(testId);
				break;
			case NOTRUN:
				notRun.add(testId);
				break;
			default:
				unknown.add(testId);
				break;
		}
	}

	/**
	 * Returns the live set, not a copy, so changes made by the caller alter this count.
	 */
	public Set<Long> getOk() {
		return ok;
	}

	/**
	 * Builds a new set from this node's ok ids and adds each sub-requirement's union recursively.
	 * For example, ok {1,2} with a child ok {2,3} gives {1,2,3}.
	 */
	public Set<Long> getAllOk() {
		Set<Long> all = new HashSet<>(ok);
		for (RequirementStatusCount rsc : subRequirements) {
			all.addAll(rsc.getAllOk());
		}
		return all;
	}

	public Set<Long> getNok() {
		return nok;
	}

	public Set<Long> getAllNok() {
		Set<Long> all = new HashSet<>(nok);
		for (RequirementStatusCount rsc : subRequirements) {
			all.addAll(rsc.getAllNok());
		}
		return all;
	}

	public Set<Long> getNotRun() {
		return notRun;
	}

	public Set<Long> getAllNotRun() {
		Set<Long> all = new HashSet<>(notRun);
		for (RequirementStatusCount rsc : subRequirements) {
			all.addAll(rsc.getAllNotRun());
		}
		return all;
	}

	public Set<Long> getUnknown() {
		return unknown;
	}

	public Set<Long> getAllUnknown() {
		Set<Long> all = new HashSet<>(unknown);
		for (RequirementStatusCount rsc : subRequirements) {
			all.addAll(rsc.getAllUnknown());
		}
		return all;
	}

	public List<RequirementStatusCount> getSubRequirements() {
		return subRequirements;
	}

	/**
	 * When tests exist, any NOK wins, then any unknown, then not run, and only an all-OK node is
	 * OK. For example, ok {1} with notRun {2} gives NOTRUN, and adding nok {3} turns it into NOK.
	 */
	public RequirementStatus getStatus() {
		if (ok.size() + nok.size() + notRun.size() + unknown.size() == 0) {
			return RequirementStatus.UNCOVERED;
		} else if (nok.size() == 0 && notRun.size() == 0 && unknown.size() == 0) {
			return RequirementStatus.OK;
		} else if (nok.size() > 0) {
			return RequirementStatus.NOK;
		} else if (unknown.size() > 0) {
			return RequirementStatus.UNKNOWN;
		} else {
			return RequirementStatus.NOTRUN;
		}
	}

	/**
	 * Uses the same ladder as getStatus but over the tree-wide unions. Each getOverall call
	 * rebuilds its union, so one call can walk the tree up to nine times.
	 */
	public RequirementStatus getOverallStatus() {
		if ((getOverallOk() + getOverallNok() + getOverallNotRun() + getOverallUnknown()) == 0) {
			return RequirementStatus.UNCOVERED;
		} else if (getOverallNok() == 0 && getOverallNotRun() == 0 && getOverallUnknown() == 0) {
			return RequirementStatus.OK;
		} else if (getOverallNok() > 0) {
			return RequirementStatus.NOK;
		} else if (getOverallUnknown() > 0) {
			return RequirementStatus.UNKNOWN;
		} else {
			return RequirementStatus.NOTRUN;
		}
	}

	public int getOverallOk() {
		return getAllOk().size();
	}

	public int getOverallNok() {
		return getAllNok().size();
	}

	public int getOverallNotRun() {
		return getAllNotRun().size();
	}

	public int getOverallUnknown() {
		return getAllUnknown().size();
	}

	public Function<RequirementStatusCount, String> getToStringTrait() {
		return toStringTrait;
	}

	/**
	 * Replaces the function in place and returns this for chaining. Passing null makes later
	 * toString calls throw NullPointerException.
	 */
	public RequirementStatusCount withToStringTrait(final Function<RequirementStatusCount, String> toStringTrait) {
		this.toStringTrait = toStringTrait;
		return this;
	}

	public TestEnvironment getEnvironment() {
		return environment;
	}

	@Override
	public String toString() {
		return toStringTrait.apply(this);
	}
}
