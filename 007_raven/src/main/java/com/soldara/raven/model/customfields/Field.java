package com.soldara.raven.model.customfields;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * Entity with the custom field attributes
 */
public interface Field extends Entity {
  /**
   * Column names used when building queries against this entity's table.
   */
  String ID = "ID";
  String NAME = "NAME";
  String DESCRIPTION = "DESCRIPTION";
  String PROJECT_ID = "PROJECT_ID";
  String TYPE = "TYPE";
  String ENTITY = "ENTITY";

  /**
   * Gets the custom field name
   *
   * @return String with the custom field name
   */
  String getName();

  /**
   * Sets the custom field name
   *
   * @param name String with the custom field name
   */
  void setName(String name);

  /**
   * Gets the custom field description
   *
   * @return String with the custom field description
   */
  String getDescription();

  /**
   * Sets the custom field description
   *
   * @param description String with the custom field description
   */
  void setDescription(String description);

  /**
   * Gets the custom field project id
   *
   * @return long with the custom field project id
   */
  long getProjectId();

  /**
   * Sets the custom field project id
   *
   * @param projectId long with the custom field project id
   */
  void setProjectId(long projectId);

  /**
   * Gets the custom field type
   *
   * @return CustomFieldType2
   */
  CustomFieldType2 getType();

  /**
   * Sets the custom field type
   *
   * @param type CustomFieldType2
   */
  void setType(CustomFieldType2 type);

  /**
   * Gets the custom field target entity
   *
   * @return FieldEntity
   */
  FieldEntity getEntity();

  /**
   * Sets the custom field target entity
   *
   * @param entity FieldEntity
   */
  void setEntity(FieldEntity entity);

  /**
   * Test types this field applies to, read through the FIELD_ID reference held by each
   * FieldTestType.
   */
  @OneToMany()
  FieldTestType[] getFieldTestTypes();
}
