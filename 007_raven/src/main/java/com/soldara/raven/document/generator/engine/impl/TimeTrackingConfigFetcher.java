/*
 * Fetches Jira's time-tracking settings from the REST configuration endpoint using the user's
 * cookies, and caches the parsed result in the instance. A later call returns the cached result
 * without a new request. When time tracking is disabled or the request fails, it returns null and
 * caches nothing, so the next call asks again.
 */
package com.soldara.raven.document.generator.engine.impl;

import com.atlassian.jira.util.BaseUrl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.jiraxporter.commons.document.builder.api.dto.TimeTrackingConfigDto;
import com.soldara.raven.document.generator.engine.TimeTrackingConfigProvider;
import com.soldara.raven.service.internal.export.http.CookieRequestUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeTrackingConfigFetcher implements TimeTrackingConfigProvider {
    private static final Logger logger = LoggerFactory.getLogger(TimeTrackingConfigFetcher.class);

    private final BaseUrl baseUrl;
    private List<Cookie> cookies;
    /**
     * A null value means the settings have not been loaded successfully yet.
     */
    private TimeTrackingConfigDto cachedConfig = null;

    public TimeTrackingConfigFetcher(List<Cookie> cookies, BaseUrl baseUrl) {
        this.baseUrl = baseUrl;
        this.cookies = new ArrayList<>(cookies);
    }

    @Override
    public TimeTrackingConfigDto getTimeTrackingConfig() {
        //NOT thread-safe
        if (this.cachedConfig == null) {
            // The try-with-resources closes the client, and with it the connection, whether the
            // call succeeds or throws.
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                HttpGet request = new HttpGet(baseUrl.getCanonicalBaseUrl() + "/rest/api/2/configuration");

                CookieRequestUtils.addCookies(request, cookies);

                HttpResponse response = client.execute(request);

                // Any status other than 200 returns null without caching, so the next call
                // retries.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    logger.error("Could not get Time Tracking configuration:{}", response.getStatusLine());
                    return null;
                }

                Writer writer = new StringWriter();
                IOUtils.copy(response.getEntity().getContent(), writer, "UTF-8");
                String responseString = writer.toString();

                JsonParser parser = new JsonParser();
                JsonElement root = parser.parse(responseString);

                // The casts assume the response body is a JSON object that has these keys.
                if (((JsonObject) root).get("timeTrackingEnabled").getAsBoolean()) { //if not enabled we will return null
                    JsonObject configuration = (JsonObject) ((JsonObject) root).get("timeTrackingConfiguration");
                    // The constructor arguments are hours per day, days per week, time format and
                    // default unit. Both numeric values are floored, so 7.5 working hours per day
                    // becomes 7.
                    this.cachedConfig = new TimeTrackingConfigDto((int) Math.floor(configuration.get("workingHoursPerDay").getAsDouble()),
                            (int) Math.floor(configuration.get("workingDaysPerWeek").getAsDouble()),
                            configuration.get("timeFormat").getAsString(),
                            configuration.get(("defaultUnit")).getAsString());
                }
            } catch (IOException ex) {
                // A network or read error is logged and returns null, and the cache stays empty.
                logger.error("IOException.", ex);
                return null;
            }
        }
        return this.cachedConfig;
    }
}
