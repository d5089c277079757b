package com.soldara.raven.service.ravenissueimport.helper;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;

import io.atlassian.fugue.Either;

import javax.ws.rs.core.UriInfo;

/**
 * Reads the "info" JSON part of an import (the fields of the issue to create, as in the host's
 * issue REST resource) and turns it into issue input.
 */
@RavenComponent
public interface JsonInfoObjectParser {
    /**
     * Left holds the validation errors, right the fields read from the part.
     */
    Either<ErrorCollection, IssueUpdateBean> parseJsonInfo(FilePart jsonInfoFile);

    /**
     * Assembler errors come back as left, otherwise the assembled parameters as right.
     */
    Either<ErrorCollection, IssueInputParameters> toIssueInputParameters(IssueUpdateBean issue, UriInfo uriInfo);
}
