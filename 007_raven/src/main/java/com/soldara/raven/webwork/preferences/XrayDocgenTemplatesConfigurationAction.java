/*
 * Renders the document-generator templates admin page through the inherited doDefault. It gives
 * the view the cached page configuration keyed by Admin_Doc_Generator.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
@RavenComponent
public class XrayDocgenTemplatesConfigurationAction extends JiraWebActionSupport
{
    private static final Logger LOG = LoggerFactory.getLogger(XrayDocgenTemplatesConfigurationAction.class);

    private final BeamerCacheService beamerCacheService;

    public XrayDocgenTemplatesConfigurationAction(BeamerCacheService beamerCacheService)
    {
        this.beamerCacheService = beamerCacheService;
    }

    // Adds @RuntimeMethodFlag to the inherited doDefault. What it does and returns stay the same
    // as the base class.
    @Override
    @RuntimeMethodFlag
    public String doDefault() throws Exception
    {
        return super.doDefault();
    }

    // Sends the execute path to doDefault, so both routes render the same view.
    @RuntimeMethodFlag
    @Override
    protected String doExecute() throws Exception
    {
        return doDefault();
    }

    // Looks up the cached configuration with the Admin_Doc_Generator page constant, which is the
    // same key XrayCustomTestTypesConfigurationAction uses.
    public BeamerXrayDto getBeamerConfiguration()
    {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Doc_Generator);
    }
}
