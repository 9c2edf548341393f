/*
 * Fetches system configuration from one server by POSTing to its getSystemConfig path, as one task
 * in a race. execute() normalises the endpoint URL stored in raceEntity, signs the request with a
 * millisecond timestamp and runs it with OkHttp. It then turns the JSON reply into a
 * RaceHttpResultEntity tagged with that URL and entity. Transport failures are reported through
 * updateConnectError with code "10" and parsing failures with code "11". Cancellation is
 * recognised by the same exception type and message checks as in RaceDNSTask, and cancel() reaches
 * the request through the call field.
 */
package com.dradario.network.race;

import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.doo.lat.LatM;
import com.google.gson.reflect.TypeToken;
import com.dradario.network.BuildConfig;
import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.HttpDataEntity;
import com.dradario.network.entity.NetRaceEntity;
import com.dradario.network.entity.RaceHttpResultEntity;
import com.dradario.network.exception.ConnectException;
import com.dradario.network.https.HttpsManager;
import com.dradario.network.race.base.BaseRaceTask;
import com.dradario.network.race.base.RaceFailure;
import com.dradario.network.util.Utils;
import com.logan.Logger;

import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 请求服务端 getSystemConfig 接口获取系统配置的 HTTP 竞速任务。
 * <p>
 * 响应中的 data 若为字符串则先解密再解析。
 */
public class RaceHttpTask extends BaseRaceTask<RaceHttpResultEntity> {
  public final String appId;
  public final NetRaceEntity raceEntity;
  /**
   * Assigned in execute() and read by cancel(). It stays null until the request has been built.
   */
  public Call call;

  public RaceHttpTask(String appId, NetRaceEntity raceEntity, int priority, ConnectErrorEntity error) {
    super(priority, error);
    this.appId = appId;
    this.raceEntity = raceEntity;
  }

