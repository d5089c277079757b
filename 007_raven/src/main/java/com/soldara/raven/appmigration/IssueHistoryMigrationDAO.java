package com.soldara.raven.appmigration;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.appmigration.beans.issuehistory.MigrationIssueGroupHistoryBean;

import java.util.List;
import java.util.Set;

/**
 * Reads the change history of issues in bulk for the cloud migration.
 */
@RavenComponent
public interface IssueHistoryMigrationDAO {

    /**
     * The change groups of the given issues with their items, oldest first.
     */
    List<MigrationIssueGroupHistoryBean> findHistory(Set<Long> issueIds);
}
