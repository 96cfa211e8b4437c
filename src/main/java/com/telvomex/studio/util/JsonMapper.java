package com.telvomex.studio.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Serialises request bodies. A failure is rethrown unchecked, as the models do.
 */
public class JsonMapper {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static String serialize(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
