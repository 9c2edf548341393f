/*
 * Resolves a domain to a list of address strings by calling a resolve endpoint under baseUrl, as
 * one task in a race driven through BaseRaceTask. execute() builds a signed, time-stamped query
 * URL and passes it to resolveOverHttp (OkHttp) or resolveOverNetty (NettyHttpClient); useNetty
 * fixes the choice for the task's whole life. Both paths turn each failure into the result of
 * updateConnectError. They pass false as its third argument when the failure looks like a
 * cancellation. Both decode the body as a JSON string array that must hold at least one entry.
 * cancel() may run on another thread and shares cancelFlag plus the stored call or client with the
 * running request.
 */
package com.dradario.network.race;

import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.exception.ConnectException;
import com.dradario.network.https.HttpsManager;
import com.dradario.network.netty.CustomHttpResponse;
import com.dradario.network.netty.NettyHttpClient;
import com.dradario.network.netty.RequestCancelledException;
import com.dradario.network.race.base.BaseRaceTask;
import com.dradario.network.race.base.RaceFailure;
import com.dradario.network.util.DecoderUtil;

import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 通过 DNS 解析服务获取域名对应地址列表的竞速任务，可选用 OkHttp 或 Netty 发起请求。
 */
public class RaceDNSTask extends BaseRaceTask<String[]> {
  public final String userId;
  public final String accessKey;
  public final String secret;
  public final String baseUrl;
  public final String domain;
  public final boolean useNetty;
  /**
   * Set by cancel(). It is checked before an OkHttp call starts and handed to the NettyHttpClient
   * constructor, so the OkHttp path can still honour a cancel that arrived before its call object
   * existed.
   */
  public final AtomicBoolean cancelFlag = new AtomicBoolean(false);
  public NettyHttpClient nettyClient;
  /**
   * Written by resolveOverHttp and read by cancel(), possibly on another thread, hence volatile.
   */
  public volatile Call okHttpCall;

  public RaceDNSTask(String userId, String accessKey, String secret, String baseUrl, String domain, boolean useNetty, int priority, ConnectErrorEntity error) {
    super(priority, error);
    this.userId = userId;
    this.accessKey = accessKey;
    this.secret = secret;
    this.baseUrl = baseUrl;
    this.domain = domain;
    this.useNetty = useNetty;
  }

  @Override
  public String[] execute() throws Exception {
    // Timestamp in whole seconds, e.g. 5123 ms gives 5. The same ts goes into both the key input
    // and the ts query parameter.
    long ts = System.currentTimeMillis() / 1000;
    // Fields are joined with no separator in this fixed order, e.g. userId "u", secret "s", ts 5,
    // domain "d", accessKey "a" give "us5da". The secret is used only here and never appears in
    // the URL.
    String keySource = userId + secret + ts + domain + accessKey;
    String key = DecoderUtil.encrypt(keySource);

    // 拼接 URL
    String url = String.format("%s/resolve?name=%s&type=AAAA&uid=%s&ak=%s&key=%s&ts=%s&short=1", baseUrl, domain, userId, accessKey, key, ts);

    // cancel() reads the same useNetty flag to decide which handle to cancel.
    if (useNetty) {
      return resolveOverNetty(url);
    } else {
      return resolveOverHttp(url);
    }
  }

