/*
 * Renders wiki markup text fields to HTML over REST, open to anonymous callers. A POST carries an
 * array of text inputs and may carry an issue key or entity id. With neither, each input is
 * rendered on its own. With either, the issue is looked up and its id, the form token and an
 * optional sub-entity id are passed to the renderer for each input. Results come back as a JSON
 * list in input order, marked no-cache.
 */
package com.soldara.raven.rest.internal;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.soldara.raven.rest.internal.test.beans.TestDetailsInputTransportBean;
import com.soldara.raven.util.TextUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

@Path("/text")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class TextResource {


    /**
     * A key equal to this literal text is accepted even when no issue is found, so rendering goes
     * on with NO_ISSUE_ID.
     */
    private static final String NULL_KEY = "null";
    private static final Long NO_ISSUE_ID = -1L;
    private final I18nHelper i18n;
    private final IssueManager issueManager;

    public TextResource(I18nHelper i18n, IssueManager issueManager) {
        this.i18n = i18n;
        this.issueManager = issueManager;
    }

    @POST
    @Path("/wiki")
    public Response renderWiki(TestDetailsInputTransportBean bean) {

        // A null or zero-length text array gets a 404 with a localized message before any issue
        // lookup.
        if (ArrayUtils.isEmpty(bean.getTextInput())) {
            final String text = i18n.getText("text-util.error.no-text-fields");
            return ResponseHelper.errorResponse(Status.NOT_FOUND, text);
        }

        return hasIssueReference(bean) ? renderWithIssue(bean) : renderFields(bean.getTextInput());

    }

    private static boolean hasIssueReference(final TestDetailsInputTransportBean input) {
        return StringUtils.isNotBlank(input.getIssueKey()) || nonNull(input.getEntityId());
    }


    private Response renderWithIssue(TestDetailsInputTransportBean bean) {
        // The key wins when both key and entity id are given. The entity id is read only when the
        // key is blank, and hasIssueReference means it is then non-null.
        MutableIssue issueObject = StringUtils.isNotBlank(bean.getIssueKey())
            ? issueManager.getIssueObject(bean.getIssueKey())
            : issueManager.getIssueObject(Long.valueOf(bean.getEntityId().longValue()));
        // A missing issue is an error unless the key is the literal "null". For example, key
        // "null" with no issue renders with id -1, while key "ABC-1" with no issue gives 404.
        if (!StringUtils.equals(bean.getIssueKey(), NULL_KEY)
            && isNull(issueObject)) {
            final String text =
                i18n.getText("common.error.message.test.key.not-found", bean.getIssueKey());
            return ResponseHelper.errorResponse(Status.NOT_FOUND, text);
        }

        final WikiRendererFactory factory = new WikiRendererFactory();
        final Long id = Optional.ofNullable(issueObject).map(Issue::getId).orElse(NO_ISSUE_ID);

        final List<String> result = Stream.of(bean.getTextInput())
            .map(input -> renderField(bean, id, factory, input,bean.getFormToken()))
            .collect(Collectors.toList());
        return Response.ok(result).cacheControl(ResponseHelper.noCacheControl).build();
    }

    private String renderField(TestDetailsInputTransportBean bean, Long id,
        WikiRendererFactory factory, String field, String formToken) {
        // A present sub-entity id selects the renderer overload that also takes it. Both branches
        // pass the bean's form token.
        if(nonNull(bean.getSubEntityId())) {
            return TextUtils.renderWikiFieldToHTML(field, factory, id.longValue(), bean.getSubEntityId().intValue(),formToken);
        } else {
            return TextUtils
                .renderWikiFieldToHTML(field, factory, id.longValue(), bean.getFormToken());
        }

    }


    private Response renderFields(String[] textInput) {


        final List<String> result = Stream.of(textInput)
            .map(TextUtils::renderWikiFieldToHTML)
            .collect(Collectors.toList());
        return Response.ok(result).cacheControl(ResponseHelper.noCacheControl).build();
    }

}
