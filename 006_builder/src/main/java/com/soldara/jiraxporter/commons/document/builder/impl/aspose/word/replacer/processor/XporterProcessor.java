/*
 * Entry point for a template export. It loads the data maps and the component container into the
 * DataProcessingModel and then chooses the processor. When isDynamicDocument reports true, the
 * data is normalized so that fields hold one record map, and a StaticProcessor runs. Otherwise a
 * DynamicProcessor runs with the DocumentProcessor built here. The chosen processor receives the
 * progress info from the process parameters.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XporterProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(XporterProcessor.class);

    /**
     * Key under which a single data map is wrapped as a one-element list.
     */
    public static final String OBJECTS_LIST = "_OBJECTS_LIST_";

    private Map<String, Object> data;
    private Map<String, Object> staticFields;
    private ComponentContainer componentContainer;

    public XporterProcessor(Map<String, Object> data, Map<String, Object> staticFields, ComponentContainer componentContainer) {
        this.data = data;
        this.staticFields = staticFields;
        this.componentContainer = componentContainer;
    }

    public Document process(Document docTemplate, ProcessParameters processParameters, DataProcessingModel dataProcessing) throws ProcessException {

        LOGGER.debug("Start 'template' processing.");

        dataProcessing.setData(data);
        // Fields are reset on every call and are set again only in the branch below.
        dataProcessing.setFields(null);
        dataProcessing.setStaticFields(staticFields);
        dataProcessing.setComponentContainer(componentContainer);

        DocumentProcessor docProcessor = new DocumentProcessor(dataProcessing, processParameters);

        IProcessor processor;

        if (docProcessor.isDynamicDocument(docTemplate)) {
            LOGGER.debug("Start 'dynamic' processing.");

            // Empty data leaves fields null. The "first" entry depends on the map's iteration
            // order. If its value is a List, element 0 becomes the fields, and an empty list
            // throws IndexOutOfBoundsException out of this method.
            if (data.entrySet().iterator().hasNext()) {
                if (data.entrySet().iterator().next().getValue() instanceof List) {
                    dataProcessing.setFields((Map<String, Object>) ((List) data.entrySet().iterator().next().getValue()).get(0));
                } else {
                    // For example {a=1} makes fields {a=1} and data {_OBJECTS_LIST_=[{a=1}]}.
                    dataProcessing.setFields(data);

                    List<Map<String, Object>> listContext = new ArrayList<>();
                    listContext.add(new HashMap<>(data));
                    // Replaces the instance field, so a later call on this object sees the wrapped
                    // map and takes the list branch.
                    data = new HashMap<>();
                    data.put(OBJECTS_LIST, listContext);

                    dataProcessing.setData(data);
                }
            }
            processor = new StaticProcessor(dataProcessing);
        } else {
            LOGGER.debug("Start 'static' processing.");
            processor = new DynamicProcessor(docProcessor, dataProcessing);
        }

        LOGGER.debug("End 'template' processing.");

        return processor.process(docTemplate, processParameters, processParameters.getExportProgressInfo());
    }
}
