/*
 * Stores one ranked option value of a Field, and lists the OptionFieldValue rows that point back
 * to it through their getOptionFieldOpt accessor.
 */
package com.soldara.raven.model.customfields;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

public interface OptionFieldOpt extends Entity {
  String ID = "ID";
  String VALUE = "VALUE";
  String RANK = "RANK";
  String FIELD_ID = "FIELD_ID";

  String getValue();

  void setValue(String value);

  void setRank(long rank);

  long getRank();

  void setField(Field field);

  Field getField();

  @OneToMany(reverse = "getOptionFieldOpt")
  OptionFieldValue[] getOptionFieldValue();
}
