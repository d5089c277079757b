package com.soldara.raven.requirement.storage;

import com.soldara.raven.requirement.executor.XrayThreadPoolExecutor;
import com.soldara.raven.upgrade.StatusStorageUpgradeJobRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the status storage upgrade job on the background executor and reads its state
 */
public class ReqStatusUpgradeManagerImpl implements ReqStatusUpgradeManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReqStatusUpgradeManagerImpl.class);

  private final ReqStatusJobStatus jobStatus;
  private final StatusStorageUpgradeJobRunner jobRunner;
  private final XrayThreadPoolExecutor executor;

  public ReqStatusUpgradeManagerImpl(ReqStatusJobStatus jobStatus, StatusStorageUpgradeJobRunner jobRunner,
                                     XrayThreadPoolExecutor executor) {
    this.jobStatus = jobStatus;
    this.jobRunner = jobRunner;
    this.executor = executor;
  }

  @Override
  public synchronized void startUpgrade() {
    if (jobStatus.isRunning()) {
      return;
    }
    jobStatus.start();
    executor.submit(() -> {
      try {
        jobRunner.runJob(null);
      } finally {
        jobStatus.finish();
      }
    }, "Requirement status storage upgrade");
  }

  @Override
  public void cancelUpgrade() {
    // Only a running job is cancelled, so a cancel between runs leaves the last run's flags as
    // they are.
    if (jobStatus.isRunning()) {
      jobStatus.cancel();
    }
  }

  @Override
  public void stopUpgrade(String reason) {
    if (jobStatus.isRunning()) {
      // The reason is only logged; the job sees the same flag as cancelUpgrade sets.
      LOGGER.info("Stopping the requirement status storage upgrade: {}", reason);
      jobStatus.cancel();
    }
  }

  @Override
  public boolean isInProgress() {
    return jobStatus.isRunning();
  }

  @Override
  public int getProgress() {
    return jobStatus.getProgress();
  }

  @Override
  public boolean isCalculated() {
    return jobStatus.isCompleted();
  }

  @Override
  public boolean isCancel() {
    return jobStatus.isCancelled();
  }
}
