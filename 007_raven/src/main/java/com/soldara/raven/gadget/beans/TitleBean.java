package com.soldara.raven.gadget.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Models the title of a gadget
 */
@XmlRootElement(name = "title")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TitleBean {

  /**
   * With field access, JAXB reads this field directly, giving a "title" element inside the "title"
   * root.
   */
  @XmlElement(name = "title")
  private String title;

  /**
   * JAXB needs this no-argument constructor to create the bean.
   */
  public TitleBean() {
  }

  public TitleBean(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }
}
