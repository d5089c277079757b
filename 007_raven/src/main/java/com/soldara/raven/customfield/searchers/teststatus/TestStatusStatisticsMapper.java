/*
 * Maps a field's indexed test status values to status names for Jira statistics and builds the
 * drill-down search for one status. A document value is parsed and kept only if its environment
 * and group fit the analysis_environment and analysis_group parameters in QueryContext, with the
 * group falling back to the configured default. Its status id is then looked up in
 * TestStatusManager; values that do not fit map to null. Equality depends only on the field id.
 */
package com.soldara.raven.customfield.searchers.teststatus;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.searchers.query.QueryContext;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class TestStatusStatisticsMapper implements StatisticsMapper<String>
{
    private final TestStatusManager statusManager;
    private final RavenConfiguration configuration;
    private final CustomField field;

    public TestStatusStatisticsMapper(CustomField field, TestStatusManager statusManager, RavenConfiguration configuration)
    {
        this.field = field;
        this.statusManager = statusManager;
        this.configuration = configuration;
    }

    @Override
    public String getDocumentConstant()
    {
        return this.field.getId();
    }

    public String resolveStatusName(String value)
    {
        return this.findStatusName(value).orElse(null);
    }

    @Override
    public Comparator<String> getComparator()
    {
        // Sorts status names in natural string order, with nulls (the values that did not match)
        // last.
        return Comparator.nullsLast(String::compareTo);
    }

    /**
     * Any non-null value counts, including one that resolves to no status name.
     */
    public boolean hasValue(String value)
    {
        return value != null;
    }

    @Override
    public boolean isFieldAlwaysPartOfAnIssue()
    {
        return true;
    }

    /**
     * Returns a new request whose query is the existing one ANDed with field = value, or with
     * field IS EMPTY when value is null. A null request yields null.
     */
    public SearchRequest addStatusClause(String value, SearchRequest searchRequest)
    {
        if (searchRequest == null)
        {
            return null;
        }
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
        if (o != null && this.getClass() == o.getClass())
        {
            TestStatusStatisticsMapper mapper = (TestStatusStatisticsMapper)o;
            // Two mappers for the same field id are equal even when their manager or configuration
            // differ; hashCode uses the same id, so the two stay consistent.
            return this.getDocumentConstant() != null ? this.getDocumentConstant().equals(mapper.getDocumentConstant()) : mapper.getDocumentConstant() == null;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return this.getDocumentConstant() != null ? this.getDocumentConstant().hashCode() : 0;
    }

    private Optional<String> findStatusName(String fieldValue)
    {
        if (fieldValue == null)
        {
            return Optional.empty();
        }
        // A null parse result maps to no name.
        ParsedStatusValue parsed = ParsedStatusValue.parse(fieldValue);
        if (parsed == null)
        {
            return Optional.empty();
        }
        if (!this.matchesSelection(parsed))
        {
            return Optional.empty();
        }
        String statusId = parsed.getStatusId();
        // The status id must be numeric. Integer.parseInt throws NumberFormatException otherwise,
        // and this method does not catch it.
        return Optional.of(this.statusManager.getStatus(Integer.parseInt(statusId)).getName());
    }

    private boolean matchesSelection(ParsedStatusValue parsed)
    {
        return this.matchesEnvironment(parsed) && this.matchesGroup(parsed);
    }

    private boolean matchesEnvironment(ParsedStatusValue parsed)
    {
        String environment = QueryContext.getParameter("analysis_environment");
        // Example: when analysis_environment is unset, only overall values pass. When it is set,
        // an overall value is rejected before the name comparison.
        if (this.matchesEnvironmentFlag(environment, parsed))
        {
            return false;
        }
        if (environment != null)
        {
            // A no-environment name requires the value to carry an empty environment; any other
            // name must equal the value's environment name exactly.
            if (TestEnvironment.fromName(environment).isNoEnvironment())
            {
                if (!parsed.getEnvironment().isEmpty())
                {
                    return false;
                }
            }
            else if (!Objects.equals(parsed.getEnvironment().getName(), environment))
            {
                return false;
            }
        }
        return true;
    }

    // true when the value's overall flag does not fit whether an environment was requested
    private boolean matchesEnvironmentFlag(String environment, ParsedStatusValue parsed)
    {
        return environment != null && parsed.getEnvironment().isOverall() || environment == null && !parsed.getEnvironment().isOverall();
    }

    private boolean matchesGroup(ParsedStatusValue parsed)
    {
        String analysisGroup = this.getAnalysisGroup();
        if (analysisGroup != null)
        {
            // If valueByNameOf recognises the group name, only values with a blank group match;
            // any other name must equal the value's group exactly. Example:
            // analysis_group=FIRST_ASSIGNED accepts a value with no group, while an unrecognised
            // name accepts only values carrying that same group.
            if (AnalysisGroup.valueByNameOf(analysisGroup) != null)
            {
                if (StringUtils.isNotBlank(parsed.getGroup()))
                {
                    return false;
                }
            }
            else if (!analysisGroup.equals(parsed.getGroup()))
            {
                return false;
            }
        }
        else if (StringUtils.isNotBlank(parsed.getGroup()))
        {
            // With no group requested and none configured, a value carrying a non-blank group is
            // rejected.
            return false;
        }
        return true;
    }

    private String getAnalysisGroup()
    {
        String analysis = QueryContext.getParameter("analysis_group");
        if (analysis == null)
        {
            analysis = this.configuration.getDefaultAnalysisGroup();
        }
        return analysis;
    }

    public SearchRequest getSearchUrlSuffix(String value, SearchRequest searchRequest)
    {
        return this.addStatusClause(value, searchRequest);
    }

    public boolean isValidValue(String value)
    {
        return this.hasValue(value);
    }

    public String getValueFromLuceneField(String documentValue)
    {
        return this.resolveStatusName(documentValue);
    }
}
