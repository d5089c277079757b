package com.soldara.raven.beans.customfields;

import java.util.Optional;

public class ConfigResultBean {
    private boolean valid;
    private String errorMessage;

    public ConfigResultBean(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * A missing message comes back as an empty Optional: always for valid(), and also for
     * invalid(null).
     */
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    public static ConfigResultBean valid() {
        return new ConfigResultBean(true, null);
    }

    public static ConfigResultBean invalid(String errorMessage) {
        return new ConfigResultBean(false, errorMessage);
    }
}
