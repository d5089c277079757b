/*
 * Custom-field value bean for a step whose field holds one string, beside the list variant; id,
 * name and type go to MigrationTestRunStepCFBean.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.customfields.CustomFieldBean;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunStepCFSingleValueBean
    extends MigrationTestRunStepCFBean
{
    @JsonProperty
    private final String value;

    /**
     * Uses the same mapping as the list variant, the untranslated name and getType().name(); value
     * is stored as given and may be null.
     */
    public static MigrationTestRunStepCFSingleValueBean of(CustomFieldBean bean, String value) {
        return new MigrationTestRunStepCFSingleValueBean(bean.getId(), bean.getUntranslatedName(), bean.getType().name(), value);
    }


    public MigrationTestRunStepCFSingleValueBean(String id, String name, String type, String value) {
        super(id, name, type);
        this.value = value;
    }


    public String getValue() {
        return this.value;
    }

}
