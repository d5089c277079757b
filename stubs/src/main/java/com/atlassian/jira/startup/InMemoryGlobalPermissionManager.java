// Stand-in for the Jira host: in-memory global permissions.
package com.atlassian.jira.startup;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the global permissions granted through it, by user key; a system administrator also holds the
 * administrator permission, as on the host. Anonymous users hold none.
 */
public class InMemoryGlobalPermissionManager implements GlobalPermissionManager {

    private final Map<GlobalPermissionKey, Set<String>> grants = new ConcurrentHashMap<>();

    public void grant(GlobalPermissionKey permissionKey, ApplicationUser user) {
        grants.computeIfAbsent(permissionKey, k -> ConcurrentHashMap.newKeySet()).add(user.getKey());
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (user == null) {
            return false;
        }
        if (grants.getOrDefault(permissionKey, Set.of()).contains(user.getKey())) {
            return true;
        }
        return GlobalPermissionKey.ADMINISTER.equals(permissionKey)
                && grants.getOrDefault(GlobalPermissionKey.SYSTEM_ADMIN, Set.of()).contains(user.getKey());
    }
}
