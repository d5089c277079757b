/*
 * Maps either the issue's resolution or its resolution date, depending on whether the mapping
 * field's name contains the resolution name from IssueFieldEnum. Names that contain it are split
 * on it, and any suffix, looked up in ResolutionEnum, selects the translated name, description or
 * translated description; no suffix selects the plain name. Every resolution variant keys on the
 * field name and, when the issue is unresolved, falls back to the localized text for
 * CONST_UNRESOLVED. Other field names are answered from getResolved with the resolution date.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.ResolutionEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Mapper responsible for the Resolution field
 */
public class ResolutionMapper extends SimpleFieldMapper implements FieldMapper {
    /**
     * i18n key looked up when the issue has no resolution, so unresolved issues show a localized
     * label instead of an empty value.
     */
    private static final String CONST_UNRESOLVED = "common.concepts.unresolved";

    public ResolutionMapper(Issue issue, final MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        if (field.getFieldName().contains(IssueFieldEnum.RESOLUTION.getName())) {
            final String[] split = field.getFieldName().split(IssueFieldEnum.RESOLUTION.getName());
            // DESCRIPTION and DESC both map to the description; an unknown suffix or an enum value
            // without a case gives an empty map, not the plain name.
            if (split.length > 1) return ResolutionEnum.getByName(split[1]).map(resolutionEnum -> {
                switch (resolutionEnum) {
                    case TRANSLATED:
                        return this.getResolutionTranslated();
                    case DESCRIPTION:
                    case DESC:
                        return this.getResolutionDescription();
                    case DESCRIPTION_TRANSLATED:
                        return this.getResolutionDescriptionTranslated();
                    default:
                        return new HashMap<String, Object>();
                }
            }).orElse(new HashMap<String, Object>());

            // Reached when the field name contains the resolution name with nothing after it; the
            // split then has at most one element.
            return this.getResolution();
        }
        return this.getResolved();
    }

    private Map<String, Object> getResolution() {
        // The fallback text comes from an I18nHelper built by the bean factory for the locale of
        // the mapping service's current I18nHelper; orElse evaluates it even when a resolution
        // exists.
        return Collections.singletonMap(
                field.getFieldName(),
                Optional.ofNullable(
                        issue.getResolution()
                ).map(IssueConstant::getName)
                        .orElse(this.mappingManagerService.getI18nHelperBeanFactory().
                                getInstance(this.mappingManagerService.getI18nHelper().getLocale())
                                .getText(CONST_UNRESOLVED))
        );
    }

    private Map<String, Object> getResolutionTranslated() {
        return Collections.singletonMap(
                field.getFieldName(),
                Optional.ofNullable(
                        issue.getResolution()
                ).map(IssueConstant::getNameTranslation)
                        .orElse(this.mappingManagerService.getI18nHelperBeanFactory().
                                getInstance(this.mappingManagerService.getI18nHelper().getLocale())
                                .getText(CONST_UNRESOLVED))
        );
    }

    private Map<String, Object> getResolutionDescription() {
        return Collections.singletonMap(
                field.getFieldName(),
                Optional.ofNullable(
                        issue.getResolution()
                ).map(IssueConstant::getDescription)
                        .orElse(this.mappingManagerService.getI18nHelperBeanFactory().
                                getInstance(this.mappingManagerService.getI18nHelper().getLocale())
                                .getText(CONST_UNRESOLVED))
        );
    }

    private Map<String, Object> getResolutionDescriptionTranslated() {
        return Collections.singletonMap(
                field.getFieldName(),
                Optional.ofNullable(
                        issue.getResolution()
                ).map(IssueConstant::getDescTranslation)
                        .orElse(this.mappingManagerService.getI18nHelperBeanFactory().
                                getInstance(this.mappingManagerService.getI18nHelper().getLocale())
                                .getText(CONST_UNRESOLVED))
        );
    }

    private Map<String, Object> getResolved() {
        // A resolution date must be present; without it the result is an empty immutable map
        // rather than an entry holding an empty string.
        if (Optional.ofNullable(issue.getResolutionDate()).isPresent()) {
            // The date's epoch milliseconds are converted by MappingHelper into a ZonedDateTime
            // for the logged-in user through the TimeZoneManager; toString yields the ISO-8601
            // form with offset and zone id, and a null conversion gives an empty string.
            return Collections.singletonMap(
                    field.getFieldName(),
                    Optional.ofNullable(
                                    MappingHelper.convertDateToUserTimezone(
                                            issue.getResolutionDate().getTime(),
                                            this.mappingManagerService.getJiraAuthenticationContext().getLoggedInUser(),
                                            this.mappingManagerService.getTimeZoneManager()))
                            .map(ZonedDateTime::toString)
                            .orElse(""));
        } else {
            return java.util.Collections.emptyMap();
        }
    }
}
