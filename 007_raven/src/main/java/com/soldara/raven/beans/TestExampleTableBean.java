/*
 * Groups the example result rows of one named table for REST output and counts them, leaving the
 * first row out of both counts.
 */
package com.soldara.raven.beans;

import com.soldara.raven.statuses.TestRunStatus;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Bean to hold data for a Test Example Table used for REST serialization.
 *
 */
@XmlRootElement(name ="testExampleTable")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExampleTableBean {

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name="exampleResults")
    private List<TestExampleResultBean> exampleResults;

    public TestExampleTableBean(String tableName, List<TestExampleResultBean> rows) {
        // A null, empty or whitespace-only table name becomes "".
        this.name = StringUtils.defaultIfBlank(tableName, "");
        // Wraps the rows in a read-only view, so callers cannot add or remove rows through the
        // getter, while changes to the passed list still show through; a null list throws
        // NullPointerException.
        this.exampleResults = Collections.unmodifiableList(rows);
    }

    public List<TestExampleResultBean> getExampleResults() {
        return exampleResults;
    }

    public void setExampleResults(List<TestExampleResultBean> exampleResults) {
        this.exampleResults = exampleResults;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotalOfExampleResults() {
        // The first row is not counted: 4 rows give 3, and an empty list gives 0 rather than -1.
        return Math.max(0, exampleResults.size() - 1);
    }

    public long getTotalRowsWithStatus(TestRunStatus testRunStatus) {
        // Skips the first row, as getTotalOfExampleResults does, and matches by status id; rows
        // with ids [2, 2, 3] checked against status id 2 give 1.
        return exampleResults.stream()
                .skip(1)
                .filter(bean -> bean.getStatusId() == testRunStatus.getId())
                .count();
    }

}
