/*
 * Exposes a response's header values by name and its body buffer.
 */
package dev.paoding.longan.http;

import io.netty.buffer.ByteBuf;

public interface HttpResponse {

    String getHeader(String name);

    ByteBuf getContent();

}
