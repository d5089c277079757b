/*
 * Looks up stored test calls by id through the repository, throwing IllegalArgumentException
 * instead of returning nothing when no call has that id.
 */
package com.soldara.raven.service.modulartests.impl;

import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.service.modulartests.TestCallManager;

public class TestCallManagerImpl implements TestCallManager {

    private final TestCallRepository testCallRepository;

    public TestCallManagerImpl(final TestCallRepository testCallRepository) {
        this.testCallRepository = testCallRepository;
    }

    @Override
    public TestCall getTestCall(final long id) {
        return testCallRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Test call memento not found for id " + id));
    }
}
