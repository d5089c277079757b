package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.bean.FieldValueRecord;

import java.util.List;

/**
 * Reads all values of a step or test run custom field with plain SQL.
 */
@RavenComponent
public interface CustomFieldDAO {

    /**
     * The values of the data field on the test steps.
     */
    List<FieldValueRecord> findDataValues(int fieldId);

    /**
     * The chosen options of the option field on the test steps.
     */
    List<FieldValueRecord> findOptionValues(int fieldId);

    /**
     * The values of the field kept in the test runs' field mementos, by test run.
     */
    List<FieldValueRecord> findTestRunDataValues(int fieldId);
}
