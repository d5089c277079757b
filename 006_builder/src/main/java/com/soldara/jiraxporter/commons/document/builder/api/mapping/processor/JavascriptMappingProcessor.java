package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

/**
 * <p>
 * Resolves a "%{...}" placeholder: the fields it names are filled in and the script is run; its
 * result, as text, is the value.
 * </p>
 */
public class JavascriptMappingProcessor extends BasicMappingProcessor implements MappingProcessor {

    public JavascriptMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer) {
        super(placeHolder, mappingManager, componentContainer);
    }

    @Override
    public Object resolve() {
        // Quotes are corrected before the braces are matched.
        String script = XporterBuilderUtils.correctQuotes(getPlaceHolder().trim());
        if (script.startsWith("%{")) {
            // Finds the brace that closes the opening "{": "%{ {a:1}.a }" yields " {a:1}.a ".
            int depth = 0;
            for (int i = 0; i < script.length(); i++) {
                char c = script.charAt(i);
                if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    script = script.substring(2, i);
                    break;
                }
            }
        }
        if (getMappingManager() != null) {
            // Fields are filled in after the wrapper is stripped, so their values cannot unbalance
            // the braces.
            script = XporterBuilderUtils.applyMappings(script, getMappingManager());
        }
        String result = getComponentContainer().getJavaScriptExecutorService().executeJavascript(script);
        // A null script result becomes an empty string.
        return result != null ? result : "";
    }
}
