/*
 * Stores per-project settings for a field named by a string: its rank and its enabled, required
 * and deleted flags. The string constants give the column names for queries.
 */
package com.soldara.raven.model.customfields;

import net.java.ao.Entity;

public interface FieldExtCfg extends Entity {
  String ID = "ID";
  String FIELD = "FIELD";
  String RANK = "RANK";
  String PROJECT = "PROJECT";
  String ENABLED = "ENABLED";
  String REQUIRED = "REQUIRED";
  String DELETED = "DELETED";

  String getField();
  void setField(String field);
  long getRank();
  void setRank(long rank);
  long getProject();
  void setProject(long project);
  boolean getEnabled();
  void setEnabled(boolean enabled);
  boolean getRequired();
  void setRequired(boolean required);
  boolean getDeleted();
  void setDeleted(boolean deleted);
}
