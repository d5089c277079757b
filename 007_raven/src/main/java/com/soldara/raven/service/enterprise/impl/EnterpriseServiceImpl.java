package com.soldara.raven.service.enterprise.impl;

import com.atlassian.plugin.PluginAccessor;
import com.soldara.raven.service.enterprise.EnterpriseService;

public class EnterpriseServiceImpl implements EnterpriseService {
    static final String ENTERPRISE_PLUGIN_KEY = "com.xblend.plugins.xray-enterprise";

    private final PluginAccessor pluginAccessor;

    public EnterpriseServiceImpl(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean isXrayEnterprise() {
        // Not cached: a plug-in enabled or disabled at runtime shows up on the next call. An
        // installed but disabled plug-in counts as absent.
        return pluginAccessor.isPluginEnabled(ENTERPRISE_PLUGIN_KEY);
    }
}
