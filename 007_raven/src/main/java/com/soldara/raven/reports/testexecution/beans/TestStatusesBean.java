package com.soldara.raven.reports.testexecution.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test run status as the test execution report lists it
 */
@XmlRootElement(name = "testStatus")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestStatusesBean {

  /**
   * With field access, JAXB writes these fields under these element names. The getters are not
   * part of the output.
   */
  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "color")
  private String color;

  public TestStatusesBean(String name, String color) {
    this.name = name;
    this.color = color;
  }

  public String getName() {
    return name;
  }

  public String getColor() {
    return color;
  }
}
