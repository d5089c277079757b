package com.soldara.raven.beans.customfields;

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

    public String getErrorMessage() {
        return errorMessage;
    }

    public static ConfigResultBean valid() {
        return new ConfigResultBean(true, null);
    }

    public static ConfigResultBean invalid(String errorMessage) {
        return new ConfigResultBean(false, errorMessage);
    }
}
