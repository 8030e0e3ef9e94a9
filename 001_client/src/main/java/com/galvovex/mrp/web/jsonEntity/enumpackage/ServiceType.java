/*
 * Enumerates the five file-processing services, one constant per service, with no other data or
 * behaviour.
 */
package com.galvovex.mrp.web.jsonEntity.enumpackage;

/**
 * 文件处理服务类型，名称即运行日志中的服务名。
 */
public enum ServiceType {
    Normalizer,
    Preflight,
    PDFPreview,
    PageReplace,
    Font2Path
}
