/*
 * Reads development data (branches, commits, reviews, builds, pull requests) for an issue from
 * Jira's dev-status REST resource. extractDevelopmentToolsCount reads the summary endpoint and
 * returns a one-entry map with the overall count for the category named by devToolName.
 * extractDevelopmentTools checks the same summary and, when the category has an overall entry,
 * calls extractDevelopmentToolsUtils to fetch the detail endpoint and collect its JSON arrays.
 * Each call opens a new HTTP client with no cookies, reads the body in the default charset, logs
 * it at debug and closes response and client in finally. Error statuses and the caught exceptions
 * produce empty results instead of throwing.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.BaseUrl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.DevToolsEnum;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevToolsHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DevToolsHelper.class);

    /**
     * Returns an empty map when the status is 400 or more, when summary is missing, when
     * devToolName matches no DevToolsEnum constant, or when the category or its overall object is
     * absent. Otherwise the map holds a single key: Branches, Commits, Reviews, Builds or
     * PullRequests.
     */
    public static Map<String, Object> extractDevelopmentToolsCount(Issue issue, BaseUrl baseUrl, String devToolName) {
        CloseableHttpResponse response = null;
        SystemDefaultHttpClient client = null;
        // This one map is filled by the switch and also returned by the early exits, which
        // therefore hand back the same empty instance.
        Map<String, Object> devToolMap = new HashMap<>();
        try {
            URL urlObj = new URL(baseUrl
                    .getCanonicalBaseUrl() + "/rest/dev-status/1.0/issue/summary?issueId="
                    + issue.getId());
            client = new SystemDefaultHttpClient();
            HttpGet request = new HttpGet(urlObj.toURI());
            response = client.execute(request);

            StringWriter writer = new StringWriter();
            Charset encoding = Charset.defaultCharset();
            // The body is read before the status check, so error responses are logged as well.
            IOUtils.copy(response.getEntity().getContent(), writer, encoding);
            String theString = writer.toString();

            LOG.debug(theString);

            if (response.getStatusLine().getStatusCode() >= 400) {
                return devToolMap;
            }
            // Malformed JSON makes Gson throw JsonSyntaxException, which none of the catch clauses
            // handles. Valid JSON whose root is not an object fails the cast below with
            // ClassCastException, which is caught.
            JsonElement jsonElement = new JsonParser().parse(theString);
            if (null == jsonElement) {
                return devToolMap;
            }
            JsonElement jsonObject = ((JsonObject) jsonElement).get("summary");
            if (null == jsonObject) {
                return devToolMap;
            }

            // The switch runs inside Optional.map, so an unknown tool name skips it and orElse
            // returns the still-empty map.
            Optional<DevToolsEnum> byName = DevToolsEnum.getByName(devToolName);
            return byName.map(dte -> {
                JsonElement developmentTool;

                switch (dte) {
                    case BRANCHES:
                        developmentTool = ((JsonObject) jsonObject).get("branch");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        developmentTool = ((JsonObject) developmentTool).get("overall");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        // The count is stored as the element's JSON text. A number 3 gives 3, a
                        // JSON string keeps its quotes, and a missing count gives an empty string.
                        devToolMap.put("Branches",
                                Optional.ofNullable(((JsonObject) developmentTool)
                                        .get("count"))
                                        .map(JsonElement::toString)
                                        .orElse(""));
                        break;
                    // Commits are counted from the repository entry. The later cases repeat the
                    // same two lookups with review, build and pullrequest.
                    case COMMITS:
                        developmentTool = ((JsonObject) jsonObject).get("repository");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        developmentTool = ((JsonObject) developmentTool).get("overall");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        devToolMap.put("Commits",
                                Optional.ofNullable(((JsonObject) developmentTool)
                                        .get("count"))
                                        .map(JsonElement::toString)
                                        .orElse(""));
                        break;
                    case REVIEWS: {
                        developmentTool = ((JsonObject) jsonObject).get("review");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        developmentTool = ((JsonObject) developmentTool).get("overall");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        devToolMap.put("Reviews",
                                Optional.ofNullable(((JsonObject) developmentTool)
                                        .get("count"))
                                        .map(JsonElement::toString)
                                        .orElse(""));
                        break;
                    }
                    case BUILDS: {
                        developmentTool = ((JsonObject) jsonObject).get("build");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        developmentTool = ((JsonObject) developmentTool).get("overall");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        devToolMap.put("Builds",
                                Optional.ofNullable(((JsonObject) developmentTool)
                                        .get("count"))
                                        .map(JsonElement::toString)
                                        .orElse(""));
                        break;
                    }
                    case PULL_REQUESTS: {
                        developmentTool = ((JsonObject) jsonObject).get("pullrequest");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        developmentTool = ((JsonObject) developmentTool).get("overall");
                        if (null == developmentTool) {
                            return devToolMap;
                        }
                        devToolMap.put("PullRequests",
                                Optional.ofNullable(((JsonObject) developmentTool)
                                        .get("count"))
                                        .map(JsonElement::toString)
                                        .orElse(""));
                        break;
                    }
                }
                // Enum constants without a case also reach here and return the map unchanged.
                return devToolMap;
            }).orElse(devToolMap);
        } catch (ClassCastException ex) {
            LOG.debug("ClassCastException", ex);
        } catch (MalformedURLException ex) {
            LOG.debug("MalformedURLException", ex);
        } catch (ClientProtocolException ex) {
            LOG.debug("ClientProtocolException", ex);
        } catch (IOException ex) {
            LOG.debug("IOException", ex);
        } catch (URISyntaxException ex) {
            LOG.debug("URISyntaxException", ex);
        } finally {
            IOUtils.closeQuietly(response);
            IOUtils.closeQuietly(client);
        }
        // Only reached after a caught exception, since every path inside the try returns.
        return new HashMap<>();
    }

    /**
     * Makes two requests when data exists: the summary decides whether the category has an overall
     * entry, and only then is the detail endpoint queried through extractDevelopmentToolsUtils.
     * The result holds one JSON array per detail entry, or one per repository for commits.
     */
    public static List<JsonArray> extractDevelopmentTools(Issue issue, BaseUrl baseUrl, String devToolName) {
        CloseableHttpResponse response = null;
        SystemDefaultHttpClient client = null;
        try {
            URL urlObj = new URL(baseUrl
                    .getCanonicalBaseUrl() + "/rest/dev-status/1.0/issue/summary?issueId="
                    + issue.getId());
            client = new SystemDefaultHttpClient();
            HttpGet request = new HttpGet(urlObj.toURI());
            response = client.execute(request);

            StringWriter writer = new StringWriter();
            Charset encoding = Charset.defaultCharset();
            IOUtils.copy(response.getEntity().getContent(), writer, encoding);
            String theString = writer.toString();

            LOG.debug(theString);
            if (response.getStatusLine().getStatusCode() < 400) {
                JsonElement jsonElement = new JsonParser().parse(theString);
                if (null == jsonElement) {
                    return new ArrayList<>();
                }
                JsonElement jsonObject = ((JsonObject) jsonElement).get("summary");
                if (null == jsonObject) {
                    return new ArrayList<>();
                }

                Optional<DevToolsEnum> byName = DevToolsEnum.getByName(devToolName);
                // The explicit type argument fixes the lambda's result as List<JsonArray> for all
                // its returns and for orElse.
                return byName.<List<JsonArray>>map(dte -> {
                    JsonElement developmentTool;
                    switch (dte) {
                        case BRANCHES:
                            developmentTool = ((JsonObject) jsonObject).get("branch");
                            // Branches need both the branch entry and its overall object. The
                            // detail is then requested with the pullrequest data type and read
                            // from each entry's branches array.
                            if (null == developmentTool || null == ((JsonObject) developmentTool).get("overall")) {
                                return new ArrayList<>();
                            }
                            return extractDevelopmentToolsUtils(issue, "pullrequest", "branches", baseUrl);
                        case COMMITS:
                            // The remaining cases check their summary entry and overall object the
                            // same way. Commits map to the repository data type, reviews to
                            // review, builds to build and pull requests to pullrequest.
                            developmentTool = ((JsonObject) jsonObject).get("repository");
                            if (null == developmentTool) {
                                return new ArrayList<>();
                            } else {
                                if (null != ((JsonObject) developmentTool).get("overall")) {
                                    return extractDevelopmentToolsUtils(issue, "repository", "commits", baseUrl);
                                }
                            }
                            return new ArrayList<>();
                        case REVIEWS:
                            developmentTool = ((JsonObject) jsonObject).get("review");
                            if (null == developmentTool) {
                                return new ArrayList<>();
                            } else {
                                if (null != ((JsonObject) developmentTool).get("overall")) {
                                    return extractDevelopmentToolsUtils(issue, "review", "reviews", baseUrl);
                                }
                            }
                            return new ArrayList<>();
                        case BUILDS:
                            developmentTool = ((JsonObject) jsonObject).get("build");
                            if (null == developmentTool) {
                                return new ArrayList<>();
                            } else {
                                if (null != ((JsonObject) developmentTool).get("overall")) {
                                    return extractDevelopmentToolsUtils(issue, "build", "builds", baseUrl);
                                }
                            }
                            return new ArrayList<>();
                        case PULL_REQUESTS:
                            developmentTool = ((JsonObject) jsonObject).get("pullrequest");
                            if (null == developmentTool) {
                                return new ArrayList<>();
                            } else {
                                if (null != ((JsonObject) developmentTool).get("overall")) {
                                    return extractDevelopmentToolsUtils(issue, "pullrequest", "pullRequests", baseUrl);
                                }
                            }
                            return new ArrayList<>();
                        // Constants without a case yield an empty list.
                        default:
                            return new ArrayList<>();
                    }
                }).orElse(new ArrayList<>());
            }
        } catch (ClassCastException ex) {
            LOG.debug("ClassCastException", ex);
        } catch (MalformedURLException ex) {
            LOG.debug("MalformedURLException", ex);
        } catch (ClientProtocolException ex) {
            LOG.debug("ClientProtocolException", ex);
        } catch (IOException ex) {
            LOG.debug("IOException", ex);
        } catch (URISyntaxException ex) {
            LOG.debug("URISyntaxException", ex);
        } finally {
            IOUtils.closeQuietly(response);
            IOUtils.closeQuietly(client);
        }
        // Reached when the summary status is 400 or more, or after a caught exception.
        return new ArrayList<>();
    }

    /**
     * dataType goes into the detail query string, and devTool picks which array is read from each
     * element of the detail array. A devTool matching none of the five names falls through to the
     * empty list at the end.
     */
    private static List<JsonArray> extractDevelopmentToolsUtils(Issue issue, String dataType, String devTool,
            BaseUrl baseUrl) {
        CloseableHttpResponse response = null;
        SystemDefaultHttpClient client = null;
        JsonElement jsonObject;
        try {
            URL urlObj = new URL(baseUrl.getCanonicalBaseUrl() + "/rest/dev-status/1.0/issue/detail?issueId="
                    + issue.getId() + "&dataType=" + dataType);
            client = new SystemDefaultHttpClient();
            HttpGet request = new HttpGet(urlObj.toURI());
            // Transport failures surface here as ClientProtocolException or IOException and are
            // caught below.
            response = client.execute(request);

            StringWriter writer = new StringWriter();
            Charset encoding = Charset.defaultCharset();
            IOUtils.copy(response.getEntity().getContent(), writer, encoding);
            String theString = writer.toString();

            LOG.debug(theString);
            if (response.getStatusLine().getStatusCode() < 400) {
                jsonObject = new JsonParser().parse(theString);
                if (null == jsonObject) {
                    return new ArrayList<>();
                }
                // A detail value that is not an array, or a root that is not an object, throws
                // ClassCastException and ends in an empty list.
                JsonArray asJsonArray = (JsonArray) ((JsonObject) jsonObject).get("detail");
                if (null == asJsonArray) {
                    return new ArrayList<>();
                }
                // Commits sit one level deeper, under detail[].repositories[].commits. So detail
                // [{repositories:[{commits:[c1,c2]},{commits:[c3]}]}] gives two arrays, [c1,c2]
                // and [c3].
                if ("commits".equals(devTool)) {
                    List<JsonArray> commits = new ArrayList<>();
                    for (JsonElement repositoryElement : asJsonArray) {
                        JsonArray repos = (JsonArray) ((JsonObject) repositoryElement).get("repositories");
                        repos.forEach((repo) -> commits.add((JsonArray) ((JsonObject) repo).get("commits")));
                    }
                    return commits;
                }
                // The other categories read one array per detail element, under branches,
                // pullRequests, projects for builds, or reviews. An element lacking that key adds
                // a null entry.
                if ("branches".equals(devTool)) {
                    List<JsonArray> branches = new ArrayList<>();
                    for (JsonElement branchesElement : asJsonArray) {
                        JsonArray asJsonArray1 = (JsonArray) ((JsonObject) branchesElement).get("branches");
                        branches.add(asJsonArray1);
                    }
                    return branches;
                }
                if ("pullRequests".equals(devTool)) {
                    List<JsonArray> pr = new ArrayList<>();
                    for (JsonElement prElement : asJsonArray) {
                        JsonArray asJsonArray1 = (JsonArray) ((JsonObject) prElement).get("pullRequests");
                        pr.add(asJsonArray1);
                    }
                    return pr;
                }
                if ("builds".equals(devTool)) {
                    List<JsonArray> builds = new ArrayList<>();
                    for (JsonElement buildElement : asJsonArray) {
                        JsonArray asJsonArray1 = (JsonArray) ((JsonObject) buildElement).get("projects");
                        builds.add(asJsonArray1);
                    }
                    return builds;
                }
                if ("reviews".equals(devTool)) {
                    List<JsonArray> reviews = new ArrayList<>();
                    for (JsonElement reviewElement : asJsonArray) {
                        JsonArray asJsonArray1 = (JsonArray) ((JsonObject) reviewElement).get("reviews");
                        reviews.add(asJsonArray1);
                    }
                    return reviews;
                }
            } else {
                LOG.debug("Error getting DevelopmentTools: {}", response.getStatusLine().getReasonPhrase());
                return new ArrayList<>();
            }
        } catch (ClassCastException ex) {
            LOG.debug("ClassCastException", ex);
        } catch (MalformedURLException ex) {
            LOG.debug("MalformedURLException", ex);
        } catch (ClientProtocolException ex) {
            LOG.debug("ClientProtocolException", ex);
        } catch (IOException ex) {
            LOG.debug("IOException", ex);
        } catch (URISyntaxException ex) {
            LOG.debug("URISyntaxException", ex);
        } finally {
            IOUtils.closeQuietly(response);
            IOUtils.closeQuietly(client);
        }
        // Reached after a caught exception or when devTool matched none of the names.
        return new ArrayList<>();
    }


}
