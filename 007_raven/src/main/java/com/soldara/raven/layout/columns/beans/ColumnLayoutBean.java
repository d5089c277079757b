package com.soldara.raven.layout.columns.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Models a column layout: the visible columns in order and the available ones
 */
@XmlRootElement(name = "columnLayout")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ColumnLayoutBean {

  /**
   * Field access: JAXB reads these fields directly, and the element names given here are the
   * serialized names.
   */
  @XmlElement(name = "visibleColumnLayoutItems")
  private List<ColumnLayoutItemBean> visibleColumnLayoutItems = new ArrayList<>();

  @XmlElement(name = "availableColumnLayoutItems")
  private List<ColumnLayoutItemBean> availableColumnLayoutItems = new ArrayList<>();

  /**
   * JAXB needs this no-arg constructor. Both lists then start empty rather than null.
   */
  public ColumnLayoutBean() {
  }

  public ColumnLayoutBean(List<ColumnLayoutItemBean> visibleColumnLayoutItems,
                          List<ColumnLayoutItemBean> availableColumnLayoutItems) {
    // Stored as given, not copied. A null argument leaves the field null.
    this.visibleColumnLayoutItems = visibleColumnLayoutItems;
    this.availableColumnLayoutItems = availableColumnLayoutItems;
  }

  public List<ColumnLayoutItemBean> getVisibleColumnLayoutItems() {
    return visibleColumnLayoutItems;
  }

  public List<ColumnLayoutItemBean> getAvailableColumnLayoutItems() {
    return availableColumnLayoutItems;
  }
}
