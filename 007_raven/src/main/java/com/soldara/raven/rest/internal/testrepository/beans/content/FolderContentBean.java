package com.soldara.raven.rest.internal.testrepository.beans.content;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean2;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One page of the tests of a test repository folder (0 for the repository's root or its
 * pseudo folders): the tests the user may read, the ones he may not (with the reason), the number
 * of tests of the whole folder and their status bar.
 */
@DoNotObfuscate
public class FolderContentBean {

    @JsonProperty
    private final int folderId;
    /**
     * Counts every test of the folder, not just this page, so it can exceed the sizes of both
     * lists together.
     */
    @JsonProperty
    private final int total;
    @JsonProperty
    private final List<TestBean> tests;
    @JsonProperty
    private final List<TestBean2> unreadableTests;
    /**
     * Covers the whole folder, like total, not only the tests on this page.
     */
    @JsonProperty
    private final ExecStatusBarBean statusBar;

    /**
     * The lists are stored as given, not copied, so changes the caller makes to them later show up
     * when the bean is serialized.
     */
    public FolderContentBean(int folderId, int total, List<TestBean> tests, List<TestBean2> unreadableTests, ExecStatusBarBean statusBar) {
        this.folderId = folderId;
        this.total = total;
        this.tests = tests;
        this.unreadableTests = unreadableTests;
        this.statusBar = statusBar;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getTotal() {
        return total;
    }

    public List<TestBean> getTests() {
        return tests;
    }

    public List<TestBean2> getUnreadableTests() {
        return unreadableTests;
    }

    public ExecStatusBarBean getStatusBar() {
        return statusBar;
    }
}
