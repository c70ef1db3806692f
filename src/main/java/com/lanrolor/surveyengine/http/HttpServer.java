package com.lanrolor.surveyengine.http;

import com.lanrolor.logging.FLog;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.utils.DeferredFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * The local HTTP server the survey page talks to, on one port for the life of an interview.
 */
public class HttpServer {

    private static final String TAG = HttpServer.class.getSimpleName();

    private final int port;
    private final SurveyEngine engine;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel channel;

    public HttpServer(int port, SurveyEngine engine) {
        this.port = port;
        this.engine = engine;
    }

    /**
     * Binds in the background; the promise is resolved once the port is bound and rejected with
     * the cause if binding fails.
     */
    public Promise<Void, Throwable, Void> start() {
        final Deferred<Void, Throwable, Void> deferred = DeferredFactory.createBackground();
        // One thread accepts connections; the worker group uses Netty's default thread count.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new HttpServerInitializer(engine.getBaseDir(), engine));
        ChannelFuture bind = b.bind(port);
        // Taken before binding completes, so close() has a channel even while the bind is pending.
        channel = bind.channel();
        bind.addListener(future -> {
            if (future.isSuccess()) {
                FLog.d(TAG, "Listening on port " + port);
                deferred.resolve(null);
            } else {
                FLog.e(TAG, future.cause());
                // Shuts both groups down so a failed bind leaves no event loop threads behind.
                close();
                deferred.reject(future.cause());
            }
        });
        return deferred.promise();
    }

    /**
     * Does not wait, since /quit calls it from the server's own event loop.
     */
    public void close() {
        // The null checks let close() run before start().
        if (channel != null) channel.close();
        if (bossGroup != null) bossGroup.shutdownGracefully();
        if (workerGroup != null) workerGroup.shutdownGracefully();
    }
}
