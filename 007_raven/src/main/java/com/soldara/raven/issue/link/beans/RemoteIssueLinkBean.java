/*
 * Carries one linked issue as a flat record that marshals under the root element issueLink. With
 * field access, JAXB reads and writes the private fields directly and names each element after its
 * field, so the getters and setters only serve Java callers and never shape the output. The
 * constructor sets every value at once, and the setters can then replace single values; nothing is
 * checked, copied or derived along the way.
 */
package com.soldara.raven.issue.link.beans;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Clients see the element name issueLink here, not the class name, so renaming the class leaves
 * the serialized form unchanged.
 */
@XmlRootElement(name = "issueLink")
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoteIssueLinkBean {

    /**
     * Being a wrapper type, the id may be null, and JAXB by default leaves a null element out of
     * the output rather than writing an empty one.
     */
    @XmlElement
    private Long id;

    @XmlElement
    private URI uri;

    @XmlElement
    private String type;

    /**
     * The key is separate from linkIssueId below, so a caller may set one without the other and
     * both travel independently.
     */
    @XmlElement
    private String linkIssueKey;

    @XmlElement
    private Long linkIssueId;

    @XmlElement
    private String linkIssueTitle;

    @XmlElement
    private String typeIconURL; // link issue type icon

    @XmlElement
    private String linkIssueType;

    @XmlElement
    private String statusIconUrl;

    @XmlElement
    private String linkIssueStatus;

    @XmlElement
    private String linkIssueStatusColor;

    @XmlElement
    private String priorityIconUrl;

    @XmlElement
    private String linkIssuePriority;

    @XmlElement
    private String linkIssueURL;

    @XmlElement
    private String statusCategoryKey;

    /**
     * As a primitive, resolved is always written, as true or false, unlike the object fields,
     * which can be absent.
     */
    @XmlElement
    private boolean resolved;

    /**
     * Arguments are positional and most are Strings in a long run, so a swapped pair such as
     * linkIssueKey and linkIssueTitle, or statusIconUrl and linkIssueStatus, still compiles. The
     * order also differs from the field order: the title comes before linkIssueId here.
     */
    public RemoteIssueLinkBean(Long id, URI uri, String type, String linkIssueKey, String linkIssueTitle,
                               Long linkIssueId, String typeIconURL, String linkIssueType, String statusIconUrl,
                               String linkIssueStatus, String linkIssueStatusColor, String priorityIconUrl, String linkIssuePriority,
                               String linkIssueURL, String statusCategoryKey, boolean resolved) {
        // Each argument is stored as given, with no null check, so null values simply drop out of
        // the serialized element.
        this.id = id;
        this.uri = uri;
        this.type = type;
        this.linkIssueKey = linkIssueKey;
        this.linkIssueTitle = linkIssueTitle;
        this.linkIssueId = linkIssueId;
        this.typeIconURL = typeIconURL;
        this.linkIssueType = linkIssueType;
        this.statusIconUrl = statusIconUrl;
        this.priorityIconUrl = priorityIconUrl;
        this.linkIssueStatus = linkIssueStatus;
        this.linkIssuePriority = linkIssuePriority;
        this.linkIssueStatusColor = linkIssueStatusColor;
        this.linkIssueURL = linkIssueURL;
        this.statusCategoryKey = statusCategoryKey;
        this.resolved = resolved;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLinkIssueKey() {
        return linkIssueKey;
    }

    public void setLinkIssueKey(String linkIssueKey) {
        this.linkIssueKey = linkIssueKey;
    }

    public Long getLinkIssueId() {
        return linkIssueId;
    }

    public void setLinkIssueId(Long linkIssueId) {
        this.linkIssueId = linkIssueId;
    }

    public String getLinkIssueTitle() {
        return linkIssueTitle;
    }

    public void setLinkIssueTitle(String linkIssueTitle) {
        this.linkIssueTitle = linkIssueTitle;
    }

    public String getLinkIssueType() {
        return linkIssueType;
    }

    public void setLinkIssueType(String linkIssueType) {
        this.linkIssueType = linkIssueType;
    }

    public String getTypeIconURL() {
        return typeIconURL;
    }

    public void setTypeIconURL(String typeIconURL) {
        this.typeIconURL = typeIconURL;
    }

    public String getStatusIconUrl() {
        return statusIconUrl;
    }

    public void setStatusIconUrl(String statusIconUrl) {
        this.statusIconUrl = statusIconUrl;
    }

    public String getLinkIssueStatusColor() {
        return linkIssueStatusColor;
    }

    public void setLinkIssueStatusColor(String linkIssueStatusColor) {
        this.linkIssueStatusColor = linkIssueStatusColor;
    }

    public String getPriorityIconUrl() {
        return priorityIconUrl;
    }

    public void setPriorityIconUrl(String priorityIconUrl) {
        this.priorityIconUrl = priorityIconUrl;
    }

    public String getLinkIssueStatus() {
        return linkIssueStatus;
    }

    public void setLinkIssueStatus(String linkIssueStatus) {
        this.linkIssueStatus = linkIssueStatus;
    }

    public String getLinkIssuePriority() {
        return linkIssuePriority;
    }

    public void setLinkIssuePriority(String linkIssuePriority) {
        this.linkIssuePriority = linkIssuePriority;
    }

    public String getLinkIssueURL() {
        return linkIssueURL;
    }

    public void setLinkIssueURL(String linkIssueURL) {
        this.linkIssueURL = linkIssueURL;
    }

    /**
     * The is prefix follows the bean convention for a boolean property; it has no effect on
     * serialization, which goes through the field.
     */
    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public String getStatusCategoryKey() {
        return statusCategoryKey;
    }

    public void setStatusCategoryKey(String statusCategoryKey) {
        this.statusCategoryKey = statusCategoryKey;
    }
}
