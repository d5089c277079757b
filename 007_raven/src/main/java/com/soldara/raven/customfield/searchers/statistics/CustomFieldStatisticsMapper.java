package com.soldara.raven.customfield.searchers.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;

import java.util.Comparator;

/**
 * Groups and sorts issues by the indexed string values of a custom field; each indexed value is
 * its own group.
 */
public class CustomFieldStatisticsMapper implements StatisticsMapper<String>
{
    private final CustomField field;

    public CustomFieldStatisticsMapper(CustomField field)
    {
        this.field = field;
    }

    @Override
    public String getDocumentConstant()
    {
        return this.field.getId();
    }

    @Override
    public String getValueFromLuceneField(String documentValue)
    {
        // The indexed string is used as is, so each group key equals the stored term.
        return documentValue;
    }

    @Override
    public Comparator<String> getComparator()
    {
        // The group without value sorts after every value. Other values use plain String order,
        // which is case-sensitive.
        return Comparator.nullsLast(String::compareTo);
    }

    @Override
    public boolean isValidValue(String value)
    {
        return value != null;
    }

    @Override
    public boolean isFieldAlwaysPartOfAnIssue()
    {
        // An issue may have no value for this field, which is the group searched with IS EMPTY
        // below.
        return false;
    }

    /**
     * The search of the group: the given search with a clause on this field ANDed on, the value
     * itself or, for the group without value, IS EMPTY.
     */
    @Override
    public SearchRequest getSearchUrlSuffix(String value, SearchRequest searchRequest)
    {
        // Without a search there is nothing to narrow, so there is no link for the group.
        if (searchRequest == null)
        {
            return null;
        }
        // defaultAnd makes the added clause narrow the existing query instead of widening it.
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder(searchRequest.getQuery()).where().defaultAnd();
        if (value != null)
        {
            jqlClauseBuilder.customField(this.field.getIdAsLong()).eq(value);
        }
        else
        {
            jqlClauseBuilder.customField(this.field.getIdAsLong()).isEmpty();
        }
        return new SearchRequest(jqlClauseBuilder.buildQuery());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        String constant = getDocumentConstant();
        String other = ((CustomFieldStatisticsMapper) o).getDocumentConstant();
        // Mappers are equal when they read the same document field, and hashCode agrees with this.
        return constant != null ? constant.equals(other) : other == null;
    }

    @Override
    public int hashCode()
    {
        return getDocumentConstant() != null ? getDocumentConstant().hashCode() : 0;
    }
}
