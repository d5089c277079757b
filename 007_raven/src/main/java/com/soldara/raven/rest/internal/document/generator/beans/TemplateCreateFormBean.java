/*
 * Extends the base form with a project ID. It is built through TemplateCreateFormBuilder, which
 * inherits every FormBuilder wither and adds withProjectId.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class TemplateCreateFormBean extends BaseFormBean {

    @XmlElement
    private long projectID;

    protected TemplateCreateFormBean(TemplateCreateFormBuilder builder) {
        super(builder);
        this.projectID = builder.projectID;
    }

    public long getProjectID() {
        return projectID;
    }

    public static class TemplateCreateFormBuilder extends FormBuilder {

        /**
         * Defaults to 0; withProjectId(null) stores null, and building then throws
         * NullPointerException when it is unboxed into the long field.
         */
        Long projectID = 0L;

        public TemplateCreateFormBuilder withProjectId(Long projectId) {
            this.projectID = projectId;
            return this;
        }

        public TemplateCreateFormBean buildTemplateCreateForm() {
            return new TemplateCreateFormBean(this);
        }

        /**
         * Overridden so code holding only a FormBuilder reference still gets a
         * TemplateCreateFormBean. The inherited withers return FormBuilder, so in a chain
         * withProjectId has to come first.
         */
        @Override
        public BaseFormBean build() {
            return buildTemplateCreateForm();
        }

    }
}
