/*
 * Custom-field value bean for a step whose field holds several strings; it adds a read-only list
 * to MigrationTestRunStepCFBean and can take id, name and type from a CustomFieldBean.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.customfields.CustomFieldBean;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunStepCFListValueBean
    extends MigrationTestRunStepCFBean
{
    @JsonProperty
    private final List<String> value;

    /**
     * Takes the untranslated name and getType().name() from bean, so a null bean or type throws
     * NullPointerException here; the list is wrapped without copying.
     */
    public static MigrationTestRunStepCFListValueBean of(CustomFieldBean bean, List<String> value) {
        return new MigrationTestRunStepCFListValueBean(bean.getId(), bean.getUntranslatedName(), bean.getType().name(), value);
    }

    public MigrationTestRunStepCFListValueBean(String id, String name, String type, List<String> value) {
        super(id, name, type);
        this.value = Collections.unmodifiableList(value);
    }


    public List<String> getValue() {
        return this.value;
    }
}
