/*
 * Immutable UI view of a test: key, summary, kind and raw type string, plus scenario type and
 * steps for Cucumber tests or a path for generic ones. The first three constructors set the kind
 * to manual, Cucumber or a given type and null the fields that do not apply. The fourth copies a
 * TestMemento and maps its legacy type string to a TestType. equals and hashCode are overridden so
 * beans can be compared.
 */
package com.soldara.raven.beans;

import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestType;

import org.apache.commons.lang3.StringUtils;

/**
 * Similar to TestMemento but in Bean form for UI clients.
 */
public class TestMementoBean {

    private final String    key;
    private final String    summary;
    /**
     * Resolved kind; typeValue keeps the raw string it was given or derived from.
     */
    private final TestType type;
    private final String    typeValue;

    private final ScenarioType cucumberType;
    private final String cucumberSteps;

    private final String genericPath;

    public TestMementoBean(String typeValue, String key, String summary) {
        this.key = key;
        this.summary = summary;
        this.type = TestType.MANUAL;
        this.typeValue = typeValue;
        this.cucumberType = null;
        this.cucumberSteps = null;
        this.genericPath = null;
    }

    public TestMementoBean(String typeValue, String key, String summary, ScenarioType cucumberType, String cucumberSteps) {
        this.key = key;
        this.summary = summary;
        this.type = TestType.CUCUMBER;
        this.typeValue = typeValue;
        this.cucumberType = cucumberType;
        this.cucumberSteps = cucumberSteps;
        this.genericPath = null;
    }

    public TestMementoBean(String typeValue, TestType type, String key, String summary, String genericPath) {
        this.key = key;
        this.summary = summary;
        this.type = type;
        this.typeValue = typeValue;
        this.cucumberType = null;
        this.cucumberSteps = null;
        this.genericPath = genericPath;
    }

    /**
     * ScenarioType.valueOf throws IllegalArgumentException when the stored name matches no
     * constant; an empty or null value gives null instead.
     */
    public TestMementoBean(TestMemento model) {
        key = model.getKey();
        summary = model.getSummary();
        type = TestType.getKindByLegacyName(model.getType());
        typeValue = model.getType();
        cucumberType = StringUtils.isNotEmpty(model.getCucumberType()) ? ScenarioType.valueOf(model.getCucumberType()) : null;
        cucumberSteps = model.getCucumberSteps();
        genericPath = model.getGenericPath();
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public TestType getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public ScenarioType getCucumberType() {
        return cucumberType;
    }

    public String getCucumberSteps() {
        return cucumberSteps;
    }

    public String getGenericPath() {
        return genericPath;
    }

    @Override
    public int hashCode() {
        // Folds the fields with the usual multiplier of 31; with all five null the result is 31^5
        // = 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + (cucumberSteps == null ? 0 : cucumberSteps.hashCode());
        result = prime * result + (cucumberType == null ? 0 : cucumberType.hashCode());
        result = prime * result + (genericPath == null ? 0 : genericPath.hashCode());
        result = prime * result + (key == null ? 0 : key.hashCode());
        result = prime * result + (typeValue == null ? 0 : typeValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TestMementoBean other = (TestMementoBean) obj;
        // A null and a blank cucumberSteps count as equal, so null against "  " is no mismatch
        // here; non-blank values must match exactly.
        if (StringUtils.isBlank(cucumberSteps)) {
            if (StringUtils.isNotBlank(other.cucumberSteps)) {
                return false;
            }
        } else if (!cucumberSteps.equals(other.cucumberSteps)) {
            return false;
        }
        // Enum fields are compared by identity, which is value equality for enums.
        if (cucumberType != other.cucumberType) {
            return false;
        }
        // genericPath follows the same rule as cucumberSteps, treating blank and null as equal.
        if (StringUtils.isBlank(genericPath)) {
            if (StringUtils.isNotBlank(other.genericPath)) {
                return false;
            }
        } else if (!genericPath.equals(other.genericPath)) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        // Reached only when cucumberSteps, cucumberType, genericPath and type all agree.
        return true;
    }

}
