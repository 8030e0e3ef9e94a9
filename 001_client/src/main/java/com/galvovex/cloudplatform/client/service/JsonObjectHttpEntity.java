/*
 * Streams a Java object as JSON straight into the request body through the given ObjectWriter, so
 * no serialized copy is kept. Because nothing is buffered, the length is reported as unknown (-1),
 * the entity is not repeatable, and getContent gives null; writeTo is the only way to obtain the
 * bytes.
 */
package com.galvovex.cloudplatform.client.service;

import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * 通过{@link ObjectWriter#writeValue ObjectWriter.writeValue}方法将对象写入http实体。
 */
public class JsonObjectHttpEntity extends AbstractHttpEntity {

    private Object object;

    private ObjectWriter writer;

    public JsonObjectHttpEntity(Object object, ObjectWriter writer) {
        this.object = object;
        this.writer = writer;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return null;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Serializes afresh on every call, so a retried write reflects the object's state at that
        // moment.
        writer.writeValue(outstream, object);
    }

    @Override
    public boolean isStreaming() {
        return true;
    }
}
