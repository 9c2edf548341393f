package com.dorlatra.base.oss;

import com.dorlatra.base.utils.SpManager;
import com.dorlatra.jimsdk.model.BootInfo;

/**
 * Where files are uploaded: the upload path of the HTTP server in the saved boot info.
 */
public class UploadManager {
    private static final UploadManager INSTANCE = new UploadManager();
    private volatile String uploadUrl;

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        BootInfo bootInfo = SpManager.getInstance().getBootInfo();
        uploadUrl = bootInfo == null || bootInfo.getConfigInfo() == null ? null : bootInfo.getConfigInfo().getUrl() + "/biz/oss/v1/upload";
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
