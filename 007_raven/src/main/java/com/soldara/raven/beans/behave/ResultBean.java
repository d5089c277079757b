/*
 * Holds a result's status, error message and duration for JSON or XML reading; unknown JSON
 * properties are ignored.
 */
package com.soldara.raven.beans.behave;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultBean {

  @XmlElement(required = false)
  private String status;

  /**
   * Typed Object since it may hold one string or a list; getErrorMessage turns both into a list.
   */
  @XmlElement(name = "error_message", required = false)
  private Object error_message;

  @XmlElement(required = false)
  private String duration;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    // BigDecimal parsing makes a null or non-numeric string throw before the field is set; the
    // text is stored as passed.
    BigDecimal bd = new BigDecimal(duration);
    new Formatter().format("%." + bd.scale() + "f", bd);
    this.duration = duration;
  }

  /**
   * Each collection element passes through String.valueOf, so null elements become "null"; a
   * string gives a one-item list, and anything else, null included, an empty list.
   */
  public List<String> getErrorMessage() {
    if (this.error_message instanceof Collection) {
      return ((Collection<?>) this.error_message)
        .stream().map(String::valueOf).collect(Collectors.toList());
    } else if (this.error_message instanceof String) {
      return Collections.singletonList(String.valueOf(this.error_message));
    }
    return Collections.emptyList();
  }

  public void setErrorMessage(List<String> error_message) {
    this.error_message = error_message;
  }

}
