package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.bean.IssueArchiveRecord;

import java.util.List;
import java.util.Map;

/**
 * Reads the test runs of test execution issues for archiving.
 */
@RavenComponent
public interface ArchiveDAO {

    /**
     * The archive records of the runs of each given execution, keyed by execution issue id.
     */
    Map<Long, List<IssueArchiveRecord>> findTestRunsByExecIssues(List<Long> executionIssuesIds);
}
