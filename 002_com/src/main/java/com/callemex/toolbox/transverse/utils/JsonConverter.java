package com.callemex.toolbox.transverse.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.IOException;
import java.io.InputStream;

public class JsonConverter {

	/**
	 * this ObjectMapper instance is used to convert a json string to a
	 * particular Java Object.This objectMapper will omits the unknown properties.
	 */
	private static final ObjectMapper	JSON_MAPPER	= new ObjectMapper()
			// Ignore properties (fields) which cannot be resolved
			// using contextually available PropertyNamingStrategy,
			// instead of failing with an exception
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			// Whether JSON property names are to be case-insensitive or not (some formats
			// data ) .property names are case-sensitive).ACCEPT_CASE_INSENSITIVE_PROPERTIES : CURRENCYCODE => currencycode = true / CURRENCYCODE =>
			// currencyCode false
			.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

	private JsonConverter() {
		// tools class
	}

	/**
	 * Converts json string as InputStream to an object of the specified type TypeReference.This can be used when
	 * the target type is parametrized such as generic Java objects list or map
	 * (TypeReference<List<?>>,TypeReference<Map<?>>)
	 * 
	 * @param json            - json to convert as {@link InputStream}
	 * @param typeReference   - target {@link TypeReference tyoe}
	 * @return an instance of value class.
	 * @throws TechnicalException - exception thrown in case an {@link IOException} is thrown.
	 */
	public static <T> T getFromJson(InputStream json, TypeReference<T> typeReference) throws TechnicalException {
		try {
			return JSON_MAPPER.readValue(json, typeReference);
		} catch (IOException e) {
			// Both parse errors and read errors are wrapped in TechnicalException with code 4.
			throw new TechnicalException(4, e);
		}
	}

	/**
	 * Convert this {@code obj} object to a json String.
	 * 
	 * @param obj
	 *            - object to convert to its String json representation.
	 * @return this object as a json string.
	 * @throws TechnicalException
	 *             exception is thrown when the using object mapper fails to
	 *             convert this obj to a json String.
	 */
	public static String objectToJsonString(Object obj) throws TechnicalException {

		String json;

		try {
			json = JSON_MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new TechnicalException(4, e);
		}

		return json;

	}

}
