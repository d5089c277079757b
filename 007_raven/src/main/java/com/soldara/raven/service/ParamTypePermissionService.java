package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;

/**
 * Permission checks on parameter types.
 */
@RavenComponent
public interface ParamTypePermissionService {
}
