package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Resolves a field placeholder whose name may itself hold placeholders, such as
 * "${JQLIssues[${n}].Key}": the inner ones are resolved first, innermost first.
 * </p>
 */
public class MultiMappingProcessor extends BasicMappingProcessor implements MappingProcessor {

    private static final Pattern INNER_FIELD = Pattern.compile(XporterMacroPatternConstants.INNER_FIELD_PATTERN);

    public MultiMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer) {
        super(placeHolder, mappingManager, componentContainer);
    }

    @Override
    public Object resolve() throws InvalidFilterException {
        // Without a manager nothing can be looked up. The placeholder resolves to empty text, as a
        // missing field does below.
        if (getMappingManager() == null) {
            return "";
        }
        String placeHolder = XporterBuilderUtils.replaceIterations(getPlaceHolder(), getMappingManager());
        String name = XporterBuilderUtils.getFieldName(placeHolder);
        Matcher inner = INNER_FIELD.matcher(name);
        // The matcher is rebuilt after each replacement because the name has changed and the old
        // offsets no longer hold. An inner field with no value is replaced by empty text.
        while (inner.find()) {
            Object innerValue = getMappingManager().getValue(inner.group(2).trim());
            name = name.substring(0, inner.start()) + (innerValue != null ? innerValue.toString() : "")
                    + name.substring(inner.end());
            inner = INNER_FIELD.matcher(name);
        }
        // Runs again because the inserted inner values may bring iteration markers of their own.
        name = XporterBuilderUtils.replaceIterations(name, getMappingManager());
        Object value = getMappingManager().getValue(name);
        return value != null ? value : "";
    }
}
