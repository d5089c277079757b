package com.soldara.raven.statuses;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.CucumberModel;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The test run statuses: the native ones and the custom ones an administrator adds. Lookups by id or name return
 * null (or an empty Optional) for an unknown status.
 */
@RavenComponent
public interface TestStatusManager
{
    /**
     * Native statuses first, then custom ones by id.
     */
    List<TestRunStatus> getAllStatuses();

    List<TestRunStatus> getCustomStatuses();

    TestRunStatus getStatus(int id);

    /**
     * By name, ignoring case and surrounding blanks; else by id when the text is a number.
     */
    TestRunStatus getStatus(String name);

    TestRunStatus createStatus(String name, String description, boolean isFinal, String color, RequirementStatus requirementStatus);

    /**
     * Every alias below delegates to getAllStatuses or getStatus, so overriding those changes
     * every alias too.
     */
    default List<TestRunStatus> getAll() { return getAllStatuses(); }

    default List<TestRunStatus> findAll() { return getAllStatuses(); }

    default List<TestRunStatus> getStatuses() { return getAllStatuses(); }

    default List<TestRunStatus> getAllTestStatuses() { return getAllStatuses(); }

    default List<TestRunStatus> getTestStatuses() { return getAllStatuses(); }

    default List<TestRunStatus> getTestRunStatuses() { return getAllStatuses(); }

    default List<TestRunStatus> getFinalStatuses()
    {
        // Final and draft statuses split the full list in two. getNonDraftStatuses returns the
        // final ones.
        return getAllStatuses().stream().filter(TestRunStatus::isFinal).collect(Collectors.toList());
    }

    /**
     * Statuses a run can still leave: the non-final ones.
     */
    default List<TestRunStatus> getDraftStatuses()
    {
        return getAllStatuses().stream().filter(status -> !status.isFinal()).collect(Collectors.toList());
    }

    default List<TestRunStatus> getNonDraftStatuses() { return getFinalStatuses(); }

    default TestRunStatus getById(int id) { return getStatus(id); }

    default TestRunStatus getTestRunStatus(int id) { return getStatus(id); }

    default TestRunStatus lookupStatus(int id) { return getStatus(id); }

    default TestRunStatus getTestStatus(int id) { return getStatus(id); }

    /**
     * A null id gives null instead of failing on unboxing.
     */
    default TestRunStatus getStatusById(Integer id) { return id == null ? null : getStatus(id.intValue()); }

    default TestRunStatus findStatusById(Integer id) { return getStatusById(id); }

    default TestRunStatus findStatus(int id) { return getStatus(id); }

    /**
     * The only lookup that wraps the result in an Optional, which is empty for an unknown id.
     */
    default Optional<TestRunStatus> findTestRunStatus(int id) { return Optional.ofNullable(getStatus(id)); }

    default TestRunStatus findTestRunStatus(String name) { return getStatus(name); }

    default TestRunStatus getByName(String name) { return getStatus(name); }

    default TestRunStatus findByName(String name) { return getStatus(name); }

    default TestRunStatus findStatus(String name) { return getStatus(name); }

    default TestRunStatus findStatusOrNull(String name) { return getStatus(name); }

    default TestRunStatus getStatusByName(String name) { return getStatus(name); }

    default TestRunStatus getTestRunStatusByName(String name) { return getStatus(name); }

    default TestRunStatus findStatusByName(String name) { return getStatus(name); }

    /**
     * The status of a result: "passed" and "failed", as Cucumber and Behave write them, are PASS and
     * FAIL; any other name is the status of that name, TODO when there is none.
     */
    default TestRunStatus toTestRunStatus(String name)
    {
        // Checked before the lookup, so a custom status named "passed" or "failed" is never
        // returned here.
        if (CucumberModel.ResultStatus.PASSED.name().equalsIgnoreCase(name)) {
            return NativeTestRunStatus.PASS;
        } else if (CucumberModel.ResultStatus.FAILED.name().equalsIgnoreCase(name)) {
            return NativeTestRunStatus.FAIL;
        }
        // A null name skips both checks, since equalsIgnoreCase(null) is false. A name made of
        // digits may resolve by id.
        TestRunStatus status = getStatus(name);
        return status == null ? NativeTestRunStatus.TODO : status;
    }
}
