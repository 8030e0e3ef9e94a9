/*
 * Holds an HTTP request and an entity together as one value; both are fixed by the constructor and
 * only read afterwards.
 */
package com.galvovex.cloudplatform.client.service;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 封装一个Request和实体的类
 */
public class RequestAndEntity {
    private HttpUriRequest request;
    private HttpEntity entity;
    
    public RequestAndEntity(HttpUriRequest request, HttpEntity entity) {
        this.request = request;
        this.entity = entity;
    }
    
    public HttpUriRequest getRequest() {
        return request;
    }
    
    public HttpEntity getEntity() {
        return entity;
    }
}
