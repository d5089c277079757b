package com.soldara.raven.gadget.beans.service;

import com.soldara.raven.gadget.beans.TitleBean;
import com.soldara.raven.rest.internal.ResponseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a gadget title: the project, the filter and the leading text first, then each part, all
 * joined with " - ". Blank pieces are left out.
 */
public class GadgetTitleBuilder {

  private static final String SEPARATOR = " - ";

  private String projectName;
  private String filterName;
  private final StringBuilder text = new StringBuilder();
  private final List<String> parts = new ArrayList<>();

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public void setFilterName(String filterName) {
    this.filterName = filterName;
  }

  /**
   * Writes the same field as setFilterName, so whichever is called last wins.
   */
  public void setFilterTitle(String filterTitle) {
    this.filterName = filterTitle;
  }

  /**
   * Appends the given text to the leading text
   */
  public void append(String value) {
    if (value != null) {
      text.append(value);
    }
  }

  public void appendPart(String part) {
    // Null or blank parts are accepted here and are dropped only when the title is built.
    parts.add(part);
  }

  public void addTitlePart(String part) {
    parts.add(part);
  }

  public void addDetail(String detail) {
    parts.add(detail);
  }

  /**
   * Order is project, filter, leading text, then parts as added; null or whitespace pieces drop
   * out. For example, project "P", no filter, parts ["Open", " "] give "P - Open".
   */
  private String getTitle() {
    return Stream.concat(Stream.of(projectName, filterName, text.toString()), parts.stream())
        .filter(StringUtils::isNotBlank)
        .collect(Collectors.joining(SEPARATOR));
  }

  public Response build() {
    // Sent with no-cache headers so a changed title is not served stale.
    return Response.ok(new TitleBean(getTitle())).cacheControl(ResponseHelper.noCacheControl).build();
  }

  public Response toResponse() {
    return build();
  }
}
