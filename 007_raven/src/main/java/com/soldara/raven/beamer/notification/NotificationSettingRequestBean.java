/*
 * Body of a settings update request: which flag to change and its new value.
 */
package com.soldara.raven.beamer.notification;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@XmlRootElement
@DoNotObfuscate
@Getter
@Setter
@Builder
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class NotificationSettingRequestBean {

  /**
   * Either field may be missing from the body; the REST service rejects the request when either is
   * null.
   */
  @XmlElement NotificationSettingEnum type;
  @XmlElement Boolean value;

  public NotificationSettingRequestBean() {
  }
}
