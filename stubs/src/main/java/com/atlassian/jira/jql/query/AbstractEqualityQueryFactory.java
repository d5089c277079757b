// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.query.operator.Operator;
import java.util.List;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public abstract class AbstractEqualityQueryFactory implements OperatorSpecificQueryFactory {
    protected abstract List<String> getIndexValues(List<QueryLiteral> rawValues);

    public QueryFactoryResult createQueryForSingleValue(String fieldName, Operator operator, List<QueryLiteral> rawValues) {
        return createQueryForMultipleValues(fieldName, operator, rawValues);
    }

    public QueryFactoryResult createQueryForMultipleValues(String fieldName, Operator operator, List<QueryLiteral> rawValues) {
        if (!handlesOperator(operator)) {
            return QueryFactoryResult.createFalseResult();
        }
        BooleanQuery.Builder anyOf = new BooleanQuery.Builder();
        for (String value : getIndexValues(rawValues)) {
            anyOf.add(new TermQuery(new Term(fieldName, value)), BooleanClause.Occur.SHOULD);
        }
        Query query = anyOf.build();
        boolean negated = operator == Operator.NOT_EQUALS || operator == Operator.NOT_IN;
        return new QueryFactoryResult(query, negated);
    }

    public QueryFactoryResult createQueryForEmptyOperand(String fieldName, Operator operator) {
        Query hasValue = new WildcardQuery(new Term(fieldName, "*"));
        if (operator == Operator.IS || operator == Operator.EQUALS) {
            return new QueryFactoryResult(new BooleanQuery.Builder()
                    .add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST)
                    .add(hasValue, BooleanClause.Occur.MUST_NOT).build());
        }
        if (operator == Operator.IS_NOT || operator == Operator.NOT_EQUALS) {
            return new QueryFactoryResult(hasValue);
        }
        return QueryFactoryResult.createFalseResult();
    }

    public boolean handlesOperator(Operator operator) {
        return OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY.contains(operator);
    }
}
