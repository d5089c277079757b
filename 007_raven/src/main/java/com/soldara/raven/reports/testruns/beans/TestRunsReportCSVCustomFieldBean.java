package com.soldara.raven.reports.testruns.beans;

/**
 * A custom field of a test run, as the test runs report export writes it: its name and value
 */
public class TestRunsReportCSVCustomFieldBean {

  private final String name;
  private final Object value;

  /**
   * The value is kept exactly as given, null included; any formatting is left to the export.
   */
  public TestRunsReportCSVCustomFieldBean(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }
}
