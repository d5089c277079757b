package com.soldara.raven.service.impl.document.generator;

import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateScopeBean;
import com.soldara.raven.service.document.generator.TemplateScopeService;
import com.soldara.raven.util.document.generator.TemplateScope;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Implementation of the {@link TemplateScopeService} interface over the {@link TemplateScope}
 * values.
 */
@RavenComponent
public class TemplateScopeServiceImpl implements TemplateScopeService {

    private final I18nResolver i18nResolver;

    public TemplateScopeServiceImpl(final I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public List<TemplateScopeBean> toScopeBeans(final List<Long> scopeIds) {
        // Unknown ids are dropped silently. Input order and duplicates are kept, and labels are
        // translated from the scope keys.
        return scopeIds.stream()
                .map(TemplateScope::getScopeById)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(scope -> new TemplateScopeBean(scope.getId(), i18nResolver.getText(scope.getKey())))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isValidScope(final long scopeId) {
        // Valid only when a TemplateScope has this id.
        return TemplateScope.getScopeById(scopeId).isPresent();
    }
}
