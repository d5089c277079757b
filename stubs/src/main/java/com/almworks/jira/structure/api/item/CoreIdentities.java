// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.item;

public final class CoreIdentities {

    private static final String ISSUE = "issue";

    private CoreIdentities() {
    }

    public static ItemIdentity issue(long issueId) {
        return new ItemIdentity(ISSUE, issueId);
    }

    public static boolean isIssue(ItemIdentity identity) {
        return identity != null && ISSUE.equals(identity.getItemType());
    }
}
