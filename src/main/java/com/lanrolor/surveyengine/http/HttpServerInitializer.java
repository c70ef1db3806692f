/*
 * Builds the Netty pipeline for each accepted connection of the local survey HTTP server. When the
 * engine is not simulating and the app is not debuggable, the loopback filter goes first, so
 * remote peers are dropped before any HTTP decoding. Requests are then decoded, aggregated into
 * whole messages and handed to HttpServerHandler, which gets the engine and base directory passed
 * in here.
 */
package com.lanrolor.surveyengine.http;

import android.content.pm.ApplicationInfo;

import com.lanrolor.surveyengine.SurveyEngine;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.File;

public class HttpServerInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * 16 MiB (1048576 × 16 = 16,777,216 bytes); the aggregator rejects any request body larger
     * than this.
     */
    private static final int MAX_CONTENT_LENGTH = 1048576 * 16;

    private static final String WEBSOCKET_PATH = "/websocket";

    private final File baseDir;
    private final SurveyEngine engine;

    public HttpServerInitializer(File baseDir, SurveyEngine engine) {
        this.baseDir = baseDir;
        this.engine = engine;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        if (!engine.isSimulate() && (engine.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            pipeline.addLast(new LoopbackRemoteAddressFilter());
        }
        pipeline.addLast(new HttpServerCodec()); // handles http requests
        pipeline.addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH)); // ensures that the entire request is sent
        pipeline.addLast(new ChunkedWriteHandler()); // allows writing chunked responses such as files
        pipeline.addLast(new HttpServerHandler(engine, baseDir));
    }
}
