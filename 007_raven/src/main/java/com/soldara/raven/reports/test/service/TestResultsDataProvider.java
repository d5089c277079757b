/*
 * Declares the component that returns status result beans for a saved filter id and a requirement
 * scope, and may fail with RavenException.
 */
package com.soldara.raven.reports.test.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenException;
import com.soldara.raven.reports.test.beans.StatusResultsBean;
import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.List;

@RavenComponent
public interface TestResultsDataProvider {

    List<StatusResultsBean> getStatusResults(String filterId, RequirementScope testsScope) throws RavenException;
}
