package com.soldara.raven.beans.execution;

import java.util.Objects;

public class ParameterBean {
    private String name;
    private String value;

    public ParameterBean() {
    }

    public ParameterBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Equal when both name and value match, nulls included. hashCode uses the same two fields, so
     * the bean works as a set element or map key.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so no separate null check is needed.
        if (!(o instanceof ParameterBean)) {
            return false;
        }
        ParameterBean that = (ParameterBean) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
