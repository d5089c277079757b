package com.soldara.raven.beans.customfields;

/**
 * Import request for a steps table: the rows, how columns map to fields, the target test and
 * version, and the formats used to read cell text.
 */
public class ImportStepsTableBean {
    private ColumnMappingBean columnMappingBean;
    private StepsTableBean stepsTable;
    private String targetTestKey;
    private Integer testVersionId;
    private String dateFormat;
    private String dateTimeFormat;
    private String listDelimiter;
    private boolean replaceSteps;

    /**
     * No-argument constructor plus setters, so a deserializer can fill it; any value never set
     * stays null, and replaceSteps stays false.
     */
    public ImportStepsTableBean() {
    }

    public ColumnMappingBean getColumnMappingBean() {
        return columnMappingBean;
    }

    public void setColumnMappingBean(ColumnMappingBean columnMappingBean) {
        this.columnMappingBean = columnMappingBean;
    }

    public StepsTableBean getStepsTable() {
        return stepsTable;
    }

    public void setStepsTable(StepsTableBean stepsTable) {
        this.stepsTable = stepsTable;
    }

    public String getTargetTestKey() {
        return targetTestKey;
    }

    public void setTargetTestKey(String targetTestKey) {
        this.targetTestKey = targetTestKey;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getListDelimiter() {
        return listDelimiter;
    }

    public void setListDelimiter(String listDelimiter) {
        this.listDelimiter = listDelimiter;
    }

    public boolean isReplaceSteps() {
        return replaceSteps;
    }

    public void setReplaceSteps(boolean replaceSteps) {
        this.replaceSteps = replaceSteps;
    }
}
