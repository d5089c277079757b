package com.soldara.raven.service.enterprise;

import com.soldara.raven.RavenComponent;

/**
 * Tells whether the Enterprise plug-in is present, which unlocks test versions, test plan filters and CI/CD.
 */
@RavenComponent
public interface EnterpriseService {
    /**
     * The implementation asks whether the plug-in is enabled, not just installed.
     */
    boolean isXrayEnterprise();
}
