/*
 * Netty handler that answers each full HTTP request with one full response. A request for exactly
 * /surveyengine is redirected to /surveyengine/, and a path below it is mapped to a file under
 * baseDir that is read whole into the response. Any other path is passed, with its method, decoded
 * query parameters and body, to the engine's WebInterface, whose Result chooses between a file, a
 * text body or an empty reply. Every reply goes through the same send step, which sets
 * Content-Length and keeps or closes the connection as the request asked.
 */
package com.lanrolor.surveyengine.http;

import com.lanrolor.logging.FLog;
import com.lanrolor.surveyengine.SurveyEngine;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Serves the unzipped survey page under /surveyengine/ from baseDir and hands every other request
 * to the engine's WebInterface.
 */
public class HttpServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final String TAG = HttpServerHandler.class.getSimpleName();
    private static final String STATIC_PATH = "/surveyengine";

    private final SurveyEngine engine;
    private final File baseDir;

    public HttpServerHandler(SurveyEngine engine, File baseDir) {
        this.engine = engine;
        this.baseDir = baseDir;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        // The decoder splits off the query string, so path holds no '?' part and the parameters
        // are passed on already decoded.
        final QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        final String path = decoder.path();
        if (path.equals(STATIC_PATH)) {
            // Relative links in the page only resolve against the folder path.
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
            response.headers().set(HttpHeaderNames.LOCATION, STATIC_PATH + "/");
            send(ctx, request, response);
        } else if (path.startsWith(STATIC_PATH + "/")) {
            // Example: /surveyengine/js/app.js maps to baseDir/js/app.js. /surveyengine/ leaves an
            // empty name, which gives baseDir itself and therefore its index.html.
            File file = new File(baseDir, path.substring(STATIC_PATH.length() + 1));
            if (file.isDirectory())
                file = new File(file, "index.html");
            // A path that leaves baseDir, such as one with "..", is answered as absent.
            if (file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
                sendFile(ctx, request, HttpResponseStatus.OK, file);
            else
                send(ctx, request, HttpResponseStatus.NOT_FOUND, Unpooled.EMPTY_BUFFER, null);
        } else {
            // SimpleChannelInboundHandler releases the request, and its content buffer with it,
            // when channelRead0 returns, so receive has to read the body before it returns.
            WebInterface.Result result = engine.webInterface.receive(request.content(), request.method().name(), path, decoder.parameters());
            HttpResponseStatus status = HttpResponseStatus.valueOf(result.code);
            // A file in the result takes precedence over a body. If that file is missing, the
            // reply is a 404 whatever code the result carried.
            if (result.file != null) {
                sendFile(ctx, request, status, result.file);
            } else if (result.body != null) {
                // Only code 200 labels its body as JSON; any other code, such as an error message,
                // is sent as plain text.
                String contentType = result.code == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8";
                send(ctx, request, status, Unpooled.copiedBuffer(result.body, CharsetUtil.UTF_8), contentType);
            } else {
                send(ctx, request, status, Unpooled.EMPTY_BUFFER, null);
            }
        }
    }

    /**
     * Reads the whole file into the response; a missing file gives an empty 404.
     */
    private void sendFile(ChannelHandlerContext ctx, FullHttpRequest request, HttpResponseStatus status, File file) throws IOException {
        if (!file.isFile()) {
            send(ctx, request, HttpResponseStatus.NOT_FOUND, Unpooled.EMPTY_BUFFER, null);
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // The whole file is held in memory at once.
            byte[] bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
            String contentType = engine.getFileMimeType(file);
            send(ctx, request, status, Unpooled.wrappedBuffer(bytes), contentType != null ? contentType : "application/octet-stream");
        } finally {
            raf.close();
        }
    }

    private void send(ChannelHandlerContext ctx, FullHttpRequest request, HttpResponseStatus status, ByteBuf content, String contentType) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content);
        if (contentType != null)
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        send(ctx, request, response);
    }

    private void send(ChannelHandlerContext ctx, FullHttpRequest request, FullHttpResponse response) {
        // Content-Length must match the body so a keep-alive client can tell where this response
        // ends and the next one begins.
        HttpUtil.setContentLength(response, response.content().readableBytes());
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        HttpUtil.setKeepAlive(response, keepAlive);
        if (keepAlive) {
            ctx.writeAndFlush(response);
        } else {
            // Without keep-alive, the connection is closed only after the write completes, so the
            // response is not cut off.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The connection is dropped without sending an HTTP error reply.
        FLog.e(TAG, cause);
        ctx.close();
    }
}
