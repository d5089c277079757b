/*
 * Serves a dialog that collects CSV export options for the manual test steps of one issue, then
 * sends the browser on to the export servlet. doDefault checks the issue key, fills the form with
 * default delimiters and date formats and reads testVersionId from the request. On submit, Webwork
 * binds the form to the setters, doValidation rejects equal delimiters, and doExecute turns the
 * bound fields into a query string on the servlet URL. The target is passed to the dialog in a
 * response header rather than as an HTTP redirect.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.soldara.raven.RuntimeMethodFlag;

import java.net.URISyntaxException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.client.utils.URIBuilder;

import webwork.action.ServletActionContext;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class TestStepExportAction extends AbstractIssueSelectAction
{
    private static final String X_ATLASSIAN_DIALOG_CONTROL = "X-Atlassian-Dialog-Control";
    private static final String DELIMITER_DEFAULT = ",";
    private static final String LIST_DELIMITER_DEFAULT = ";";
    private static final String DATE_FORMAT_DEFAULT = "dd/MM/yyyy";
    private static final String DATE_TIME_FORMAT_DEFAULT = "dd/MM/yyyy HH:mm";

    private final transient IssueManager issueManager;
    private final I18nHelper i18n;

    private String delimiter;
    private String listDelimiter;
    private String withAttachLinks;
    private String dateFormat;
    private String dateTimeFormat;
    private String expandTestCalls;
    private Integer testVersionId;

    public TestStepExportAction( IssueManager issueManager, I18nHelper i18n )
    {
        this.issueManager = issueManager;
        this.i18n = i18n;
    }
    
    @RuntimeMethodFlag
    @Override
    public String doDefault()
    {
        // getKey() already holds the HTML-escaped key stored by setKey, so the lookup uses that
        // form. An unknown issue shows the error view instead of the form.
        if ( issueManager.getIssueObject( getKey() ) == null )
        {
            addErrorMessage( getText( "export-manual-test-steps.error.invalidkey", getKey() ) );
            return ERROR;
        }
        // These defaults only seed the form; on submit the bound values replace them.
        delimiter = DELIMITER_DEFAULT;
        listDelimiter = LIST_DELIMITER_DEFAULT;
        dateFormat = DATE_FORMAT_DEFAULT;
        dateTimeFormat = DATE_TIME_FORMAT_DEFAULT;
        testVersionId = getTestVersionIdFromRequest();
        return INPUT;
    }

    public Integer getTestVersionIdFromRequest(){
        // A missing parameter yields -1; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        return Optional.ofNullable(getHttpRequest().getParameter("testVersionId"))
                .map(Integer::valueOf).orElse(-1);
    }

    @Override
    @RuntimeMethodFlag
    protected void doValidation()
    {
        // A comma with a semicolon passes; the same string for both adds an error, which keeps
        // doExecute from running.
        if ( getDelimiter().equals( getListDelimiter() ) )
        {
            addErrorMessage( i18n.getText( "export-step-action.delimiter.error" ) );
        }
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception
    {
        return redirectToUrlWithInlineDialog( getURL() );
    }

    // URIBuilder URL-encodes each value. Checkbox fields become "true" or "false", and an unset
    // testVersionId becomes the string "null" through String.valueOf.
    private String getURL() throws URISyntaxException {
        return new URIBuilder("/plugins/servlet/raven/manualsteps/export")
        .addParameter( "key", getKey() )
        .addParameter( "csvDelimiter", getDelimiter() )
        .addParameter( "listDelimiter", getListDelimiter() )
        .addParameter( "dateFormat", getDateFormat() )
        .addParameter( "dateTimeFormat", getDateTimeFormat() )
        .addParameter( "withAttachLinks", checkboxValueToBooleanString( withAttachLinks ) )
        .addParameter( "expandTestCalls", checkboxValueToBooleanString(getExpandTestCalls() ))
        .addParameter( "testVersionId", String.valueOf(getTestVersionId()))
        .toString();
    }

    private String checkboxValueToBooleanString( final String value )
    {
        // BooleanUtils.toBoolean treats "on", "true", "yes" and similar values as true, and null
        // or anything else as false. So a ticked checkbox ("on") gives "true" and an unticked one
        // (null) gives "false".
        return Boolean.toString( BooleanUtils.toBoolean( value ) );
    }

    private final String redirectToUrlWithInlineDialog( final String url )
    {
        // The target gets the web application's context path in front and is sent with status 200
        // in the dialog control header. Returning NONE stops Webwork from rendering a view, so
        // navigation is left to the client that reads the header.
        final String redirectHeader = "redirect:" + insertContextPath( url );
        final HttpServletResponse response = ServletActionContext.getResponse();
        response.setStatus( HttpServletResponse.SC_OK );
        response.setHeader( X_ATLASSIAN_DIALOG_CONTROL, redirectHeader );
        return NONE;
    }

    @Override
    public void setKey( String key )
    {
        // The key is stored HTML-escaped, so getKey, the issue lookup and the export URL all see
        // the escaped text.
        super.setKey(StringEscapeUtils.escapeHtml4(key));
    }

    public String getDelimiter()
    {
        return delimiter;
    }

    public void setDelimiter( String delimiter )
    {
        this.delimiter = delimiter;
    }

    public String getWithAttachLinks()
    {
        return withAttachLinks;
    }

    public void setWithAttachLinks( String withAttachLinks )
    {
        this.withAttachLinks = withAttachLinks;
    }

    public String getListDelimiter()
    {
        return listDelimiter;
    }

    public void setListDelimiter( String listDelimiter )
    {
        this.listDelimiter = listDelimiter;
    }

    public String getExpandTestCalls() { return expandTestCalls; }

    public void setExpandTestCalls( String expandTestCalls) { this.expandTestCalls = expandTestCalls; }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat()
    {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat)
    {
        this.dateTimeFormat = dateTimeFormat;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }
}
