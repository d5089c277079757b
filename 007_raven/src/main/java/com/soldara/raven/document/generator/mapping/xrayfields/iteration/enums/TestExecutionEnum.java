/*
 * Holds four constants, each tied to a text label that getByName resolves back to its constant.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum TestExecutionEnum {

    TEST_RUNS("TestRuns"),
    TEST_RUNS_COUNT("TestRunsCount"),
    OVERALL_EXECUTION_STATUS("Overall Execution Status"),
    ELAPSED_TIME("Elapsed Time");
	
	private String name;
	
	TestExecutionEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Labels such as "Elapsed Time" contain spaces, so callers must pass the exact label, not the
	 * constant name.
	 */
	public static Optional<TestExecutionEnum> getByName(String name) {
		return Arrays.stream(TestExecutionEnum.values()).filter(tee -> tee.getName().equals(name)).findFirst();
	}
}
