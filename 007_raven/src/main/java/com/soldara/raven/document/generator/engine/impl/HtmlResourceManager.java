/*
 * Resolves the images and other resources that exported HTML points to, so a document generator
 * can embed them. normalizeImageUrl rewrites an img element's src to the jeditor attached image
 * provider servlet or to an absolute URL, and fills in a missing width or height from the image
 * file. loadResource turns a URL into bytes. It reads from one of several sources: a local file in
 * the temp folder, a Jira attachment or thumbnail, a raven attachment, or an HTTP download that
 * carries the user's cookies when the URL is on this Jira host. renderWikiFieldToHtml and
 * normalizeLinks turn wiki markup into inline-styled HTML and swap attachment markers for UUID
 * placeholders. Every method shares the canonical base URL, which is read once per instance, and
 * the temp folder under the Jira home.
 */
package com.soldara.raven.document.generator.engine.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.FileSystemAttachmentDirectoryAccessor;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.util.BaseUrl;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.jiraxporter.commons.document.builder.api.resource.manager.ResourceManager;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.internal.export.http.CookieRequestUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlResourceManager implements ResourceManager {

    private static final Logger logger = LoggerFactory.getLogger(HtmlResourceManager.class);
    private static final int INT_VALUE_THREE = 3;
    private static final int INT_VALUE_FOUR = 4;

    /**
     * Field initializers run before the constructor body, so the base URL component is looked up
     * when the object is built and canonicalBaseUrl below stays fixed for the life of the
     * instance.
     */
    private final BaseUrl baseUrl = ComponentAccessor.getComponentOfType(BaseUrl.class);
    private final String canonicalBaseUrl = baseUrl.getCanonicalBaseUrl();

    private final String tempFolderPath;
    private final List<Cookie> cookies;

    public HtmlResourceManager(JiraHome jiraHome, List<Cookie> cookies){
        // The path ends with a separator so a file name can be appended directly; for example, a
        // home of /var/jira gives /var/jira/tmp/.
        this.tempFolderPath = jiraHome.getHomePath() + File.separator + "tmp" + File.separator;
        // Copies the list so later changes to the caller's list do not change the cookies sent
        // with requests.
        this.cookies = new ArrayList<>(cookies);
    }

    private static String generateUuid() {
        // Gives 32 hex characters with the dashes removed, used as a unique temp file name.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String getBaseUrl() {
        return canonicalBaseUrl;
    }

    @Override
    public String getFullUrl(String resourceName) {
        return resourceName;
    }

    /**
     * Changes the element in place and logs each handled failure, such as a bad id, a missing
     * attachment or an I/O error. On failure the src may be left as it was.
     */
    @Override
    public void normalizeImageUrl(Element img) {
        boolean fromFileAccessProvider = false;
        String imageHeight = img.attr("height");
        String imageWidth = img.attr("width");
        String imgSrc = img.attr("src");

        logger.debug("Element: {}", imgSrc);
        // A src with a leading slash is taken as a path on this Jira instance. The flag records
        // that it was relative, so the next check accepts it.
        if (imgSrc.startsWith("/")) {
            fromFileAccessProvider = true;
            imgSrc = toAbsoluteUrl(imgSrc);

        }
        logger.debug("Element: {}", imgSrc);

        try {
            //if it is not an jeditor src and starts with the canonical base url or was relative
            if (!imgSrc.contains("servlet/jeditor") && (imgSrc.startsWith(canonicalBaseUrl) || fromFileAccessProvider)) {
                if (!imgSrc.contains("/images/icons")) {
                    // Expects the last two path segments to be the attachment id and the file
                    // name. For example, ".../secure/attachment/10200/diagram.png" gives id 10200
                    // and title "diagram.png". A non-numeric id segment throws
                    // NumberFormatException, which the catch below logs.
                    String[] urlSplit = imgSrc.split("/");

                    String imgTitle = urlSplit[urlSplit.length - 1];
                    long attachId = Long.parseLong(urlSplit[urlSplit.length - 2]);

                    Attachment attachment = ComponentAccessor.getAttachmentManager().getAttachment(attachId);

                    // check if image is missing height and or width
                    File attachmentFile = findAttachmentFile(attachment.getIssue(), Long.toString(attachId));
                    setMissingImageDimension(img, attachmentFile, imageHeight, imageWidth);

                    // For thumbnail URLs, the MIME type is guessed from the attachment's stored
                    // filename instead of the last URL segment.
                    if (imgSrc.contains("thumbnail")) {
                        imgTitle = attachment.getFilename();
                    }

                    Long issueId = attachment.getIssue().getId();

                    // URLConnection.guessContentTypeFromName returns null for an unknown
                    // extension, which is then concatenated as the text "null".
                    img.attr("src", canonicalBaseUrl + "/plugins/servlet/jeditor_attached_image_provider?"
                            + "attachId=" + attachId + "&issueId=" + issueId + "&thumb=false&mime="
                            + URLConnection.guessContentTypeFromName(imgTitle));
                } else {
                    img.attr("src", imgSrc);
                }
            } else if (imgSrc.contains("/images/icons")) {
                // An icon path that is not on the base URL is passed through toAbsoluteUrl, which
                // prefixes the canonical base URL.
                img.attr("src", toAbsoluteUrl(imgSrc));
            } else {
                // Any other src, including jeditor servlet URLs, is downloaded into a uniquely
                // named temp file only to measure it. The file is then deleted and the src keeps
                // its external value.
                String extension = FilenameUtils.getExtension(imgSrc);
                File file = new File(tempFolderPath + generateUuid() + '.' + extension);
                FileUtils.copyURLToFile(new URL(imgSrc), file);
                setMissingImageDimension(img, file, imageHeight, imageWidth);
                file.delete();
            }
        } catch (NumberFormatException nfEx) {
            logger.error("Number Format Exception in HtmlReplaceCallback", nfEx);
        } catch (AttachmentNotFoundException anfEx) {
            logger.error("Attach Not Found Exception in HtmlReplaceCallback", anfEx);
        } catch (MalformedURLException mEx) {
            logger.error("Error copying file from external URL", mEx);
        } catch (FileNotFoundException fnfEx) {
            logger.error("Error getting file from external URL", fnfEx);
        } catch (IOException ie) {
            logger.error("IOException has occurred,", ie);
        }
    }

    private String toAbsoluteUrl(String imgSrc) {
        ArrayList<String> canonicalBaseUrlArray = new ArrayList<>(Arrays.asList(canonicalBaseUrl.split("/")));
        String context = canonicalBaseUrlArray.get(canonicalBaseUrlArray.size() - 1);

        ArrayList<String> imgSrcArray = new ArrayList<>(Arrays.asList(imgSrc.split("/")));
        String path;

        if (context.equals(imgSrcArray.get(1))) {
            imgSrcArray.remove(0);
            imgSrcArray.remove(0);
            StringBuilder builder = new StringBuilder();
            for (String str : imgSrcArray) {
                builder.append('/').append(str);
            }
            path = canonicalBaseUrl + builder.toString();
        } else {
            path = canonicalBaseUrl + imgSrc;
        }
        return path;
    }

    /**
     * Acts only when exactly one of width and height is empty. It scales the missing one by the
     * ratio of the given value to the image's real size. For example, height "100" on a 400x200
     * image gives a factor of 0.5 and width "200". The int cast truncates the result. A
     * non-numeric attribute throws NumberFormatException back to the caller.
     */
    private void setMissingImageDimension (Element img, File imgFile, String height, String width) throws IOException {
        if ((width.isEmpty() || height.isEmpty()) && !(width.isEmpty() && height.isEmpty()) ) {
            BufferedImage imageDim = ImageIO.read(imgFile);
            // ImageIO.read returns null when no reader supports the file format, so the element is
            // left unchanged.
            if (imageDim == null) {
                return;
            }
            int imgWidth = imageDim.getWidth();
            int imgHeight = imageDim.getHeight();

            // add missing dimension based on default width and height
            if (width.isEmpty()) {
                double used = Double.parseDouble(height) / imgHeight;
                img.attr("width", String.valueOf((int) (imageDim.getWidth() * used)));
            } else {
                double used = Double.parseDouble(width) / imgWidth;
                img.attr("height", String.valueOf((int) (imageDim.getHeight() * used)));
            }
        }
    }

    /**
     * Looks in the issue's attachment directory for the file whose name equals the given id
     * string. If none matches, it throws FileNotFoundException.
     */
    private File findAttachmentFile(Issue issue, String fileInList) throws FileNotFoundException {
        FileSystemAttachmentDirectoryAccessor attachmentDirectoryAccessor =
                ComponentAccessor.getComponent(FileSystemAttachmentDirectoryAccessor.class);
        // File.listFiles returns null when the path is not a readable directory, and
        // requireNonNull then throws NullPointerException.
        File[] attachments = Objects.requireNonNull(attachmentDirectoryAccessor.getAttachmentDirectory(issue).listFiles());

        return Arrays.stream(attachments).filter(value -> value.getName().equals(fileInList))
                .findFirst().orElseThrow(FileNotFoundException::new);
    }

    /**
     * Renders wiki markup with every render mode enabled. It then replaces the table class
     * attributes with equivalent inline styles, maps del to strike and ins to u, and styles tt
     * code spans inline.
     */
    @Override
    public String renderWikiFieldToHtml(String fieldRenderer) {
        WikiRendererFactory wrf = new WikiRendererFactory();
        RenderContext context = new RenderContext();
        context.pushRenderMode(RenderMode.ALL);

        String retValue = wrf.getWikiRenderer().convertWikiToXHtml(context, fieldRenderer);
        retValue = retValue.replaceAll("class='confluenceTh'",
                "style='background: #f0f0f0; border: 1px solid #ccc; padding: 3px 4px 3px 4px; text-align: center;'");
        retValue = retValue.replaceAll("class='confluenceTable'",
                "style='border-collapse:collapse;margin:5px 0 5px 2px;width:auto;'");
        retValue = retValue.replaceAll("class='confluenceTd'",
                "style='border:1px solid #ccc;padding:3px 4px 3px 4px;'");
        retValue = retValue.replaceAll("<del>", "<strike>").replaceAll("</del>", "</strike>");
        retValue = retValue.replaceAll("<ins>", "<u>").replaceAll("</ins>", "</u>");
        retValue = retValue.replaceAll("<tt>", "<tt style=\"background: #f5f5f5;border: "
                + "1px solid #ccc;border-radius: 2px;padding: 1px 3px;font-family: monospace;\">");

        // Strips only one leading "<p>" and one trailing "</p>". For example, "<p>hi</p>" becomes
        // "hi", but "<p>a</p><p>b</p>" becomes "a</p><p>b".
        retValue = retValue.startsWith("<p>") ? retValue.substring(3) : retValue;
        retValue = retValue.endsWith("</p>") ? retValue.substring(0, retValue.length() - 4) : retValue;

        return retValue;
    }

    /**
     * Finds "[^name.ext]" markers in resource and replaces each one whose name matches an
     * attachment in attrs with a new UUID in value. It appends the link HTML to toChange and the
     * UUID to newValues at the same moment, so the two lists stay index-aligned. It returns null
     * when resource is null.
     */
    @Override
    public String normalizeLinks(String resource, String value, List<String> toChange, List<String> newValues,
        Map<String, Object> attrs) {
        String returnValue = null;
        String patternImgLink = "<div class='user-content-block'><p><span class='nobr'>";
        String imgEnd = "<sup><img class='rendericon' src='" + canonicalBaseUrl
                + "/images/icons/link_attachment_7.gif'"
                + " height='7' width='7' align='absmiddle' alt='' border='0'></sup></a></span></p></div>";
        if (resource != null) {
            returnValue = value;
            // The name must contain a dot and no closing bracket. For example, "[^report.pdf]"
            // captures "report.pdf", while "[^notes]" is not matched.
            String pattern = "\\[\\^([^]]+\\.[^]]+)]";

            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(resource);

            while (m.find()) {
                for (AttachmentDto em : parseAttachments(attrs)) {
                    String enclosedName = m.group(1);
                    if (em.getName().equals(enclosedName)) {
                        String insert = "<a href='/secure/attachment/" + em.getId() + "/" + em.getId() + "_"
                                + em.getName() + "' title='" + em.getName() + " attached to " + attrs.get("Key") + "'>"
                                + em.getName();
                        toChange.add(patternImgLink + insert + imgEnd);
                        String uuid = UUID.randomUUID().toString();
                        newValues.add(uuid);
                        // The marker is searched for in resource but replaced in value.
                        // String.replace changes every occurrence of that marker in value.
                        returnValue = returnValue.replace(m.group(0), uuid);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Reads the JSON array stored under "AttachmentsResources" using toString(), with the given
     * pattern for date fields. Malformed JSON is logged and leaves the empty list.
     */
    private List<AttachmentDto> parseAttachments(Map<String, Object> attrs) {

        Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
        List<AttachmentDto> attachments = new ArrayList<>(0);
        if (attrs.get("AttachmentsResources") != null) {
            try {
                attachments = gson.fromJson(attrs.get("AttachmentsResources").toString(),
                        new TypeToken<ArrayList<AttachmentDto>>() {
                        }.getType());
            } catch (RuntimeException ex) {
                logger.error("An exception occurred while attachments were being loaded", ex);
            }
        }
        return attachments;
    }

    @Override
    public byte[] loadResource(String resourceUrl) {

        logger.debug("Loading resource from {}", resourceUrl);
        String imgSrc;
        String context;

        // For example, with base URI path "/jira", "/jira/secure/attachment/5/a.png" becomes
        // canonicalBaseUrl + "/secure/attachment/5/a.png". If the base path is empty, every path
        // starting with "/" qualifies and is appended whole.
        if (resourceUrl.startsWith("/") && resourceUrl.startsWith(baseUrl.getBaseUri().getPath())) {
            context = baseUrl.getBaseUri().getPath();
            imgSrc = canonicalBaseUrl + resourceUrl.substring(context.length());
        } else {
            imgSrc = resourceUrl;
        }

        try {
            //Handle local url
            if (imgSrc.startsWith("file://")) {
                File file = new File(imgSrc.substring("file://".length()));
                // A local file is read only if its canonical path lies inside the temp folder, so
                // a path such as ".../tmp/../x" is rejected.
                if (!isInsideTemporaryFolder(file)) {
                    logger.error("Local resource {} is outside the temporary folder", resourceUrl);
                    return null;
                }
                return Files.readAllBytes(file.toPath());
            }

            //handle Jira attachment
            String pattern = canonicalBaseUrl + "/secure/attachment/([0-9]+)/(.*)";
            Pattern attachmentPattern = Pattern.compile(pattern);
            Matcher matcher = attachmentPattern.matcher(imgSrc);
            if (matcher.matches()) {
                String attachId = matcher.group(1);
                logger.debug("Loading attachment {} via attachment manager", attachId);
                Attachment attachment =
                        ComponentAccessor.getAttachmentManager().getAttachment(Long.valueOf(attachId));
                if (null != attachment) {
                    // The attachment content is passed to IOUtils.toByteArray, which reads the
                    // whole stream into memory.
                    return ComponentAccessor.getAttachmentManager().streamAttachmentContent(
                            attachment,
                            IOUtils::toByteArray);
                } else {
                    logger.error("Could not load jira attachment for url {} and with id {}", resourceUrl, attachId);
                    return null;
                }
            }

            // handle Jira thumbnail
            pattern = canonicalBaseUrl + "/secure/thumbnail/([0-9]+)/(.*)";
            Pattern thumbnailPattern = Pattern.compile(pattern);
            matcher = thumbnailPattern.matcher(imgSrc);
            if (matcher.matches()) {
                String attachId = matcher.group(1);
                logger.debug("Loading attachment {} via thumbnail manager", attachId);
                Attachment attachment =
                        ComponentAccessor.getAttachmentManager().getAttachment(Long.valueOf(attachId));
                if (null != attachment) {
                    byte[] result = null;
                    // An IOException while streaming the thumbnail is logged here, and the method
                    // returns null because result is never assigned.
                    try {
                        return ComponentAccessor.getComponent(ThumbnailManager.class)
                                .streamThumbnailContent(
                                        attachment,
                                        IOUtils::toByteArray);
                    } catch (IOException e) {
                        logger.error("Unable to load image from attachment.", e);
                    }
                    return result;
                } else {
                    logger.error("Could not load jira thumbnail for url {} and with id {}", resourceUrl, attachId);
                    return null;
                }
            }

            //handle Xray attachment
            pattern = canonicalBaseUrl + "/plugins/servlet/raven/attachment/([0-9]+)/(.*)";
            Pattern regex = Pattern.compile(pattern);
            matcher = regex.matcher(imgSrc);
            if (matcher.matches()) {

                String attachId = matcher.group(1);
                logger.debug("Loading attachment {} from raven servlet", attachId);

                RavenAttachmentService ravenAttachmentService = ComponentAccessor.
                        getOSGiComponentInstanceOfType(RavenAttachmentService.class);

                com.soldara.raven.model.Attachment ravenAttachment =
                        ravenAttachmentService.getAttachment(Integer.parseInt(attachId));

                if (ravenAttachment != null) {
                    Issue issue = getAttachmentIssue(ravenAttachment);
                    // getAttachmentIssue returns null for an unknown issue, and requireNonNull
                    // then throws NullPointerException instead of reading the file.
                    logger.debug("The attachment issue is {}", Objects.requireNonNull(issue).getKey());
                    File file = RavenAttachmentUtils.getAttachmentFile(ravenAttachment, issue);
                    return FileUtils.readFileToByteArray(file);
                } else {
                    logger.error("Could not load Xray attachment for url {} and with id {}", resourceUrl, attachId);
                    return null;
                }
            }

            //Handle http/https file
            logger.debug("Loading attachment from http request {}", resourceUrl);
            // Falls back to a leniently built URI, so a URL containing illegal characters such as
            // spaces can still be requested.
            URI uri = toUri(imgSrc);

            SystemDefaultHttpClient httpClient = new SystemDefaultHttpClient();
            HttpGet request = new HttpGet(uri.toString());

            // Session cookies are added only for URLs on this Jira host, not for external hosts.
            if (imgSrc.startsWith(canonicalBaseUrl)) {
                CookieRequestUtils.addCookies(request, cookies);
            }

            httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
            // The body is copied byte by byte into memory and returned whatever the HTTP status
            // code is.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                final HttpEntity entity = response.getEntity();
                try (ByteArrayOutputStream byteReader = new ByteArrayOutputStream()) {
                    try (InputStream inputStream = entity.getContent()) {
                        int bytes = 0;
                        while ((bytes = inputStream.read()) != -1) {
                            byteReader.write(bytes);
                        }
                        return byteReader.toByteArray();
                    }
                }
            }


        } catch (IOException | URISyntaxException ex) {
            logger.error("Error loading resource: ", ex);
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Path.startsWith matches
     * whole name elements, so "/home/tmp2/x" is not inside "/home/tmp".
     */
    private boolean isInsideTemporaryFolder(File file) throws IOException {
        Path base = new File(tempFolderPath).getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base);
    }

    private URI toUri(String url) throws MalformedURLException, URISyntaxException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            URL u = new URL(url);
            uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(),
                    u.getRef());
        }
        return uri;
    }

    /**
     * Returns null, after a warning, when no issue has the attachment's issue id.
     */
    private Issue getAttachmentIssue(com.soldara.raven.model.Attachment attachment) {
        MutableIssue mutableIssue = ComponentAccessor.getIssueManager()
                .getIssueObject(Long.valueOf(attachment.getIssueId()));
        if (mutableIssue != null) {
            return mutableIssue;
        } else {
            logger.warn("View Attachment: Issue with id '{}' not found!", Long.valueOf(attachment.getIssueId()));
        }
        return null;
    }


    /**
     * Creates only the final directory level if it is missing, and the mkdir result is not
     * checked.
     */
    @Override
    public File getTemporaryFolderPath() {

        File file = new File(tempFolderPath);
        if(!file.exists()){
            file.mkdir();
        }
        return file;
    }

    @Override
    public String getApplicationTemporaryFolder() {
        return tempFolderPath;
    }
}
