package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;

/**
 * <p>
 * Resolves "${jqlcount:query}" to the number of issues the query finds. The query may hold
 * placeholders, such as "${filter:name}" for a saved filter's query; they are resolved first.
 * </p>
 */
public class JqlCountMappingProcessor extends BasicMappingProcessor implements MappingProcessor {

    private static final String PREFIX = "${jqlcount:";

    public JqlCountMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer) {
        super(placeHolder, mappingManager, componentContainer);
    }

    @Override
    public Object resolve() throws InvalidFilterException {
        String placeHolder = getPlaceHolder().trim();
        // A placeholder of any other form counts as zero instead of failing.
        if (!placeHolder.startsWith(PREFIX) || !placeHolder.endsWith("}")) {
            return 0L;
        }
        // Drops the prefix and the closing brace: "${jqlcount: project = A }" gives "project = A".
        String jql = placeHolder.substring(PREFIX.length(), placeHolder.length() - 1).trim();
        // Inner placeholders are resolved before the empty check, so one that resolves to nothing
        // also gives 0 without running a query.
        if (jql.contains("${") || jql.contains("%{")) {
            jql = preResolve(jql).toString();
        }
        if (jql.isEmpty()) {
            return 0L;
        }
        return getComponentContainer().getJqlResolver().count(jql);
    }
}
