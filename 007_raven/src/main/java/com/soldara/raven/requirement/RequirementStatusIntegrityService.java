/*
 * Declares a component interface with no methods.
 */
package com.soldara.raven.requirement;

import com.soldara.raven.RavenComponent;

@RavenComponent
public interface RequirementStatusIntegrityService {
}
