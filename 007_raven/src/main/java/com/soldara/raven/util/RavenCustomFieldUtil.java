/*
 * Converts custom field value beans to and from JSON with the Jackson 1 mapper, on which three
 * type names are bound to bean classes so polymorphic content is read back as the right subclass.
 * Each conversion wraps its result in Optional: failures are logged and become empty instead of
 * being thrown. mapValueResponse chains map into an uncached JSON 200 response, or a 400 error
 * when mapping fails. The remaining helpers hash an attachment list and check whether required
 * test step fields hold values.
 */
package com.soldara.raven.util;

import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.rest.internal.ResponseHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.jsontype.NamedType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RavenCustomFieldUtil {

    private static final Logger logger = LoggerFactory.getLogger(com.soldara.raven.util.RavenCustomFieldUtil.class);
    /**
     * These three names are the type ids that getObjectMapper binds to the data, native and
     * options value bean classes.
     */
    public static final String NAME_DATA = "dataValue";
    public static final String NAME_NATIVE = "nativeValue";
    public static final String NAME_MULTI = "multiValue";
    public static final String DATA_FIELD = "dataField";
    public static final String SINGLE_SELECT_FIELD = "singleSelectField";
    public static final String MULTI_SELECT_FIELD = "multiSelectField";
    public static final String WIKI_TEXT_FIELD = "wikiTextField";
    public static final String SINGLE_VALUE_FIELD = "SingleValueField";
    public static final String MULTIPLE_VALUES_FIELD = "MultipleValuesField";
    /**
     * One mapper shared by all calls; it is only reached through getObjectMapper, which registers
     * the subtypes on it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Registers the three named subtypes on every call before handing the mapper out, so each read
     * and write path sees the bindings no matter which method runs first.
     */
    private static ObjectMapper getObjectMapper() {
        objectMapper.registerSubtypes(new NamedType(DataCustomFieldValueBean.class, NAME_DATA));
        objectMapper.registerSubtypes(new NamedType(NativeCustomFieldValueBean.class, NAME_NATIVE));
        objectMapper.registerSubtypes(new NamedType(OptionsValueBean.class, NAME_MULTI));
        return objectMapper;
    }

    private RavenCustomFieldUtil() {
    }

    /**
     * Maps a java object into a json string
     *
     * @param object to be mapped
     * @param <T>    object type
     * @return Optional json string if the mapping was successful
     */
    public static <T> Optional<String> map(final T object) {
        try {
            // Jackson write failures arrive as IOException; they are logged and turned into an
            // empty Optional.
            return Optional.of(getObjectMapper().writeValueAsString(object));
        } catch (IOException e) {
            logger.error("error mapping test step values to json", e);
            return Optional.empty();
        }
    }

    public static int getAttachmentHash(final List<AttachmentBean> attachments) {
        // Each attachment's own hashCode is taken first, then HashCodeBuilder(17, 37) combines
        // them in list order, so the same attachments in a different order usually give a
        // different result; an empty list gives 17.
        Integer[] hashCodes = attachments.stream().map(AttachmentBean::hashCode).toArray(Integer[]::new);

        return new HashCodeBuilder(17, 37).append(hashCodes).build();
    }

    public static <T> Response mapValueResponse(T object) {
        // An empty Optional from map falls through to orElseGet, so a value that cannot be
        // serialized yields a 400 response instead of an exception.
        return map(object)
                .map(json -> Response.ok(json, MediaType.APPLICATION_JSON)
                        .cacheControl(ResponseHelper.noCacheControl))
                .map(Response.ResponseBuilder::build)
                .orElseGet(RavenCustomFieldUtil::errorBadRequest);
    }

    private static Response errorBadRequest() {
        logger.error("Invalid request field");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Invalid request field");
    }

    /**
     * Reads the JSON stored as the memento's value into a FieldValuesBean through the shared
     * mapper; malformed JSON gives an empty Optional.
     */
    public static Optional<FieldValuesBean> getFieldValuesBean(final CustomFieldMemento customFieldMemento) {
        try {
            final ObjectMapper objectMapper = getObjectMapper();
            return Optional.of(objectMapper.readValue(customFieldMemento.getValue(), FieldValuesBean.class));
        } catch (IOException e) {
            logger.error("Error de-serialising custom field value", e);
            return Optional.empty();
        }
    }

    /**
     * Same as getFieldValuesBean, but the input is a raw string holding a JSON array, read as an
     * array of beans.
     */
    public static Optional<FieldValuesBean[]> getFieldValuesBeanArray(final String value) {
        try {
            final ObjectMapper objectMapper = getObjectMapper();
            return Optional.of(objectMapper.readValue(value, FieldValuesBean[].class));
        } catch (IOException e) {
            logger.error("Error de-serialising custom field value array", e);
            return Optional.empty();
        }
    }

    /**
     * Same reading as getFieldValuesBean, taking the JSON string directly instead of a memento.
     */
    public static Optional<FieldValuesBean> mapToFieldValuesBean(final String value) {
        try {
            final ObjectMapper objectMapper = getObjectMapper();
            return Optional.of(objectMapper.readValue(value, FieldValuesBean.class));
        } catch (IOException e) {
            logger.error("Error de-serialising FieldValuesBean from value", e);
            return Optional.empty();
        }
    }

    public static Optional<TestStepFieldValuesBean> mapToTestStepFieldValuesBean(final String value) {
        try {
            // A fresh mapper is used here instead of the shared one, configured to accept a
            // backslash before any character.
            final ObjectMapper objectMapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
            return Optional.of(objectMapper.readValue(value, TestStepFieldValuesBean.class));
        } catch (Exception e) {
            logger.debug("Error de-serialising test step field from value '{}'", value, e);
            return Optional.empty();
        }
    }

    /**
     * True when no field in any FieldValuesBean is both required and empty; with no beans or no
     * fields it returns true.
     */
    public static boolean areAllRequiredFieldsFilled(final TestStepFieldValuesBean testStepFieldValuesBean) {
        return testStepFieldValuesBean.getFieldValuesBeans().stream()
                .map(FieldValuesBean::getFields)
                .flatMap(Collection::stream)
                .noneMatch(fielValuesBean -> fielValuesBean.getCustomField().getRequired() && fielValuesBean.fieldValueIsEmpty());
    }
}
