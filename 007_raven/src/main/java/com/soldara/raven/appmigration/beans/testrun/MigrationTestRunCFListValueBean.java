/*
 * Custom field value for a test run when the field holds several values. It adds a read-only list
 * of strings to the id, name, type and required flag kept by MigrationTestRunCFBean.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.customfields.CustomFieldBean;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunCFListValueBean extends MigrationTestRunCFBean {

    @JsonProperty
    private final List<String> value;

    /**
     * Private, so instances come only from of(). value must be non-null and is exposed as a
     * read-only view.
     */
    private MigrationTestRunCFListValueBean(String id, String untranslatedName, String type, boolean required, List<String> value) {
        super(id, untranslatedName, type, required);
        this.value = Collections.unmodifiableList(value);
    }

    /**
     * Copies the id, untranslated name and required flag from the CustomFieldBean, plus the string
     * from its type's name(). Both bean and bean.getType() must therefore be non-null.
     */
    public static MigrationTestRunCFListValueBean of(CustomFieldBean bean, List<String> value) {
        return new MigrationTestRunCFListValueBean(bean.getId(), bean.getUntranslatedName(), bean.getType().name(), bean.getRequired(), value);
    }

    public List<String> getValue() {
        return value;
    }
}
