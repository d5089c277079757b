/*
 * Static helpers for execution results and request JSON: one checks whether every typed test in an
 * execution is of the generic kind, and the other reads one field from a JSON body as a string,
 * with an empty string as the fallback.
 */
package com.soldara.raven.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.model.TestType;
import com.soldara.raven.rest.internal.testrun.TestRunResource;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayJSONUtils {
    private static final Logger LOG = LoggerFactory.getLogger(TestRunResource.class);
    private static final Gson gson = new Gson();

    private XrayJSONUtils() {}

    public static boolean isGenericTestType(ExecutionResultBean execution) {
        final Set<TestType> testTypes = execution.getTests().stream().map(TestRunBean::getTestInfo)
            .filter(Objects::nonNull)
            .map(TestInfoBean::getTestType)
            .filter(Objects::nonNull)
            .map(TestType::getKindByLegacyName)
            .collect(Collectors.toSet());
        // Tests without info or type are skipped; no typed tests at all gives false, since
        // allMatch alone would give true for an empty set.
        return CollectionUtils.isNotEmpty(testTypes) && testTypes.stream().allMatch(tt -> tt == TestType.GENERIC);
    }

    public static String getFieldFromRequestBody(String inputJson, String field) {
        if(StringUtils.isBlank(inputJson)) return "";
        try {
            JsonObject jsonObject = gson.fromJson(inputJson, JsonObject.class);
            // A missing field gives an empty string; a number such as 5 comes back as "5".
            return (null != jsonObject.get(field))?jsonObject.get(field).getAsString():"";
        } catch (JsonSyntaxException ignored) {
            // Malformed JSON is logged only at debug level and treated like a missing field.
            LOG.debug("Error getting field {} from request body.", field);
            return "";
        }
    }
}
