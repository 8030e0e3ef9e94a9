package com.galvovex.cloudplatform.client.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * JSON text to object and back, with the client's shared object mapper.
 */
public class JsonUtil {

    public static <T> T decodeJson(String json, Class<T> type) throws JsonProcessingException {
        // Both directions use the mapper from Util.getObjectMapper, so its settings decide naming
        // and unknown fields. Malformed or mismatched JSON throws JsonProcessingException.
        return Util.getObjectMapper().readValue(json, type);
    }

    public static String encodeObject(Object obj) throws JsonProcessingException {
        return Util.getObjectMapper().writeValueAsString(obj);
    }
}
