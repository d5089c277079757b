package com.soldara.raven.rest.internal.testrepository.beans.factory.testbean;

import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean;

import java.util.Optional;

/**
 * Builds the beans of the tests of one test repository (a project's or a test plan's).
 */
public interface BeanFactory {

    /**
     * The bean of the test with the id; empty when there is no such issue.
     */
    Optional<TestBean> createBean(Long testId);
}
