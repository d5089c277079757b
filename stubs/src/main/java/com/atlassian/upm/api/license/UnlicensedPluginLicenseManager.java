// Stand-in for the Atlassian Universal Plugin Manager licensing API (com.atlassian.upm).
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/**
 * The licence manager of this installation: no licence is installed.
 */
public class UnlicensedPluginLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
