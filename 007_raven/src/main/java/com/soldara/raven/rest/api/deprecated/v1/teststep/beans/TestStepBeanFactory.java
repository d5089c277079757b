package com.soldara.raven.rest.api.deprecated.v1.teststep.beans;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestStepWikiBean;
import com.soldara.raven.model.TestStep;

/**
 * Builds the beans of test steps.
 */
@RavenComponent
public interface TestStepBeanFactory {

    /**
     * The step with its step, data and expected result as raw and rendered wiki text, and its
     * attachments.
     */
    TestStepWikiBean createTestStepWikiBean(TestStep testStep);
}
