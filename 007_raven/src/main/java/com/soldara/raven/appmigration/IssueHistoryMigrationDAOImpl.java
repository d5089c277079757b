package com.soldara.raven.appmigration;

import com.soldara.raven.appmigration.beans.issuehistory.MigrationIssueGroupHistoryBean;
import com.soldara.raven.dao.DAOContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads the Jira change groups and change items of issues.
 */
public class IssueHistoryMigrationDAOImpl implements IssueHistoryMigrationDAO {

    private final DAOContext daoContext;

    public IssueHistoryMigrationDAOImpl(DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    @Override
    public List<MigrationIssueGroupHistoryBean> findHistory(Set<Long> issueIds) {
        // Returning early avoids querying and building an empty "IN ()", which SQL rejects.
        if (issueIds == null || issueIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The separator and the table and column names come from the context, so the same query
        // fits the database's naming.
        String as = daoContext.getAliasSeparator();
        String id = daoContext.getJiraColumnName("ID");
        // One placeholder per ID. They are bound from the same set's toArray, so the count always
        // matches.
        String placeholders = issueIds.stream().map(issueId -> "?").collect(Collectors.joining(","));

        // The inner join leaves out change groups that have no items.
        StringBuilder query = new StringBuilder()
                .append("SELECT cg.").append(id).append(as).append(" groupId")
                .append(", cg.").append(daoContext.getJiraColumnName("issueid")).append(as).append(" issueId")
                .append(", cg.").append(daoContext.getJiraColumnName("AUTHOR")).append(as).append(" author")
                .append(", cg.").append(daoContext.getJiraColumnName("CREATED")).append(as).append(" created")
                .append(", ci.").append(daoContext.getJiraColumnName("FIELDTYPE")).append(as).append(" fieldType")
                .append(", ci.").append(daoContext.getJiraColumnName("FIELD")).append(as).append(" field")
                .append(", ci.").append(daoContext.getJiraColumnName("OLDVALUE")).append(as).append(" oldValue")
                .append(", ci.").append(daoContext.getJiraColumnName("OLDSTRING")).append(as).append(" oldString")
                .append(", ci.").append(daoContext.getJiraColumnName("NEWVALUE")).append(as).append(" newValue")
                .append(", ci.").append(daoContext.getJiraColumnName("NEWSTRING")).append(as).append(" newString")
                .append(" FROM ").append(daoContext.getJiraTableName("changegroup")).append(as).append(" cg")
                .append(" JOIN ").append(daoContext.getJiraTableName("changeitem")).append(as).append(" ci")
                .append(" ON ci.").append(daoContext.getJiraColumnName("groupid")).append(" = cg.").append(id)
                .append(" WHERE cg.").append(daoContext.getJiraColumnName("issueid")).append(" IN (").append(placeholders).append(")")
                .append(" ORDER BY cg.").append(daoContext.getJiraColumnName("CREATED")).append(", cg.").append(id);

        // Ordered by group creation time, then group ID, so groups come out oldest first. The
        // order of items within a group is not fixed.
        return daoContext.executeQuery(query, this::readHistory, Collections.emptyList(), issueIds.toArray());
    }

    private List<MigrationIssueGroupHistoryBean> readHistory(ResultSet rs) throws SQLException {
        // Keeps the groups in the order of their first row, which is the query's order.
        Map<Long, MigrationIssueGroupHistoryBean> groups = new LinkedHashMap<>();
        while (rs.next()) {
            long groupId = rs.getLong("groupId");
            MigrationIssueGroupHistoryBean group = groups.get(groupId);
            if (group == null) {
                // A missing creation time becomes 0 milliseconds since the epoch.
                Timestamp created = rs.getTimestamp("created");
                group = new MigrationIssueGroupHistoryBean(String.valueOf(groupId), String.valueOf(rs.getLong("issueId")),
                        rs.getString("author"), created == null ? 0L : created.getTime());
                groups.put(groupId, group);
            }
            // Every row adds one item, so a group with three change items produces three rows and
            // one group.
            group.addItem(new MigrationIssueGroupHistoryBean.Item(rs.getString("fieldType"), rs.getString("field"),
                    rs.getString("oldValue"), rs.getString("oldString"), rs.getString("newValue"), rs.getString("newString")));
        }
        return new ArrayList<>(groups.values());
    }
}
