/*
 * Bundles the text-compare options with both files' compare rectangles. It also derives a
 * fingerprint of the whole bundle, serializing it through a mapper with a fixed property and key
 * order and hashing that JSON with MD5. Equal content therefore gives the same hex string.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文字比对请求参数：比对选项及新旧文件（按页展开后）的比对区域。
 */
public class TextCompareParamsSet {
    /** 属性及 Map 键都排序，使相同参数总是得到相同的 JSON */
    private static final ObjectMapper HASH_MAPPER = JsonMapper.builder()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .build();

    private TextCompareParams params;
    private CompareRects oldCompareRects;
    private CompareRects newCompareRects;

    public TextCompareParams getParams() {
        return params;
    }

    public void setParams(TextCompareParams params) {
        this.params = params;
    }

    public CompareRects getOldCompareRects() {
        return oldCompareRects;
    }

    public void setOldCompareRects(CompareRects oldCompareRects) {
        this.oldCompareRects = oldCompareRects;
    }

    public CompareRects getNewCompareRects() {
        return newCompareRects;
    }

    public void setNewCompareRects(CompareRects newCompareRects) {
        this.newCompareRects = newCompareRects;
    }

    /**
     * 比对选项和两边比对区域的 MD5（32 位小写十六进制），任一变化都得到不同的值；全部为空时返回 ""。
     */
    public String calcParamHash() {
        // When all three parts are null, the method skips serialization and hashing entirely.
        if (params == null && oldCompareRects == null && newCompareRects == null) {
            return "";
        }
        try {
            // Serializes the whole object, so any field reachable through its getters, or through
            // the annotated rects map, affects the hash.
            byte[] json = HASH_MAPPER.writeValueAsString(this).getBytes(StandardCharsets.UTF_8);
            byte[] digest = MessageDigest.getInstance("MD5").digest(json);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so each byte gives exactly two hex
                // digits. For example, -1 gives "ff", and 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (JsonProcessingException | NoSuchAlgorithmException e) {
            // Both checked exceptions are wrapped in an unchecked one, so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
    }
}
