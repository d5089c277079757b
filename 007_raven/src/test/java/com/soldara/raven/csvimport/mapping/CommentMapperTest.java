package com.soldara.raven.csvimport.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.plugins.importer.external.beans.ExternalComment;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.soldara.raven.csvimport.DateFormatConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Comment cells of a test case CSV import: "date;author;body" in the user's time zone, or a plain body.
 */
public class CommentMapperTest {

    private final List<String> warnings = new ArrayList<>();
    private Locale locale;

    @SuppressWarnings("unchecked")
    private static <T> T host(Class<T> type, Object answer) {
        // Any method whose return type fits the answer returns it, and every other method returns
        // null. TimeZoneService thus gives New York from any method returning TimeZoneInfo.
        return (T) Proxy.newProxyInstance(CommentMapperTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType().isInstance(answer) ? answer : null);
    }

    private final TimeZoneInfo newYork = host(TimeZoneInfo.class, TimeZone.getTimeZone("America/New_York"));
    private final CommentMapper mapper = new CommentMapper(new DateFormatConfig(host(TimeZoneService.class, newYork),
            host(JiraAuthenticationContext.class, null)));
    private final ImportLogger logger = (ImportLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ImportLogger.class}, (proxy, method, args) -> {
                // Every call is taken as a format string with its arguments, and each one counts
                // as one warning.
                warnings.add(String.format((String) args[0], (Object[]) args[1]));
                return null;
            });

    @Before
    public void englishMonthNames() {
        // Month names such as "Jan" are parsed in the default locale, which is restored after each
        // test.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void readsDateAuthorAndBodyOfACommentCell() {
        List<ExternalComment> comments = mapper.toComments(
                Arrays.asList("02/Jan/24 10:00 AM; ann ;Looks good; ship it", " "), logger);
        assertEquals(1, comments.size());
        assertEquals("ann", comments.get(0).getAuthor());
        assertEquals("Looks good; ship it", comments.get(0).getBody());
        // 10:00 AM in New York in January is UTC-5, so the instant is 15:00 UTC.
        assertEquals(1704207600000L, comments.get(0).getCreated().getTime());
    }

    @Test
    public void keepsACellWithoutValidDateAsPlainTextAndWarns() {
        // Day 32 is rejected rather than rolled into February. The whole cell becomes the body,
        // with no created time and one warning.
        ExternalComment comment = mapper.toComments(Arrays.asList("32/Jan/24 10:00 AM;ann;Late"), logger).get(0);
        assertEquals("32/Jan/24 10:00 AM;ann;Late", comment.getBody());
        assertNull(comment.getCreated());
        assertEquals(1, warnings.size());
    }
}
