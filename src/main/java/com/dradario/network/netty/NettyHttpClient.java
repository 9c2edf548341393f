/*
 * Sends one HTTP GET per call over a new single-thread Netty event loop and blocks the calling
 * thread until a response, a failure or a cancellation. The last pipeline handler completes a
 * CompletableFuture, which sendGetRequest polls every 50 ms while also checking the shared cancel
 * flag. cancel() sets that flag and closes the current channel. Each call overwrites the group and
 * channel fields, so one instance serves one request at a time.
 */
package com.dradario.network.netty;

import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

/**
 * A one-shot HTTP GET over Netty. The caller's cancel flag, or cancel(), ends a request that is
 * still waiting.
 */
public class NettyHttpClient {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int writeTimeoutMs;
    /**
     * Shared with the caller, so setting it anywhere ends the wait. It is never reset here, so
     * once it is true every later sendGetRequest throws at once.
     */
    private final AtomicBoolean cancelFlag;
    /**
     * Read only when sendGetRequest starts, so set it before the call.
     */
    private boolean useSsl;
    private volatile EventLoopGroup group;
    /**
     * Volatile so that cancel() on another thread sees the channel of the request in progress.
     */
    private volatile Channel channel;

    public NettyHttpClient(int connectTimeoutMs, int readTimeoutMs, int writeTimeoutMs, AtomicBoolean cancelFlag) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.writeTimeoutMs = writeTimeoutMs;
        this.cancelFlag = cancelFlag;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public CustomHttpResponse sendGetRequest(String host, int port, String path) throws Exception {
        if (cancelFlag.get()) {
            throw new RequestCancelledException("request cancelled before start");
        }
        CompletableFuture<CustomHttpResponse> result = new CompletableFuture<>();
        // Built per request. The HTTPS identification algorithm makes the handshake check that the
        // certificate matches host.
        SslContext ssl = useSsl ? SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS").build() : null;
        group = new NioEventLoopGroup(1);
        try {
            Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMs)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            if (ssl != null) {
                                // Given host and port, the TLS handler can send and check the host
                                // name. It is added first, so every later handler reads decrypted
                                // bytes.
                                ch.pipeline().addLast(ssl.newHandler(ch.alloc(), host, port));
                            }
                            // Timeouts reach exceptionCaught as exceptions. The aggregator joins
                            // the response into one FullHttpResponse of at most 1 << 20 = 1048576
                            // bytes; a larger body is reported as an error instead of reaching
                            // channelRead0.
                            ch.pipeline().addLast(new ReadTimeoutHandler(readTimeoutMs, TimeUnit.MILLISECONDS),
                                    new WriteTimeoutHandler(writeTimeoutMs, TimeUnit.MILLISECONDS),
                                    new HttpClientCodec(), new HttpObjectAggregator(1 << 20),
                                    new SimpleChannelInboundHandler<FullHttpResponse>() {
                                        @Override
                                        protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) {
                                            result.complete(new CustomHttpResponse(response.status().code(),
                                                    response.status().reasonPhrase(), response.content().toString(StandardCharsets.UTF_8)));
                                            // Closing here also fires channelInactive, but its
                                            // exceptional completion has no effect because the
                                            // future is already done.
                                            ctx.close();
                                        }

                                        @Override
                                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                            result.completeExceptionally(cause);
                                            ctx.close();
                                        }

                                        @Override
                                        public void channelInactive(ChannelHandlerContext ctx) {
                                            // Covers a peer that closes before sending a response.
                                            // If the response already arrived,
                                            // completeExceptionally changes nothing.
                                            result.completeExceptionally(new ClosedChannelException());
                                        }
                                    });
                        }
                    });
            ChannelFuture connect = bootstrap.connect(host, port);
            // Stored before the connect finishes, so cancel() can close the channel while it is
            // still connecting.
            channel = connect.channel();
            connect.addListener(future -> {
                if (!future.isSuccess()) {
                    result.completeExceptionally(future.cause());
                    return;
                }
                DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, path);
                request.headers().set(HttpHeaderNames.HOST, host + ":" + port);
                request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
                connect.channel().writeAndFlush(request);
            });
            // Waiting in 50 ms slices means a flag set by the caller, even without cancel(), ends
            // the wait within about 50 ms. There is no overall deadline here; only the connect,
            // read and write timeouts end a stalled request, through the future.
            while (true) {
                if (cancelFlag.get()) {
                    throw new RequestCancelledException("request cancelled");
                }
                try {
                    return result.get(50, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    // poll the cancel flag again
                } catch (ExecutionException e) {
                    // Unwraps the pipeline's cause so callers see, for example, a
                    // ReadTimeoutException or ClosedChannelException directly; an Error stays
                    // wrapped.
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw e;
                }
            }
        } finally {
            // Runs on every exit, including cancellation. A zero quiet period and zero timeout
            // stop the event loop thread without delay.
            group.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Callable from any thread. The waiting call then throws either RequestCancelledException or
     * the close error, whichever it sees first.
     */
    public void cancel() {
        cancelFlag.set(true);
        Channel current = channel;
        if (current != null) {
            current.close();
        }
    }
}
