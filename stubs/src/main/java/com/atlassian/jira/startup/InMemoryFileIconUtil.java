// Stand-in for the Jira host: the icons of attached file types.
package com.atlassian.jira.startup;

import com.atlassian.jira.web.util.FileIconBean;
import com.atlassian.jira.web.util.FileIconUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the icon of a file by the extension of its name, else by its MIME type, else by the kind of its MIME type
 * (image, audio, video, text); null for a file of none of the known types.
 */
public class InMemoryFileIconUtil implements FileIconUtil {

    private static final FileIconBean.FileIcon PDF = new FileIconBean.FileIcon("pdf.gif", "PDF File");
    private static final FileIconBean.FileIcon IMAGE = new FileIconBean.FileIcon("image.gif", "Image File");
    private static final FileIconBean.FileIcon DOCUMENT = new FileIconBean.FileIcon("document.gif", "Document File");
    private static final FileIconBean.FileIcon SPREADSHEET = new FileIconBean.FileIcon("spreadsheet.gif", "Spreadsheet File");
    private static final FileIconBean.FileIcon PRESENTATION = new FileIconBean.FileIcon("presentation.gif", "Presentation File");
    private static final FileIconBean.FileIcon ARCHIVE = new FileIconBean.FileIcon("zip.gif", "Archive File");
    private static final FileIconBean.FileIcon TEXT = new FileIconBean.FileIcon("text.gif", "Text File");
    private static final FileIconBean.FileIcon HTML = new FileIconBean.FileIcon("html.gif", "HTML File");
    private static final FileIconBean.FileIcon XML = new FileIconBean.FileIcon("xml.gif", "XML File");
    private static final FileIconBean.FileIcon JAVA = new FileIconBean.FileIcon("java.gif", "Java Source File");
    private static final FileIconBean.FileIcon AUDIO = new FileIconBean.FileIcon("sound.gif", "Sound File");
    private static final FileIconBean.FileIcon VIDEO = new FileIconBean.FileIcon("film.gif", "Video File");

    private static final Map<String, FileIconBean.FileIcon> BY_EXTENSION = new HashMap<>();
    private static final Map<String, FileIconBean.FileIcon> BY_MIME_TYPE = new HashMap<>();
    private static final Map<String, FileIconBean.FileIcon> BY_MIME_KIND = new HashMap<>();

    static {
        extensions(PDF, "pdf");
        extensions(IMAGE, "png", "gif", "jpg", "jpeg", "bmp", "svg", "tif", "tiff", "webp");
        extensions(DOCUMENT, "doc", "docx", "odt", "rtf");
        extensions(SPREADSHEET, "xls", "xlsx", "ods", "csv");
        extensions(PRESENTATION, "ppt", "pptx", "odp");
        extensions(ARCHIVE, "zip", "jar", "gz", "tgz", "tar", "7z", "rar");
        extensions(TEXT, "txt", "log");
        extensions(HTML, "html", "htm");
        extensions(XML, "xml");
        extensions(JAVA, "java");
        extensions(AUDIO, "mp3", "wav", "ogg");
        extensions(VIDEO, "mp4", "avi", "mov", "mpg", "mpeg");
        mimeTypes(PDF, "application/pdf");
        mimeTypes(DOCUMENT, "application/msword", "application/rtf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.oasis.opendocument.text");
        mimeTypes(SPREADSHEET, "application/vnd.ms-excel", "text/csv",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.oasis.opendocument.spreadsheet");
        mimeTypes(PRESENTATION, "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.oasis.opendocument.presentation");
        mimeTypes(ARCHIVE, "application/zip", "application/x-zip-compressed", "application/java-archive",
                "application/gzip", "application/x-gzip", "application/x-tar");
        mimeTypes(HTML, "text/html");
        mimeTypes(XML, "text/xml", "application/xml");
        BY_MIME_KIND.put("image", IMAGE);
        BY_MIME_KIND.put("audio", AUDIO);
        BY_MIME_KIND.put("video", VIDEO);
        BY_MIME_KIND.put("text", TEXT);
    }

    private static void extensions(FileIconBean.FileIcon icon, String... extensions) {
        for (String extension : extensions) {
            BY_EXTENSION.put(extension, icon);
        }
    }

    private static void mimeTypes(FileIconBean.FileIcon icon, String... mimeTypes) {
        for (String mimeType : mimeTypes) {
            BY_MIME_TYPE.put(mimeType, icon);
        }
    }

    @Override
    public FileIconBean.FileIcon getFileIcon(String fileName, String mimeType) {
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            FileIconBean.FileIcon icon = BY_EXTENSION.get(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            if (icon != null) {
                return icon;
            }
        }
        if (mimeType == null) {
            return null;
        }
        String type = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        FileIconBean.FileIcon icon = BY_MIME_TYPE.get(type);
        return icon != null ? icon : BY_MIME_KIND.get(type.split("/", 2)[0]);
    }
}
