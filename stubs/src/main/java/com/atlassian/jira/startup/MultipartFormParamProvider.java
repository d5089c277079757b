// Stand-in for the Atlassian REST plug-in's multipart support: binds @MultipartFormParam parameters to FileParts.
package com.atlassian.jira.startup;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Gives a resource method's {@code @MultipartFormParam("name") FilePart} parameter the part of that name of the
 * request's multipart form (read by the servlet container), or null when the request has no such part.
 */
@Provider
public class MultipartFormParamProvider implements InjectableProvider<MultipartFormParam, Type> {

    @Context
    private HttpServletRequest request;

    @Override
    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    @Override
    public Injectable<FilePart> getInjectable(ComponentContext componentContext, MultipartFormParam param, Type type) {
        // Only a FilePart parameter is filled in this stub; the REST plug-in also fills a
        // Collection<FilePart> with every part of that name.
        if (type != FilePart.class) {
            return null;
        }
        return new AbstractHttpContextInjectable<FilePart>() {
            @Override
            public FilePart getValue(HttpContext httpContext) {
                if (!MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(httpContext.getRequest().getMediaType())) {
                    return null;
                }
                try {
                    Part part = request.getPart(param.value());
                    return part == null ? null : new ServletFilePart(part);
                } catch (IOException | ServletException | IllegalStateException e) {
                    throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
                }
            }
        };
    }

    /** A part of a multipart form: its file name (the field's name for a plain field), type and content. */
    static class ServletFilePart implements FilePart {

        private final Part part;

        ServletFilePart(Part part) {
            this.part = part;
        }

        @Override
        public String getName() {
            return part.getSubmittedFileName() != null ? part.getSubmittedFileName() : part.getName();
        }

        @Override
        public String getContentType() {
            return part.getContentType();
        }

        @Override
        public String getValue() {
            try (InputStream in = part.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("The part " + part.getName() + " cannot be read", e);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return part.getInputStream();
        }

        @Override
        public void write(File file) throws IOException {
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
