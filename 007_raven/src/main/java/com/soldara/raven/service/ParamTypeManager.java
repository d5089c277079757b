package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;

/**
 * The types of test parameters.
 */
@RavenComponent
public interface ParamTypeManager {
}
