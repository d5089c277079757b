package com.soldara.raven.license.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.startup.InMemoryPropertySetFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.UnlicensedPluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.soldara.atlassian.license.validator.LicenseValidationStatus;
import com.soldara.raven.license.LicenseInfo;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.internal.resolutions.ResolutionResource;
import com.soldara.raven.util.RavenProperties;

import io.atlassian.fugue.Option;

import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence check as the plug-in runs it: the plug-in manager holds no licence and the decoder keeps its
 * placeholder secret, so every way in is refused.
 */
public class InternalLicenseManagerTest {

    /**
     * A host that holds no licence for any application. Only the server id has a value.
     */
    private static final JiraLicenseManager HOST = new JiraLicenseManager() {
        @Override
        public Option<LicenseDetails> getLicense(ApplicationKey applicationKey) {
            return Option.none();
        }

        @Override
        public String getServerId() {
            return "B1C2-D3E4";
        }
    };

    /**
     * Each test gets its own manager, but a stored key is kept through RavenProperties, which
     * outlives it.
     */
    private final InternalLicenseManager manager =
            new InternalLicenseManager(new UnlicensedPluginLicenseManager(), HOST, new InternalLicenseDecoderImpl());

    @BeforeClass
    public static void hostPropertySets() {
        // The property sets are held in memory and shared by every test of the class, so a key
        // written by one test stays until it is cleared.
        ComponentAccessor.register(JiraPropertySetFactory.class, new InMemoryPropertySetFactory());
    }

    @After
    public void removeKey() {
        // Without this, a key stored by one test would be seen by the next.
        manager.clearLicense();
    }

    @Test
    public void restFilterAndResourcesRefuseRequestsWhenNoLicenceIsInstalled() {
        assertEquals(LicenseValidationStatus.NO_LICENSE, manager.getLicenseStatus().getValidationStatus());
        assertNull(manager.getLicense());
        // The filter is built with no arguments and finds the licence service through the
        // component accessor, so the manager is registered before the filter runs.
        ComponentAccessor.register(LicenseService.class, manager);
        try {
            // A null request is enough here, because the refusal comes before the request is used.
            new LicenseCheckFilter().filter(null);
            fail("an unlicensed request must not reach the resource");
        } catch (WebApplicationException e) {
            // A missing licence is refused with 401 and a plain text message, not with a server
            // error.
            assertEquals(401, e.getResponse().getStatus());
            assertEquals("No license is installed for Raven.", e.getResponse().getEntity());
        }
        // an internal resource checks before it does anything
        assertEquals(401, new ResolutionResource(manager, null).createResolution("Done", "").getStatus());
    }

    @Test
    public void refusesToInstallAKeyTheDecoderCannotReadAndKeepsNone() {
        // This is readable Base64, but its content is not a licence the decoder accepts.
        String key = Base64.getEncoder().encodeToString("not a licence".getBytes());
        assertEquals(LicenseValidationStatus.INVALID, manager.installLicense(key).getValidationStatus());
        // A refused key is never written to the properties, so the status afterwards is still no
        // licence.
        assertFalse(RavenProperties.exists(InternalLicenseManager.LICENSE_KEY_PROPERTY));
        assertEquals(LicenseValidationStatus.NO_LICENSE, manager.checkLicense().getValidationStatus());
    }

    @Test
    public void refusesAStoredKeyAndShowsItAsNotValid() {
        // The key is written straight to the properties, bypassing installLicense, as if it had
        // been stored earlier.
        RavenProperties.setText(InternalLicenseManager.LICENSE_KEY_PROPERTY, "AAAAAAAAAAA=");
        assertEquals(LicenseValidationStatus.INVALID, manager.getLicenseStatus().getValidationStatus());
        LicenseInfo info = manager.getLicenseInfo();
        // The stored key is shown back as it is, even though it is not valid, with no days left.
        assertEquals("AAAAAAAAAAA=", info.getLicenseKey());
        assertFalse(info.isValid());
        assertEquals(0, info.getDaysLeft());
    }

    @Test
    public void refusesAnExpiredLicenceOfThePluginManager() {
        PluginLicense expired = new PluginLicense() {
            @Override
            public Option<String> getSupportEntitlementNumber() {
                return Option.some("SEN-1");
            }

            @Override
            public ZonedDateTime getCreationZonedDate() {
                return ZonedDateTime.now().minusYears(2);
            }

            @Override
            public Optional<ZonedDateTime> getExpiryZonedDate() {
                return Optional.of(ZonedDateTime.now().minusDays(1));
            }

            @Override
            public Optional<ZonedDateTime> getMaintenanceExpiryZonedDate() {
                return Optional.empty();
            }
        };
        // This plug-in manager's licence expired a day ago, and the host still has none.
        PluginLicenseManager upm = () -> Option.some(expired);
        InternalLicenseManager withExpired = new InternalLicenseManager(upm, HOST, new InternalLicenseDecoderImpl());
        assertEquals(LicenseValidationStatus.EXPIRED, withExpired.getLicenseStatus().getValidationStatus());
        // The support entitlement number is still read from an expired licence.
        assertEquals("SEN-1", withExpired.getSupportEntitlementNumber());
    }
}
