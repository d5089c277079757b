package com.soldara.raven.customfield.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.bean.GroupContext;
import com.soldara.raven.customfield.bean.StatusResultBundle;

import java.util.List;

/**
 * Merges a newly calculated status bundle of an analysis group with the stored bundles.
 */
@RavenComponent
public interface GroupMerger {

    /**
     * The merged bundle is the returned one; the requirement's group context decides how the
     * groups are matched.
     */
    StatusResultBundle mergeGroup(StatusResultBundle targetBundle, List<StatusResultBundle> sourceBundleList, GroupContext requirementGroupContext);
}
