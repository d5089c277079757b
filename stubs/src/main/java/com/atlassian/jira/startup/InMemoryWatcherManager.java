// Stand-in for the Jira host: in-memory watchers of issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.user.ApplicationUser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the users watching each issue, once each (by user key). The watchers of an issue come sorted by display
 * name in the collation of the asker's locale.
 */
public class InMemoryWatcherManager implements WatcherManager {

    private final Map<Long, Map<String, ApplicationUser>> watchersByIssue = new HashMap<>();

    /** Makes the user watch the issue. */
    public synchronized void startWatching(ApplicationUser user, Issue issue) {
        watchersByIssue.computeIfAbsent(issue.getId(), i -> new LinkedHashMap<>()).put(user.getKey(), user);
    }

    /** Stops the user watching the issue. */
    public synchronized void stopWatching(ApplicationUser user, Issue issue) {
        Map<String, ApplicationUser> watchers = watchersByIssue.get(issue.getId());
        if (watchers != null) {
            watchers.remove(user.getKey());
        }
    }

    @Override
    public synchronized List<ApplicationUser> getWatchers(Issue issue, Locale userLocale) {
        List<ApplicationUser> watchers = new ArrayList<>(watchersByIssue.getOrDefault(issue.getId(), Map.of()).values());
        Collator collator = Collator.getInstance(userLocale == null ? Locale.getDefault() : userLocale);
        watchers.sort(Comparator.comparing((ApplicationUser u) -> Objects.toString(u.getDisplayName(), ""), collator));
        return watchers;
    }
}
