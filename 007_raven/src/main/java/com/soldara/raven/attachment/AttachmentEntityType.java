/*
 * Kinds of entity an attachment is linked to, alongside an entity id.
 */
package com.soldara.raven.attachment;

public enum AttachmentEntityType {
    TEST_RUN,
    TEST_STEP_RESULT,
    TEST_STEP,
    TEST_EXAMPLE_STEP,
    TEST_RUN_RESULT
}
