package com.soldara.raven.zephyrimport.stagingarea;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * The JSON form of the values of {@link TRInfoMigration} rows; dates are kept as milliseconds, so
 * they read back whatever the locale.
 */
public final class StagedValues {

    /**
     * The type token keeps the generic Map type, which Map.class alone would lose, so JSON objects
     * read back as Map<String, Object>.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    /**
     * Dates are written and read as epoch milliseconds. A date one second after the epoch is
     * stored as 1000, not as locale-formatted text.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private StagedValues() {
    }

    public static String toJson(@Nullable final Object value) {
        return GSON.toJson(value);
    }

    @Nullable
    public static <T> T fromJson(@Nullable final String json, final Class<T> type) {
        // Null, empty and white-space-only text give null instead of a parse error.
        return StringUtils.isBlank(json) ? null : GSON.fromJson(json, type);
    }

    /**
     * The fields of a staged attachment; numbers come back as doubles.
     */
    public static Map<String, Object> toMap(@Nullable final String json) {
        if (StringUtils.isBlank(json)) {
            return Collections.emptyMap();
        }
        final Map<String, Object> values = GSON.fromJson(json, MAP_TYPE);
        // Gson gives null for the JSON literal null, which is turned into an empty map as well.
        return values == null ? Collections.emptyMap() : values;
    }
}
