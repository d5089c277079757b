/*
 * Reads or changes one notification flag for whichever user is currently logged in.
 */
package com.soldara.raven.beamer.notification;

import com.soldara.raven.RavenComponent;

@RavenComponent
public interface NotificationSettingService {

  NotificationSettingBean updateNotificationSetting(
      NotificationSettingEnum type, Boolean value);

  NotificationSettingBean getNotificationSetting();
}
