package com.soldara.raven.model.customtesttype;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/**
 * Gives an option of the test type field its kind (steps, gherkin or unstructured).
 */
@Preload
public interface CustomTestType extends Entity {

    /**
     * Indexed because a type's kind is looked up by its option id.
     */
    @Indexed
    Long getOptionId();
    void setOptionId(Long optionId);

    /**
     * The CustomTestTypeKind value.
     */
    String getKind();
    void setKind(String kind);
}
