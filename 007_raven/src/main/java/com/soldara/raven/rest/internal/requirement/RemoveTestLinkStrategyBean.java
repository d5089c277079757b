/*
 * Carries two flags, serialized as JSON, that say whether a requirement's links include any test
 * set and whether its sub-requirements hold tests. Unknown JSON properties are ignored on read.
 */
package com.soldara.raven.rest.internal.requirement;

import com.soldara.raven.DoNotObfuscate;

import org.apache.commons.lang3.BooleanUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class RemoveTestLinkStrategyBean {

	@JsonProperty
	private boolean containsAnyTestSet;
	@JsonProperty
	private boolean subRequirementsContainTests;

	/**
	 * Null arguments become false, so each flag is always a plain boolean. For example, (null,
	 * TRUE) gives false and true.
	 */
	public RemoveTestLinkStrategyBean(Boolean containsAnyTestSet, Boolean subRequirementsContainTests) {
		this.containsAnyTestSet = BooleanUtils.toBooleanDefaultIfNull(containsAnyTestSet, false);
		this.subRequirementsContainTests = BooleanUtils.toBooleanDefaultIfNull(subRequirementsContainTests, false);
	}

	public boolean containsAnyTestSet() {
		return containsAnyTestSet;
	}

	public boolean subRequirementsContainTests() {
		return subRequirementsContainTests;
	}
}
