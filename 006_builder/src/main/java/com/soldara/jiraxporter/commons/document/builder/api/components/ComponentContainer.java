package com.soldara.jiraxporter.commons.document.builder.api.components;

import com.soldara.jiraxporter.commons.document.builder.api.duration.manager.DurationManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.javascript.JavaScriptExecutorService;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.api.resolver.JqlResolver;
import com.soldara.jiraxporter.commons.document.builder.api.resource.manager.ResourceManager;
import com.soldara.jiraxporter.commons.document.builder.api.user.manager.UserManager;

import java.util.Map;

/**
 * The host services, properties and messages one document build uses.
 */
public class ComponentContainer {

    private final DocumentFormatManager documentFormatManager;
    private final ResourceManager resourceManager;
    private final UserManager userManager;
    private final JqlResolver jqlResolver;
    private final ExportProgressManager exportProgressManager;
    private final JavaScriptExecutorService javaScriptExecutorService;
    private final DurationManager durationManager;
    /**
     * Held and returned as given, not copied; properties that templates add go into the caller's
     * map too.
     */
    private final Map<String, Object> properties;
    /**
     * Held as given, like properties, and shared with whoever passed it in.
     */
    private final Map<String, String> messages;
    /**
     * Not set by the constructor: null until setOutputFormat is called.
     */
    private OutputFormatType outputFormat;

    public ComponentContainer(DocumentFormatManager documentFormatManager, ResourceManager resourceManager,
            UserManager userManager, JqlResolver jqlResolver, ExportProgressManager exportProgressManager,
            JavaScriptExecutorService javaScriptExecutorService, DurationManager durationManager,
            Map<String, Object> properties, Map<String, String> messages) {
        this.documentFormatManager = documentFormatManager;
        this.resourceManager = resourceManager;
        this.userManager = userManager;
        this.jqlResolver = jqlResolver;
        this.exportProgressManager = exportProgressManager;
        this.javaScriptExecutorService = javaScriptExecutorService;
        this.durationManager = durationManager;
        this.properties = properties;
        this.messages = messages;
    }

    public DocumentFormatManager getDocumentFormatManager() {
        return documentFormatManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public JqlResolver getJqlResolver() {
        return jqlResolver;
    }

    public ExportProgressManager getExportProgressManager() {
        return exportProgressManager;
    }

    public JavaScriptExecutorService getJavaScriptExecutorService() {
        return javaScriptExecutorService;
    }

    public DurationManager getDurationManager() {
        return durationManager;
    }

    /**
     * Build properties; templates may add their own while they are processed.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, String> getMessages() {
        return messages;
    }

    public void setOutputFormat(OutputFormatType outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * False while no output format has been set.
     */
    public boolean isOutputCsv() {
        return outputFormat == OutputFormatType.CSV;
    }
}