  @Override
  public RaceHttpResultEntity execute() throws Exception {
    boolean isHttps = Utils.isHttpsNodeType(raceEntity.getNodeType());
    String httpServer = Utils.buildServerUrl(raceEntity.getUrl(), isHttps);
    // Writes the normalised URL back into raceEntity, so getTag() and the result's URL use it from
    // here on.
    raceEntity.setUrl(Utils.normalizeUrl(httpServer));
    String systemConfigUrl = raceEntity.getUrl() + "/biz/system/v2/getSystemConfig";
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.readTimeout(10 * 1000, TimeUnit.MILLISECONDS);
    builder.writeTimeout(10 * 1000, TimeUnit.MILLISECONDS);
    builder.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
    // A build-time switch that makes this client bypass any system proxy.
    if (BuildConfig.USE_NO_PROXY) {
      builder.proxy(Proxy.NO_PROXY);
    }
    HttpsManager.getInstance().applyOkHttpHttpsVerify(builder);
    OkHttpClient httpClient = builder.build();
    MediaType type = MediaType.parse("application/json;charset=utf-8");
    JSONObject object = new JSONObject();
    object.put("projectId", "");
    // Milliseconds here. The same value feeds both the signature and the timestamp header, so the
    // two agree.
    long ts = System.currentTimeMillis();
    String signature = LatM.getInstance().isv(com.blankj.utilcode.util.Utils.getApp(), "getSystemConfig", "system/v2/getSystemConfig", ts);
    // The body is always the JSON object {"projectId":""}.
    RequestBody body = RequestBody.create(String.valueOf(object), type);
    Request request = new Request.Builder()
            .addHeader("ZTID", raceEntity.getTraceId())
            .addHeader("timestamp", ts + "")
            .addHeader("signature", signature)
            .url(systemConfigUrl)
            .post(body)
            .build();
    Response response = null;
    String responseStr;
    RaceHttpResultEntity result;

    try {
      // Stored before the blocking execute() so cancel() on another thread can cancel it.
      call = httpClient.newCall(request);
      response = call.execute();
    } catch (InterruptedIOException e) {
      throw updateConnectError("10", String.format("HttpRace failed, call is canceled, url= %s", systemConfigUrl), false);
    } catch (Exception e) {
      if (e.getMessage() != null && (e.getMessage().contains("cancel") || e.getMessage().contains("Canceled") || e.getMessage().contains("Socket closed") || e.getMessage().contains("stream was reset"))) {
        throw updateConnectError("10", String.format("HttpRace failed, call is canceled, url= %s", systemConfigUrl), false);
      }
      throw updateConnectError("10", String.format("HttpRace failed, call is throw exception, url= %s, e= %s", systemConfigUrl, e));
    }
    if (!response.isSuccessful()) {
      response.close();
      throw updateConnectError("10", String.format("HttpRace failed, request failed, response= %s", response));
    }
    if (response.body() == null) {
      throw updateConnectError("10", String.format("HttpRace failed, body is null, response= %s", response));
    }
    responseStr = response.body().string();
    if (TextUtils.isEmpty(responseStr)) {
      throw updateConnectError("10", String.format("HttpRace failed, body is empty, response= %s", response));
    }
    try {
      JSONObject jsonObject = new JSONObject(responseStr);
      String data = jsonObject.optString("data", "");
      // Takes the structured branch when data is missing or empty, is not a JSON string, or is a
      // string starting with "{". For example, {"data":{...}} goes here while {"data":"abc"} goes
      // to the else branch.
      if (TextUtils.isEmpty(data) || !(jsonObject.opt("data") instanceof String) || data.startsWith("{")) {
        Type entityType = new TypeToken<HttpDataEntity<RaceHttpResultEntity>>(){}.getType();
        HttpDataEntity<RaceHttpResultEntity> entity = GsonUtils.fromJson(responseStr, entityType);
        // If the reply has no data field, getData() returns null and the setUrl call below throws.
        // That case ends in the code "11" parse failure.
        result= entity.getData();
        result.setUrl(raceEntity.getUrl());
        result.setUrlEntity(raceEntity);
      } else {
        Type entityType = new TypeToken<HttpDataEntity<String>>(){}.getType();
        HttpDataEntity<String> entity = GsonUtils.fromJson(responseStr, entityType);
        try {
          // The string data goes through LatM.dis with the application context, and the output
          // must itself be JSON for a RaceHttpResultEntity.
          String dec = LatM.getInstance().dis(com.blankj.utilcode.util.Utils.getApp(), entity.getData());
          result = GsonUtils.fromJson(dec, RaceHttpResultEntity.class);
          result.setUrl(raceEntity.getUrl());
          result.setUrlEntity(raceEntity);
        } catch (Exception e) {
          // Any failure in this step, including a null parse result, is reported here with code
          // "11".
          throw updateConnectError("11", String.format("HttpRace response decrypt failed, url= %s, e=%s", systemConfigUrl, e.getMessage()));
        }
      }
      // Logs the raw response string, not the parsed result.
      Logger.debug(TAG, String.format("HttpRace success, url= %s, result= %s", systemConfigUrl, responseStr));
    } catch (ConnectException e) {
      throw e;
    } catch (Exception e) {
      throw updateConnectError("11", String.format("HttpRace response parsed failed, url= %s, e=%s", systemConfigUrl, e.getMessage()));
    }
    return result;
  }

  @Override
  public void cancel() {
    // Does nothing when the call is already cancelled or has not been created yet.
    if (call != null && !call.isCanceled()) {
      call.cancel();
    }
  }

  @Override
  public List<RaceFailure> getFailureList() {
    // This task's failures go to the HTTP failure list of the shared error entity.
    return connectError.getHttpFailure();
  }

  @Override
  public int getPriority() {
    return priority;
  }

  @Override
  public String getTag() {
    // Returns the URL as normalised by execute(), or as given if execute() has not run yet.
    return raceEntity.getUrl();
  }
}
