/*
 * Turns each complete Netty HTTP request into a complete response, routing first on the method and
 * then on the URI prefix. POST and GET both reach doPost, GET with its query string removed first.
 * Under "/api/", either the JSON body or the first completed multipart file upload goes to
 * ServiceInvoker, and the result is answered as JSON or as a file download. "/ext/" splits the
 * path into an interface name and string arguments and answers according to the result's declared
 * type; "/doc" serves documentation files from the classpath; any other path gets a JSON 404.
 * Every response built by the write methods passes through handlerInterceptor.postHandle, while
 * preHandle and afterCompletion bracket only the api and ext calls.
 */
package dev.paoding.longan.http;

import com.google.gson.JsonElement;

import dev.paoding.longan.core.Internationalization;
import dev.paoding.longan.core.ResultWrap;
import dev.paoding.longan.core.ServiceInvoker;
import dev.paoding.longan.doc.DocumentService;
import dev.paoding.longan.exception.CodedException;
import dev.paoding.longan.exception.ServiceException;
import dev.paoding.longan.exception.SystemException;
import dev.paoding.longan.util.GsonUtils;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostMultipartRequestDecoder;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

@Component
public class HttpFilter {

    private final static Logger logger = LoggerFactory.getLogger(HttpFilter.class);


    @Resource
    private HandlerInterceptor handlerInterceptor;

    @Resource
    private ServiceInvoker serviceInvoker;

    @Resource
    private DocumentService documentService;

    /**
     * Filled from longan.http.show-log, and false when the property is absent; while it is false,
     * log returns without building any message.
     */
    @Value("${longan.http.show-log:false}")
    private boolean loggingEnabled;

    /**
     * OPTIONS gets a bare 200 that never reaches the interceptor; any method other than POST, GET
     * or OPTIONS is logged with no headers and refused with a 405 plain-text body naming the
     * method.
     */
    public FullHttpResponse doFilter(String channelId, FullHttpRequest request) throws IOException {
        String uri = request.uri();

        if (request.method() == HttpMethod.POST) {
            return doPost(channelId, uri, request);
        }
        if (request.method() == HttpMethod.GET) {
            return doGet(channelId, uri, request);
        }
        if (request.method() == HttpMethod.OPTIONS) {
            FullHttpResponse response = new DefaultFullHttpResponse(
                    request.protocolVersion(),
                    HttpResponseStatus.OK);
            // An empty body of stated length, so a keep-alive client does not wait for more.
            HttpUtil.setContentLength(response, 0);
            return response;
        }
        log(channelId, uri, "request", null, null);
        return writeText(
                request.protocolVersion(),
                HttpResponseStatus.METHOD_NOT_ALLOWED,
                "Request method " + request.method() + " not supported"
        );
    }

    private FullHttpResponse doGet(String channelId, String uri, FullHttpRequest request) throws IOException {
        // Only the path is routed, so "/api/user/get?id=1" is handled as "/api/user/get"; the
        // request itself, body included, goes on unchanged.
        return doPost(channelId, new QueryStringDecoder(uri).path(), request);
    }


    private void log(String channelId,
                     String uri,
                     String event,
                     HttpHeaders httpHeaders,
                     String content) {
        // With null headers, the bracketed prefix is followed directly by the content; string
        // concatenation prints a null content as "null", as happens for a refused method.
        if (loggingEnabled) {
            if (httpHeaders == null) {
                logger.info("[id:" + channelId
                        + ", uri:" + uri
                        + ", event:" + event
                        + "]\n" + content);
            } else {
                logger.info("[id:" + channelId
                        + ", uri:" + uri
                        + ", event:" + event
                        + "] " + httpHeaders + "\n" + content);
            }
        }
    }

