package com.lanrolor.surveyengine.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ipfilter.AbstractRemoteAddressFilter;

import java.net.InetSocketAddress;

/**
 * Rejects any connection whose remote IP is not a loopback address, so only processes on the same
 * device reach the pipeline.
 */
public class LoopbackRemoteAddressFilter extends AbstractRemoteAddressFilter<InetSocketAddress> {

    @Override
    protected boolean accept(ChannelHandlerContext ctx, InetSocketAddress remoteAddress) throws Exception {
        return remoteAddress.getAddress().isLoopbackAddress();
    }
}
