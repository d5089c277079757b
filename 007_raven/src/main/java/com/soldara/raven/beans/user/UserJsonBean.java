package com.soldara.raven.beans.user;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.EmailFormatter;
import java.util.Map;

/**
 * User data in JSON form, filled through setters after the no-argument constructor.
 */
public class UserJsonBean {
    private String self;
    private String key;
    private String name;
    private String displayName;
    private String emailAddress;
    private boolean active;
    private Map<String, String> avatarUrls;
    private String timeZone;
    private boolean isCurrentUser;

    public UserJsonBean() {
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * The boolean getter is getActive rather than isActive; bean mappers still read it as
     * "active".
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Map<String, String> getAvatarUrls() {
        return avatarUrls;
    }

    public void setAvatarUrls(Map<String, String> avatarUrls) {
        this.avatarUrls = avatarUrls;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * The address is not stored as given. It passes through the EmailFormatter for the logged-in
     * user, which decides the form it takes. emailFormatter must not be null.
     */
    public void setEmailAddress(String emailAddress, ApplicationUser loggedInUser, EmailFormatter emailFormatter) {
        this.emailAddress = emailFormatter.formatEmail(emailAddress, loggedInUser);
    }

    /**
     * Through getIsCurrentUser, bean mappers see a property named "isCurrentUser", with the prefix
     * kept.
     */
    public boolean getIsCurrentUser() {
        return isCurrentUser;
    }

    public void setIsCurrentUser(boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }
}
