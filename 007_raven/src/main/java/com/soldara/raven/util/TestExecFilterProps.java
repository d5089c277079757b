/*
 * Lists test execution filter properties, each paired with a lookup name and a date flag that only
 * the begin and end date constants set; findByName finds a constant by its name.
 */
package com.soldara.raven.util;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public enum TestExecFilterProps {
	FILTERACTIVE("filterActive",false),
	FILTERTEXT("filterText",false),
	COMPONENT("component",false),
	TESTRUNSTATUS("testexec_testrun_status",false),
	TESTRUNASSIGNEE("testrun_assignee",false),
	TESTRUN_EXECUTED_BY("testrun_executedby",false),
	TESTRUN_OVERALL_COMMENTS("testrun_overallcomment",false),
	TESTRUN_BEGIN_DATE("testrun_start_date",true),
	TESTRUN_END_DATE("testrun_end_date",true),
	TESTSET("test_set",false),
	;

	private final String name;

	private boolean isDateField;

	private TestExecFilterProps(String name, boolean isDateField){
		this.name = name;
		this.isDateField = isDateField;
	}

	public String getName() {
		return name;
	}

	public boolean isDateField() {
		return isDateField;
	}

	public static Optional<TestExecFilterProps> findByName(String name) {

	    // Blank names return empty; otherwise the match is exact and case-sensitive, so "test_set"
	    // finds TESTSET but "TEST_SET" finds nothing.
	    if (StringUtils.isBlank(name)) {
	        return Optional.empty();
        }

		return Stream.of(values())
				.filter(props -> name.equals(props.getName()))
				.findFirst();
	}


}
