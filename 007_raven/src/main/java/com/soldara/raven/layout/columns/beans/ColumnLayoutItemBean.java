package com.soldara.raven.layout.columns.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Models a column of a column layout
 */
@XmlRootElement(name = "columnLayoutItem")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ColumnLayoutItemBean {

  @XmlElement(name = "id")
  private String id;

  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "label")
  private String label;

  /**
   * A primitive, so a missing element unmarshals as false.
   */
  @XmlElement(name = "sortable")
  private boolean sortable;

  /**
   * Required by JAXB, which fills the fields directly.
   */
  public ColumnLayoutItemBean() {
  }

  public ColumnLayoutItemBean(String id, String name, String label, boolean sortable) {
    this.id = id;
    this.name = name;
    this.label = label;
    this.sortable = sortable;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public boolean isSortable() {
    return sortable;
  }
}
