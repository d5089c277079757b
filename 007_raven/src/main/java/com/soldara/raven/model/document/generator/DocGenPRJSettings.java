/*
 * Active Objects entity holding document-generator settings for a project: a required project id
 * and a required boolean status flag, with constants naming the columns for queries.
 */
package com.soldara.raven.model.document.generator;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

/**
 * <p>AO for RAVEN Project Settings regarding Document Generator</p>
 */
@RavenTypeMarker
public interface DocGenPRJSettings extends Entity {

    String ID = "ID";
    String PROJECT_ID = "PROJECT_ID";
    String STATUS = "STATUS";

    @NotNull
    long getProjectId();
    void setProjectId(long project);

    @NotNull
    boolean getStatus();
    void setStatus(boolean status);
}
