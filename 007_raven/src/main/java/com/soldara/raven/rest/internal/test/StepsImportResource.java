/*
 * Exposes REST endpoints that turn pasted text or an uploaded CSV file into a steps table, plus a
 * check that a date pattern is accepted by SimpleDateFormat. Both parsing paths reduce their input
 * to a string body and one delimiter character, then pass them to parseStepsTable2, which
 * delegates to TextualStepsTableParser. When the resulting OperationResult maps to a response it
 * is sent as 200 JSON; otherwise orElse falls back to the localized clipboard parsing error. Blank
 * bodies short-circuit to an empty table without parsing, and every success response carries
 * noCacheControl.
 */
package com.soldara.raven.rest.internal.test;

import org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.soldara.raven.beans.customfields.StepsTableBean;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.TextualStepsTableParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path("/teststeps")
public class StepsImportResource {

    // Default delimiter for pasted text when delimiterCsv is missing or empty.
    private static final char TAB_DELIMITER = '\t';
    // Default delimiter for uploaded CSV files when delimiterCsv is missing or empty.
    private static final char COMMA_DELIMITER = ',';

    private static final Logger logger = LoggerFactory.getLogger(StepsImportResource.class);

    private I18nHelper i18n;

    public StepsImportResource(I18nHelper i18n) {
        this.i18n = i18n;
    }

    @GET
    @Path("validateDatePattern")
    public Response validateDatePattern(@QueryParam("pattern") String pattern) {
        // A blank or missing pattern counts as valid; only non-blank patterns are tried.
        if (!StringUtils.isBlank(pattern)) {
            try {
                // Constructing the formatter is the validation itself: the instance is discarded,
                // and a malformed pattern makes the constructor throw IllegalArgumentException.
                new SimpleDateFormat(pattern);
            } catch (IllegalArgumentException e) {
                logger.debug("Date format not valid", e);
                return errorResponse(Response.Status.BAD_REQUEST, "Invalid pattern");
            }
        }

        return Response.ok()
                .cacheControl(noCacheControl)
                .build();
    }

    @POST
    @Path("/")
    public Response parseStepsText(@QueryParam("delimiterCsv") final String delimiterCsv, final String body) {
        if (StringUtils.isBlank(body)) {
            return Response.ok(StepsTableBean.empty())
                    .cacheControl(noCacheControl)
                    .build();
        }

        // delimiterCsv is Java-unescaped so a client can send the two characters backslash and t
        // and get a real tab; only the first character of the result is used, so a value of ";x"
        // splits on semicolons.
        return parseStepsTable2(body, StringUtils.isEmpty(delimiterCsv) ? TAB_DELIMITER : StringEscapeUtils.unescapeJava(delimiterCsv).toCharArray()[0])
                .map(stepsList -> Response.ok().cacheControl(noCacheControl).entity(stepsList).build())
                .orElse(parsingClipboardError());
    }

    // Creates a new parser on each call; both parsing endpoints go through here.
    private OperationResult<StepsTableBean> parseStepsTable2(String body, char delimiterCsv) {
        return new TextualStepsTableParser().parseStepsTable(delimiterCsv, body);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("/getStepsFromCSV")
    public Response importStepsFromCsv(@MultipartFormParam("file") final FilePart importFile,
                                       @QueryParam("delimiterCsv") final String delimiterCsv,
                                       @QueryParam("encoding") final String encoding) {
        // The extension comparison is case-sensitive, so only a lowercase csv passes; a file named
        // steps.CSV is rejected with 415, as is a missing file part.
        if (importFile == null || !"csv".equals(FilenameUtils.getExtension(importFile.getName()))) {
            logger.error("The file extension is not valid. Please use a CSV file.");
            String message = i18n.getText("import-file.error.invalid.csv-file");
            return errorResponse(Response.Status.UNSUPPORTED_MEDIA_TYPE, message);
        }
        String body = null;
        try {
            // An absent or unknown encoding makes Charset.forName throw IllegalArgumentException,
            // answered below with 400; a failure while reading the stream surfaces as IOException
            // and becomes 500.
            body = IOUtils.toString(importFile.getInputStream(), Charset.forName(encoding).displayName());
        } catch(IOException e) {
            logger.error("An error occurred while parsing the CSV file", e);
            String message = i18n.getText("import-file.error.parsing-csv");
            return errorResponse(Response.Status.INTERNAL_SERVER_ERROR, message);
        } catch(IllegalArgumentException e){
            logger.error("The charset is not supported", e);
            String message = i18n.getText("import-file.error.usupported-charset", encoding);
            return errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // A file that decodes to only whitespace yields an empty table rather than a parse error.
        if(StringUtils.isBlank(body)){
            return Response.ok(StepsTableBean.empty()).cacheControl(noCacheControl).build();
        }

        // Same delimiter handling as pasted text, but defaulting to comma.
        return parseStepsTable2(body, StringUtils.isEmpty(delimiterCsv) ? COMMA_DELIMITER : StringEscapeUtils.unescapeJava(delimiterCsv).charAt(0))
                .map(stepsList -> Response.ok().cacheControl(noCacheControl).entity(stepsList).build())
                .orElse(parsingClipboardError());
    }

    // Shared failure response for both parsing endpoints, so a failed CSV upload also gets the
    // clipboard parsing message with status 500.
    private Response parsingClipboardError() {
        String message = i18n.getText("import-step.error.parsing-clipboard");
        return errorResponse(Response.Status.INTERNAL_SERVER_ERROR, message);
    }

}
