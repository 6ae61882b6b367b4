/*
 * Starts a Netty HTTP server on the configured port. start returns once the port is bound and
 * leaves the event loops running; if the bind fails, it shuts them down and rethrows. The same
 * HttpServerHandler instance goes into every connection's pipeline.
 */
package dev.paoding.longan.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Netty server on longan.http.port; each connection decodes HTTP, aggregates whole requests of up
 * to 64 MB and hands them to HttpServerHandler.
 */
@Component
public class HttpServer {

    private final static Logger logger = LoggerFactory.getLogger(HttpServer.class);

    /**
     * 64 × 1024 × 1024 bytes; the aggregator refuses larger requests, so they never reach the
     * handler.
     */
    private final static int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

    @Resource
    private HttpServerHandler httpServerHandler;

    @Value("${longan.http.port:8080}")
    private int port;

    public void start() throws InterruptedException {
        // The single-thread group accepts connections; the second group, with its default thread
        // count, does all connection I/O.
        ServerBootstrap serverBootstrap = new ServerBootstrap()
                .group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // The order matters: the codec decodes bytes into HTTP parts, the
                        // aggregator joins them into a FullHttpRequest, and only then does the
                        // handler run.
                        channel.pipeline().addLast(new HttpServerCodec(),
                                new HttpObjectAggregator(MAX_CONTENT_LENGTH),
                                httpServerHandler);
                    }
                });
        try {
            // sync blocks until the bind finishes and throws its failure, such as a port already
            // in use.
            serverBootstrap.bind(port).sync();
        } catch (Exception e) {
            // Otherwise the event loops keep the JVM running with nothing listening.
            serverBootstrap.config().group().shutdownGracefully();
            serverBootstrap.config().childGroup().shutdownGracefully();
            throw e;
        }
        logger.info("http server started on port " + port);
    }
}
