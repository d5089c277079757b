/*
 * Orders requirement status beans first by the order of their status and then by version text.
 * Each bean becomes a status/version pair through RequirementStatus.valueByName, and at every
 * level a null bean, status or version sorts before a non-null one.
 */
package com.soldara.raven.util;

import com.soldara.raven.customfield.bean.RequirementStatusBean;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class RequirementStatusComparator implements Comparator<RequirementStatusBean> {
    @Override
    public int compare(RequirementStatusBean o1, RequirementStatusBean o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        RequirementStatusWithVersion status1 = fromTransport(o1);
        RequirementStatusWithVersion status2 = fromTransport(o2);

        // Same status, including both null: equal versions give 0, otherwise versions compare as
        // strings, so "10" sorts before "9".
        if (status1.status == status2.status) {
            if (StringUtils.equals(status1.version, status2.version)) {
                return 0;
            }
            if (status1.version == null) {
                return -1;
            }
            if (status2.version == null) {
                return 1;
            }
            return status1.version.compareTo(status2.version);
        } else {
            if (status1.status == null) {
                return -1;
            }
            if (status2.status == null) {
                return 1;
            }
            // Different non-null statuses compare by getOrder, e.g. orders 1 and 3 give a negative
            // result.
            return Integer.valueOf(status1.status.getOrder()).compareTo(status2.status.getOrder());
        }
    }

    private RequirementStatusWithVersion fromTransport(RequirementStatusBean transport) {
        RequirementStatusWithVersion status = new RequirementStatusWithVersion();
        status.status = RequirementStatus.valueByName(transport.getStatus());
        status.version = transport.getVersion();
        return status;
    }

    private class RequirementStatusWithVersion {
        String version;
        RequirementStatus status;
    }
}
