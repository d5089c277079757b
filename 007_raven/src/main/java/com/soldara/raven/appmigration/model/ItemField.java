package com.soldara.raven.appmigration.model;

import java.util.Arrays;
import java.util.Optional;

/**
 * Step activity fields as Raven records them (server name) and as the cloud names them.
 */
public enum ItemField {
    STATUS("Status", "status"),
    /**
     * Both defect fields map to the cloud name "defect", so the cloud name alone cannot tell which
     * one was meant.
     */
    ADD_DEFECT("Defect added", "defect"),
    REMOVE_DEFECT("Defect removed", "defect"),
    ACTUAL_RESULT("Actual Result", "actual result"),
    COMMENT("Comment", "comment"),
    ADD_EVIDENCE("Attachment added", "evidences");

    private final String serverField;
    private final String cloudField;

    ItemField(String serverField, String cloudField) {
        this.serverField = serverField;
        this.cloudField = cloudField;
    }

    public String getServerField() {
        return serverField;
    }

    public String getCloudField() {
        return cloudField;
    }

    /**
     * Case is ignored. A null or unknown field gives an empty result.
     */
    public static Optional<ItemField> getFromServer(String field) {
        return Arrays.stream(values())
                .filter(itemField -> itemField.serverField.equalsIgnoreCase(field))
                .findFirst();
    }
}
