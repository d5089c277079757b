package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testrepository.IntegrityInfo;
import com.soldara.raven.rest.api.repository.RepositoryKey;
import com.soldara.raven.util.OperationResult;

/**
 * Checks and repairs test repositories whose leaves point at tests that do not belong there or
 * appear twice.
 */
@RavenComponent
public interface TestRepositoryIntegrityService {

    OperationResult<IntegrityInfo> checkIntegrity(RepositoryKey key);

    OperationResult<String> fixIntegrity(RepositoryKey key);

    /**
     * The bulk fixes take no key, and they report a text result rather than the IntegrityInfo that
     * a check of one repository returns.
     */
    OperationResult<String> fixAllTestPlans();

    OperationResult<String> fixAllTests();

    boolean isLocked(RepositoryKey key);

    boolean hasInvalidLeaves();

    void fixInvalidLeaves();
}
