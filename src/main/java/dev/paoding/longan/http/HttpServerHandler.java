/*
 * A handler shared by all channels hands each complete HTTP request to a worker pool, where
 * HttpFilter builds the response. It then sets the Connection header and, optionally, permissive
 * cross-origin headers before writing. Messages of any other kind pass to the next handler.
 */
package dev.paoding.longan.http;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import dev.paoding.longan.exception.SystemException;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class HttpServerHandler extends ChannelInboundHandlerAdapter {

    private final static Logger logger = LoggerFactory.getLogger(HttpServerHandler.class);

    private final ExecutorService executorService;

    public HttpServerHandler() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("service-thread-%d").build();
        // With a SynchronousQueue, a task never waits in a queue: it goes to an idle thread or
        // starts a new one, with no practical cap. A burst of 100 concurrent requests can
        // therefore occupy up to 100 threads, and threads beyond 32 end after 30 idle seconds.
        executorService = new ThreadPoolExecutor(32, Integer.MAX_VALUE,
                30L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                threadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Resource
    private HttpFilter httpFilter;

    @Value("${longan.http.cross-origin:false}")
    private Boolean enableCrossOrigin;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        if (FullHttpRequest.class.isAssignableFrom(msg.getClass())) {
            // Service work runs on the pool rather than the Netty event loop, so a slow call does
            // not hold up I/O on other channels; Netty hands a writeAndFlush from a pool thread
            // back to the channel's event loop.
            executorService.execute(() -> {
                try {
                    FullHttpRequest request = (FullHttpRequest) msg;
                    boolean keepAlive = HttpUtil.isKeepAlive(request);
                    FullHttpResponse response = httpFilter.doFilter(ctx.channel().id().asShortText(), request);

                    HttpHeaders httpHeaders = response.headers();
                    if (keepAlive) {
                        httpHeaders.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                    } else {
                        httpHeaders.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
                    }

                    if (enableCrossOrigin) {
                        httpHeaders.set("Access-Control-Allow-Origin", "*");
                        httpHeaders.set("Access-Control-Allow-Credentials", "true");
                        httpHeaders.set("Access-Control-Allow-Headers", "*");
                    }

                    ChannelFuture channelFuture = ctx.writeAndFlush(response);
                    if (!keepAlive) {
                        // Without keep-alive, the channel closes only after the write completes.
                        channelFuture.addListener(ChannelFutureListener.CLOSE);
                    }
                } catch (IOException e) {
                    // Thrown on the pool thread, outside the pipeline, so exceptionCaught never
                    // sees it and no response is written.
                    throw new SystemException(e.getMessage(), e);
                } finally {
                    // Releases the reference-counted request on every path, once the filter has
                    // finished with it.
                    ReferenceCountUtil.release(msg);
                }
            });
        } else {
            // Anything that is not a full request goes on untouched and is not released here.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("connection cause exception", cause);
        ctx.close();
    }
}
