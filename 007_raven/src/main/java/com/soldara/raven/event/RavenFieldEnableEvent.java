/*
 * Enable variant of the field event, marked AsynchronousPreferred. It adds no state, so all its
 * data and equality come from the parent.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.customfield.bean.CustomFieldValue2;

import java.util.Map;

@AsynchronousPreferred
public class RavenFieldEnableEvent extends RavenFieldEvent {
    public RavenFieldEnableEvent(CustomFieldBean bean, Map<Long, CustomFieldValue2> map) {
        super(bean, map);
    }
}
