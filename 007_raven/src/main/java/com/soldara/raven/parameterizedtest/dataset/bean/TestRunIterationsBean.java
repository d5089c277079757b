package com.soldara.raven.parameterizedtest.dataset.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The iterations of a test run, by rank, with the status bar of their statuses.
 */
@DoNotObfuscate
public class TestRunIterationsBean {

    @JsonProperty
    private final List<TestRunIterationBean> iterations;

    /**
     * Serialized by field name together with the iterations.
     */
    @JsonProperty
    private final ExecStatusBarBean statusBar;

    public TestRunIterationsBean(List<TestRunIterationBean> iterations, ExecStatusBarBean statusBar) {
        // The list is copied in the given order. The factory passes it sorted by rank, then id. A
        // null list throws.
        this.iterations = new ArrayList<>(iterations);
        this.statusBar = statusBar;
    }

    public List<TestRunIterationBean> getIterations() {
        return iterations;
    }

    public ExecStatusBarBean getStatusBar() {
        return statusBar;
    }
}
