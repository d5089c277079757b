// Stand-in for the Jira host API (com.atlassian.jira.avatar).
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

/**
 * Gives the URLs of user avatars.
 */
public interface AvatarService
{
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser);

    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    URI getAvatarURL(ApplicationUser remoteUser, String avatarUsername, Avatar.Size size);

    URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
