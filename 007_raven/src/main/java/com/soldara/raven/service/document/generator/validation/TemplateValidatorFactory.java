package com.soldara.raven.service.document.generator.validation;

import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.document.generator.beans.ExportRequestBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDetailBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateScopeBean;
import com.soldara.raven.service.RavenIssueSearchService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The checks of an export request against the template it names: a valid licence, a scope and an
 * output format that the template offers, a document name, and JQL that finds no more issues than
 * one export may hold.
 */
public final class TemplateValidatorFactory {

    /**
     * Keys of translated messages. The output format message takes the requested format as its
     * argument.
     */
    static final String SCOPE_INVALID = "raven.docgen.export.validation.scope.invalid";
    static final String OUTPUT_FORMAT_INVALID = "raven.docgen.export.validation.output.format.invalid";
    static final String DOCUMENT_NAME_EMPTY = "raven.docgen.export.validation.document.name.empty";

    private TemplateValidatorFactory() {
    }

    /**
     * The template must be the one the request names, since scope and output format are checked
     * against it alone. The checks run in this order.
     */
    public static List<Validator<ExportRequestBean>> create(I18nResolver i18nResolver, LicenseService licenseService,
            RavenIssueSearchService issueSearchService, TemplateDetailBean template,
            RavenConfigurationService configurationService) {
        return Arrays.asList(
                CommonValidators.license(i18nResolver, licenseService),
                scope(i18nResolver, template),
                outputFormat(i18nResolver, template),
                documentName(i18nResolver),
                CommonValidators.issueLimit(i18nResolver, issueSearchService, configurationService,
                        ExportRequestBean::getJql));
    }

    private static Validator<ExportRequestBean> scope(I18nResolver i18nResolver, TemplateDetailBean template) {
        return request -> {
            final List<TemplateScopeBean> scopes = template.getScopes();
            // A template with no scope list rejects every scope. Objects.equals means a null scope
            // ID only matches a scope whose ID is also null.
            if (scopes != null && scopes.stream().anyMatch(scope -> Objects.equals(scope.getId(), request.getScopeID()))) {
                return Optional.empty();
            }
            return Optional.of(i18nResolver.getText(SCOPE_INVALID));
        };
    }

    private static Validator<ExportRequestBean> outputFormat(I18nResolver i18nResolver, TemplateDetailBean template) {
        return request -> {
            final List<String> formats = template.getOutputFormats();
            // Blank formats are always rejected. Otherwise case is ignored, so "PDF" matches
            // "pdf". A template with no format list rejects every format.
            if (StringUtils.isNotBlank(request.getOutputFormat()) && formats != null
                    && formats.stream().anyMatch(format -> StringUtils.equalsIgnoreCase(format, request.getOutputFormat()))) {
                return Optional.empty();
            }
            // defaultString puts "" in the message when the format is null.
            return Optional.of(i18nResolver.getText(OUTPUT_FORMAT_INVALID, StringUtils.defaultString(request.getOutputFormat())));
        };
    }

    private static Validator<ExportRequestBean> documentName(I18nResolver i18nResolver) {
        // Whitespace-only names such as "  " count as blank.
        return request -> StringUtils.isBlank(request.getDocumentName())
                ? Optional.of(i18nResolver.getText(DOCUMENT_NAME_EMPTY))
                : Optional.empty();
    }
}
