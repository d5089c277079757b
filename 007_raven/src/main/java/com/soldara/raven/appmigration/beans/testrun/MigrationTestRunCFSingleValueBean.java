/*
 * Custom field value for a test run when the field holds a single string, stored alongside the
 * field's id, name, type and required flag in MigrationTestRunCFBean.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.customfields.CustomFieldBean;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunCFSingleValueBean extends MigrationTestRunCFBean {

    @JsonProperty
    private final String value;

    /**
     * Unlike the list variant, this constructor is public, so callers can pass the four field
     * attributes directly instead of reading them from a CustomFieldBean.
     */
    public MigrationTestRunCFSingleValueBean(String id, String untranslatedName, String type, boolean required, String value) {
        super(id, untranslatedName, type, required);
        this.value = value;
    }

    /**
     * Same mapping as the list variant's of(): bean and its type must be non-null, while value may
     * be null.
     */
    public static MigrationTestRunCFSingleValueBean of(CustomFieldBean bean, String value) {
        return new MigrationTestRunCFSingleValueBean(bean.getId(), bean.getUntranslatedName(), bean.getType().name(), bean.getRequired(), value);
    }

    public String getValue() {
        return value;
    }
}
