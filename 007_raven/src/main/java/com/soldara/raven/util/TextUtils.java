package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.renderer.RenderContext;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.service.RavenTestStepWikiRendererService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.schema.StringLength;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Text helpers: wiki markup rendered to HTML or plain text through the host's wiki renderer, HTML turned into
 * wiki markup, and escapes for wiki tables and CSV.
 */
public final class TextUtils
{
    /**
     * Renders without an issue.
     */
    public static final IssueRenderContext NO_RENDER_CONTEXT = null;

    /**
     * The renderer type looked up among the enabled renderer modules.
     */
    private static final String WIKI_RENDERER_TYPE = "atlassian-wiki-renderer";

    private TextUtils()
    {
    }

    public static String renderWikiFieldToHTML(String wiki)
    {
        return renderWikiFieldToHTML(wiki, NO_RENDER_CONTEXT);
    }

    /**
     * With the host's wiki renderer; as escaped text when the host has none.
     */
    public static String renderWikiFieldToHTML(String wiki, IssueRenderContext context)
    {
        // Null and empty text come back unchanged, without looking up a renderer.
        if (StringUtils.isEmpty(wiki)) {
            return wiki;
        }
        JiraRendererPlugin renderer = findWikiRenderer();
        // The escaped fallback keeps the markup characters as text rather than rendering them.
        return renderer == null ? StringEscapeUtils.escapeHtml4(wiki) : renderer.render(wiki, context);
    }

    /**
     * In the context of the test issue with that id.
     */
    public static String renderWikiFieldToHTML(String wiki, Long testIssueId)
    {
        // An unknown id renders without an issue context, just like a null id.
        Issue issue = testIssueId == null ? null : ComponentAccessor.getIssueManager().getIssueObject(testIssueId);
        return renderWikiFieldToHTML(wiki, issue == null ? NO_RENDER_CONTEXT : issue.getIssueRenderContext());
    }

    public static String renderWikiFieldToHTML(String wiki, WikiRendererFactory rendererFactory)
    {
        if (StringUtils.isEmpty(wiki)) {
            return wiki;
        }
        if (rendererFactory == null || rendererFactory.getWikiRenderer() == null) {
            return renderWikiFieldToHTML(wiki);
        }
        // A new, empty context on each call, with no issue and no form token.
        return rendererFactory.getWikiRenderer().convertWikiToXHtml(new RenderContext(), wiki);
    }

    /**
     * In the context of the issue with that id; the form token names the attachments of the form that the text's
     * images may show.
     */
    public static String renderWikiFieldToHTML(String wiki, WikiRendererFactory rendererFactory, long issueId, String formToken)
    {
        if (StringUtils.isEmpty(wiki)) {
            return wiki;
        }
        if (rendererFactory == null || rendererFactory.getWikiRenderer() == null) {
            // This fallback renders in the issue's context; the form token is not used there.
            return renderWikiFieldToHTML(wiki, Long.valueOf(issueId));
        }
        RenderContext context = new RenderContext();
        context.addParam(RavenRendererImageUtil.FORM_TOKEN_PARAM_NAME, formToken);
        return rendererFactory.getWikiRenderer().convertWikiToXHtml(context, wiki);
    }

    /**
     * For the test run with the sub-entity id within the issue with that id: the run's id goes into the form token,
     * so that images resolve to the run's attachments.
     */
    public static String renderWikiFieldToHTML(String wiki, WikiRendererFactory rendererFactory, long issueId, int testRunId,
            String formToken)
    {
        // A null form token counts as empty. With token "t" and run 42 the result is "t", the
        // prefix, then "42__".
        String token = StringUtils.defaultString(formToken) + RavenRendererImageUtil.RAVEN_TESTRUN_ATTACHMENT_TOKEN_PREFIX
                + testRunId + "__";
        return renderWikiFieldToHTML(wiki, rendererFactory, issueId, token);
    }

