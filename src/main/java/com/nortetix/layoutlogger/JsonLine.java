package com.nortetix.layoutlogger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses one line of a LayoutLogger JSON Lines file into a mutable map that keeps the
 * line's key order. Arrays come back as lists and whole numbers stay whole.
 */
public class JsonLine {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** @throws JsonProcessingException when the line is not a JSON object */
	public static Map<String, Object> parse(String line) throws JsonProcessingException {
		return MAPPER.readValue(line, new TypeReference<LinkedHashMap<String, Object>>() {});
	}
}
