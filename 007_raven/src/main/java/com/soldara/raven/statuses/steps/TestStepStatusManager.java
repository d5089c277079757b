package com.soldara.raven.statuses.steps;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.List;
import java.util.Optional;

/**
 * The test step statuses: the native ones and the custom ones an administrator adds. Lookups by id or name return
 * null (or an empty Optional) for an unknown status.
 */
@RavenComponent
public interface TestStepStatusManager
{
    /**
     * Native statuses first, then custom ones by id.
     */
    List<TestStepStatus> getAllStatuses();

    /**
     * Null for an unknown id.
     */
    TestStepStatus getStatus(int id);

    /**
     * By name, ignoring case and surrounding blanks; else by id when the text is a number.
     */
    TestStepStatus getStatus(String name);

    /**
     * A custom status whose id never equals that of a native one.
     */
    TestStepStatus create(String name, String description, String color, TestRunStatus testRunStatus);

    /**
     * These aliases all return getAllStatuses().
     */
    default List<TestStepStatus> getAll() { return getAllStatuses(); }

    default List<TestStepStatus> findAll() { return getAllStatuses(); }

    default List<TestStepStatus> getAllStepStatuses() { return getAllStatuses(); }

    default List<TestStepStatus> getAllTestStepStatuses() { return getAllStatuses(); }

    /**
     * A null id gives null rather than an exception.
     */
    default TestStepStatus getById(Integer id) { return id == null ? null : getStatus(id.intValue()); }

    default TestStepStatus findById(Integer id) { return getById(id); }

    default TestStepStatus getStatusById(Integer id) { return getById(id); }

    default TestStepStatus getStepStatus(int id) { return getStatus(id); }

    default TestStepStatus findStepStatus(int id) { return getStatus(id); }

    /**
     * Empty when the id is unknown.
     */
    default Optional<TestStepStatus> findStatus(int id) { return Optional.ofNullable(getStatus(id)); }

    default Optional<TestStepStatus> findStatusById(int id) { return findStatus(id); }

    /**
     * These aliases all look up by name, with the number fallback of getStatus(String).
     */
    default TestStepStatus findStatus(String name) { return getStatus(name); }

    default TestStepStatus getByName(String name) { return getStatus(name); }

    default TestStepStatus getStatusByName(String name) { return getStatus(name); }

    default Optional<TestStepStatus> findByName(String name) { return Optional.ofNullable(getStatus(name)); }
}
