/*
 * Provides the global variant of the parameterized-test list page. doDefault returns SUCCESS
 * without a user or permission check. The view then reads its settings through the interface
 * getters: the scope is GLOBAL, and the entity id and project key are both null because the list
 * belongs to no single project. The maximum parameter value size and the Beamer configuration come
 * from injected services.
 */
package com.soldara.raven.webwork.preferences.parameterizedtests;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.model.parameterizedtests.CreationScope;

import org.jetbrains.annotations.Nullable;

/**
 * Retrieve global parameterized test parameters.
 *
 * <p>This page is to manage the global parameterized tests records where parameter values can be seen and managed for every parameter of all tests.
 *
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class ParameterizedTestsGlobalListAction extends JiraWebActionSupport implements ParameterizedTestsListAction {

    private final transient RavenConfigurationService ravenConfiguration;
    private final BeamerCacheService beamerCacheService;

    //  -------------------------------------------Constructor---------------------------------------------------

    public ParameterizedTestsGlobalListAction(final RavenConfigurationService ravenConfiguration, BeamerCacheService beamerCacheService) {
        this.ravenConfiguration = ravenConfiguration;
        this.beamerCacheService = beamerCacheService;
    }

    //  -------------------------------------------Default method---------------------------------------------------

    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        // No login or permission check is made here, unlike the project-level variant.
        return SUCCESS;
    }


    //  -------------------------------------------Getters---------------------------------------------------

    @Override
    public String getScope() {
        // The enum constant's toString value is what the view receives as the scope.
        return CreationScope.GLOBAL.toString();
    }

    @Override
    public int getMaxParamValueSize() {
        // Each call reads the limit from configuration, so a change there applies on the next page
        // render.
        return ravenConfiguration.getMaxParamValueSize();
    }

    @Override
    @Nullable
    public String getEntityId() {
        // A null id marks the list as not tied to a project.
        return null;
    }

    @Override
    @Nullable
    public String getProjectKey() {
        // A null key also marks the list as global.
        return null;
    }

    public BeamerXrayDto getBeamerConfiguration() {
        // The configuration is keyed by the Admin_Parameter_Lists page value.
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Parameter_Lists);
    }

}
