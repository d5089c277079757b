// Stand-in for the Jira host: the URLs of user avatars.
package com.atlassian.jira.startup;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A user's avatar is at {@code <base URL>/secure/useravatar?size=<size>&ownerId=<user key>}, the default avatar
 * (no user) at {@code <base URL>/secure/useravatar?size=<size>}; the size is the lower-case name of the
 * {@link Avatar.Size}, {@code large} when none is asked for. Without a base URL yet the URL is relative to the
 * host's root.
 */
public class InMemoryAvatarService implements AvatarService {

    private final JiraBaseUrls jiraBaseUrls;
    private final UserManager userManager;

    public InMemoryAvatarService(JiraBaseUrls jiraBaseUrls, UserManager userManager) {
        this.jiraBaseUrls = jiraBaseUrls;
        this.userManager = userManager;
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        return getAvatarURL(remoteUser, avatarUser, Avatar.Size.LARGE);
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return avatarUrl(avatarUser == null ? null : avatarUser.getKey(), size);
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, String avatarUsername, Avatar.Size size) {
        ApplicationUser avatarUser = avatarUsername == null ? null : userManager.getUserByName(avatarUsername);
        return avatarUrl(avatarUser != null ? avatarUser.getKey() : avatarUsername, size);
    }

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return getAvatarURL(remoteUser, avatarUser, size);
    }

    private URI avatarUrl(String ownerId, Avatar.Size size) {
        String baseUrl = jiraBaseUrls.baseUrl();
        StringBuilder url = new StringBuilder(baseUrl == null ? "" : baseUrl).append("/secure/useravatar?size=")
                .append((size == null ? Avatar.Size.LARGE : size).name().toLowerCase(Locale.ROOT));
        if (ownerId != null) {
            url.append("&ownerId=").append(URLEncoder.encode(ownerId, StandardCharsets.UTF_8));
        }
        return URI.create(url.toString());
    }
}
