/*
 * Backs a GET-only settings page: execute always returns the same view name, and the page then
 * pulls its data through the two getters, which hand off unchanged to the injected settings and
 * beamer services.
 */
package com.soldara.raven.beamer.notification;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.beamer.BeamerXrayService;

/*
 * Action to display data in the beamer notification setting page
 */
@SupportedMethods(RequestMethod.GET)
public class BeamerNotificationSettingAction extends JiraWebActionSupport {

  private final NotificationSettingService notificationSettingService;
  private final BeamerXrayService beamerXrayService;

  public BeamerNotificationSettingAction(
      NotificationSettingService notificationSettingService, BeamerXrayService beamerXrayService) {
    this.notificationSettingService = notificationSettingService;
    this.beamerXrayService = beamerXrayService;
  }

  @Override
  public String execute() throws Exception {
    return "beamer-notification-setting";
  }

  /**
   * Returns a bean with every field null when nobody is logged in; otherwise the user's stored
   * row, which is created on first read.
   */
  public NotificationSettingBean getCurrentUserNotificationSetting() {
    return notificationSettingService.getNotificationSetting();
  }

  public String getBeamerHistoryNotificationUrl() {
    return beamerXrayService.getBeamerNotificationUrl();
  }
}
