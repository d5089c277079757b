/*
 * Pairs each constant with a fixed text label and resolves labels back to constants through
 * getByName.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum PreConditionEnum {
	
	CONDITIONS("Conditions"),
	PRE_CONDITION_TYPE("Pre-Condition Type"),
	KEY("Key"),
	SUMMARY("Summary"),
	TESTS("Tests"),
    TESTS_COUNT("TestsCount");	
	
	private String name;
	
	PreConditionEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * This is a linear scan over values(), so "Pre-Condition Type" only matches with its hyphen
	 * and spaces intact.
	 */
	public static Optional<PreConditionEnum> getByName(String name) {
		return Arrays.stream(PreConditionEnum.values()).filter(pce -> pce.getName().equals(name)).findFirst();
	}
}
