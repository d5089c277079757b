package com.soldara.raven.model.testversion;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * The definition of a generic (unstructured) test in one test version.
 */
public interface GenericDefinition extends Entity {

    /**
     * Id of the test issue.
     */
    @Indexed
    Long getEntityId();
    void setEntityId(Long entityId);

    TestVersion getTestVersion();
    void setTestVersion(TestVersion testVersion);

    /**
     * Unlimited text columns cannot be indexed, so lookups by definition go through the hash
     * column.
     */
    @StringLength(StringLength.UNLIMITED)
    String getValue();
    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);

    /**
     * Hash of the value, for lookups by definition.
     */
    @Indexed
    String getHashValue();
    /**
     * Must be written together with the value; a stale hash makes lookups miss.
     */
    void setHashValue(String hashValue);
}
