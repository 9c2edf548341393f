/*
 * Periodically refreshes remote configuration and user data, then reschedules itself on the
 * manager's executor. Each run requests the server config, parses it into a RaceHttpResultEntity,
 * saves it into the stored boot info and resets HttpEngine when the tenant code differs. If a
 * logged-in user with a non-empty UID exists, the same run also refreshes the text filter, fetches
 * role authority and group active configuration, and saves each result. The finally block always
 * attempts the next run, so the cycle continues after failures until the executor is shut down.
 */
package com.dorlatra.base.racing.enterprise;

import android.text.TextUtils;

import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.doo.lat.LatM;
import com.google.gson.reflect.TypeToken;
import com.dradario.network.entity.HttpDataEntity;
import com.dradario.network.entity.NetRaceEntity;
import com.dradario.network.entity.RaceHttpResultEntity;
import com.dorlatra.base.helper.TextFilter;
import com.dorlatra.base.http.api.GetConfigApi;
import com.dorlatra.base.http.api.GroupActiveConfigurationApi;
import com.dorlatra.base.http.api.UserRoleAuthorityApi;
import com.dorlatra.base.oss.UploadManager;
import com.dorlatra.base.utils.LiveDataBus;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.HttpListener;
import com.dorlatra.jimsdk.http.SimpleHttpCallback;
import com.dorlatra.jimsdk.http.core.HttpData;
import com.dorlatra.jimsdk.http.model.LoginModel;
import com.dorlatra.jimsdk.model.BootInfo;
import com.dorlatra.jimsdk.utils.LoggerUploadUtil;

import java.util.Objects;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The creator must set manager before the first run, because the finally block reads its executor;
 * urlEntity is copied into each parsed config.
 */
class EnterpriseRefreshTask implements Runnable {
    public NetRaceEntity urlEntity;
    public EnterpriseManager manager;

    @Override
    public void run() {
        try {


            // The config result arrives as raw text, so the "data" field is checked by hand to
            // choose between the string form and the nested-object form.
            HttpEngine.request(new GetConfigApi(), new SimpleHttpCallback<String>(new HttpListener<String>()) {
                @Override
                public void onSucceed(String result) {
                    try {

                        if (result != null) {
                            JSONObject json = new JSONObject(result);
                            String dataStr = json.optString("data","");

                            RaceHttpResultEntity data = null;
                            // The string branch is taken only when "data" is a JSON string that is
                            // non-empty and does not start with "{"; an object value or a string
                            // starting with "{" goes to direct Gson parsing.
                            if (!TextUtils.isEmpty(dataStr) && json.opt("data") instanceof String && !dataStr.startsWith("{")) {
                                //加密状态
                                HttpDataEntity<String> httpData = GsonUtils.fromJson(result, new TypeToken<HttpDataEntity<String>>() {
                                }.getType());
                                try {
                                    // The string payload is passed through LatM's dis before Gson
                                    // parses it; a failure here leaves data null, so nothing is
                                    // saved for this run.
                                    data = GsonUtils.fromJson(LatM.getInstance().dis(Utils.getApp(), httpData.getData()), RaceHttpResultEntity.class);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            } else {
                                data = ((HttpDataEntity<RaceHttpResultEntity>) GsonUtils.fromJson(result, new TypeToken<HttpDataEntity<RaceHttpResultEntity>>() {
                                }.getType())).getData();
                            }
                            // A null result, or data that failed to parse, skips every save below,
                            // and the previously stored boot info stays as it was.
                            if (data != null) {
                                data.setUrl(urlEntity.getUrl());
                                data.setUrlEntity(urlEntity);
                                SpManager.getInstance().setGroupMessageInterval(data.getGroupMessageInterval());
                                BootInfo bootInfo = SpManager.getInstance().getBootInfo();
                                boolean tenantChanged = false;
                                if (bootInfo.getConfigInfo() != null) {
                                    // Objects.equals treats two null tenant codes as equal, so a
                                    // config that still lacks a tenant code does not trigger a
                                    // reset.
                                    tenantChanged = !Objects.equals(bootInfo.getConfigInfo().getTenantCode(), data.getTenantCode());
                                } else {
                                    tenantChanged = true;
                                }
                                bootInfo.setConfigInfo(data);

                                // The updated boot info is saved even when nothing changed.
                                // HttpEngine.reset() runs only on a tenant change or on the first
                                // config.
                                SpManager.getInstance().saveBootInfo(bootInfo);
                                if (tenantChanged) {
                                    HttpEngine.reset();
                                }
                                // Runs after the boot info is saved, so the upload manager
                                // refreshes against the new config.
                                UploadManager.getInstance().refresh();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                }

            });
            // Without a stored login or a UID, only the config request above is made for this run.
            LoginModel userModel = SpManager.getInstance().getLoginModel();
            if (userModel != null) {
                if (!TextUtils.isEmpty(userModel.getUserUID())) {


                    TextFilter.refresh();
                    HttpEngine.request(new UserRoleAuthorityApi().setUserUid(userModel.getUserUID()), new SimpleHttpCallback<HttpData<UserRoleAuthorityApi.UserRoleAuthorityBean>>(new HttpListener<HttpData<UserRoleAuthorityApi.UserRoleAuthorityBean>>()) {
                        @Override
                        public void onSucceed(HttpData<UserRoleAuthorityApi.UserRoleAuthorityBean> result) {
                            if (result != null && result.getData() != null) {

                                // The saved authority is written before the two bus events fire,
                                // so their listeners read the new value.
                                SpManager.getInstance().saveUserRoleAuthority(result.getData());
                                //刷新文件
                                LiveDataBus.get().with("updateChatUpFile").setValue("");
                                LiveDataBus.get().with("showTeam").setValue("");

                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            if (e != null && e.getMessage() != null) {
                                LoggerUploadUtil.upload(e);
                            }
                        }
                    });


                    // Group active configuration is saved only when a non-null payload arrives; a
                    // failure leaves the stored value untouched.
                    HttpEngine.enqueue(new GroupActiveConfigurationApi(), new SimpleHttpCallback<HttpData<GroupActiveConfigurationApi.Result>>(new HttpListener<HttpData<GroupActiveConfigurationApi.Result>>()) {
                        @Override
                        public void onSucceed(HttpData<GroupActiveConfigurationApi.Result> result) {
                            if (result != null && result.getData() != null) {
                                SpManager.getInstance().saveGroupActiveConfiguration(result.getData());
                            }

                        }

                        @Override
                        public void onFail(Exception e) {

                        }
                    });
                }
            }
        } catch (Exception error) {
            // An exception here ends only this run; the finally block still schedules the next
            // one.
            error.printStackTrace();

        } finally {
            // reschedule after a random delay of 1 to 5 minutes
            if (!EnterpriseManager.getExecutor(manager).isShutdown()) {
                double random = Math.random();
                // Math.random() lies in [0, 1), so the delay spans from one minute up to just
                // under five; for example, 0.5 gives 0.5 × 4 × 60000 + 60000 = 180000 ms, three
                // minutes.
                long next = (long) (random * 4 * TimeConstants.MIN + TimeConstants.MIN);
                // Scheduling this same instance keeps manager and urlEntity for later runs, and
                // the future is stored on the manager so the pending run can be reached from
                // there.
                EnterpriseManager.setFuture(manager, EnterpriseManager.getExecutor(manager).schedule(this, next, TimeUnit.MILLISECONDS));
            }
        }
    }
}
