/*
 * Declares the single initialize operation of the database connection provider service.
 */
package com.soldara.raven.configuration;

import com.soldara.raven.RavenComponent;

@RavenComponent
public interface ConnectionProviderService {

    void initialize();
}
