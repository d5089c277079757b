package com.soldara.raven.reports.test.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The number of tests with a test run status, and the filter that lists them
 */
@XmlRootElement(name = "statusResults")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class StatusResultsBean {

  /**
   * With field access, JAXB writes these fields under these element names. The getters play no
   * part, and renaming a field leaves the output unchanged.
   */
  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "color")
  private String color;

  @XmlElement(name = "count")
  private long count;

  @XmlElement(name = "filter")
  private String filter;

  public StatusResultsBean(String name, String color, long count, String filter) {
    this.name = name;
    this.color = color;
    this.count = count;
    this.filter = filter;
  }
}
