/*
 * Implements the mapper proxy on one Jackson ObjectMapper per instance and passes serialization,
 * conversion and parsing calls straight through. Proxy argument types are unwrapped by casting to
 * the package's wrapper classes. Feature proxies are mapped to Jackson enums by name.
 * Configuration changes mutate the shared mapper, so they affect every later call on the same
 * instance.
 */
package com.soldara.wrapper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.soldara.wrapper.mapper.DeserializationFeatureProxy;
import com.soldara.wrapper.mapper.FeatureProxy;
import com.soldara.wrapper.mapper.JsonNodeProxy;
import com.soldara.wrapper.mapper.JsonNodeWrapper;
import com.soldara.wrapper.mapper.TypeReferenceProxy;
import com.soldara.wrapper.mapper.TypeReferenceWrapper;

import java.io.IOException;

public class XrayObjectMapper implements ObjectMapperProxy {

	/**
	 * Created with default settings; registerSubtypes and configure change it in place.
	 */
	private final ObjectMapper objectMapper;

	public XrayObjectMapper() {
		objectMapper = new ObjectMapper();
	}

	@Override
	public byte[] writeValueAsBytes(Object value) throws IOException {
		return objectMapper.writeValueAsBytes(value);
	}

	@Override
	public String writeValueAsString(Object value) throws IOException {
		return objectMapper.writeValueAsString(value);
	}

	@Override
	public String writeValueAsStringWithDefaultPrettyPrinter(Object value) throws IOException {
		return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
	}

	@Override
	public <T> T convertValue(Object fromValue, Class<T> toValueType) throws IllegalArgumentException {
		return objectMapper.convertValue(fromValue, toValueType);
	}

	@Override
	public void registerSubtypes(Class<?> subtype, String name) {
		// Registers the subtype under the given name for polymorphic type handling.
		objectMapper.registerSubtypes(new NamedType(subtype, name));
	}

	@Override
	public <T> T readValue(String content, Class<T> valueType) throws IOException {
		return objectMapper.readValue(content, valueType);
	}

	@Override
	public <T> T readValue(String content, TypeReferenceProxy<T> typeReferenceProxy) throws IOException {
		// Only TypeReferenceWrapper instances are accepted; any other proxy implementation fails
		// with ClassCastException.
		return objectMapper.readValue(content, ((TypeReferenceWrapper<T>) typeReferenceProxy).getTypeReference());
	}

	@Override
	public <T> T readValueTraverse(JsonNodeProxy jsonNodeProxy, Class<T> valueType) throws IOException {
		// Traverses the wrapped node so that it is bound to the target type without being written
		// back to text.
		return objectMapper.readValue(((JsonNodeWrapper) jsonNodeProxy).getJsonNode().traverse(), valueType);
	}

	@Override
	public JsonNodeProxy readTree(String content) throws IOException {
		JsonNode jsonNode = objectMapper.readTree(content);
		return new JsonNodeWrapper(jsonNode);
	}

	@Override
	public XrayObjectMapper configure(FeatureProxy feature, boolean state) {
		// The proxy's toString must equal a JsonParser.Feature constant name exactly, or valueOf
		// throws IllegalArgumentException.
		JsonParser.Feature jsonParserFeature = JsonParser.Feature.valueOf(feature.toString());
		objectMapper.configure(jsonParserFeature, state);
		return this;
	}

	@Override
	public XrayObjectMapper configure(DeserializationFeatureProxy deserializationFeatureProxy, boolean state) {
		// The same name-matching rule applies against DeserializationFeature; returning this
		// allows chained configure calls.
		DeserializationFeature jsonDeserializationFeature = DeserializationFeature.valueOf(deserializationFeatureProxy.toString());
		objectMapper.configure(jsonDeserializationFeature, state);
		return this;
	}
}
