package com.soldara.raven.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.jira.security.JiraAuthenticationContext;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Optional;

import org.junit.Test;

/**
 * Number fields of test runs: typed in the user's locale, stored in plain form, shown in the user's locale.
 */
public class NumberValueFormatterImplTest {

    /**
     * The proxy answers only getLocale, with Germany, where "." groups thousands and "," marks
     * decimals.
     */
    private final NumberValueFormatterImpl formatter = new NumberValueFormatterImpl((JiraAuthenticationContext)
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JiraAuthenticationContext.class},
                    (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.GERMANY : null));

    @Test
    public void readsTypedNumbersInTheUsersLocaleAndShowsStoredOnesInIt() {
        // The input is trimmed and read in the German locale: " 1.234,5 " is stored as "1234.5".
        // Shown back, "1234.5678" becomes "1.234,5678", with no digits lost.
        assertEquals(Optional.of("1234.5"), formatter.formatNumber(" 1.234,5 "));
        assertEquals(Optional.of("1.234,5678"), formatter.formatValue("1234.5678"));
    }

    @Test
    public void keepsStoredNumbersAndRefusesText() {
        assertEquals(Optional.of("12.5"), formatter.normalizeValue("12.5"));
        // A stored value is accepted with either decimal mark and always comes back with ".".
        assertEquals(Optional.of("12.5"), formatter.normalizeValue("12,5"));
        assertFalse(formatter.formatNumber("12 apples").isPresent());
        // Blank or partly textual input gives no value rather than a partial number.
        assertFalse(formatter.formatValue(" ").isPresent());
    }
}
