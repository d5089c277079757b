package com.soldara.raven.service.ravenissueimport.helper.impl;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.rest.internal.jira.IssueInputParametersAssembler;
import com.soldara.raven.rest.internal.jira.IssueInputParametersResult;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;
import com.soldara.raven.service.ravenissueimport.helper.JsonInfoObjectParser;
import io.atlassian.fugue.Either;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the info part as a JSON object with a "fields" object, and hands the fields to the
 * IssueInputParametersAssembler.
 */
public class JsonInfoObjectParserImpl implements JsonInfoObjectParser {
    private static final Logger LOG = LoggerFactory.getLogger(JsonInfoObjectParserImpl.class);
    private static final String FIELDS = "fields";

    private final IssueInputParametersAssembler issueInputParametersAssembler;
    /**
     * One mapper serves every call, and it is never reconfigured after construction.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public JsonInfoObjectParserImpl(IssueInputParametersAssembler issueInputParametersAssembler) {
        this.issueInputParametersAssembler = issueInputParametersAssembler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Either<ErrorCollection, IssueUpdateBean> parseJsonInfo(FilePart jsonInfoFile) {
        // A missing part is a validation error, not an exception.
        if (jsonInfoFile == null) {
            return Either.left(new SimpleErrorCollection("The info JSON file is missing", ErrorCollection.Reason.VALIDATION_FAILED));
        }
        final Map<String, Object> info;
        // Try-with-resources closes the part's stream on every path, including parse failures.
        try (InputStream stream = jsonInfoFile.getInputStream()) {
            info = objectMapper.readValue(stream, Map.class);
        } catch (IOException | RuntimeException e) {
            LOG.debug("Invalid info JSON file {}", jsonInfoFile.getName(), e);
            return Either.left(new SimpleErrorCollection("The info JSON file is not a valid JSON object: " + e.getMessage(),
                    ErrorCollection.Reason.VALIDATION_FAILED));
        }
        // A document that is JSON null reads as a null map. It ends here together with a missing
        // or non-object "fields".
        final Object fields = info == null ? null : info.get(FIELDS);
        if (!(fields instanceof Map)) {
            return Either.left(new SimpleErrorCollection("The info JSON file has no \"fields\" object",
                    ErrorCollection.Reason.VALIDATION_FAILED));
        }
        final IssueUpdateBean bean = new IssueUpdateBean();
        ((Map<String, Object>) fields).forEach((name, value) -> bean.fields().put(name, value));
        return Either.right(bean);
    }

    @Override
    public Either<ErrorCollection, IssueInputParameters> toIssueInputParameters(IssueUpdateBean issue, UriInfo uriInfo) {
        final IssueInputParametersResult result = issueInputParametersAssembler.assemble(issue, uriInfo);
        final ErrorCollection errors = result.getErrorCollection();
        // A null error collection counts as no errors.
        if (errors != null && errors.hasAnyErrors()) {
            return Either.left(errors);
        }
        return Either.right(result.getParameters());
    }
}
