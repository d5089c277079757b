/*
 * Exposes the logged-in user's notification flags over REST. A GET returns the current flags,
 * while a POST changes one flag and then clears every cached beamer page entry for that user, so
 * later page loads reflect the new value. Both methods send JSON and turn failures into an error
 * message body rather than letting exceptions escape.
 */
package com.soldara.raven.beamer.notification;

import io.atlassian.fugue.Pair;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.rest.internal.document.generator.beans.MessageBean;
import com.soldara.raven.rest.internal.ResponseHelper;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/notification/setting")
public class NotificationSettingRestService {
  private static final Logger LOG =
      LoggerFactory.getLogger(NotificationSettingRestService.class);

  private final NotificationSettingService notificationSettingService;
  private final BeamerCacheService beamerCacheService;

  public NotificationSettingRestService(NotificationSettingService notificationSettingService,
                                        BeamerCacheService beamerCacheService) {
    this.notificationSettingService = notificationSettingService;
    this.beamerCacheService = beamerCacheService;
  }

  /**
   * Anonymous callers are allowed; with no logged-in user the service gives back a bean whose
   * fields are all null, still with status 200.
   */
  @GET
  @Path("/")
  @Produces({MediaType.APPLICATION_JSON})
  @AnonymousAllowed
  public Response get() {
    try {
      return ResponseHelper.entityResponse(
          Response.Status.OK,
          MediaType.APPLICATION_JSON_TYPE,
          notificationSettingService.getNotificationSetting());
    } catch (Exception e) {
      LOG.error("An unexpected error occurred while getting the notificationSetting", e);

      return ResponseHelper.entityResponse(
          Response.Status.INTERNAL_SERVER_ERROR,
          MediaType.APPLICATION_JSON_TYPE,
          MessageBean.create("Notification Setting error"));
    }
  }

  @POST
  @Path("/")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @RequiresXsrfCheck
  public Response create(final NotificationSettingRequestBean notificationSettingRequestBean) {
    final NotificationSettingEnum type = notificationSettingRequestBean.getType();
    final Boolean value = notificationSettingRequestBean.getValue();

    // A missing flag type or value is answered with 400 before the service is touched.
    if (null == type || null == value) {
      return this.createError("type or value is null");
    }

    try {
      NotificationSettingBean notificationSettingBean = notificationSettingService
          .updateNotificationSetting(type, value);

      // Clears one cache entry per page enum value for this user, keyed by the pair of user key
      // and page.
      for (BeamerXrayPageEnum beamerXrayPageEnum : BeamerXrayPageEnum.values()) {
        Pair<String, BeamerXrayPageEnum> userIdAndEnum = Pair.pair(
            notificationSettingBean.getUserId(), beamerXrayPageEnum);

        beamerCacheService.removeCacheForUserIdAndPageEnum(userIdAndEnum);
      }

      return ResponseHelper.entityResponse(
          Response.Status.OK, MediaType.APPLICATION_JSON_TYPE, notificationSettingBean);
    } catch (Exception e) {
      LOG.error("An unexpected error occurred while updating the Notification Setting", e);

      // Any failure in the update or in cache clearing is also answered with 400 and a fixed
      // message; the cause is only logged.
      return this.createError("An unexpected error occurred while updating the Notification Setting");
    }
  }

  /**
   * Wraps a message in a 400 JSON response; used for both bad input and caught errors.
   */
  public Response createError(String message) {
    return ResponseHelper.entityResponse(
        Response.Status.BAD_REQUEST,
        MediaType.APPLICATION_JSON_TYPE,
        MessageBean.create(message));
  }
}
