package com.soldara.raven.beans.customfields;

/**
 * New rank for a custom field.
 */
public class UpdateRankBean {
    private CustomFieldBean customFieldBean;
    private long rank;

    public UpdateRankBean(CustomFieldBean customFieldBean, long rank) {
        this.customFieldBean = customFieldBean;
        this.rank = rank;
    }

    public CustomFieldBean getCustomFieldBean() {
        return customFieldBean;
    }

    public long getRank() {
        return rank;
    }
}
