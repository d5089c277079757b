// Stand-in for the Jira host's multipart request of a web action (webwork's MultiPartRequestWrapper).
package com.atlassian.jira.startup;

import webwork.multipart.MultiPartRequestWrapper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A multipart form request as a web action reads it: the plain fields are its parameters (read by the servlet
 * container) and each uploaded file is written to a temporary file on the first ask; the files are deleted after the
 * request unless the action moved them.
 */
public class ActionMultiPartRequest extends MultiPartRequestWrapper {

    private final Map<String, Part> fileParts = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public ActionMultiPartRequest(HttpServletRequest request) throws IOException, ServletException {
        super(request);
        Collection<Part> parts = request.getParts();
        for (Part part : parts) {
            if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
                fileParts.put(part.getName(), part);
            }
        }
    }

    static boolean isMultiPart(HttpServletRequest request) {
        return request.getContentType() != null && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
    }

    @Override
    public Enumeration getFileNames() {
        return Collections.enumeration(fileParts.keySet());
    }

    @Override
    public String getContentType(String name) {
        Part part = fileParts.get(name);
        return part == null ? null : part.getContentType();
    }

    @Override
    public File getFile(String name) {
        Part part = fileParts.get(name);
        if (part == null) {
            return null;
        }
        return files.computeIfAbsent(name, n -> {
            try (InputStream in = part.getInputStream()) {
                File file = File.createTempFile("upload", ".tmp");
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return file;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public String getFilesystemName(String name) {
        Part part = fileParts.get(name);
        return part == null ? null : part.getSubmittedFileName();
    }

    void deleteFiles() {
        files.values().forEach(File::delete);
    }
}
