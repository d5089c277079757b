/*
 * Ties the settings to the logged-in user: each call resolves the user's key, asks the repository
 * for that user's row, and copies the row into a bean. When nobody is logged in, both calls skip
 * the repository and return an empty bean.
 */
package com.soldara.raven.beamer.notification;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.UserUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class NotificationSettingServiceImpl implements NotificationSettingService {

  private static final Logger LOG =
      LoggerFactory.getLogger(NotificationSettingServiceImpl.class);

  private final NotificationSettingRepository notificationSettingRepository;

  public NotificationSettingServiceImpl(
      NotificationSettingRepository notificationSettingRepository) {
    this.notificationSettingRepository = notificationSettingRepository;
  }

  @Override
  public NotificationSettingBean updateNotificationSetting(
      NotificationSettingEnum type, Boolean value) {

    String userId = getUserId();

    if (userId == null) {
      LOG.debug("User id is NULL");

      // All fields are null here, including userId; callers get this instead of an error.
      return NotificationSettingBean.builder().build();
    }

    // The repository returns the saved entity, so the bean shows all four flags after the change,
    // not just the one updated.
    return buildNotificationSetting(
        notificationSettingRepository.updateNotificationSetting(userId, type, value));
  }

  @Override
  public NotificationSettingBean getNotificationSetting() {
    String userId = getUserId();

    if (userId == null) {
      LOG.debug("User id is NULL");

      return NotificationSettingBean.builder().build();
    }

    // May create the user's row on first read, with all flags true.
    return buildNotificationSetting(
        notificationSettingRepository.getNotificationSetting(userId));
  }

  // Returns null when nobody is logged in
  private String getUserId() {
    // An absent user becomes null.
    ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);

    return (user == null) ? null : user.getKey();
  }

  /**
   * Copies each entity column to its bean field one to one; the entity must not be null.
   */
  private NotificationSettingBean buildNotificationSetting(NotificationSetting notificationSetting) {
    return NotificationSettingBean.builder()
        .userId(notificationSetting.getUserId())
        .isNotificationEnabled(notificationSetting.getNotificationSetting())
        .isUpdateNotificationEnabled(notificationSetting.getUpdateSetting())
        .isInformationNotificationEnabled(notificationSetting.getInformationSetting())
        .isNotificationButtonEnabled(notificationSetting.getNotificationButton()).build();
  }
}
