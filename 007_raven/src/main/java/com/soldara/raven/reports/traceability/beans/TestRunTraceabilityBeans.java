/*
 * Wraps a list of test-run traceability beans with two counters for other test runs and their
 * defects, and offers sorting, totals, filtering and merging over that list. Constructors and copy
 * start from a fresh list, while setTestRunTraceabilityBeans stores the list it is given.
 * addTestRuns appends another wrapper's beans in place and returns this for chaining. JAXB writes
 * the list as "beans" elements and the two counters as attributes.
 */
package com.soldara.raven.reports.traceability.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TestRuns")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunTraceabilityBeans {
  @XmlElement(name = "beans")
  private List<TestRunTraceabilityBean> testRunTraceabilityBeans;

  /**
   * No method here computes this counter; it changes only through setOtherTestRuns or copy, and
   * addTestRuns leaves it as is.
   */
  @XmlAttribute
  private long otherTestRuns;

  @XmlAttribute
  private long otherTestRunDefects;

  public TestRunTraceabilityBeans(List<TestRunTraceabilityBean> testRunTraceabilityBeans) {
    // Copies into a new ArrayList so later adds here do not change the caller's list, and the list
    // accepts addAll even if the argument cannot be changed.
    this.testRunTraceabilityBeans = new ArrayList<>(testRunTraceabilityBeans);
    this.otherTestRuns = 0;
    this.otherTestRunDefects = 0;
  }

  public TestRunTraceabilityBeans() {
    this.testRunTraceabilityBeans = new ArrayList<>();
    this.otherTestRuns = 0;
    this.otherTestRunDefects = 0;
  }

  /**
   *
   * @param testRunTraceabilityBeans beans to be copied
   * @return a copy of the TestRunTraceabilityBeans
   */
  public static TestRunTraceabilityBeans copy(TestRunTraceabilityBeans testRunTraceabilityBeans){
    // Each bean goes through the TestRunTraceabilityBean constructor that takes a bean, into a new
    // list, so adding to or removing from the copy's list leaves the source list untouched.
    TestRunTraceabilityBeans copy = new TestRunTraceabilityBeans();
    copy.setOtherTestRuns(testRunTraceabilityBeans.getOtherTestRuns());
    copy.setOtherTestRunDefects(testRunTraceabilityBeans.getOtherTestRunDefects());
    copy.setTestRunTraceabilityBeans(
      testRunTraceabilityBeans.
        testRunTraceabilityBeans.stream().
        map(TestRunTraceabilityBean::new).
        collect(Collectors.toList()));
    return copy;
  }

  /**
   * Builds an empty wrapper with both counters at 0.
   */
  public static TestRunTraceabilityBeans empty() {
    return new TestRunTraceabilityBeans(new ArrayList<>());
  }

  public List<TestRunTraceabilityBean> getTestRunTraceabilityBeans() {
    return testRunTraceabilityBeans;
  }

  /**
   * Relevant runs sort ahead of the rest, and within each group ids run from high to low; for runs
   * with ids 5 relevant, 9 not relevant and 7 relevant the order becomes 7, 5, 9. The result
   * replaces the field with a new list.
   */
  public void sortTestRuns() {
    Comparator<TestRunTraceabilityBean> compareRelevantsFirst = Comparator.comparing(testRunTraceabilityBean -> testRunTraceabilityBean.isRelevant() ? 0 : 1);
    Comparator<TestRunTraceabilityBean> compareIds = Comparator.comparingInt(TestRunTraceabilityBean::getNullSafeId).reversed();
    this.testRunTraceabilityBeans = testRunTraceabilityBeans.stream().
      sorted(compareRelevantsFirst.
        thenComparing( compareIds)).
      collect(Collectors.toList());
  }

  /**
   * A run with a null defect list counts as zero; runs holding 2, null and 3 defects total 5.
   */
  public long getTotalDefects(){
    return testRunTraceabilityBeans.stream().
        map(TestRunTraceabilityBean::getDefects).
        map(Optional::ofNullable).
        map(optional -> optional.orElseGet(Collections::emptyList)).
        mapToLong(List::size).
        sum();
  }

  public long getTotalTestRuns(){
    return testRunTraceabilityBeans.size();
  }

  /**
   * The stream is lazy, so it reflects the list at the moment it is consumed, not when this method
   * is called.
   */
  public Stream<TestRunTraceabilityBean> getAllowedTestRuns(){
    return testRunTraceabilityBeans.stream().filter(TestRunTraceabilityBean::isAllowed);
  }

  public void setTestRunTraceabilityBeans(List<TestRunTraceabilityBean> testRunTraceabilityBeans) {
    this.testRunTraceabilityBeans = testRunTraceabilityBeans;
  }

  /**
   * Appends the other wrapper's beans without removing duplicates and leaves both counters here
   * unchanged.
   */
  public TestRunTraceabilityBeans addTestRuns(TestRunTraceabilityBeans beans) {
    this.testRunTraceabilityBeans.addAll(beans.testRunTraceabilityBeans);
    return this;
  }

  public long getOtherTestRuns() {
    return otherTestRuns;
  }

  public void setOtherTestRuns(long otherTestRuns) {
    this.otherTestRuns = otherTestRuns;
  }

  public long getOtherTestRunDefects() {
    return otherTestRunDefects;
  }

  public void setOtherTestRunDefects(long otherTestRunDefects) {
    this.otherTestRunDefects = otherTestRunDefects;
  }
}
