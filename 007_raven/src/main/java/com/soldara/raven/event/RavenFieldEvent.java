/*
 * Base for custom field events, holding the field bean, a value map keyed by Long ids, and the
 * user logged in at construction, or null when there is none. Two events are equal when they have
 * the same concrete class, their beans have equal ids and their value maps are equal. The user is
 * ignored, and hashCode uses the same two values.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.customfield.bean.CustomFieldValue2;
import com.soldara.raven.util.UserUtil;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class RavenFieldEvent extends AbstractEvent {
    protected final ApplicationUser user;
    protected final CustomFieldBean customFieldBean;
    protected final Map<Long, CustomFieldValue2> valuesPerTest;


    public RavenFieldEvent(CustomFieldBean customFieldBean, Map<Long, CustomFieldValue2> valuesPerTest) {
        this.user = UserUtil.getLoggedInUserOpt().orElse(null);
        this.customFieldBean = customFieldBean;
        this.valuesPerTest = valuesPerTest;
    }

    public CustomFieldBean getCustomFieldBean() {
        return customFieldBean;
    }

    public Map<Long, CustomFieldValue2> getValuesPerTest() {
        return valuesPerTest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RavenFieldEvent event = (RavenFieldEvent) o;
        // Both events need a non-null bean and value map here; StringUtils.equals counts two null
        // bean ids as equal.
        return StringUtils.equals(customFieldBean.getId(), event.customFieldBean.getId()) &&
                valuesPerTest.equals(event.valuesPerTest);
    }

    @Override
    public int hashCode() {
        // Hashes the field id and values, matching the fields that equals compares.
        return Objects.hash(customFieldBean.getId(), valuesPerTest);
    }

    @Nullable
    public ApplicationUser getUser() {
        return user;
    }
}
