/*
 * Resolves Jira custom fields by display name, accepting either a field's untranslated name or its
 * translation in any installed locale, using the custom field, locale and translation managers.
 * Name-only lookups return the lowest-id field among matches, while lookups with an id also
 * require that field to carry the given name.
 */
package com.soldara.raven.document.generator.mapping.customfields;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.soldara.raven.RavenComponent;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

@RavenComponent
public class CustomFieldServiceImpl implements CustomFieldService {

    private final CustomFieldManager customFieldManager;
    private final LocaleManager localeManager;
    private final TranslationManager translationManager;

    public CustomFieldServiceImpl(CustomFieldManager customFieldManager, LocaleManager localeManager, TranslationManager translationManager) {
        this.customFieldManager = customFieldManager;
        this.localeManager = localeManager;
        this.translationManager = translationManager;
    }

    @Override
    public boolean isCustomField(String name) {
        // Streams, per field, its untranslated name plus one translation per installed locale and
        // stops at the first equal entry; Objects.equals lets a null name match only a null entry.
        return customFieldManager.getCustomFieldObjects().stream()
                .flatMap(customField ->
                        Stream.concat(Stream.of(customField.getUntranslatedName()),
                                localeManager.getInstalledLocales().stream()
                                        .map(locale -> translationManager.getCustomFieldNameTranslation(customField, locale))))
                .anyMatch(cfName -> Objects.equals(name, cfName));
    }

    @Override
    public Optional<CustomField> getCustomFieldByName(String name) {
        // The manager's own name lookup runs first; the locale scan below runs only when that
        // returns nothing.
        Optional<CustomField> customFieldByName = customFieldManager.getCustomFieldObjectsByName(name).stream()
                // choose custom field with lowest ID
                .min(Comparator.comparing(CustomField::getIdAsLong));
        // fall back on looking by untranslated name and installed locale translations
        return customFieldByName.isPresent() ? customFieldByName
                : localeManager.getInstalledLocales().stream()
                        .flatMap(locale -> customFieldManager.getCustomFieldObjects().stream()
                                .filter(customField -> Objects.equals(name, customField.getUntranslatedName()) ||
                                        Objects.equals(name, translationManager.getCustomFieldNameTranslation(customField, locale))))
                        // choose custom field with lowest ID
                        .min(Comparator.comparing(CustomField::getIdAsLong));
    }

    @Override
    public Optional<CustomField> getCustomFieldByNameAndID(String name, long id) {
        // An unknown id gives null and so an empty result; a known id whose field matches neither
        // the untranslated name nor any translation is also filtered out.
        return Optional.ofNullable(customFieldManager.getCustomFieldObject(id))
                .filter(customField -> Stream.concat(
                        Stream.of(customField.getUntranslatedName()),
                        localeManager.getInstalledLocales().stream()
                                .map(locale ->
                                        translationManager.getCustomFieldNameTranslation(
                                                customField, locale)
                                ))
                        .anyMatch(cfName -> Objects.equals(name, cfName)));
    }

    @Override
    public boolean isCustomField(String name, long id) {
        // Delegates so both id-based methods share one matching rule.
        return getCustomFieldByNameAndID(name, id).isPresent();
    }
}
