/*
 * Active Objects link row, stored in table TEMPLATE_OUTPUT, recording one output format string for
 * a Template. Template.getOutputFormats returns every row whose template reference points back to
 * that template.
 */
package com.soldara.raven.model.document.generator;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "TEMPLATE_OUTPUT")
@RavenTypeMarker
public interface TemplateOutputFormat extends Entity {

    //This column will never be the ID
    String OUTPUT_FORMAT_ID = "OUTPUT_FORMAT";
    String TEMPLATE_ID = "TEMPLATE_ID";

    @NotNull
    Template getTemplate();
    void setTemplate(Template template);

    @NotNull
    String getOutputFormat();
    void setOutputFormat(String outputFormat);
}
