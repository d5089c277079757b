package com.soldara.raven.document.generator.engine;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Prepares the document builder of an export process: its template, the mapped issues and the host
 * services the builder uses.
 */
@RavenComponent
public interface DocumentGeneratorEngine {

    /**
     * The builder of the process's document, run as the given user; isAsync tells whether it runs
     * from the export queue. The cookies reach the host's resources and the context parameters the
     * field mappers.
     */
    DocumentBuilder getConverter(ApplicationUser user, ProcessDetailBean process, boolean isAsync, List<Cookie> cookies,
            Map<String, Object> contextParameter) throws IOException, UnknownFormatException;
}
