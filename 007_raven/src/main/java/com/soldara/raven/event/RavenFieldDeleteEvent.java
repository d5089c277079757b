/*
 * Delete variant of the field event, adding only AsynchronousPreferred. Because equals compares
 * exact classes, it never matches an enable or disable event.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.customfield.bean.CustomFieldValue2;

import java.util.Map;

@AsynchronousPreferred
public class RavenFieldDeleteEvent extends RavenFieldEvent {
    public RavenFieldDeleteEvent(CustomFieldBean bean, Map<Long, CustomFieldValue2> map) {
        super(bean, map);
    }
}
