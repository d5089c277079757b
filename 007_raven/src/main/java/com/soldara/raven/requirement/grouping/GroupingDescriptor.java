package com.soldara.raven.requirement.grouping;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A field requirements can be grouped by: a system field or a custom field
 */
@XmlRootElement(name = "groupingField")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class GroupingDescriptor {

  /**
   * With field access, these element names define the serialized form; renaming the Java fields
   * leaves the form unchanged.
   */
  @XmlElement(name = "id")
  private final String id;

  @XmlElement(name = "name")
  private final String name;

  /**
   * True for a custom field, false for a system field.
   */
  @XmlElement(name = "custom")
  private final boolean custom;

  public GroupingDescriptor(String id, String name, boolean custom) {
    this.id = id;
    this.name = name;
    this.custom = custom;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isCustom() {
    return custom;
  }
}
