/*
 * Checks the current user's permission on the test run whose numeric ID appears in the request
 * path. The first path segment made only of digits is parsed as the run ID and loaded through
 * TestRunManager. A found run goes to PermissionChecks, which judges it by its test execution
 * issue and throws a 403 ResponseException2 when the HTTP method is not allowed.
 */
package com.soldara.raven.rest.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.TestRunManager;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.core.PathSegment;

public class TestRunRequestFilter implements ContainerRequestFilter, ResourceFilter {

    /**
     * Anchored at both ends, so "42" matches while "42a" and "v42" do not.
     */
    private static final String digitsPattern = "^[0-9]+$";
    private final TestRunManager testRunManager;


    public TestRunRequestFilter() {
        testRunManager = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunManager.class);
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        // No check is made when no segment is numeric or when the ID names no run, since
        // getTestRunById returning null empties the Optional.
        findTestRun(request).ifPresent(testRun -> PermissionChecks.checkTestRunPermission(request.getMethod(), testRun));
        return request;
    }

    private Optional<TestRun> findTestRun(ContainerRequest request) {
        return findRunId(request.getPathSegments())
                .map(testRunManager::getTestRunById);
    }

    // the first purely numeric path segment is taken as the test run id
    private Optional<Integer> findRunId(List<PathSegment> pathSegments) {
        // Only the first numeric segment is used; a path such as /runs/12/steps/3 gives run ID 12.
        Pattern pattern = Pattern.compile(digitsPattern);
        return pathSegments.stream()
                .map(PathSegment::getPath)
                .filter(path -> matches(path, pattern))
                .map(Integer::parseInt)
                .findFirst();
    }

    private boolean matches(String input, Pattern pattern) {
        return pattern.matcher(input).find();
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return null;
    }
}
