package com.soldara.raven.reports.traceability.beans;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.resolution.Resolution;
import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A resolution offered by the report filters, as the host's REST API shows it
 */
@XmlRootElement(name = "resolution")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ReportResolutionJsonBean {

  @XmlElement(name = "self")
  private String self;

  @XmlElement(name = "id")
  private String id;

  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "description")
  private String description;

  /**
   * Beans are only made through shortBean.
   */
  private ReportResolutionJsonBean(String self, String id, String name, String description) {
    this.self = self;
    this.id = id;
    this.name = name;
    this.description = description;
  }

  /**
   * The id, translated name and description of the resolution, with its REST URL
   */
  public static ReportResolutionJsonBean shortBean(Resolution resolution, JiraBaseUrls urls) {
    // The id is appended straight after the REST base URL. For example, id "3" gives the base URL
    // followed by "resolution/3".
    return new ReportResolutionJsonBean(urls.restApi2BaseUrl() + "resolution/" + resolution.getId(),
        resolution.getId(), resolution.getNameTranslation(), resolution.getDescTranslation());
  }
}
