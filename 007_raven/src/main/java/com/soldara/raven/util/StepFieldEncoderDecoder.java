/*
 * Encodes fields as "<id>_<type>_<projectId>" strings and decodes them back. Every encode overload
 * formats through FORMAT with MessageFormat; native fields use their enum name and the NATIVE
 * type. Decoding splits on the first and last "_": the id is the text before the first, the
 * project id the text after the last, and the type everything between. As a result the type may
 * contain "_", but the id may not.
 */
package com.soldara.raven.util;

import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.NativeField;

import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

public final class StepFieldEncoderDecoder {

    private static final String SEPARATOR = "_";

    private StepFieldEncoderDecoder() {
    }

    /* --------------------- Encode --------------------- */

    private static final String FORMAT = "{0}" + SEPARATOR + "{1}" + SEPARATOR + "{2}";

    public static String encode(NativeField nativeField, long projectId) {

        // Long.toString keeps MessageFormat from adding grouping to the project id, so 12345 stays
        // "12345".
        return MessageFormat.format(
                FORMAT,
                nativeField.name(),
                CustomFieldType2.NATIVE.name(),
                Long.toString(projectId)
        );
    }

    public static String encode(Field customField) {
        return fieldEncode(customField.getID(),customField.getType(),customField.getProjectId());
    }

    /**
     * Integer.toString keeps MessageFormat from adding grouping to ids of 1000 and up, e.g.
     * "1234_TYPE_5".
     */
    private static String fieldEncode(int id, CustomFieldType2 type, long projectId) {

        return MessageFormat.format(
                FORMAT,
                Integer.toString(id),
                type.name(),
                Long.toString(projectId)
        );

    }

    /**
     * fieldId must not contain "_" if decode is to return it intact, because parseId stops at the
     * first separator.
     */
    public static String customEncode(String fieldId, CustomFieldType2 fieldType, long projectId) {

        return MessageFormat.format(
                FORMAT,
                fieldId,
                fieldType.name(),
                Long.toString(projectId)
        );

    }

    /**
     * Takes the type as raw text; decode returns empty unless CustomFieldType2.fromValue
     * recognizes that text.
     */
    public static String customEncode(String fieldId, String fieldType, long projectId) {

        return MessageFormat.format(
                FORMAT,
                fieldId,
                fieldType,
                Long.toString(projectId)
        );

    }

    public static Optional<NativeField> decodeNativeField(FieldExtCfg fieldExtensionBean) {
        return decodeNativeField(fieldExtensionBean.getField());
    }


    /* --------------------- Decode --------------------- */

    public static Optional<CustomFieldDecodedParts> decode(String fieldExtensionId) {

        return buildParts(fieldExtensionId);

    }

    private static Optional<CustomFieldDecodedParts> buildParts(final String fieldExtensionId) {

        String projectIdElement = parseProjectId(fieldExtensionId);
        // Rejects input with fewer than two "_" or no digits after the last "_", before
        // the substring calls below could fail.
        if (!NumberUtils.isDigits(projectIdElement)
                || fieldExtensionId.indexOf(SEPARATOR) == fieldExtensionId.lastIndexOf(SEPARATOR)) {
            return Optional.empty();
        }

        // isDigits has already passed, so this throws only for values too large for a long.
        long projectId = Long.valueOf(projectIdElement);

        String fieldTypeElement = parseType(fieldExtensionId);

        final String id = parseId(fieldExtensionId);

        // Example: "42_SOME_TYPE_9" gives id "42", type text "SOME_TYPE" and project 9; if the
        // type text is not recognized, the result is empty.
        final Optional<CustomFieldType2> type = CustomFieldType2.fromValue(fieldTypeElement).optional();

        return type.map(t -> new CustomFieldDecodedParts(id, t, projectId));

    }

    /**
     * Null input gives empty. There is no separator check here, so input with fewer than two "_"
     * throws from substring. A type other than NATIVE gives empty, and NativeField.valueOf throws
     * if the id names no constant, e.g. "X_NATIVE_10" looks up "X".
     */
    public static Optional<NativeField> decodeNativeField(final String extFieldId) {

        return Optional.ofNullable(extFieldId)
                .map(fieldId -> Pair.of(parseId(fieldId), parseType(fieldId)))
                .filter(pair -> StringUtils.equals(pair.getRight(), CustomFieldType2.NATIVE.name()))
                .map(Pair::getLeft)
                .map(NativeField::valueOf);

    }

    private static String parseId(String fieldExtensionId) {
        final int sepRightIdx = fieldExtensionId.indexOf(SEPARATOR);
        return fieldExtensionId.substring(0, sepRightIdx);
    }

    private static String parseType(String fieldExtensionId) {
        int sepLeftIdx = fieldExtensionId.indexOf(SEPARATOR);
        int sepRightIdx = fieldExtensionId.lastIndexOf(SEPARATOR);
        return fieldExtensionId.substring(sepLeftIdx + 1, sepRightIdx);
    }

    private static String parseProjectId(String fieldExtensionId) {
        int sepRightIdx = fieldExtensionId.lastIndexOf(SEPARATOR);
        return fieldExtensionId.substring(sepRightIdx + 1);
    }

}
