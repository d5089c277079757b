package com.soldara.raven.service.document.generator.validation;

import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.document.generator.beans.DialogRequestBean;
import com.soldara.raven.util.document.generator.TemplateScope;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The checks of a request for the export dialog: a valid licence, a known scope and at least one
 * sub-context to offer templates for.
 */
public final class DialogValidatorFactory {

    static final String SUB_CONTEXTS_EMPTY = "raven.docgen.export.validation.no.context";

    private DialogValidatorFactory() {
    }

    public static List<Validator<DialogRequestBean>> create(I18nResolver i18nResolver, LicenseService licenseService) {
        // The checks in this order: licence, scope, sub-contexts. The scope message uses the key
        // of TemplateValidatorFactory, not that of TemplateFormValidators.
        return Arrays.asList(
                CommonValidators.license(i18nResolver, licenseService),
                request -> TemplateScope.getScopeById(request.getScopeID()).isPresent()
                        ? Optional.empty()
                        : Optional.of(i18nResolver.getText(TemplateValidatorFactory.SCOPE_INVALID)),
                request -> request.getSubContexts() == null || request.getSubContexts().isEmpty()
                        ? Optional.of(i18nResolver.getText(SUB_CONTEXTS_EMPTY))
                        : Optional.empty());
    }
}
