package com.soldara.raven.datatable;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.util.RavenProperties;
import com.soldara.raven.util.UserUtil;

/**
 * The number of entries per page that the logged-in user last chose in each of the plug-in's data tables,
 * kept in the plug-in properties. Without a logged-in user nothing is kept and nothing is read.
 */
public class DataTablePreferences {

    private static final String PREFIX = "raven.datatable.";

    private static final String ENTRIES_PER_PAGE = "entries-per-page";
    private static final String PAGE_LENGTH = "page-length";
    private static final String PAGE_SIZE = "page-size";
    private static final String SORT = "sort";
    private static final String TEST_EXECUTIONS = "test-executions";
    private static final String TEST_TEST_SETS = "test-test-sets";
    private static final String TESTS = "tests";
    private static final String TEST_TEST_PLANS = "test-test-plans";

    public Long getEntriesPerPage() {
        return read(ENTRIES_PER_PAGE);
    }

    public void setEntriesPerPage(Integer value) {
        write(ENTRIES_PER_PAGE, value);
    }

    /**
     * Writes the same key as setEntriesPerPage.
     */
    public void storeEntriesPerPage(Integer value) {
        write(ENTRIES_PER_PAGE, value);
    }

    public void saveEntriesPerPage(Integer value) {
        write(ENTRIES_PER_PAGE, value);
    }

    public Long getPageLength() {
        return read(PAGE_LENGTH);
    }

    public void setPageLength(Integer value) {
        write(PAGE_LENGTH, value);
    }

    public Long getPageSize() {
        return read(PAGE_SIZE);
    }

    public void setPageSize(Integer value) {
        write(PAGE_SIZE, value);
    }

    public void savePageSize(Integer value) {
        write(PAGE_SIZE, value);
    }

    public Long getSavedSort() {
        return read(SORT);
    }

    public void saveSortColumn(Integer value) {
        write(SORT, value);
    }

    public Long getTestExecutionsPageLength() {
        return read(TEST_EXECUTIONS);
    }

    public void setTestExecutionsPageLength(Integer value) {
        write(TEST_EXECUTIONS, value);
    }

    public Long getTestTestSetPageLength() {
        return read(TEST_TEST_SETS);
    }

    public void setTestTestSetPageLength(Integer value) {
        write(TEST_TEST_SETS, value);
    }

    public Long getTestsPageLength() {
        return read(TESTS);
    }

    public void setTestsPageLength(Integer value) {
        write(TESTS, value);
    }

    /**
     * Reads and writes the key of the Test Plans table.
     */
    public Long load() {
        return read(TEST_TEST_PLANS);
    }

    public void save(Integer value) {
        write(TEST_TEST_PLANS, value);
    }

    /**
     * The key is per table and per user: table "tests" for a user with key k gives
     * "raven.datatable.tests.k". It is null when nobody is logged in, and read and write then do
     * nothing.
     */
    private static String key(String table) {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        return user == null ? null : PREFIX + table + "." + user.getKey();
    }

    /**
     * Null without a logged-in user, otherwise whatever the properties hold for the key.
     */
    private static Long read(String table) {
        final String key = key(table);
        return key == null ? null : RavenProperties.getLong(key);
    }

    private static void write(String table, Integer value) {
        final String key = key(table);
        // Only positive values are stored. Null, zero or a negative value leaves the last stored
        // value in place, so a choice can not be cleared here.
        if (key != null && value != null && value > 0) {
            RavenProperties.set(key, value.longValue());
        }
    }
}
