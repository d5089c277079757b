/*
 * Stores per-user notification flags through an Active Objects repository. Reads look up the row
 * by user key and, when none exists, create one with all four flags set to true, so a caller
 * always gets a row back. Updates go through that same read first, change the one flag the enum
 * picks, then save the entity.
 */
package com.soldara.raven.beamer.notification;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.repository.ActiveObjectsRepository;
import com.soldara.raven.repository.Repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class NotificationSettingRepositoryImpl implements NotificationSettingRepository {

  private static final Logger LOG =
      LoggerFactory.getLogger(NotificationSettingRepositoryImpl.class);

  private final Repository<NotificationSetting> notificationSettingRepository;

  public NotificationSettingRepositoryImpl(ActiveObjects activeObjects) {
    this.notificationSettingRepository =
        new ActiveObjectsRepository<>(activeObjects, NotificationSetting.class);
  }

  @Override
  public NotificationSetting getNotificationSetting(String userId) {
    List<NotificationSetting> query;

    try {
      // Matches on the raw USER_ID column name; the column is unique, so the list holds at most
      // one row.
      Query whereQuery = Query.select().where("USER_ID = ?", userId);

      query = this.notificationSettingRepository.findByQuery(whereQuery);
    } catch (Exception e) {
      LOG.debug(e.getMessage());
      // Any lookup failure is rethrown unchecked, so callers see it as a RuntimeException.
      throw new RuntimeException(e);
    }

    if (query.isEmpty()) {
      LOG.debug("Notification settings are empty in db, Creating new notification setting");
      return updateAllNotificationSetting(userId, Boolean.TRUE);
    } else {
      return query.get(0);
    }
  }

  @Override
  public NotificationSetting updateNotificationSetting(
      String userId, NotificationSettingEnum notificationSettingClause, Boolean newValue) {

    // Reading first means an update for a user with no row creates one with all flags true and
    // then changes the chosen flag.
    NotificationSetting notificationSetting = getNotificationSetting(userId);

    switch (notificationSettingClause) {
      case NOTIFICATION_SETTING:
        notificationSetting.setNotificationSetting(newValue);
        break;
      case UPDATE_SETTING:
        notificationSetting.setUpdateSetting(newValue);
        break;
      case INFORMATION_SETTING:
        notificationSetting.setInformationSetting(newValue);
        break;
      case NOTIFICATION_BUTTON:
        notificationSetting.setNotificationButton(newValue);
        break;
      // USER_ID, or any value without a case above, throws before anything is saved.
      default:
        LOG.debug("Invalid Notification Setting Type");
        throw new RuntimeException("Invalid Notification Setting Type");
    }

    this.notificationSettingRepository.update(notificationSetting);

    return notificationSetting;
  }

  private NotificationSetting updateAllNotificationSetting(String userId, Boolean newValue) {

    // Keys are the entity's column constants; all four flags get the same value.
    Map<String, Object> map = new HashMap<>();
    map.put(NotificationSetting.userId, userId);
    map.put(NotificationSetting.notificationSetting, newValue);
    map.put(NotificationSetting.updateSetting, newValue);
    map.put(NotificationSetting.informationSetting, newValue);
    map.put(NotificationSetting.beamerNotificationButton, newValue);

    try {
      return this.notificationSettingRepository.create(map);
    } catch (Exception e) {
      LOG.debug(e.getMessage());
      throw new RuntimeException(e);
    }
  }
}
