/*
 * Declares the database entity that holds one row of notification flags per user, with string
 * constants naming its columns.
 */
package com.soldara.raven.beamer.notification;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Unique;

@Preload
@RavenTypeMarker
public interface NotificationSetting extends Entity {

  /**
   * Column names, used as keys when a new row is created from a map.
   */
  String userId = "USER_ID";
  String notificationSetting = "NOTIFICATION_SETTING";
  String updateSetting = "UPDATE_SETTING";
  String informationSetting = "INFORMATION_SETTING";
  String beamerNotificationButton = "NOTIFICATION_BUTTON";

  /**
   * Unique, so at most one settings row can exist for a given user key.
   */
  @NotNull
  @Unique
  @StringLength(50)
  String getUserId();

  void setUserId(String userId);

  /**
   * Each flag column defaults to 1, so a new row starts with the flag on.
   */
  @NotNull
  @Default("1")
  Boolean getNotificationSetting();

  void setNotificationSetting(Boolean notificationSetting);

  @NotNull
  @Default("1")
  Boolean getUpdateSetting();

  void setUpdateSetting(Boolean updateSetting);

  @NotNull
  @Default("1")
  Boolean getInformationSetting();

  void setInformationSetting(Boolean informationSetting);

  @NotNull
  @Default("1")
  Boolean getNotificationButton();

  void setNotificationButton(Boolean notificationButton);
}
