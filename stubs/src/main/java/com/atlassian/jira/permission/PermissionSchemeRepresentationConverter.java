// Stand-in for the Jira host API (com.atlassian.jira.permission).
package com.atlassian.jira.permission;

import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import java.util.ArrayList;
import java.util.List;

public class PermissionSchemeRepresentationConverter {
    public PermissionScheme permissionScheme(Scheme scheme) {
        List<PermissionGrant> grants = new ArrayList<>();
        for (SchemeEntity entity : scheme.getEntities()) {
            ProjectPermissionKey key = new ProjectPermissionKey(String.valueOf(entity.getEntityTypeId()));
            grants.add(() -> key);
        }
        return () -> grants;
    }
}
