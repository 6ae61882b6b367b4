package dev.paoding.longan.http;

import io.netty.buffer.ByteBuf;

/**
 * Read-only view of the incoming request that HttpFilter hands to preHandle.
 */
public interface HttpRequest {

    /**
     * 获得 http header
     * @param name http header name
     * @return http header
     */
    String getHeader(String name);

    String getMethod();

    String getPathInfo();

    ByteBuf getContent();
}
