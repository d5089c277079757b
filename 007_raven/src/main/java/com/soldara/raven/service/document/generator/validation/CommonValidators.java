package com.soldara.raven.service.document.generator.validation;

import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.service.RavenIssueSearchService;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks shared by the export validators.
 */
final class CommonValidators {

    /**
     * Translation keys, resolved through the I18nResolver.
     */
    static final String PERMISSION_ERROR = "raven.docgen.generic.permission.error.message";
    static final String JQL_EMPTY = "raven.docgen.export.validation.jql.empty";
    static final String ISSUES_LIMIT = "raven.docgen.export.validation.issues.limit";

    private CommonValidators() {
    }

    /**
     * Fails while the plug-in licence is not valid, with the licence's own message.
     */
    static <T> Validator<T> license(I18nResolver i18nResolver, LicenseService licenseService) {
        // A missing licence status counts as invalid. A blank licence message falls back to the
        // generic permission error text.
        return bean -> {
            final LicenseStatus licenseStatus = licenseService.getLicenseStatus();
            if (licenseStatus != null && licenseStatus.isValid()) {
                return Optional.empty();
            }
            final String message = licenseStatus == null ? null : licenseStatus.getMessage();
            return Optional.of(StringUtils.isNotBlank(message) ? message : i18nResolver.getText(PERMISSION_ERROR));
        };
    }

    /**
     * Fails when the JQL of the bean is blank, or when it finds more issues than the configured
     * maximum of issues in one export.
     */
    static <T> Validator<T> issueLimit(I18nResolver i18nResolver, RavenIssueSearchService issueSearchService,
            RavenConfigurationService configurationService, Function<T, String> jql) {
        return bean -> {
            final String clause = jql.apply(bean);
            // A blank clause fails before any search is run.
            if (StringUtils.isBlank(clause)) {
                return Optional.of(i18nResolver.getText(JQL_EMPTY));
            }
            final int maxIssues = configurationService.getMaxNumberOfExportIssues();
            final long foundIssues = issueSearchService.countIssuesByJql(clause);
            // Only more issues than the maximum fail: with a maximum of 500, 500 issues pass and
            // 501 fail. The message receives the found count first, then the maximum.
            if (foundIssues > maxIssues) {
                return Optional.of(i18nResolver.getText(ISSUES_LIMIT, foundIssues, maxIssues));
            }
            return Optional.empty();
        };
    }
}
