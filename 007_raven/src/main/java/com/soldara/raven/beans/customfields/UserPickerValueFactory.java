package com.soldara.raven.beans.customfields;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class UserPickerValueFactory {
    private I18nHelper i18n;
    private AvatarService avatarService;

    public UserPickerValueFactory(I18nHelper i18n, AvatarService avatarService) {
        this.i18n = i18n;
        this.avatarService = avatarService;
    }

    public UserPickerValueFactory(I18nHelper i18n) {
        this(i18n, null);
    }

    /**
     * A null key gives noUser(). A key with no matching user keeps the key as both id and name, so
     * the stored key is not lost.
     */
    public UserPickerValueBean createFromUserKey(String userKey) {
        ApplicationUser user = userKey == null ? null : ComponentAccessor.getUserManager().getUserByKey(userKey);
        if (user == null) {
            return userKey == null ? UserPickerValueBean.noUser() : new UserPickerValueBean(userKey, userKey, null);
        }
        // Without an AvatarService, as with the one-argument constructor, the avatar URL is null.
        String avatar = avatarService == null ? null : avatarService.getAvatarURL(user, user).toString();
        return new UserPickerValueBean(user.getKey(), user.getDisplayName(), avatar);
    }
}
