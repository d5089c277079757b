package com.soldara.raven.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * An export waiting in the export queue: its process, template, query and output format, with the
 * requester's cookies and context parameters for the worker that builds it.
 */
public class ExportItemBean {

    private final String processId;
    private final String jql;
    private final String outputFormat;
    private final int templateId;
    private final List<Cookie> cookies;
    private final Map<String, Object> contextParameter;

    /**
     * The bean takes the builder's list and map as they are, so items built twice from one builder
     * share them.
     */
    private ExportItemBean(Builder builder) {
        this.processId = builder.processId;
        this.jql = builder.jql;
        this.outputFormat = builder.outputFormat;
        this.templateId = builder.templateId;
        this.cookies = builder.cookies;
        this.contextParameter = builder.contextParameter;
    }

    public String getProcessId() {
        return processId;
    }

    public String getJql() {
        return jql;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * The list may be the immutable empty list.
     */
    public List<Cookie> getCookies() {
        return cookies;
    }

    public Map<String, Object> getContextParameter() {
        return contextParameter;
    }

    /**
     * Fields left unset stay null, and templateId stays 0; build checks nothing. Cookies and
     * context parameters default to empty, and their setters turn null into empty, so those
     * getters never return null.
     */
    public static class Builder {

        private String processId;
        private String jql;
        private String outputFormat;
        private int templateId;
        private List<Cookie> cookies = Collections.emptyList();
        private Map<String, Object> contextParameter = Collections.emptyMap();

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder processId(String processId) {
            this.processId = processId;
            return this;
        }

        public Builder jql(String jql) {
            this.jql = jql;
            return this;
        }

        public Builder outputFormat(String outputFormat) {
            this.outputFormat = outputFormat;
            return this;
        }

        public Builder templateId(int templateId) {
            this.templateId = templateId;
            return this;
        }

        /**
         * The cookies are copied, since the request they came with ends before the export runs.
         */
        public Builder cookies(List<Cookie> cookies) {
            this.cookies = cookies == null ? Collections.emptyList() : new ArrayList<>(cookies);
            return this;
        }

        public Builder contextParameter(Map<String, Object> contextParameter) {
            // Unlike the cookies, the map is kept as given, so later changes by the caller show in
            // the built item.
            this.contextParameter = contextParameter == null ? Collections.emptyMap() : contextParameter;
            return this;
        }

        public ExportItemBean build() {
            return new ExportItemBean(this);
        }
    }
}
