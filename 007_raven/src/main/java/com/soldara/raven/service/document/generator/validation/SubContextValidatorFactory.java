package com.soldara.raven.service.document.generator.validation;

import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.rest.internal.document.generator.beans.SubContextBean;
import com.soldara.raven.service.RavenIssueSearchService;

import java.util.Collections;
import java.util.List;

/**
 * The checks of one sub-context of the export dialog: JQL that finds no more issues than one
 * export may hold.
 */
public final class SubContextValidatorFactory {

    private SubContextValidatorFactory() {
    }

    public static List<Validator<SubContextBean>> create(I18nResolver i18nResolver,
            RavenIssueSearchService issueSearchService, RavenConfigurationService configurationService) {
        // The only check of a sub-context is the issue limit, so a blank clause fails with the
        // empty JQL message.
        return Collections.singletonList(CommonValidators.issueLimit(i18nResolver, issueSearchService,
                configurationService, SubContextBean::getClause));
    }
}
