/*
 * Lists the kinds of imported records. Each kind builds its key by putting a shared prefix from
 * LabelDefaults in front of a fixed suffix.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.zephyrimport.constants.LabelDefaults;

import javax.annotation.Nonnull;

public enum ZephyrKeyType {
	TEST_STEP("TESTSTEP"),
	ATTACHMENT("ATTACHMENT"),
	SCHEDULE_DEFECT("SCHEDULE_DEFECT"),
	SCHEDULE("SCHEDULE"),
	STEP_RESULT("STEP_RESULT"),
	CYCLE("CYCLE"),
	FOLDER_CYCLE_MAPPING("FOLDER_CYCLE_MAPPING"),
	FOLDER("FOLDER"),
	STEP_DEFECT("STEP_DEFECT");
	
	private final String key;
	
	private ZephyrKeyType(String key) {
		this.key = key;
	}
	
	/**
	 * Builds a new string on each call. For example, FOLDER_CYCLE_MAPPING yields the prefix
	 * followed by FOLDER_CYCLE_MAPPING. Java string concatenation never returns null.
	 */
	@Nonnull
	public String getKey() {
		return LabelDefaults.ZEPHYR_KEY_PREFIX.getValue() + key;
	}
}
