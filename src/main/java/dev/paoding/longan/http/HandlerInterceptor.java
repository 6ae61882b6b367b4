package dev.paoding.longan.http;

/**
 * Implemented by the application; HttpFilter calls it around each /api and /ext request.
 */
public interface HandlerInterceptor {

    /**
     * Answers false to refuse the request; may also throw a CodedException such as
     * InvalidTokenException.
     */
    boolean preHandle(HttpRequest request);

    void postHandle(HttpResponse response);

    void afterCompletion();
}
