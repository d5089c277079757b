/*
 * Carries one user's notification flags out to the page and to REST callers as XML or JSON, built
 * from the stored entity by the service.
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
public class NotificationSettingBean {

  /**
   * Every field stays null when the service finds no logged-in user.
   */
  @XmlElement String userId;
  @XmlElement Boolean isNotificationEnabled;
  @XmlElement Boolean isUpdateNotificationEnabled;
  @XmlElement Boolean isInformationNotificationEnabled;
  @XmlElement Boolean isNotificationButtonEnabled;

  public NotificationSettingBean() {
  }
}