    /**
     * With the renderer of the test run, which resolves the run's attachments.
     */
    public static String renderWikiFieldToHTML(String wiki, TestRun testRun, RavenTestRunWikiRendererService rendererService)
    {
        return renderWikiFieldToHTML(wiki, rendererService.getRendererForRun(testRun));
    }

    /**
     * For a step of the test issue with that id: with the renderer the step service gives for the steps of the test
     * version holding the step, else in the context of the test issue.
     */
    public static String renderWikiFieldToHTML(String wiki, long issueId, int testVersionId, long stepId,
            RavenTestStepWikiRendererService rendererService)
    {
        if (StringUtils.isEmpty(wiki)) {
            return wiki;
        }
        // Without a step renderer, the text renders in the test issue's context.
        WikiRendererFactory rendererFactory = rendererService.getRendererForSteps(testVersionId, issueId);
        if (rendererFactory == null || rendererFactory.getWikiRenderer() == null) {
            return renderWikiFieldToHTML(wiki, Long.valueOf(issueId));
        }
        return renderWikiFieldToHTML(wiki, rendererFactory);
    }

    public static String renderWikiFieldToText(String wiki)
    {
        String html = renderWikiFieldToHTML(wiki);
        // Null stays null; jsoup's text() drops the tags and normalizes whitespace.
        return html == null ? null : Jsoup.parse(html).text();
    }

