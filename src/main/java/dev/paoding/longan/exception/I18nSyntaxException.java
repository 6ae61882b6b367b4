/*
 * Coded exception whose message embeds the offending i18n JSON text, reported as HTTP 500.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class I18nSyntaxException extends CodedException {

    private static final long serialVersionUID = 0L;

    public I18nSyntaxException(String json) {
        super("unexpected i18n content: " + json);
    }

    @Override
    public int getRpcStatusCode() {
        // Fixed RPC code 602, which does not follow the status-times-1000 rule that would give
        // 500000 here.
        return 602;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.INTERNAL_SERVER_ERROR;
    }
}
