package com.soldara.raven.beans.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Exported test written as root element test. The fields have no setters, so JAXB fills them
 * through field binding.
 */
@XmlRootElement(name = "test")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestBean {
    private long id;
    private long rank;
    private String key;
    private String summary;

    /**
     * JAXB needs this no-argument constructor.
     */
    public TestBean() {
    }

    public TestBean(long id, long rank, String key, String summary) {
        this.id = id;
        this.rank = rank;
        this.key = key;
        this.summary = summary;
    }

    public long getId() {
        return id;
    }

    public long getRank() {
        return rank;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }
}
