package com.soldara.raven.repository.remotejobstrigger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.soldara.raven.util.RavenProperties;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the parameters of each CI/CD configuration as a JSON object in the plug-in's properties.
 */
public class CICDConfigurationParametersRepositoryImpl implements CICDConfigurationParametersRepository {

    private static final Logger LOG = LoggerFactory.getLogger(CICDConfigurationParametersRepositoryImpl.class);

    /**
     * Each configuration has its own property. For example, id 12 is kept under
     * "cicd-configuration.parameters.12".
     */
    private static final String KEY_PREFIX = "cicd-configuration.parameters.";

    /**
     * Parsing into a LinkedHashMap keeps the stored order of the parameters.
     */
    private static final Type PARAMETERS = new TypeToken<LinkedHashMap<String, String>>() { }.getType();

    private final Gson gson = new Gson();

    @Override
    public void createParameters(int configurationId, Map<String, String> parameters) {
        write(configurationId, parameters);
    }

    @Override
    public Map<String, String> getParameters(int configurationId) {
        String key = key(configurationId);
        // A missing key and a blank text both read as no parameters.
        String json = RavenProperties.exists(key) ? RavenProperties.getText(key) : null;
        if (StringUtils.isBlank(json)) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, String> parameters = gson.fromJson(json, PARAMETERS);
            // The JSON text "null" parses to null, so the caller still gets an empty map.
            return parameters == null ? new LinkedHashMap<>() : parameters;
        } catch (JsonParseException e) {
            LOG.error("Stored parameters of the CI/CD configuration {} are not readable", configurationId, e);
            return new LinkedHashMap<>();
        }
    }

    @Override
    public void updateParameters(int configurationId, Map<String, String> parameters) {
        write(configurationId, parameters);
    }

    @Override
    public void deleteParameters(int configurationId) {
        String key = key(configurationId);
        if (RavenProperties.exists(key)) {
            // The key is removed only when it exists, so deleting a configuration without
            // parameters is a no-op.
            RavenProperties.remove(key);
        }
    }

    private void write(int configurationId, Map<String, String> parameters) {
        // Null or empty parameters remove the property, which then reads back as an empty map.
        if (parameters == null || parameters.isEmpty()) {
            deleteParameters(configurationId);
        } else {
            // The copy into a LinkedHashMap makes the JSON keep the iteration order of the given
            // map.
            RavenProperties.setText(key(configurationId), gson.toJson(new LinkedHashMap<>(parameters)));
        }
    }

    private static String key(int configurationId) {
        return KEY_PREFIX + configurationId;
    }
}
