package com.soldara.raven.repository.dynamictestplan;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestPlanFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class TestPlanFilterRepositoryImpl implements TestPlanFilterRepository {

    private final ActiveObjects activeObjects;

    public TestPlanFilterRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public TestPlanFilter create(Long issueId, Long filterId, Long lastModified) {
        return activeObjects.create(TestPlanFilter.class, new DBParam("ISSUE_ID", issueId),
                new DBParam("FILTER_ID", filterId), new DBParam("LAST_MODIFIED", lastModified));
    }

    @Override
    public Optional<TestPlanFilter> findByIssueId(long issueId) {
        // limit(1) returns a single record even if the issue has several; with no ordering, which
        // one it is is not fixed.
        return Arrays.stream(activeObjects.find(TestPlanFilter.class,
                Query.select().where("ISSUE_ID = ?", issueId).limit(1))).findFirst();
    }

    @Override
    public TestPlanFilter saveFilter(long filterId, long testPlanIssueId) {
        Optional<TestPlanFilter> existing = findByIssueId(testPlanIssueId);
        if (!existing.isPresent()) {
            // create takes the issue id first and the filter id second, the reverse of this
            // method's parameters.
            return create(testPlanIssueId, filterId, System.currentTimeMillis());
        }
        TestPlanFilter filter = existing.get();
        filter.setFilterId(filterId);
        // The timestamp is refreshed on every save, even when the filter id is unchanged.
        filter.setLastModified(System.currentTimeMillis());
        filter.save();
        return filter;
    }

    @Override
    public void deleteByIssueId(long issueId) {
        // Deletes only the one record that findByIssueId returns; a plan with no record is a
        // no-op.
        findByIssueId(issueId).ifPresent(activeObjects::delete);
    }

    @Override
    public List<TestPlanFilter> findAll() {
        return Arrays.asList(activeObjects.find(TestPlanFilter.class));
    }
}
