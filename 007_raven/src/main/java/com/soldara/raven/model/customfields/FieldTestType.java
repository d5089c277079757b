/*
 * Links a Field to one test type name; a Field lists these links through getFieldTestTypes.
 */
package com.soldara.raven.model.customfields;

import net.java.ao.Entity;

public interface FieldTestType extends Entity {
  String TEST_TYPE = "TEST_TYPE";
  String FIELD = "FIELD_ID";

  String getTestType();
  void setTestType(String type);

  Field getField();
  void setField(Field field);
}
