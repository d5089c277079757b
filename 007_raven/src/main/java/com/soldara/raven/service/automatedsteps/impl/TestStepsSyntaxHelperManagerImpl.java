package com.soldara.raven.service.automatedsteps.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.service.automatedsteps.TestStepsSyntaxHelper;
import com.soldara.raven.service.automatedsteps.TestStepsSyntaxHelperManager;

public class TestStepsSyntaxHelperManagerImpl implements TestStepsSyntaxHelperManager {
    @Override
    public TestStepsSyntaxHelper getSyntaxHelper() {
        // Resolved through the OSGi container on every call; nothing is cached here.
        return ComponentAccessor.getOSGiComponentInstanceOfType(TestStepsSyntaxHelper.class);
    }
}
