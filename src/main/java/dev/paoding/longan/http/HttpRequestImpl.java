/*
 * Presents a Netty FullHttpRequest as HttpRequest, reading each value from the request on demand
 * rather than copying it.
 */
package dev.paoding.longan.http;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

public class HttpRequestImpl implements HttpRequest {

    private final FullHttpRequest request;

    public HttpRequestImpl(FullHttpRequest request) {
        this.request = request;
    }

    @Override
    public String getHeader(String name) {
        return request.headers().get(name);
    }

    @Override
    public String getMethod() {
        return request.method().name();
    }

    @Override
    public String getPathInfo() {
        // Drops the query string, so "/api/book/get?x=1" gives "/api/book/get".
        return new QueryStringDecoder(request.uri()).path();
    }

    @Override
    public ByteBuf getContent() {
        // Returns the request's own buffer, so reading from it moves its reader index for later
        // readers too.
        return request.content();
    }
}
