/*
 * Runs submitted tasks on a small pool of daemon threads, each under the user who was logged in
 * when the task was submitted. runInBackground captures the caller's user on the submitting
 * thread. The pooled worker then wraps the task in the thread-local preCall/postCall pair, sets
 * that user, runs the task and logs any exception instead of letting it escape.
 */
package com.soldara.raven.customfield.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.soldara.raven.customfield.service.BackgroundCustomFieldUpdater;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DefaultBackgroundCustomFieldUpdater implements BackgroundCustomFieldUpdater {

  private static final Logger LOG = Logger.getLogger(DefaultBackgroundCustomFieldUpdater.class);

  /**
   * Core and maximum sizes are equal and the queue is unbounded, so at most five tasks run at once
   * and the rest wait in the queue.
   */
  private static final int CORE_THREADS = 5;
  private static final int MAX_THREADS = 5;
  private static final int KEEP_ALIVE_SECONDS = 60;

  private final ThreadPoolExecutor executor;
  private final JiraAuthenticationContext authenticationContext;
  private final JiraThreadLocalUtil threadLocalUtil;

  public DefaultBackgroundCustomFieldUpdater(JiraAuthenticationContext authenticationContext, JiraThreadLocalUtil threadLocalUtil) {
    ThreadFactoryBuilder tb =
        new ThreadFactoryBuilder().setDaemon(true).setPriority(3).setNameFormat("XRAY-CustomFieldUpdateThread-%d");

    this.authenticationContext = authenticationContext;
    this.threadLocalUtil = threadLocalUtil;

    executor = new ThreadPoolExecutor(
        CORE_THREADS,
        MAX_THREADS,
        KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        tb.build());
    // Core threads also exit after 60 idle seconds, so an idle pool keeps no threads alive.
    executor.allowCoreThreadTimeOut(true);
  }

  @Override
  public void runInBackground(Runnable runnable) {
    // Captured before submit so the task runs as the submitter rather than as whatever user the
    // pool thread happens to hold.
    ApplicationUser user = authenticationContext.getLoggedInUser();
    executor.submit(() -> {
      threadLocalUtil.preCall();
      try {
        // run the task as the user who submitted it
        setCurrentUser(user);
        runnable.run();
      } catch (Exception e) {
        LOG.error(e);
      } finally {
        // Runs whether the task succeeded or threw, so thread-local state set up by preCall is
        // torn down before the pooled thread takes its next task.
        threadLocalUtil.postCall(LOG);
      }
    });
  }

  private void setCurrentUser(ApplicationUser user) {
    JiraAuthenticationContext authenticationContext =
        ComponentAccessor.getComponent(JiraAuthenticationContext.class);
    authenticationContext.setLoggedInUser(user);
  }

}
