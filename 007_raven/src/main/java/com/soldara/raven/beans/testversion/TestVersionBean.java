package com.soldara.raven.beans.testversion;

import com.soldara.raven.beans.user.UserJsonBean;

/**
 * Full view of a test version. The dates are held as already-formatted strings and the creator as
 * a user bean, all exactly as given to the constructor.
 */
public class TestVersionBean {
    private int id;
    private String name;
    private int rank;
    private Long entityId;
    private String createdDate;
    private String updateDate;
    private UserJsonBean creator;
    private String testType;
    private Long testTypeId;
    /**
     * Because the getter is isDefault(), bean mappers see this as a property named "default", not
     * "isDefault".
     */
    private boolean isDefault;
    private boolean archived;
    /**
     * The kind is held apart from testType and testTypeId; no check ties the three together.
     */
    private String testTypeKind;

    public TestVersionBean(int id, String name, int rank, Long entityId, String createdDate, String updateDate, UserJsonBean creator, String testType, Long testTypeId, boolean isDefault, boolean archived, String testTypeKind) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.entityId = entityId;
        this.createdDate = createdDate;
        this.updateDate = updateDate;
        this.creator = creator;
        this.testType = testType;
        this.testTypeId = testTypeId;
        this.isDefault = isDefault;
        this.archived = archived;
        this.testTypeKind = testTypeKind;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public UserJsonBean getCreator() {
        return creator;
    }

    public String getTestType() {
        return testType;
    }

    public Long getTestTypeId() {
        return testTypeId;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getTestTypeKind() {
        return testTypeKind;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
