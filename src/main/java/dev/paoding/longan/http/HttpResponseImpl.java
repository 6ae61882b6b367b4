/*
 * Presents a Netty FullHttpResponse as HttpResponse, reading headers and body from it directly.
 */
package dev.paoding.longan.http;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpResponse;

public class HttpResponseImpl implements HttpResponse {

    private final FullHttpResponse response;

    public HttpResponseImpl(FullHttpResponse response) {
        this.response = response;
    }

    @Override
    public String getHeader(String name) {
        return response.headers().get(name);
    }

    @Override
    public ByteBuf getContent() {
        // This is the response's own buffer, not a copy.
        return response.content();
    }
}
