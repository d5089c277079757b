package com.soldara.raven.beans.customfields;

public class UserPickerValueBean {
    private String id;
    private String name;
    private String avatarUrl;

    public UserPickerValueBean(String id, String name, String avatarUrl) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Stands for no user with empty id and name and no avatar URL, so callers get an object
     * instead of null.
     */
    public static UserPickerValueBean noUser() {
        return new UserPickerValueBean("", "", null);
    }
}
