package example;

import dev.paoding.longan.exception.InvalidTokenException;
import dev.paoding.longan.http.HandlerInterceptor;
import dev.paoding.longan.http.HttpRequest;
import dev.paoding.longan.http.HttpResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Lets a request pass when its Authorization header is example.token; another value is an invalid
 * token, and no header is refused.
 */
@Component
public class ExampleInterceptor implements HandlerInterceptor {

    @Value("${example.token}")
    private String token;

    @Override
    public boolean preHandle(HttpRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            return false;
        }
        if (!authorization.equals(token)) {
            throw new InvalidTokenException("invalid token");
        }
        return true;
    }

    @Override
    public void postHandle(HttpResponse response) {
    }

    @Override
    public void afterCompletion() {
    }
}
