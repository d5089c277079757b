package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.service.RevisionService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Reads the distinct values of the Revision custom field of the project's issues, sorted.
 */
public class RevisionServiceImpl implements RevisionService {

    private final DAOContext daoContext;

    public RevisionServiceImpl(final DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    @Override
    public List<String> getRevisions(final Project project) {
        // Without the Revision custom field there is nothing to query, so the result is empty.
        final Optional<Long> fieldId = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TESTEXEC_REVISION)
                .map(CustomField::getIdAsLong);
        if (project == null || !fieldId.isPresent()) {
            return Collections.emptyList();
        }
        // Table and column names come from daoContext rather than literals. Only the project id
        // and field id are bound, as the two ? parameters in that order.
        final String as = daoContext.getAsKeyword();
        final StringBuilder query = new StringBuilder()
                .append("SELECT DISTINCT cfv.").append(daoContext.getJiraColumnName("STRINGVALUE"))
                .append(" FROM ").append(daoContext.getTableName("customfieldvalue")).append(as).append("cfv")
                .append(" INNER JOIN ").append(daoContext.getTableName("jiraissue")).append(as).append("ji")
                .append(" ON cfv.").append(daoContext.getJiraColumnName("ISSUE"))
                .append(" = ji.").append(daoContext.getJiraColumnName("ID"))
                .append(" WHERE ji.").append(daoContext.getJiraColumnName("PROJECT")).append(" = ?")
                .append(" AND cfv.").append(daoContext.getJiraColumnName("CUSTOMFIELD")).append(" = ?")
                .append(" AND cfv.").append(daoContext.getJiraColumnName("STRINGVALUE")).append(" IS NOT NULL")
                .append(" ORDER BY cfv.").append(daoContext.getJiraColumnName("STRINGVALUE"));
        // The single selected column is read by position. DISTINCT and ORDER BY leave each value
        // once, in the database's string ordering.
        return daoContext.executeQuery(query, rs -> {
            final List<String> revisions = new ArrayList<>();
            while (rs.next()) {
                revisions.add(rs.getString(1));
            }
            return revisions;
        }, Collections.<String>emptyList(), project.getId(), fieldId.get());
    }
}
