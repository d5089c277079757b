/*
 * Deletes and counts stale cluster lock rows that belong to this plugin, and reports whether that
 * cleanup may run. cleanupLocks and hasExcessLocks each build a raw SQL statement over the cluster
 * lock status table through DAOContext. Both share one WHERE clause from buildWhereClause, so the
 * count covers the same kinds of rows the delete would remove. That clause keeps rows whose lock
 * name starts with one of the fixed prefixes, that match the node condition DAOContext builds for
 * the locked_by_node column, and whose update_time is more than one month old. isCleanupEnabled
 * does not gate the other two methods; it only combines the license type with a dark feature flag.
 */
package com.soldara.raven.cluster.impl;

import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.model.querydsl.QClusterLockStatus;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.soldara.atlassian.license.validator.utils.LicenseUtils;
import com.soldara.raven.cluster.ClusterLockManager;
import com.soldara.raven.customfield.TestRunStatusCustomField;
import com.soldara.raven.customfield.service.impl.DefaultTestRunStatusCustomFieldService;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.rest.internal.testrun.TestRunResource;
import com.soldara.raven.service.executionresult.assembler.impl.TestRunAssemblerServiceImpl;
import com.soldara.raven.service.impl.TestRunManagerImpl;
import com.soldara.wrapper.LicenseManagerProxy;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterLockManagerImpl implements ClusterLockManager {

    private static final Logger logger = LoggerFactory.getLogger(ClusterLockManagerImpl.class);
    private final LicenseManagerProxy licenseManagerProxy;
    private final DarkFeatureManager darkFeatureManager;
    private final DAOContext daoContext;

    // add as needed, keep in mind this is a prefix condition so '=' can be passed but '%' cannot(as it is used as a wildcard in SQL)
    private final List<String> lockNamePrefixes = new ArrayList(Arrays.asList(
            DefaultTestRunStatusCustomFieldService.class.getName() + "_",
            "xray." + TestRunStatusCustomField.class + ".",
            TestRunAssemblerServiceImpl.class.getName(),
            "com.soldara.raven.service.impl.DatasetManagerImpl_",
            TestRunManagerImpl.class.getName() + "_initTestRunLock_",
            "xray.single-status-change." + TestRunResource.class + "."
    ));

    /**
     * Dark feature key read by isCleanupEnabled. It must be enabled for all users, not just some,
     * for cleanup to be reported as enabled.
     */
    static final String clearLockFeatureKey= "com.soldara.raven.clearClusterLockOnIntegrityChecker";

    /**
     * Constructor for ClusterLockManagerImpl.
     *
     * @param licenseManagerProxy The LicenseManagerProxy.
     * @param darkFeatureManager The DarkFeatureManager.
     * @param daoContext The DaoContext.
     */
    public ClusterLockManagerImpl(LicenseManagerProxy licenseManagerProxy,
                                  DarkFeatureManager darkFeatureManager,
                                  DAOContext daoContext) {
        this.licenseManagerProxy = licenseManagerProxy;
        this.darkFeatureManager = darkFeatureManager;
        this.daoContext = daoContext;
    }

    @Override
    public void cleanupLocks() {
        logger.debug("Starting to cleanup xray dynamic locks");
        // An empty prefix list would turn the lock-name filter into an empty pair of parentheses,
        // which is not valid SQL, so the statement is only built when there is at least one
        // prefix.
        if(!lockNamePrefixes.isEmpty()) {
            // The table name comes from the QueryDSL model and passes through DAOContext's quoting
            // before it is spliced into the statement.
            String tableName = daoContext.quoteTableName(QClusterLockStatus.CLUSTER_LOCK_STATUS.getTableName());
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("DELETE FROM ");
            stringBuilder.append(tableName);
            stringBuilder.append(buildWhereClause());
            // Failures are logged and swallowed, so the caller cannot tell whether any row was
            // deleted. The statement text is logged so the problem can be reproduced.
            try {
                daoContext.executeUpdate(stringBuilder);
                logger.debug("Removed locks with lock names {}", lockNamePrefixes);
                logger.debug("Query {}", stringBuilder);
            } catch (Exception e) {
                logger.error("Failed to remove locks with names {}", lockNamePrefixes);
                logger.error("Exception when cleaning cluster locks {}", e);
                logger.error(stringBuilder.toString());
            }
        }
    }

    @Override
    public boolean hasExcessLocks(int threshold) {
        logger.debug("Starting to cleanup xray dynamic locks");

        if(!lockNamePrefixes.isEmpty()) {
            String tableName = daoContext.quoteTableName(QClusterLockStatus.CLUSTER_LOCK_STATUS.getTableName());
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT COUNT(*)");
            // The alias keyword for the TOTAL count column is supplied by DAOContext rather than
            // written inline.
            stringBuilder.append(daoContext.getColumnAliasKeyword());
            stringBuilder.append("TOTAL");
            stringBuilder.append(" FROM ");
            stringBuilder.append(tableName);
            stringBuilder.append(buildWhereClause());
            logger.debug("Starting removing locks with lock names {}", lockNamePrefixes);
            try {
                // The test is strictly greater than: with threshold 100, a count of exactly 100
                // gives false and 101 gives true. A failed query is logged and falls through to
                // return false, the same answer as an empty prefix list.
                return daoContext.executeCountQuery(stringBuilder) > threshold;
            } catch (Exception e) {
                logger.error("Exception when count cluster locks {}", e);
                logger.error(stringBuilder.toString());
            }
        }

        return false;
    }

    @Override
    public boolean isCleanupEnabled() {
        // Missing license details map to false, so an instance with no readable app license never
        // reports cleanup as enabled. Both the Data Center check and the feature flag must hold.
        boolean isDc = LicenseUtils
                .getAppLicenseDetails(this.licenseManagerProxy)
                .map(com.soldara.atlassian.license.validator.LicenseDetails::getJiraLicenseDetails)
                .map(LicenseDetails::isDataCenter)
                .orElse(false);

        boolean isCleanupEnabled = darkFeatureManager.isFeatureEnabledForAllUsers(clearLockFeatureKey);

        return isDc && isCleanupEnabled;
    }

    /**
     * Builds ' WHERE (name filter) AND ( node condition ) AND update_time < cutoff'. The node
     * condition is wrapped in parentheses so any OR inside it cannot bind with the surrounding
     * ANDs. The cutoff is recomputed on every call, so a count and a later delete can use slightly
     * different cutoffs.
     */
    private String buildWhereClause() {
        String lockedBy = daoContext.quoteColumnName("locked_by_node");
        String updateTime = daoContext.quoteColumnName("update_time");
        return new StringBuilder()
                .append(" WHERE ")
                .append(buildLockNameFilter())
                .append(" AND ")
                .append(" ( ")
                .append(daoContext.buildNodeCondition(lockedBy))
                .append(" )")
                .append(" AND ")
                .append(updateTime)
                .append(" < ")
                .append(oneMonthAgoEpochMillis())
                .toString();
    }

    /**
     * Takes the local wall-clock time and subtracts one calendar month. A day past the end of the
     * shorter month is clamped to its last day, so the 31st becomes the 30th when the previous
     * month has 30 days. The result is read in the system default zone to get epoch milliseconds
     * for comparison with update_time.
     */
    private long oneMonthAgoEpochMillis() {
        return LocalDateTime.now()
                .minusMonths(1)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
    }

    /**
     * Turns each prefix into a LIKE pattern with a trailing wildcard and joins the patterns with
     * OR. With prefixes a and b the result is ' ( lock_name LIKE 'a%' OR lock_name LIKE 'b%' ) ',
     * where lock_name is quoted by DAOContext. The outer parentheses keep the ORs from mixing with
     * the ANDs added by buildWhereClause.
     */
    private String buildLockNameFilter() {
        String lockName = daoContext.quoteColumnName("lock_name");
        String filterClause = lockNamePrefixes
                .stream()
                .map(s -> lockName + " LIKE '" + s + "%'")
                .collect(Collectors.joining(" OR "));
        return " ( " + filterClause + " ) ";
    }
}
