package com.soldara.raven.service.ravenissueimport.importresultbeans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A test issue that an import created or updated.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TestIssueImportResult {
    /**
     * The fields are final and serialized as given. testVersionId is an Integer, so null is
     * accepted.
     */
    @XmlElement
    private final String id;

    @XmlElement
    private final String key;

    @XmlElement
    private final String self;

    @XmlElement
    private final Integer testVersionId;

    public TestIssueImportResult(String id, String key, String self, Integer testVersionId) {
        this.id = id;
        this.key = key;
        this.self = self;
        this.testVersionId = testVersionId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSelf() {
        return self;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }
}
