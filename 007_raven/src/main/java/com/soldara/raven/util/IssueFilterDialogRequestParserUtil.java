/*
 * Reads the issue filter dialog's parameters from a request and turns them into JQL plus the
 * settings a report needs. The active tab comes from the JSON in filtersValue, and it chooses
 * where the JQL is read from. For the basic tab that is the basicTabJql form field; for the
 * advanced tab it is advanced.jql inside the same JSON. The JQL is then limited to the given
 * projects, unless ReportService has disabled project filtering. The result is returned as a
 * ReportFilterValues holder.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Iterables;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.rest.internal.report.service.ReportService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public final class IssueFilterDialogRequestParserUtil {

  private IssueFilterDialogRequestParserUtil() {
    throw new IllegalStateException("Issue filter dialog request parser utility class.");
  }

  public static FilterTab getSearchType(final HttpServletRequest request, final UriInfo uriInfo) {
    return getSearchType(getFirstParameter(request, uriInfo, "filtersValue"));
  }

  /**
   * Expects JSON such as {"activeTab":"..."} and maps the name through FilterTab.getByName. Null,
   * blank, non-object JSON, a missing key or an unknown name all fall back to BASIC. Malformed
   * JSON is not caught, so the parser's exception propagates.
   */
  public static FilterTab getSearchType(final String filtersValue) {
    return Optional.ofNullable(filtersValue).filter(StringUtils::isNotBlank)
        .map(value -> new JsonParser().parse(value))
        .filter(JsonElement::isJsonObject)
        .map(JsonElement::getAsJsonObject)
        .filter(jsonObject -> jsonObject.has("activeTab"))
        .map(jsonObject -> jsonObject.get("activeTab"))
        .map(JsonElement::getAsString)
        .flatMap(FilterTab::getByName)
        .orElse(FilterTab.BASIC);
  }

  /**
   * Query parameters win over form parameters. If the name appears in the query at all, the form
   * is never consulted, so ?filtersValue=a together with the form value b gives a.
   */
  public static String getFirstParameter(
      final HttpServletRequest request, final UriInfo uriInfo, final String parameterName) {
    final List<String> queryParamList = uriInfo.getQueryParameters().get(parameterName);
    if (queryParamList != null) {
      return Iterables.getFirst(queryParamList, null);
    }
    return getFirstFormParameter(request, parameterName);
  }

  @Nullable
  public static String getFirstFormParameter(HttpServletRequest request, String parameterName) {
    if (StringUtils.isBlank(parameterName)) {
      return null;
    }

    return Optional.ofNullable(request)
        .map(httpServletRequest -> httpServletRequest.getParameterValues(parameterName))
        .filter(ArrayUtils::isNotEmpty)
        .map(parameters -> parameters[0])
        .orElse(null);
  }

  /**
   * The BASIC tab reads form data only. ADVANCED also accepts the query string. Any other tab
   * throws NotImplementedException.
   */
  @Nullable
  public static String getJqlFromRequest(
      final HttpServletRequest request, final UriInfo uriInfo, @Nonnull FilterTab filterTab) {
    switch (filterTab) {
      case BASIC:
        return getBasicJql(request);
      case ADVANCED:
        return getAdvancedJql(request, uriInfo);
    }
    throw new NotImplementedException("There is a SearchType that is not handled!");
  }

  /**
   * filterValues is taken from the form only, while the search type and JQL may also come from the
   * query. This path sets saveUserPreferences to true.
   */
  public static ReportFilterValues getFilterValuesFromRequest(
      @Nonnull final HttpServletRequest request,
      @Nonnull final UriInfo uriInfo,
      @Nonnull final List<Project> projects) {
    final FilterTab searchType = getSearchType(request, uriInfo);
    final String filterValuesString =
        IssueFilterDialogRequestParserUtil.getFirstFormParameter(request, "filtersValue");
    final String jqlString = getFilterJqlString(request, uriInfo, projects, searchType);
    return new ReportFilterValues(filterValuesString, jqlString, true, searchType);
  }

  /**
   * For JQL given directly there is no filter JSON, preferences are not saved, and the tab is
   * always BASIC.
   */
  public static ReportFilterValues getFilterValuesFromJql(
      @Nullable String jql, @Nonnull List<Project> projects) {
    return new ReportFilterValues("", getFilterJqlString(jql, projects), false, FilterTab.BASIC);
  }

  public static ReportFilterValues getFilterValuesFromJql(
      @Nullable String jql, @Nonnull Project project) {
    return getFilterValuesFromJql(jql, Collections.singletonList(project));
  }

  @Nonnull
  private static String getFilterJqlString(
      @Nonnull final HttpServletRequest request,
      @Nonnull final UriInfo uriInfo,
      final List<Project> projects,
      final FilterTab searchType) {
    final String jqlString = IssueFilterDialogRequestParserUtil.getJqlFromRequest(request, uriInfo, searchType);
    return getFilterJqlString(jqlString, projects);
  }

  @Nonnull
  private static String getFilterJqlString(@Nullable String jqlString, @Nonnull List<Project> projects) {
    // Null becomes the empty string, so the result is never null. ReportService is looked up again
    // on every call.
    jqlString = StringUtils.defaultString(jqlString);

    if (ComponentAccessor.getOSGiComponentInstanceOfType(ReportService.class)
        .isProjectFilterDisabled()) {
      return jqlString;
    }

    // Blank JQL gets no wrapping, so only the project clause remains.
    if (StringUtils.isNotBlank(jqlString)) {
      jqlString = "(" + jqlString + ") AND ";
    }

    // Projects are referenced by numeric id. For ids 10000 and 10001, "x=1" becomes "(x=1) AND
    // project in(10000, 10001)". An empty list gives "project in()".
    jqlString += projects.stream().map(Project::getId).map(String::valueOf)
        .collect(Collectors.joining(", ", "project in(", ")"));
    return jqlString;
  }

  private static String getBasicJql(final HttpServletRequest request) {
    return getFirstFormParameter(request, "basicTabJql");
  }

  /**
   * Expects filtersValue shaped like {"advanced":{"jql":"..."}}; the key is the lowercased enum
   * name. A missing level, a non-object or a non-primitive jql gives null.
   */
  private static String getAdvancedJql(final HttpServletRequest request, final UriInfo uriInfo) {
    return Optional.ofNullable(getFirstParameter(request, uriInfo, "filtersValue"))
        .filter(StringUtils::isNotBlank)
        .map(value -> new JsonParser().parse(value))
        .filter(JsonElement::isJsonObject)
        .map(JsonElement::getAsJsonObject)
        .filter(jsonObject -> jsonObject.has(FilterTab.ADVANCED.name().toLowerCase()))
        .map(jsonObject -> jsonObject.get(FilterTab.ADVANCED.name().toLowerCase()))
        .filter(JsonElement::isJsonObject)
        .map(JsonElement::getAsJsonObject)
        .map(jsonObject -> jsonObject.get("jql"))
        .filter(JsonElement::isJsonPrimitive)
        .map(JsonElement::getAsString)
        .orElse(null);
  }

  /**
   * Immutable holder for the outcome of parsing a request or JQL.
   */
  public static class ReportFilterValues {
    private final String filterValues;
    private final String jql;
    private final boolean saveUserPreferences;
    private final FilterTab searchType;

    public ReportFilterValues(
        String filterValues, String jql, boolean saveUserPreferences, FilterTab searchType) {
      this.filterValues = filterValues;
      this.jql = jql;
      this.saveUserPreferences = saveUserPreferences;
      this.searchType = searchType;
    }

    public String getFilterValues() {
      return filterValues;
    }

    public String getJql() {
      return jql;
    }

    public boolean isSaveUserPreferences() {
      return saveUserPreferences;
    }

    public FilterTab getSearchType() {
      return searchType;
    }
  }
}
