package com.soldara.raven.parameterizedtest.dataset.bean;

import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The status bar of each test run, by test run id.
 */
public class DatasetStatusMap {

    /**
     * Ids are boxed here. A null id passed to containsKey or get simply finds nothing.
     */
    private final Map<Long, ExecStatusBarBean> statusBars = new HashMap<>();

    public void put(long testRunId, ExecStatusBarBean statusBar) {
        statusBars.put(testRunId, statusBar);
    }

    public boolean containsKey(Long testRunId) {
        return statusBars.containsKey(testRunId);
    }

    public ExecStatusBarBean get(Long testRunId) {
        return statusBars.get(testRunId);
    }
}
