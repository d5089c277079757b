/*
 * Pairs each constant with one fixed text label, set in the constructor and read by getName, so
 * getByName can turn a label string back into its constant.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum IterationsEnum {
	NAME("Name"),
	STATUS("Status"),
	PARAMETERS("Parameters"),
	PARAMETERS_COUNT("ParametersCount"),
	PRECONDITION("PreCondition"),
    PRE_CONDITIONS("PreConditions"),
    PRE_CONDITIONS_COUNT("PreConditionsCount"),
	TEST_STEPS("TestSteps"),
	TEST_STEPS_COUNT("TestStepsCount"),
	CUCUMBER_SCENARIO("CucumberScenario"),
    GENERIC_TEST_DEFINITION("GenericTestDefinition");
	
	private String name;
	
	IterationsEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Matching is exact and case-sensitive, and a null or unknown name yields an empty Optional.
	 */
	public static Optional<IterationsEnum> getByName(String name) {
		return Arrays.stream(IterationsEnum.values()).filter(ie -> ie.getName().equals(name)).findFirst();
	}
}
