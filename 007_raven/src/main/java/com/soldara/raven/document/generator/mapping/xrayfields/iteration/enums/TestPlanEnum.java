/*
 * Pairs four constants with text labels and lets getByName resolve a label string to its constant.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum TestPlanEnum {
	
	TESTS("Tests"),
	TESTS_COUNT("TestsCount"),
    TEST_EXECUTIONS("TestExecutions"),
    TEST_EXECUTIONS_COUNT("TestExecutionsCount");
	
	private String name;
	
	TestPlanEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Uses String.equals, so a null or differently cased name yields an empty Optional.
	 */
	public static Optional<TestPlanEnum> getByName(String name) {
		return Arrays.stream(TestPlanEnum.values()).filter(tpe -> tpe.getName().equals(name)).findFirst();
	}
}
