package com.soldara.raven.model.customfields;

import com.soldara.raven.model.TestStepMemento;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Memento entity for custom field attributes in test steps
 */
public interface CustomFieldMemento extends Entity {
  /**
   * Column names as constants so queries can name them without repeating the literal strings.
   */
  String ID = "ID";
  String TEST_STEP_MEMENTO_ID = "TEST_STEP_MEMENTO_ID";
  String VALUE = "VALUE";
  String ATTACHMENT_HASH = "ATTACHMENT_HASH";

  /**
   * Gets the TestStepMemento
   *
   * @return TestStepMemento
   */
  TestStepMemento getTestStepMemento();

  /**
   * Sets the TestStepMemento
   *
   * @param testStepMemento TestStepMemento
   */
  void setTestStepMemento(TestStepMemento testStepMemento);

  /**
   * Gets the custom field value
   *
   * @return String with the custom field value
   */
  String getValue();

  /**
   * Sets the custom field value
   *
   * @param value String with the custom field value
   */
  @StringLength(StringLength.UNLIMITED)
  void setValue(String value);

  /**
   * Hash of the attachment this value refers to; the memento keeps only this int, not the
   * attachment itself.
   */
  int getAttachmentHash();

  void setAttachmentHash(int attachmentHash);
}
