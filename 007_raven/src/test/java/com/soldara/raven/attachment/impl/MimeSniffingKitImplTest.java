package com.soldara.raven.attachment.impl;

import static org.junit.Assert.assertEquals;

import com.soldara.raven.model.Attachment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The headers a test run evidence is downloaded with: only harmless types are shown in the browser.
 */
public class MimeSniffingKitImplTest {

    private static Map<String, String> headers(String mimeType, String fileName) {
        // Every Attachment method other than these two answers null. A method with a primitive
        // return type would then throw NullPointerException when unboxed.
        Attachment attachment = (Attachment) Proxy.newProxyInstance(MimeSniffingKitImplTest.class.getClassLoader(),
                new Class<?>[] {Attachment.class},
                (proxy, method, args) -> "getMimeType".equals(method.getName()) ? mimeType
                        : "getFileName".equals(method.getName()) ? fileName : null);
        Map<String, String> headers = new HashMap<>();
        // Only these two calls are recorded. A later header of the same name replaces the earlier
        // one.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                MimeSniffingKitImplTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    if ("setContentType".equals(method.getName())) {
                        headers.put("Content-Type", (String) args[0]);
                    } else if ("setHeader".equals(method.getName())) {
                        headers.put((String) args[0], (String) args[1]);
                    }
                    return null;
                });
        new MimeSniffingKitImpl().setAttachmentResponseHeaders(attachment, null, "Firefox", response);
        return headers;
    }

    @Test
    public void showsImagesInline() {
        Map<String, String> headers = headers("IMAGE/PNG", "screen shot.png");
        // The type is lowercased.
        assertEquals("image/png", headers.get("Content-Type"));
        // The space in the file name is percent-encoded in the UTF-8 filename* form.
        assertEquals("inline; filename*=UTF-8''screen%20shot.png", headers.get("Content-Disposition"));
        assertEquals("nosniff", headers.get("X-Content-Type-Options"));
    }

    @Test
    public void downloadsHtmlAndUnknownTypesAsPlainBytes() {
        // A charset parameter does not make HTML shown; it goes out as an attachment of plain
        // bytes.
        Map<String, String> html = headers("text/html; charset=UTF-8", "report.html");
        assertEquals("application/octet-stream", html.get("Content-Type"));
        assertEquals("attachment; filename*=UTF-8''report.html", html.get("Content-Disposition"));
        // A missing type falls back the same way.
        assertEquals("application/octet-stream", headers(null, "x").get("Content-Type"));
    }
}
