// Stand-in for the Jira host: in-memory users.
package com.atlassian.jira.startup;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserIdentity;
import com.atlassian.jira.user.util.UserManager;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Holds the users created through it. A user's key is its name in lower case, as the host makes it for new
 * users; names are looked up without regard to case.
 */
public class InMemoryUserManager implements UserManager {

    private final Map<String, StoredUser> usersByKey = new TreeMap<>();
    private long nextId = 10000;

    public synchronized ApplicationUser createUser(String userName, String displayName, String emailAddress) {
        String key = userName.toLowerCase(Locale.ROOT);
        if (usersByKey.containsKey(key)) {
            throw new IllegalArgumentException("A user named " + userName + " exists already");
        }
        StoredUser user = new StoredUser(nextId++, key, userName, displayName, emailAddress);
        usersByKey.put(key, user);
        return user;
    }

    @Override
    public ApplicationUser getUser(String userName) {
        return getUserByName(userName);
    }

    @Override
    public synchronized ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : usersByKey.get(userKey);
    }

    @Override
    public synchronized ApplicationUser getUserByKeyEvenWhenUnknown(String userKey) {
        if (userKey == null) {
            return null;
        }
        ApplicationUser user = usersByKey.get(userKey);
        return user != null ? user : new StoredUser(null, userKey, userKey, userKey, null, false);
    }

    @Override
    public synchronized ApplicationUser getUserByName(String userName) {
        if (userName == null) {
            return null;
        }
        return usersByKey.values().stream().filter(u -> u.getName().equalsIgnoreCase(userName)).findFirst().orElse(null);
    }

    @Override
    public Optional<UserIdentity> getUserIdentityByUsername(String userName) {
        return Optional.ofNullable((StoredUser) getUserByName(userName));
    }

    @Override
    public synchronized boolean isUserExisting(ApplicationUser user) {
        return user != null && user.getKey() != null && usersByKey.containsKey(user.getKey());
    }

    private static class StoredUser implements ApplicationUser, UserIdentity {

        private final Long id;
        private final String key;
        private final String name;
        private final String displayName;
        private final String emailAddress;
        private final boolean active;

        StoredUser(Long id, String key, String name, String displayName, String emailAddress) {
            this(id, key, name, displayName, emailAddress, true);
        }

        StoredUser(Long id, String key, String name, String displayName, String emailAddress, boolean active) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.active = active;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ApplicationUser && key.equals(((ApplicationUser) o).getKey());
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
