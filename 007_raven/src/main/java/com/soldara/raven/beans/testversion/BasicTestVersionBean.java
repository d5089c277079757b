package com.soldara.raven.beans.testversion;

/**
 * Short form of a test version: id, name, test type id and status. testTypeId may be null.
 */
public class BasicTestVersionBean {
    private int id;
    private String name;
    private Long testTypeId;
    private String status;

    public BasicTestVersionBean(int id, String name, Long testTypeId, String status) {
        this.id = id;
        this.name = name;
        this.testTypeId = testTypeId;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getTestTypeId() {
        return testTypeId;
    }

    public String getStatus() {
        return status;
    }
}
