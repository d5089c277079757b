package com.soldara.raven.beans.factory;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.RemoteDefectBean;

import java.util.Optional;

/**
 * Each failure to resolve gives an empty Optional, never null.
 */
@RavenComponent
public interface RemoteDefectBeanFactory {

    /**
     * Builds the remote defect bean of a remote issue given by its global id (application id and
     * issue id); empty when the id, the application link or the remote issue cannot be resolved.
     */
    Optional<RemoteDefectBean> createRemoteDefectBean(String globalId);
}
