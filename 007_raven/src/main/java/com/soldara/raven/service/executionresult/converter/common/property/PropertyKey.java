package com.soldara.raven.service.executionresult.converter.common.property;

/**
 * Names of the JUnit test case properties that carry Xray data. Names are lower case;
 * TEST_RUN_CUSTOMFIELD is a prefix followed by the custom field name.
 */
public enum PropertyKey {
    TEST_KEY("test_key"),
    TEST_ID("test_id"),
    TEST_SUMMARY("test_summary"),
    TEST_DESCRIPTION("test_description"),
    REQUIREMENTS("requirements"),
    REQUIREMENT("requirement"),
    TAGS("tags"),
    TEST_RUN_COMMENT("test_run_comment"),
    TEST_RUN_EVIDENCE("test_run_evidence"),
    /**
     * The colon is part of the prefix: "test_run_customfield:Browser" sets the custom field
     * "Browser".
     */
    TEST_RUN_CUSTOMFIELD("test_run_customfield:"),
    /**
     * Because of that colon, a prefix match on TEST_RUN_CUSTOMFIELD never catches this key.
     */
    TEST_RUN_CUSTOMFIELDS("test_run_customfields");

    private final String key;

    PropertyKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