    /**
     * Paragraphs, line breaks, emphasis, headings, lists, links and images of HTML as wiki markup.
     */
    public static String renderHTMLToWiki(String html) throws IOException
    {
        // Null and blank input come back unchanged.
        if (StringUtils.isBlank(html)) {
            return html;
        }
        StringBuilder wiki = new StringBuilder();
        appendWiki(Jsoup.parse(html).body(), wiki, "");
        // Blocks each add a blank line, so runs of three or more line breaks shrink to one blank
        // line and the ends are trimmed.
        return wiki.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * A "|" of the text escaped, so that it does not end a wiki table cell.
     */
    public static String escapePipeWikiMarkup(String text)
    {
        return text == null ? null : text.replace("|", "\\|");
    }

    /**
     * Quotes doubled, as a CSV field holds them.
     */
    public static String escapeQuotes(String text)
    {
        // Null gives "" here, unlike the other escapes. The quotes are not added; wrapInQuotes
        // does that.
        return text == null ? "" : text.replace("\"", "\"\"");
    }

    public static String wrapInQuotes(String text)
    {
        return "\"" + (text == null ? "" : text) + "\"";
    }

    /**
     * The line breaks at the end of the text removed.
     */
    public static String escapeTrailingLineBreaks(String text)
    {
        // Removes any run of "\r" and "\n" at the end, such as "a\r\n\n" to "a".
        return text == null ? null : text.replaceAll("[\\r\\n]+$", "");
    }

    /**
     * Each line break as a wiki forced line break, so that the text stays on one wiki table line.
     */
    public static String escapeLineBreaks(String text)
    {
        // In the replacement, each escaped pair is one backslash, so "a\r\nb" becomes "a \\ b". A
        // lone "\r" is left as it is.
        return text == null ? null : text.replaceAll("\\r?\\n", " \\\\\\\\ ");
    }

    public static String spaceIfEmpty(String text)
    {
        // Null, empty and whitespace-only text all become a single space.
        return StringUtils.isBlank(text) ? " " : text;
    }

    /**
     * The text as an XML CDATA section; a "]]>" inside it is split over two sections.
     */
    public static String wrapInCDATA(String text)
    {
        // "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". Null gives an empty section.
        return "<![CDATA[" + StringUtils.defaultString(text).replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public static List<String> wrapListElementsInCDATA(List<?> values)
    {
        // A null element becomes the text "null".
        return values.stream().map(String::valueOf).map(TextUtils::wrapInCDATA).collect(Collectors.toList());
    }

    public static List<String> escapeHTMLElementsOnList(List<?> values)
    {
        // A null element becomes the text "null" before escaping.
        return values.stream().map(String::valueOf).map(StringEscapeUtils::escapeHtml4).collect(Collectors.toList());
    }

    /**
     * Line breaks of every platform as "\n".
     */
    public static String normalizeText(String text)
    {
        // "\r\n" is replaced first; the other order would turn it into two line breaks.
        return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Whether the text is longer than the limit, or longer in UTF-8 bytes than a text column holds.
     */
    public static boolean isAboveCharLimitOrColumnSizeUtf8(String text, int charLimit)
    {
        // The length counts UTF-16 units, while the column counts bytes. A text of 3-byte
        // characters may pass the first check and fail the second.
        return text != null && (text.length() > charLimit
                || text.getBytes(StandardCharsets.UTF_8).length > StringLength.MAX_LENGTH);
    }

    private static JiraRendererPlugin findWikiRenderer()
    {
        // The first enabled module of the wiki type wins; null when none is enabled.
        for (JiraRendererPlugin renderer : ComponentAccessor.getPluginAccessor().getEnabledModulesByClass(JiraRendererPlugin.class)) {
            if (WIKI_RENDERER_TYPE.equals(renderer.getRendererType())) {
                return renderer;
            }
        }
        return null;
    }

    private static void appendWiki(Node node, StringBuilder wiki, String listPrefix)
    {
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                // Text is copied as it is, with no wiki escaping.
                wiki.append(((TextNode) child).text());
            } else if (child instanceof Element) {
                appendElement((Element) child, wiki, listPrefix);
            }
        }
    }

    private static void appendElement(Element element, StringBuilder wiki, String listPrefix)
    {
        // Lower-cased, so the switch matches tags in any case.
        String tag = element.tagName().toLowerCase();
        switch (tag) {
            case "br":
                wiki.append('\n');
                break;
            case "p":
            case "div":
                appendWiki(element, wiki, listPrefix);
                wiki.append("\n\n");
                break;
            case "b":
            case "strong":
                wrap(element, wiki, listPrefix, "*");
                break;
            case "i":
            case "em":
                wrap(element, wiki, listPrefix, "_");
                break;
            case "u":
                wrap(element, wiki, listPrefix, "+");
                break;
            case "s":
            case "strike":
            case "del":
                wrap(element, wiki, listPrefix, "-");
                break;
            case "h1":
            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6":
                // The tag itself is the wiki heading marker, so "h2" gives "h2. ".
                wiki.append(tag).append(". ");
                appendWiki(element, wiki, listPrefix);
                wiki.append('\n');
                break;
            case "ul":
                // Nested lists extend the prefix. <ul><li>a<ol><li>b</li></ol></li></ul> gives "*
                // a\n*# b".
                appendList(element, wiki, listPrefix + "*");
                break;
            case "ol":
                appendList(element, wiki, listPrefix + "#");
                break;
            case "a":
                // Only the link's plain text is kept; markup inside the link is dropped.
                wiki.append('[').append(element.text()).append('|').append(element.attr("href")).append(']');
                break;
            case "img":
                wiki.append('!').append(element.attr("src")).append('!');
                break;
            default:
                // Unknown tags keep their content but lose the tag.
                appendWiki(element, wiki, listPrefix);
        }
    }

    private static void wrap(Element element, StringBuilder wiki, String listPrefix, String marker)
    {
        wiki.append(marker);
        appendWiki(element, wiki, listPrefix);
        wiki.append(marker);
    }

    private static void appendList(Element list, StringBuilder wiki, String prefix)
    {
        // A list item marker must start a line, so one is added unless the text already ends a
        // line.
        if (wiki.length() > 0 && wiki.charAt(wiki.length() - 1) != '\n') {
            wiki.append('\n');
        }
        for (Element item : list.children()) {
            // Only li children become items; other children and their content are dropped.
            if ("li".equalsIgnoreCase(item.tagName())) {
                wiki.append(prefix).append(' ');
                appendWiki(item, wiki, prefix);
                wiki.append('\n');
            }
        }
    }
}
