/*
 * Maps a selected user to two entries: the field name holding the user's name, and the field name
 * with the suffix #JIRAUSERKEY# holding the user's key. The I18nHelper is taken from the mapping
 * service or passed in directly. It supplies the localised unassigned label when no user is set.
 */
package com.soldara.raven.document.generator.mapping.picker;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class UserPickerMapper implements FieldMapper {

    private final ApplicationUser appUser;
    private final String field;
    private final I18nHelper i18nHelper;

    public UserPickerMapper(ApplicationUser appUser, String field, MappingManagerService mappingManagerService) {
        this.appUser = appUser;
        this.field = field;
        this.i18nHelper = mappingManagerService.getI18nHelper();
    }

    public UserPickerMapper(ApplicationUser appUser, String field, I18nHelper i18nHelper) {
        this.appUser = appUser;
        this.field = field;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> mapping = new HashMap<>();

        Optional<ApplicationUser> appUserVal = Optional.ofNullable(this.appUser);
        // With a null user, both entries get the same translated common.label.unassigned text; for
        // example, the field "assignee" yields the keys assignee and assignee#JIRAUSERKEY#.
        mapping.put(this.field, appUserVal.map(ApplicationUser::getName)
                .orElse(this.i18nHelper.getText("common.label.unassigned")));
        mapping.put(this.field + "#JIRAUSERKEY#", appUserVal.map(ApplicationUser::getKey)
                .orElse(this.i18nHelper.getText("common.label.unassigned")));

        return mapping;
    }

}
