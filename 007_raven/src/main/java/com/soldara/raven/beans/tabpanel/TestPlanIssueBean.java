package com.soldara.raven.beans.tabpanel;

import com.soldara.raven.beans.ExecStatusBarBean;
import java.util.Map;

/**
 * A test plan issue as shown in the tab panel, with its column values and execution status bar.
 * The column map is held as given, so later changes to it show through getColumnValues.
 */
public class TestPlanIssueBean {
    private Long id;
    private String key;
    private String summary;
    private String description;
    private Map<String, String> columnValues;
    private ExecStatusBarBean statusBar;

    public TestPlanIssueBean(Long id, String key, String summary, String description, Map<String, String> columnValues, ExecStatusBarBean statusBar) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.description = description;
        this.columnValues = columnValues;
        this.statusBar = statusBar;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getColumnValues() {
        return columnValues;
    }

    public ExecStatusBarBean getStatusBar() {
        return statusBar;
    }
}
