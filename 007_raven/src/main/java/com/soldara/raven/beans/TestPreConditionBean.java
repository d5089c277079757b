/*
 * Describes a precondition issue for serialization: its id, key and summary, a rank, a condition
 * held as raw and rendered wiki text, a type and a map of extra user columns. It can be built
 * empty, from an Issue, or from every value directly, and rank starts at -1 unless one is given.
 * setCondition reads the current type, so setType must run before it for the rendering choice to
 * match the type.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "precondition")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPreConditionBean {

    /**
     * Only this type gets its condition text rendered from wiki markup to HTML in setCondition.
     */
    public static final String TYPE_MANUAL = "Manual";

    @XmlAttribute
    private Long id;

    @XmlElement(name = "rank")
    private int rank;

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "summary")
    private String summary;

    @XmlElement(name = "condition")
    private WikiFieldBean condition;

    @XmlElement(name = "type")
    private String type;

    @XmlElement(name = "userColumns")
    private Map<String, String> userColumns;

    /**
     * Rank starts at -1 here, as in the Issue constructor. userColumns starts as an empty HashMap
     * instead of null, so entries can be added at once.
     */
    public TestPreConditionBean() {
        this.id = null;
        this.rank = -1;
        this.key = null;
        this.summary = null;
        this.condition = null;
        this.type = null;
        this.userColumns = new HashMap<String, String>();
    }

    /**
     * Copies id, key and summary from the issue. The condition and the userColumns map are kept as
     * given, not copied.
     */
    public TestPreConditionBean(Issue issue, WikiFieldBean condition, String type, Map<String, String> userColumns) {
        this.id = issue.getId();
        this.rank = -1;
        this.key = issue.getKey();
        this.summary = issue.getSummary();
        this.type = type;
        this.condition = condition;
        this.userColumns = userColumns;
    }

    public TestPreConditionBean(Long id, int rank, String key, String summary, WikiFieldBean condition, String type, Map<String, String> userColumns) {
        this.id = id;
        this.rank = rank;
        this.key = key;
        this.summary = summary;
        this.type = type;
        this.condition = condition;
        this.userColumns = userColumns;
    }

    public Long getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public WikiFieldBean getCondition() {
        return condition;
    }

    /**
     * Builds a new WikiFieldBean from the raw text. For type Manual the rendered part comes from
     * TextUtils.renderWikiFieldToHTML. For any other type, or a null type, the rendered part is
     * the raw value itself, so both parts hold the same string.
     */
    public void setCondition(String value) {
        String rendered = TestPreConditionBean.TYPE_MANUAL.equals(type) ? TextUtils.renderWikiFieldToHTML(value) : value;
        this.condition = new WikiFieldBean(value, rendered);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getUserColumns() {
        return userColumns;
    }

    public void setUserColumns(Map<String, String> userColumns) {
        this.userColumns = userColumns;
    }

}
