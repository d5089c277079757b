/*
 * Resolves embedded image references in wiki text for test steps and test runs, using ids packed
 * into the renderer's form-token parameter. For a test step, the token is tried against Jira
 * temporary attachments, then Raven temporary attachments, then saved Raven attachments, matching
 * by file name; if none matches, the original markup is kept. For a test run, the run id in the
 * token selects a TestRun, and the given field is rendered to HTML for it. Rendered HTML goes into
 * the context's rendered-content store, and callers get back what that store returns.
 */
package com.soldara.raven.util;

import com.atlassian.jira.issue.attachment.TemporaryWebAttachment;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachmentManager;
import com.atlassian.jira.issue.fields.renderer.wiki.embedded.JiraEmbeddedResourceRenderer;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.attachments.RendererAttachment;
import com.atlassian.renderer.embedded.EmbeddedImage;
import com.atlassian.renderer.embedded.EmbeddedResource;
import com.atlassian.renderer.embedded.EmbeddedResourceParser;
import com.soldara.raven.attachment.RavenTemporaryAttachment;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitor;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.renderer.wiki.AttachmentEmbeddedRenderer;
import com.soldara.raven.renderer.wiki.matcher.ResourceMatch;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RavenRendererImageUtil {

  /**
   * Name of the render-context parameter that carries the token parsed below.
   */
  public static final String FORM_TOKEN_PARAM_NAME = "atlassian-renderer-form-token";

  /**
   * Each prefix opens an id list inside the token, and the "__" suffix closes it; for example,
   * "__RAVEN_ATTACHMENT_IDS=3;9__" lists ids 3 and 9. The test-run id is closed the same way.
   */
  private static final String RAVEN_TEMP_ATTACHMENT_TOKEN_PREFIX = "__RAVEN_TEMP_ATTACHMENT_IDS=";
  public static final String RAVEN_ATTACHMENT_TOKEN_PREFIX = "__RAVEN_ATTACHMENT_IDS=";
  public static final String RAVEN_ATTACHMENT_TOKEN_SUFFIX = "__";
  public static final String RAVEN_TESTRUN_ATTACHMENT_TOKEN_PREFIX = "__TESTRUNID=";

  private RavenRendererImageUtil(){}

  public static boolean isRavenEmbeddedResourceRenderer(RenderContext context) {
    return context.getEmbeddedResourceRenderer() instanceof AttachmentEmbeddedRenderer;
  }

  public static boolean isJiraEmbeddedResourceRenderer(RenderContext context) {
    return context.getEmbeddedResourceRenderer() instanceof JiraEmbeddedResourceRenderer;
  }

  /**
   * Casts the renderer, so it is only valid when isRavenEmbeddedResourceRenderer is true; any
   * other renderer throws ClassCastException.
   */
  public static RendererAttachment getAttachment(final RenderContext context, final String fileName) {
    return ((AttachmentEmbeddedRenderer) context.getEmbeddedResourceRenderer())
            .getAttachmentManager()
            .getAttachment(context, new EmbeddedResource(fileName));
  }

  public static String getImageFromTestStepRenderContext(RenderContext context, ResourceMatch rm, TemporaryWebAttachmentManager tempAttachmentManager,
          RavenTemporaryAttachmentsMonitorLocator ravenTmpAttLocator, RavenAttachmentService ravenAttachmentService) {

    // Calling toString assumes the parameter is set; isTestStepContext returns false when it is
    // missing.
    final String token = context.getParam(FORM_TOKEN_PARAM_NAME).toString();

    // Jira temporary attachments are searched only when getJiraFormToken finds a non-blank part
    // before the Raven temp marker; the Raven lookups still receive the full token.
    return getJiraFormToken(token)
            // Jira temporary attachment
            .flatMap(token2 -> getImageFromJiraTempAttachments(token2, context, rm.getFileName(), tempAttachmentManager))
            // Raven temporary attachment or Raven attachment
            .orElseGet(() -> getImageFromRaven(token, context, rm, ravenTmpAttLocator, ravenAttachmentService)
            // no matching attachment found
            .orElseGet(rm::getOriginalText));
  }

  private static Optional<String> getImageFromRaven(String token, RenderContext context, ResourceMatch rm,
                                                    RavenTemporaryAttachmentsMonitorLocator ravenTmpAttLocator, RavenAttachmentService ravenAttachmentService) {
    // A temporary attachment wins over a saved Raven attachment with the same file name.
    final Optional<String> imageFromRavenTempAttachments = getImageFromRavenTempAttachments(token, context, rm, ravenTmpAttLocator);
    if(imageFromRavenTempAttachments.isPresent()) {
      return imageFromRavenTempAttachments;
    }
    // render attachment (Raven attachment)
    return getImageFromRavenAttachments(token, context, rm, ravenAttachmentService);
  }

  private static Optional<String> getImageFromRavenAttachments(String token, RenderContext context, ResourceMatch rm, RavenAttachmentService ravenAttachmentService) {
    // Ids are narrowed to int for getAttachmentById, and ids the service cannot find are dropped.
    // The first attachment, in token order, whose file name equals the match's file name is
    // rendered.
    return getRavenTokenIds(token, RAVEN_ATTACHMENT_TOKEN_PREFIX).stream()
            .map(Long::intValue)
            .map(ravenAttachmentService::getAttachmentById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(attachment -> Objects.equals(attachment.getFileName(), rm.getFileName()))
            .findFirst()
            .map(ravenAttachment -> getRavenRenderResource(context, ravenAttachment.getFileName(), ravenAttachment, rm.hasImgAliasSet()))
            .map(m -> addContentInline(context, m));
  }

  private static Optional<String> getImageFromJiraTempAttachments(String token, RenderContext context,
                                                                  String fileName, TemporaryWebAttachmentManager tempAttachmentManager) {
    // The Jira part of the token is the form token under which Jira holds the temporary uploads;
    // the first upload with exactly the same file name is used.
    return tempAttachmentManager.getTemporaryWebAttachmentsByFormToken(token).stream()
            .filter(temporaryWebAttachment -> isExpectedAttachment(temporaryWebAttachment, fileName))
            .findFirst()
            .map(webAttachment -> {
              return getJiraRenderResource(fileName, token, context, webAttachment);
            })
            .map(m -> addContentInline(context, m));
  }

  /**
   * Returns the store's value for the HTML, not the HTML itself.
   */
  private static String addContentInline(RenderContext context, String m) {
    return context.getRenderedContentStore().addInline(m);
  }

  private static boolean isExpectedAttachment(TemporaryWebAttachment jiraTmpAttachemnt, String fileName) {
    return Objects.equals(jiraTmpAttachemnt.getFilename(), fileName);
  }

  private static Optional<String> getImageFromRavenTempAttachments(String token, RenderContext context, ResourceMatch rm, RavenTemporaryAttachmentsMonitorLocator ravenTmpAttLocator) {
    // A null monitor means nothing to search, so this lookup yields empty and the caller moves on
    // to saved attachments.
    final RavenTemporaryAttachmentsMonitor ravenTemporaryAttachmentsMonitor = ravenTmpAttLocator.getMonitor(false);
    if (ravenTemporaryAttachmentsMonitor == null) {
      return Optional.empty();
    }

    return getRavenTokenIds(token, RAVEN_TEMP_ATTACHMENT_TOKEN_PREFIX).stream()
            .map(ravenTemporaryAttachmentsMonitor::getById)
            .filter(Objects::nonNull)
            .filter(ravenTmpAtt -> Objects.equals(ravenTmpAtt.getFilename(), rm.getFileName()))
            .findFirst()
            .map(a -> getRavenRenderResource(context, rm.getFileName(), a, rm.hasImgAliasSet()))
            .map(m -> addContentInline(context, m));

  }

  /**
   * Returns the field unchanged when there is no usable run id, no run, or blank rendered HTML.
   */
  @NotNull
  public static String getImageFromTestRunRenderContext(final RenderContext context, final String field,
          TestRunRepository testRunRepository, final RavenTestRunWikiRendererService ravenTestRunWikiRendererService) {
    final String s = extractTestRunIdFromToken(context);
    final String testRunImageAsHTML = getTestRunImageAsHTML(s, field, testRunRepository, ravenTestRunWikiRendererService);

    if (StringUtils.isNotBlank(testRunImageAsHTML)) {
      return addContentInline(context, removeExtraParagraphs(testRunImageAsHTML));
    }
    return field;
  }

  /**
   * Both overloads parse the name the same way and differ only in which renderer method suits the
   * attachment kind.
   */
  private static String getRavenRenderResource(RenderContext context, String name, Attachment attachment, boolean hasImgAliasSet) {
    final EmbeddedResourceParser parser = new EmbeddedResourceParser(name);
    final EmbeddedResource res = findResource(parser);
    return new AttachmentEmbeddedRenderer().renderAttachment(res, context, attachment, hasImgAliasSet);
  }

  private static String getRavenRenderResource(RenderContext context, String name, RavenTemporaryAttachment attachment, boolean hasImgAliasSet) {
    final EmbeddedResourceParser parser = new EmbeddedResourceParser(name);
    final EmbeddedResource res = findResource(parser);
    return new AttachmentEmbeddedRenderer().renderTemporaryAttachment(res, context, attachment, hasImgAliasSet);
  }

  private static String getJiraRenderResource(String name, String token, RenderContext context, TemporaryWebAttachment attachment) {
    final EmbeddedResourceParser parser = new EmbeddedResourceParser(name);
    final EmbeddedResource res = findResource(parser);
    return new AttachmentEmbeddedRenderer().renderTemporaryWebAttachment(token, res, context, attachment);
  }

  /**
   * Returns null for names that EmbeddedImage does not match as an image type, and the render
   * methods above receive that null as is.
   */
  protected static EmbeddedResource findResource(EmbeddedResourceParser parser) {
    return EmbeddedImage.matchesType(parser) ? new EmbeddedImage(parser) : null;
  }

  /**
   * Example: a token containing "__RAVEN_ATTACHMENT_IDS=3;9__" with that prefix gives [3, 9]. A
   * missing marker or a blank list gives an empty list, and entries that NumberUtils.toLong leaves
   * empty are skipped.
   */
  private static List<Long> getRavenTokenIds(String token, String tokenPrefix) {

    return Stream.of(Optional.ofNullable(token)
            .filter(StringUtils::isNotBlank)
            .map(s -> StringUtils.substringBetween(s, tokenPrefix, RAVEN_ATTACHMENT_TOKEN_SUFFIX))
            .filter(StringUtils::isNotBlank)
            .map(s -> s.split(";"))
            .orElseGet(() -> new String[]{})).map(NumberUtils::toLong)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
  }

  /**
   * Example: "abc__RAVEN_TEMP_ATTACHMENT_IDS=5__" splits into ["abc", "5__"] and yields "abc". A
   * token without the marker, or with nothing before it, yields empty.
   */
  private static Optional<String> getJiraFormToken(String token) {
    return Optional.ofNullable(token)
            .filter(StringUtils::isNotBlank)
            .map(t -> t.split(RAVEN_TEMP_ATTACHMENT_TOKEN_PREFIX))
            .filter(array -> array.length > 1)
            .map(array -> array[0])
            .filter(StringUtils::isNotBlank);
  }

  /**
   * Keeps only the text between the first "<p>" and the next "</p>"; StringUtils returns null when
   * either tag is absent.
   */
  private static String removeExtraParagraphs(final String testRunImage) {
    return StringUtils.substringBetween(testRunImage, "<p>", "</p>");
  }

  /**
   * Example: "x__TESTRUNID=42__" yields "42". A null context, a missing parameter or missing
   * markers yield "".
   */
  private static String extractTestRunIdFromToken(RenderContext context) {
    return Optional.ofNullable(context)
            .map(ctx -> ctx.getParam(FORM_TOKEN_PARAM_NAME))
            .map(Object::toString)
            .filter(StringUtils::isNotBlank)
            .map(token -> StringUtils.substringBetween(token, RAVEN_TESTRUN_ATTACHMENT_TOKEN_PREFIX, RAVEN_ATTACHMENT_TOKEN_SUFFIX))
            .filter(StringUtils::isNotBlank)
            .orElse("");
  }

  public static boolean isTestRunContext(RenderContext context) {
    final Object param = context.getParam(FORM_TOKEN_PARAM_NAME);
    if (param == null) {
      return false;
    }
    final String token = param.toString();

    return token.contains(RAVEN_TESTRUN_ATTACHMENT_TOKEN_PREFIX);
  }

  public static boolean isTestStepContext(RenderContext context) {
    final Object param = context.getParam(FORM_TOKEN_PARAM_NAME);
    if (param == null) {
      return false;
    }
    final String token = param.toString();

    // Either marker alone is enough, since a step can carry temporary ids, saved ids, or both.
    return token.contains(RAVEN_TEMP_ATTACHMENT_TOKEN_PREFIX) || token.contains(RAVEN_ATTACHMENT_TOKEN_PREFIX);
  }

  @NotNull
  private static String getTestRunImageAsHTML(String testRunId, String field, TestRunRepository testRunRepository, RavenTestRunWikiRendererService ravenTestRunWikiRendererService) {
    // A blank id or an unknown run gives ""; a non-numeric id makes Integer.parseInt throw
    // NumberFormatException.
    if (StringUtils.isBlank(testRunId)) {
      return "";
    }

    final TestRun testRun = testRunRepository.findById(Integer.parseInt(testRunId));
    if (testRun == null) {
      return "";
    }

    return TextUtils.renderWikiFieldToHTML(field, testRun, ravenTestRunWikiRendererService);
  }
}
