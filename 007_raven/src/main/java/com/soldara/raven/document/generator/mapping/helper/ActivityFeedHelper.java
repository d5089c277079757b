/*
 * Fetches the Jira activity stream for an issue and its project and returns its Atom entries.
 * extractActivityFeed builds the /activity URL from the canonical base URL and both keys. It
 * attaches the caller's cookies, reads the whole body into a string, and parses it with Abdera
 * only when the status is below 400. An error status and each caught exception end in an empty
 * list. The response and client are closed in finally either way.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.BaseUrl;
import com.soldara.raven.service.internal.export.http.CookieRequestUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.parser.Parser;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFeedHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ActivityFeedHelper.class);
    /**
     * Key under which params holds the cookie list that is attached to the request.
     */
    private static final String COOKIES = "cookies";

    public static List<Entry> extractActivityFeed(Issue issue, BaseUrl baseUrl, Map<String, Object> params) {
        CloseableHttpResponse response = null;
        SystemDefaultHttpClient client = null;
        try {
            String url = baseUrl.getCanonicalBaseUrl() + "/activity?maxResults=9999&streams=issue-key+IS+"
                    + issue.getKey() + "&streams=key+IS+" + issue.getProjectObject().getKey() + "&os_authType=basic&title=undefined+";
            Abdera abdera = new Abdera();
            Parser parser = abdera.getParser();
            URL urlObj = new URL(url);
            client = new SystemDefaultHttpClient();
            HttpGet request = new HttpGet(urlObj.toURI());
            CookieRequestUtils.addCookies(request, (List) params.get(COOKIES));
            response = client.execute(request);
            StringWriter writer = new StringWriter();
            Charset encoding = Charset.defaultCharset();
            // The entity stream can be read only once, so it is drained into a string. That string
            // feeds the debug log and, re-encoded with the same default charset, the parser input.
            IOUtils.copy(response.getEntity().getContent(), writer, encoding);
            String theString = writer.toString();
            InputStream stream = new ByteArrayInputStream(theString.getBytes(encoding));
            LOG.debug(theString);
            if (response.getStatusLine().getStatusCode() < 400) {
                // The request URL is passed as the document's base URI. A root that is not a Feed
                // makes the cast below throw ClassCastException, which is caught and yields an
                // empty list.
                Document<Element> document = parser.parse(stream, urlObj.toString());
                Feed feed = (Feed) document.getRoot();
                return feed.getEntries();
            } else {
                LOG.debug("Error getting ActivityFeed: {}", response.getStatusLine().getReasonPhrase());
            }
        } catch (ClassCastException ex) {
            LOG.debug(ex.getMessage(), ex);
        } catch (MalformedURLException ex) {
            LOG.debug(ex.getMessage(), ex);
        } catch (ClientProtocolException ex) {
            LOG.debug(ex.getMessage(), ex);
        } catch (IOException ex) {
            LOG.debug(ex.getMessage(), ex);
        } catch (URISyntaxException ex) {
            LOG.debug(ex.getMessage(), ex);
        } finally {
            // Either may still be null if an exception came early; closeQuietly ignores null and
            // swallows close errors.
            IOUtils.closeQuietly(response);
            IOUtils.closeQuietly(client);
        }
        // Reached after a status of 400 or more, or after a caught exception.
        return new ArrayList<>();
    }

}
