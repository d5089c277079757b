/*
 * Represents the outcome of an export check: either a valid result carrying lists of templates
 * grouped by a string key, or an error carrying a message. The two private constructors are
 * reached only through the factories valid and error. Valid results always have an empty error
 * string; error results always have an empty template map and an empty jqlInvalidIssues.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class ExportPermissionBean {
    @XmlElement
    private final boolean valid;
    @XmlElement
    private final Map<String, List<TemplateDialogBean>> templates;
    @XmlElement
    private final String error;
    @XmlElement
    private final String jqlInvalidIssues;

    private ExportPermissionBean(Map<String, List<TemplateDialogBean>> templateDialogBean, String jqlInvalidFields) {
        this.valid = true;
        // The LinkedHashMap copy keeps the caller's key order and is not affected by later changes
        // to the caller's map, but the lists inside are shared; a null map throws
        // NullPointerException.
        this.templates = new LinkedHashMap<>(templateDialogBean);
        this.error = "";
        this.jqlInvalidIssues = jqlInvalidFields;
    }

    private ExportPermissionBean(String error) {
        this.valid = false;
        this.templates = new LinkedHashMap<>();
        this.error = error;
        this.jqlInvalidIssues = "";
    }

    public static ExportPermissionBean error(String message) {
        return new ExportPermissionBean(message);
    }

    public static ExportPermissionBean valid(Map<String, List<TemplateDialogBean>> templateDialogBean, String jqlInvalidIssues) {
        return new ExportPermissionBean(templateDialogBean, jqlInvalidIssues);
    }

    public boolean isValid() {
        return valid;
    }

    public String getError() {
        return error;
    }

    public Map<String, List<TemplateDialogBean>> getTemplates() {
        return templates;
    }
}