  /**
   * Builds a fresh OkHttpClient for each call, with 15 s connect and read timeouts and the HTTPS
   * verification applied by HttpsManager, then runs a blocking GET and decodes the body.
   */
  public final String[] resolveOverHttp(String url) throws Exception {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.readTimeout(15 * 1000, TimeUnit.MILLISECONDS);
    builder.connectTimeout(15 * 1000, TimeUnit.MILLISECONDS);
    HttpsManager.getInstance().applyOkHttpHttpsVerify(builder);
    OkHttpClient httpClient = builder.build();
    Response response = null;
    try {
      Request request = new Request.Builder().url(url).get().build();
      okHttpCall = httpClient.newCall(request);
      // cancel() may have run before okHttpCall was assigned, in which case it only set the flag.
      // Cancelling here makes execute() below throw at once and land in the cancellation handling.
      if (cancelFlag.get()) {
        okHttpCall.cancel();
      }
      response = okHttpCall.execute();
    } catch (InterruptedIOException e) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
    } catch (Exception e) {
      // Other exceptions count as cancellations only by their message text, e.g. an IOException
      // reading "Canceled" or "Socket closed". Anything else is a real failure, reported without
      // the false argument.
      if (e.getMessage() != null && (e.getMessage().contains("cancel") || e.getMessage().contains("Canceled") || e.getMessage().contains("Socket closed") || e.getMessage().contains("stream was reset"))) {
        throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
      }
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is throw exception, url= %s, domain= %s, useNetty= %s, e= %s", url, domain, useNetty, e));
    }
    // A status outside OkHttp's successful range closes the response before failing, and the
    // response itself goes into the error text.
    if (!response.isSuccessful()) {
      response.close();
      throw updateConnectError("00", String.format("RaceDNSTask failed, request failed, url= %s, domain= %s, useNetty= %s, response= %s", url, domain, useNetty, response));
    }
    if (response.body() == null) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, body is null, url= %s, domain= %s, useNetty= %s, response= %s", url, domain, useNetty, response));
    }
    String responseStr = response.body().string();
    if (TextUtils.isEmpty(responseStr)) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, body is empty, url= %s, domain= %s, useNetty= %s, response= %s", url, domain, useNetty, response));
    }
    String[] result;
    try {
      // The body must be a JSON array of strings, e.g. ["a","b"] yields two entries. An empty
      // array or a JSON null ends in the decode failure just below.
      result = GsonUtils.fromJson(responseStr, String[].class);
      if (result == null || result.length <= 0) {
        throw updateConnectError("00", String.format("RaceDNSTask failed, decode failed, url= %s, domain= %s, useNetty= %s, response= %s, result= %s", url, domain, useNetty, response, Arrays.toString(result)));
      }
    } catch (ConnectException e) {
      throw e;
    } catch (Exception e) {
      // Reached for malformed JSON or a body that is not a string array, such as a JSON object.
      throw updateConnectError("00", String.format("RaceDNSTask failed, decode failed, url= %s, domain= %s, useNetty= %s, e= %s, response= %s, responseStr= %s", url, domain, useNetty, e, response, responseStr));
    }
    return result;
  }

  /**
   * Sends the same GET through a NettyHttpClient, with 15000 for each of its three timeout
   * arguments. It splits the URL into host, port and path itself.
   */
  public final String[] resolveOverNetty(String url) throws Exception {
    int statusCode;
    String statusMessage;
    String responseStr;
    // 使用 Netty 进行GET请求
    try {
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      String host = uri.getHost();
      // An explicit port wins. Otherwise URI.getPort() returns -1 and the scheme decides, e.g.
      // https with no port gives 443 and http gives 80.
      int port = uri.getPort() > 0 ? uri.getPort() : "https".equals(scheme) ? 443 : 80;
      // Raw forms keep the query exactly as execute() built it, e.g. path "/resolve" and query
      // "name=d&type=AAAA..." become "/resolve?name=d&type=AAAA...".
      String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
      // Stored in the field before sending so cancel() can reach this client. The same cancelFlag
      // instance is passed in.
      nettyClient = new NettyHttpClient(15000, 15000, 15000, cancelFlag);
      nettyClient.setUseSsl("https".equals(scheme));
      
      CustomHttpResponse response = nettyClient.sendGetRequest(host, port, path);
      statusCode = response.getStatusCode();
      statusMessage = response.getStatusMessage();
      responseStr = response.getContent();
    } catch (RequestCancelledException e) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
    } catch (ClosedChannelException e) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
    } catch (InterruptedException e) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
    } catch (RejectedExecutionException e) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
    } catch (IllegalStateException e) {
      // Only this message counts as a cancellation. Any other IllegalStateException is reported as
      // a real failure here, because it is caught before the generic catch.
      if (e.getMessage() != null && e.getMessage().contains("executor not accepting a task")) {
        throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
      }
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is throw exception, url= %s, domain= %s, useNetty= %s, e= %s", url, domain, useNetty, e));
    } catch (Exception e) {
      if (e.getMessage() != null && (e.getMessage().contains("cancel") || e.getMessage().contains("Canceled"))) {
        throw updateConnectError("00", String.format("RaceDNSTask failed, call is canceled, url= %s, domain= %s, useNetty= %s", url, domain, useNetty), false);
      }
      throw updateConnectError("00", String.format("RaceDNSTask failed, call is throw exception, url= %s, domain= %s, useNetty= %s, e= %s", url, domain, useNetty, e));
    }

    // 检查响应状态
    if (statusCode < 200 || statusCode >= 300) {
      // Only 2xx passes, e.g. 204 continues while 301 or 404 fail here, with the body and status
      // message in the error.
      throw updateConnectError("00", String.format("RaceDNSTask failed, request failed, url= %s, domain= %s, useNetty= %s, response= %s, statusMessage= %s", url, domain, useNetty, responseStr, statusMessage));
    }
    
    // An empty body is still a failure even when the status is 2xx.
    if (TextUtils.isEmpty(responseStr)) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, body is null or empty, url= %s, domain= %s, useNetty= %s, response= %s", url, domain, useNetty, responseStr));
    }
    
    String[] result;
    try {
      // Decoded exactly as in resolveOverHttp: the result is either a non-empty JSON string array
      // or a failure.
      result = GsonUtils.fromJson(responseStr, String[].class);
      if (result == null || result.length <= 0) {
        throw updateConnectError("00", String.format("RaceDNSTask failed, decode failed, url= %s, domain= %s, useNetty= %s, response= %s, result= %s", url, domain, useNetty, responseStr, Arrays.toString(result)));
      }
    } catch (ConnectException e) {
      throw e;
    } catch (Exception e) {
      throw updateConnectError("00", String.format("RaceDNSTask failed, decode failed, url= %s, domain= %s, useNetty= %s, e= %s, response= %s", url, domain, useNetty, e, responseStr));
    }
    return result;
  }

  @Override
  public void cancel() {
    // Both branches set cancelFlag first so a request not yet started still sees the cancel. Only
    // the handle of the chosen transport is then cancelled.
    if (useNetty) {
      cancelFlag.set(true);
      // A local copy, so the null check and the cancel() call use the same reference even if
      // execute() assigns the field in between.
      NettyHttpClient client = nettyClient;
      if (client != null) {
        client.cancel();
      }
    } else {
      cancelFlag.set(true);
      // Skips a call that is already cancelled. If no call exists yet, resolveOverHttp relies on
      // the flag set above.
      if (okHttpCall != null && !okHttpCall.isCanceled()) {
        okHttpCall.cancel();
      }
    }
  }

  @Override
  public List<RaceFailure> getFailureList() {
    // This task's failures are collected in the error entity's getOssFailure() list, not in its
    // HTTP failure list.
    return connectError.getOssFailure();
  }

  @Override
  public int getPriority() {
    return priority;
  }

  @Override
  public String getTag() {
    // Identifies the task by transport and endpoint, e.g. useNetty true with baseUrl "B" gives
    // "netty-B".
    return (useNetty ? "netty" : "http") + "-" + baseUrl;
  }
}
