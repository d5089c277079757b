package com.soldara.raven.beans.tabpanel;

import com.soldara.raven.beans.ExecStatusBarBean;
import java.util.Map;

/**
 * Has no setters; columnValues and statusBar are stored as passed, so later changes the caller
 * makes to them show through.
 */
public class TestExecIssueBean {
    private Long id;
    private String key;
    private ExecStatusBarBean statusBar;
    private String parentKey;
    private Map<String, String> columnValues;

    /**
     * Any argument may be null; nothing is checked here.
     */
    public TestExecIssueBean(Long id, String key, ExecStatusBarBean statusBar, String parentKey, Map<String, String> columnValues) {
        this.id = id;
        this.key = key;
        this.statusBar = statusBar;
        this.parentKey = parentKey;
        this.columnValues = columnValues;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public ExecStatusBarBean getStatusBar() {
        return statusBar;
    }

    public String getParentKey() {
        return parentKey;
    }

    public Map<String, String> getColumnValues() {
        return columnValues;
    }
}
