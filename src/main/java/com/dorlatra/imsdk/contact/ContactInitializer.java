package com.dorlatra.imsdk.contact;

import com.dorlatra.base.http.api.ContactGroupApi;
import com.dorlatra.jimsdk.db.DbManager;
import com.dorlatra.jimsdk.db.entity.GroupEntity;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.HttpListener;
import com.dorlatra.jimsdk.http.SimpleHttpCallback;
import com.dorlatra.jimsdk.http.core.HttpData;
import com.logan.Logger;

import java.util.List;

/**
 * Brings the signed-in user's contact data from the server into the local database.
 */
public class ContactInitializer {
    private static final String TAG = "ContactInitializer";

    /** Fetches the user's contact groups and stores them in place of the ones kept. */
    public static void syncGroups(String uid) {
        HttpEngine.request(new ContactGroupApi().setUserUid(uid), new SimpleHttpCallback<HttpData<List<GroupEntity>>>(new HttpListener<>()) {
            @Override
            public void onSucceed(HttpData<List<GroupEntity>> result) {
                if (result.getData() != null) {
                    DbManager.getInstance().getGroupDao().replaceAll(result.getData());
                }
            }

            @Override
            public void onFail(Exception e) {
                Logger.warn(TAG, "syncGroups failed: " + e);
            }
        });
    }
}