    private FullHttpResponse doPost(String channelId,
                                    String uri,
                                    FullHttpRequest request) throws IOException {
        // This wrapper is what the interceptor sees on both the api and ext paths.
        HttpRequest httpRequest = new HttpRequestImpl(request);
        HttpVersion httpVersion = request.protocolVersion();
        if (uri.startsWith("/api/")) {
            // Keeps the leading slash, so "/api/user/get" becomes "/user/get", the name handed to
            // the invoker.
            uri = uri.substring(4);
            // Default body for the 204 at the end of the branch; only the exception handlers
            // replace its code.
            JsonResult jsonResult = JsonResult.of(20400);

            try {

                // Set before preHandle, so the interceptor and the service run under the request's
                // language; the finally block clears it on every exit, exceptions included.
                Internationalization.setLanguage(httpRequest.getHeader("Content-Language"));

                // When preHandle returns false, nothing is invoked and control falls through to
                // the 204, but afterCompletion still runs in finally.
                if (handlerInterceptor.preHandle(httpRequest)) {

                    if (HttpPostRequestDecoder.isMultipart(request)) {
                        log(channelId, uri, "upload", request.headers(), "");

                        // true makes the factory keep every upload on disk, so each upload is a
                        // real file that MultipartFile.transferTo can rename.
                        HttpDataFactory factory = new DefaultHttpDataFactory(true);
                        HttpPostMultipartRequestDecoder decoder = new HttpPostMultipartRequestDecoder(factory, request);
                        // Destroyed on every exit, so the temporary files and buffers of the
                        // upload are released; a file moved by transferTo stays where it went.
                        try {
                            List<InterfaceHttpData> httpDataList = decoder.getBodyHttpDatas();

                            // Only the first completed file upload is passed to the service and
                            // answered; form attributes are skipped, and if no upload completes,
                            // control falls to the 204.
                            for (InterfaceHttpData data : httpDataList) {
                                if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
                                    FileUpload fileUpload = (FileUpload) data;

                                    if (fileUpload.isCompleted()) {
                                        MultipartFile multipartFile = new MultipartFile(fileUpload);
                                        Object result = serviceInvoker.invoke(uri, multipartFile);
                                        jsonResult.data(result);
                                        return writeJson(httpVersion, HttpResponseStatus.OK, GsonUtils.toJson(result));
                                    }
                                }
                            }
                        } finally {
                            decoder.destroy();
                        }
                    } else {
                        // application/json
                        String text = request.content().toString(CharsetUtil.UTF_8);
                        log(channelId, uri, "request", request.headers(), text);


                        // The UTF-8 body is parsed into a map of top-level JSON members and
                        // passed, with the uri, to the invoker.
                        Map<String, JsonElement> map = GsonUtils.toMap(text);
                        Object result = serviceInvoker.invoke(uri, map);
                        // A null result writes nothing here and leads to the 204; a ByteFile
                        // becomes an attachment, and anything else is serialized as JSON with 200.
                        if (result != null) {
                            if (ByteFile.class.isAssignableFrom(result.getClass())) {
                                return write(httpVersion, (ByteFile) result);
                            } else {
                                return writeJson(httpVersion, HttpResponseStatus.OK, GsonUtils.toJson(result));
                            }
                        }
                    }
                }

            } catch (CodedException e) {
                // The exception supplies both the code in the JSON body and the HTTP status, and
                // its message is copied in.
                jsonResult.setCode(e.getRpcStatusCode());
                jsonResult.message(e.getMessage());
                return writeJson(httpVersion, e.getHttpResponseStatus(), jsonResult);
            } catch (ServiceException e) {
                jsonResult.setCode(e.getCode());
                jsonResult.message(e.getMessage());
                return writeJson(httpVersion, e.getHttpResponseStatus(), jsonResult);
            } catch (Exception e) {
                // Unexpected failures are logged with their stack trace at info level and answered
                // as code 500 with a message naming the uri, not the exception text.
                logger.info("An error occurred in the request " + uri, e);
                jsonResult.setCode(500);
                jsonResult.message("An error occurred in the request " + uri);
                return writeJson(httpVersion, HttpResponseStatus.INTERNAL_SERVER_ERROR, jsonResult);
            } finally {
                // A return value is computed before finally runs, so postHandle inside the write
                // methods always runs before afterCompletion.
                Internationalization.destroy();
                handlerInterceptor.afterCompletion();
            }
            // Reached when preHandle refuses, the service returns null, or no upload completes;
            // the default JsonResult is serialized as the body under status 204.
            return writeJson(httpVersion, HttpResponseStatus.NO_CONTENT, jsonResult);

        } else if (uri.startsWith("/ext/")) {
            // Removes the whole prefix, slash included, so "/ext/user/get/7/x" becomes
            // "user/get/7/x".
            uri = uri.substring(5);
            // A POST uri still carries its query string, while GET uris were already cut to the
            // path; a "?" at index 0 is kept because j must be positive.
            int j = uri.indexOf("?");
            if (j > 0) {
                uri = uri.substring(0, j);
            }
            try {
                // For "user/get/7/x", the interface is "/user/get" and the arguments are ["7",
                // "x"] in order; a path with fewer than two segments makes array[1] throw, and the
                // generic handler turns that into a 500.
                String[] array = uri.split("/");
                String interfaceName = "/" + array[0] + "/" + array[1];
                List<String> paramList = new ArrayList<>();
                for (int i = 2; i < array.length; i++) {
                    paramList.add(array[i]);
                }
                // Unlike the api branch, a refused preHandle here answers with a 404 plain-text
                // body.
                if (handlerInterceptor.preHandle(httpRequest)) {
                    ResultWrap result = serviceInvoker.invoke(interfaceName, paramList, request);
                    // The declared type is lower-cased before matching, so "Image/PNG" counts as
                    // an image. Image and octet-stream content must be a byte array, or the cast
                    // throws and the request ends in a 500.
                    String contentType = result.getType().toLowerCase();
                    Object content = result.getContent();
                    if (contentType.equals("application/json")) {
                        if (content instanceof String) {
                            return writeJson(httpVersion, HttpResponseStatus.OK, content.toString());
                        } else {
                            return writeJson(httpVersion, HttpResponseStatus.OK, GsonUtils.toJson(content));
                        }
                    } else if (contentType.startsWith("image")) {
                        return write(httpVersion, 200, (byte[]) content, contentType);
                    } else if (contentType.equals("text/xml")) {
                        return writeXml(httpVersion, 200, content.toString());
                    } else if (contentType.equals("application/octet-stream")) {
                        return write(httpVersion, 200, (byte[]) content, "application/octet-stream");
                    } else {
                        // Any other type, text/html included, is sent as text/plain using the
                        // content's toString.
                        return writeText(httpVersion, HttpResponseStatus.OK, content.toString());
                    }
                } else {
                    return writeText(httpVersion,
                            HttpResponseStatus.NOT_FOUND,
                            "Not found " + uri);
                }

            } catch (SystemException e) {
                // SystemException chooses its own HTTP status and plain-text message;
                // afterCompletion runs in finally whether or not preHandle accepted.
                return writeText(httpVersion, e.getHttpResponseStatus(), e.getMessage());
            } catch (Exception e) {
                logger.info("An error occurred in the request " + uri, e);
                return writeText(httpVersion, HttpResponseStatus.INTERNAL_SERVER_ERROR, "An error occurred in the request " + uri);
            } finally {
                handlerInterceptor.afterCompletion();
            }
        } else if (uri.startsWith("/doc")) {
            // This branch skips preHandle and afterCompletion (postHandle still runs inside write)
            // and always declares HTTP/1.1; any uri starting with "/doc", such as "/docs", lands
            // here.
            if (uri.equals("/doc") || uri.equals("/doc/") || uri.equals("/doc/index.html")) {
                ClassPathResource classPathResource = new ClassPathResource("doc/index.html");
                String text = new String(FileCopyUtils.copyToByteArray(classPathResource.getInputStream()), StandardCharsets.UTF_8);
                return writeHtml(HttpVersion.HTTP_1_1, 200, text);
            }

            if (uri.equals("/doc/doc.json")) {
                String json = documentService.load();
                return writeJson(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, json);
            } else {
                // The classpath path is the uri without its leading slash, so "/doc/app.js" reads
                // doc/app.js.
                ClassPathResource classPathResource = new ClassPathResource(uri.substring(1));
                // paths leaving the doc folder are treated as missing
                if (uri.contains("..") || !classPathResource.exists()) {
                    classPathResource = new ClassPathResource("doc/404.html");
                    String text = new String(FileCopyUtils.copyToByteArray(classPathResource.getInputStream()), StandardCharsets.UTF_8);
                    return writeHtml(HttpVersion.HTTP_1_1, 404, text);
                } else {
                    byte[] bytes = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());

                    // The type comes from the bare suffix, not the extension, so both "x.htm" and
                    // "/doc/xhtml" give text/html, and an unmatched suffix such as ".svg" is sent
                    // as octet-stream.
                    String contentType = "application/octet-stream";
                    if (uri.endsWith("html") || uri.endsWith("htm")) {
                        contentType = "text/html";
                    } else if (uri.endsWith("js")) {
                        contentType = "application/javascript";
                    } else if (uri.endsWith("css")) {
                        contentType = "text/css";
                    } else if (uri.endsWith("png")) {
                        contentType = "image/png";
                    }
                    return write(HttpVersion.HTTP_1_1, 200, bytes, contentType);
                }
            }
        } else {
            JsonResult jsonResult = JsonResult.of(404);
            jsonResult.message("Not found " + uri);
            return writeJson(httpVersion, HttpResponseStatus.NOT_FOUND, jsonResult);
        }
    }

    private FullHttpResponse writeJson(HttpVersion httpVersion, HttpResponseStatus httpResponseStatus, JsonResult jsonResult) throws IOException {
        // The whole wrapper, code and message included, is serialized and sent as UTF-8 JSON.
        String content = GsonUtils.toJson(jsonResult);
        return write(httpVersion, httpResponseStatus, content.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private FullHttpResponse writeJson(HttpVersion httpVersion, HttpResponseStatus httpResponseStatus, String json) throws IOException {
        // The string is sent unchanged, so callers must pass text that is already JSON.
        return write(httpVersion, httpResponseStatus, json.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private FullHttpResponse writeText(HttpVersion httpVersion, HttpResponseStatus httpResponseStatus, String text) throws IOException {
        return write(httpVersion, httpResponseStatus, text.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private FullHttpResponse writeXml(HttpVersion httpVersion, int code, String text) throws IOException {
        return write(httpVersion, code, text.getBytes(StandardCharsets.UTF_8), "text/xml");
    }

    private FullHttpResponse writeHtml(HttpVersion httpVersion, int code, String text) throws IOException {
        return write(httpVersion, code, text.getBytes(StandardCharsets.UTF_8), "text/html");
    }

    /**
     * Content-Length is the byte count, not the character count, so "é" counts as two. postHandle
     * receives the finished response and can change its headers before it is returned.
     */
    private FullHttpResponse write(HttpVersion httpVersion, HttpResponseStatus httpResponseStatus, byte[] bytes, String contentType) {
        FullHttpResponse response = new DefaultFullHttpResponse(httpVersion, httpResponseStatus, Unpooled.wrappedBuffer(bytes));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        HttpUtil.setContentLength(response, bytes.length);
        handlerInterceptor.postHandle(new HttpResponseImpl(response));
        return response;
    }

    /**
     * Behaves like the overload above, for a numeric code such as 200 or 404, which
     * HttpResponseStatus.valueOf turns into a status.
     */
    private FullHttpResponse write(HttpVersion httpVersion, int code, byte[] bytes, String contentType) {
        FullHttpResponse response = new DefaultFullHttpResponse(httpVersion, HttpResponseStatus.valueOf(code), Unpooled.wrappedBuffer(bytes));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        HttpUtil.setContentLength(response, bytes.length);
        handlerInterceptor.postHandle(new HttpResponseImpl(response));
        return response;
    }

    /**
     * The name is percent-encoded as UTF-8 in the filename* form, so "é" is sent as "%C3%A9" and a
     * space as "%20".
     */
    private FullHttpResponse write(HttpVersion httpVersion, ByteFile byteFile) throws IOException {
        FullHttpResponse response = new DefaultFullHttpResponse(httpVersion, HttpResponseStatus.OK, Unpooled.wrappedBuffer(byteFile.getContent()));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, byteFile.getContentType());
        // URLEncoder uses form encoding and turns a space into "+", which the filename* form would
        // show literally, so each "+" is replaced.
        String filename = URLEncoder.encode(byteFile.getName(), "UTF-8").replace("+", "%20");
        response.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, "attachment;filename*=UTF-8''" + filename);
        // The length comes from the ByteFile rather than from the wrapped array, so the two must
        // agree.
        HttpUtil.setContentLength(response, byteFile.length());
        handlerInterceptor.postHandle(new HttpResponseImpl(response));
        return response;
    }

}
