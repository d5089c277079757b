package com.soldara.raven.service.impl.result;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The test execution issue that an execution import created or updated.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TestExecIssueBean {
    /**
     * Access type NONE binds only these annotated fields. They are set once, in the constructor,
     * and have no getters.
     */
    @XmlElement
    private final String id;

    @XmlElement
    private final String key;

    @XmlElement
    private final String self;

    public TestExecIssueBean(String id, String key, String self) {
        this.id = id;
        this.key = key;
        this.self = self;
    }
}
