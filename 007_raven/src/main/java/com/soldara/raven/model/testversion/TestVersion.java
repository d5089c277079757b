package com.soldara.raven.model.testversion;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/**
 * A version of a test's definition.
 */
@Preload
public interface TestVersion extends Entity {

    /**
     * Id of the test issue.
     */
    @Indexed
    Long getEntityId();
    void setEntityId(Long entityId);

    String getName();
    void setName(String name);

    int getRank();
    void setRank(int rank);

    /**
     * Option id of the test type, as a string.
     */
    String getTestType();
    void setTestType(String testType);

    boolean getIsDefault();
    void setIsDefault(boolean isDefault);

    /**
     * Archiving and deletion are flags, so a deleted version keeps its row.
     */
    boolean getIsArchived();
    void setIsArchived(boolean isArchived);

    boolean getIsDeleted();
    void setIsDeleted(boolean isDeleted);

    String getCreator();
    void setCreator(String creator);

    Date getCreatedDate();
    void setCreatedDate(Date createdDate);

    Date getUpdatedDate();
    void setUpdatedDate(Date updatedDate);
}
