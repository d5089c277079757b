/*
 * Holds the reply for test runs fetched after the main report has loaded: the test runs, the
 * user-key maps needed to show their users, and a flag for restricted issues. Unlike the report
 * data bean it has no display-name map. JAXB writes it under a "Loaded" root element.
 */
package com.soldara.raven.reports.traceability.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Loaded")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class LazilyLoadedTestRunsBean {
  /**
   * Serialized under the element name "testRuns" even though the field has a different name.
   */
  @XmlElement(name = "testRuns")
  private TestRunTraceabilityBeans testRunTraceabilityBeans;

  @XmlElement(name = "isUserActiveMap")
  private Map<String, Boolean> isUserActiveMap;

  @XmlElement(name = "userKeyToUsernameMap")
  private Map<String, String> userKeyToUsernameMap;

  @XmlElement(name = "hasRestrictedIssues")
  private boolean hasRestrictedIssues;

  /**
   * Fills every holder with an empty instance so a reply with no test runs still serializes an
   * empty list and empty maps instead of nulls; hasRestrictedIssues stays false.
   */
  public LazilyLoadedTestRunsBean() {
    this.testRunTraceabilityBeans = TestRunTraceabilityBeans.empty();
    this.isUserActiveMap = new HashMap<>();
    this.userKeyToUsernameMap = new HashMap<>();
  }

  /**
   * Factory for a reply with no test runs, equal to calling the no-arg constructor.
   */
  public static LazilyLoadedTestRunsBean empty() {
    return new LazilyLoadedTestRunsBean();
  }

  public TestRunTraceabilityBeans getTestRunTraceabilityBeans() {
    return testRunTraceabilityBeans;
  }

  public void setTestRunTraceabilityBeans(TestRunTraceabilityBeans testRunTraceabilityBeans) {
    this.testRunTraceabilityBeans = testRunTraceabilityBeans;
  }

  public Map<String, String> getUserKeyToUsernameMap() {
    return userKeyToUsernameMap;
  }

  public void setUserKeyToUsernameMap(Map<String, String> userKeyToUsernameMap) {
    this.userKeyToUsernameMap = userKeyToUsernameMap;
  }

  public Map<String, Boolean> getIsUserActiveMap() {
    return isUserActiveMap;
  }

  public void setIsUserActiveMap(Map<String, Boolean> isUserActiveMap) {
    this.isUserActiveMap = isUserActiveMap;
  }

  /**
   * The is prefix keeps the bean-style getter for the boolean field hasRestrictedIssues.
   */
  public boolean isHasRestrictedIssues() {
    return hasRestrictedIssues;
  }

  public void setHasRestrictedIssues(boolean hasRestrictedIssues) {
    this.hasRestrictedIssues = hasRestrictedIssues;
  }
}
