/*
 * Holds one activity entry of a test run for serialization: its id, action, sub-element, user with
 * avatar URL, creation text and the list of changed items. Values are set only through the
 * constructor, since there are no setters. The item list is copied both on the way in and on the
 * way out, so changes to the caller's list or to a returned list do not alter the bean's own list.
 */
package com.soldara.raven.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "entry")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunActivityEntryBean {

    @XmlAttribute
    private Integer id;

    @XmlElement(name = "action")
    private String action;

    @XmlElement(name = "subElement")
    private String subElement;

    @XmlElement(name = "user")
    private String user;

    @XmlElement(name = "avatarUrl")
    private String avatarUrl;

    @XmlElement(name = "created")
    private String created;

    @XmlElement(name = "items")
    private List<TestRunActivityItemBean> items;

    public TestRunActivityEntryBean(final Integer id, final String action, final String subElement,
                                    String user, String avatarUrl, String created, final List<TestRunActivityItemBean> items) {
        this.id = id;
        this.action = action;
        this.subElement = subElement;
        this.user = user;
        this.avatarUrl = avatarUrl;
        this.created = created;
        // The items argument must not be null, because the ArrayList copy constructor throws
        // NullPointerException on null.
        this.items = new ArrayList<TestRunActivityItemBean>(items);
    }

    public TestRunActivityEntryBean() {
    }

    public Integer getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getSubElement() {
        return subElement;
    }

    public String getUser() {
        return user;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getCreated() {
        return created;
    }

    public List<TestRunActivityItemBean> getItems() {
        return new ArrayList<TestRunActivityItemBean>(items);
    }
}
