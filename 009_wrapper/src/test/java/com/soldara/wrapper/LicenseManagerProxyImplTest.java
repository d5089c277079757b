package com.soldara.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.soldara.atlassian.license.validator.utils.LicenseUtils;

import io.atlassian.fugue.Option;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The host licence the cluster and usage checks count with: read through the licence manager proxy and
 * chosen among the Software, Core and Service Desk licences.
 */
public class LicenseManagerProxyImplTest {

    private final Map<ApplicationKey, LicenseDetails> installed = new HashMap<>();

    private final JiraLicenseManager host = new JiraLicenseManager() {
        @Override
        public Option<LicenseDetails> getLicense(ApplicationKey key) {
            // A key that is not in installed gives an empty Option, as for a licence that is not
            // installed.
            return Option.option(installed.get(key));
        }

        @Override
        public String getServerId() {
            return "B1C2-D3E4";
        }
    };

    private static LicenseDetails licence(int userLimit) {
        // Every LicensedApplications call answers userLimit, whatever method is called.
        LicensedApplications applications = (LicensedApplications) Proxy.newProxyInstance(
                LicenseManagerProxyImplTest.class.getClassLoader(), new Class<?>[] {LicensedApplications.class},
                (proxy, method, args) -> userLimit);
        return (LicenseDetails) Proxy.newProxyInstance(LicenseManagerProxyImplTest.class.getClassLoader(),
                new Class<?>[] {LicenseDetails.class},
                (proxy, method, args) -> "getLicensedApplications".equals(method.getName()) ? applications : null);
    }

    private LicenseDetails chosen() {
        // This goes through LicenseUtils, so the proxy and the choice among licences are tested
        // together.
        return LicenseUtils.getAppLicenseDetails(new LicenseManagerProxyImpl(host)).get().getJiraLicenseDetails();
    }

    @Test
    public void choosesTheLicenceWithMostUsers() {
        // Core holds the most users (50 against 10 and 25), so it is chosen over Software and
        // Service Desk.
        LicenseDetails core = licence(50);
        installed.put(ApplicationKeys.SOFTWARE, licence(10));
        installed.put(ApplicationKeys.CORE, core);
        installed.put(ApplicationKeys.SERVICE_DESK, licence(25));
        assertSame(core, chosen());
    }

    @Test
    public void anUnlimitedLicenceWins() {
        // The limit -1 is unlimited, so it wins over 500 users.
        LicenseDetails unlimited = licence(-1);
        installed.put(ApplicationKeys.SOFTWARE, licence(500));
        installed.put(ApplicationKeys.CORE, unlimited);
        assertSame(unlimited, chosen());
    }

    @Test
    public void noneWhenTheHostHasNoLicence() {
        // With nothing installed, no licence is found and the result is empty.
        assertFalse(LicenseUtils.getAppLicenseDetails(new LicenseManagerProxyImpl(host)).isPresent());
    }
}
