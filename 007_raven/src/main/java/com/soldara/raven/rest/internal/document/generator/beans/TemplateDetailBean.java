/*
 * Adds three values to TemplateBean: the template's output formats, its default output format and
 * its default page-break type. All values go through one constructor, which forwards the shared
 * fields to TemplateBean.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.document.generator.beans.config.TemplateEntityBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

@DoNotObfuscate
public class TemplateDetailBean extends TemplateBean {
    @XmlElement
    private List<String> outputFormats;
    @XmlElement
    private String defaultOutputFormat;
    @XmlElement
    private BreakTypeBean defaultPageBreak;

    public TemplateDetailBean(int id, String name, String description, List<TemplateScopeBean> scopeList,
                              String filename, boolean includeAttachments, String templateExtension,
                              String installationType, AuthorBean lastEditor, Date lastUpdateDate,
                              List<String> outputFormats, String defaultOutputFormat, BreakTypeBean defaultPageBreak,
                              long projectID, List<TemplateEntityBean> entities) {
        // lastUpdateDate and scopeList must be non-null because the superclass clones and copies
        // them. outputFormats must be non-null too, since the next line copies it into a new
        // ArrayList.
        super(id, name, description, scopeList, filename, includeAttachments, templateExtension,
                installationType, lastEditor, lastUpdateDate, projectID, entities);
        this.outputFormats = new ArrayList<>(outputFormats);
        this.defaultOutputFormat = defaultOutputFormat;
        this.defaultPageBreak = defaultPageBreak;
    }

    /**
     * Returns a new copy on each call, so callers cannot change the stored list.
     */
    public List<String> getOutputFormats() {
        return new ArrayList<>(this.outputFormats);
    }

    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    public BreakTypeBean getDefaultPageBreak() {
        return defaultPageBreak;
    }
}
