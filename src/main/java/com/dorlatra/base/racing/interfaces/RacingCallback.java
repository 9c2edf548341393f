package com.dorlatra.base.racing.interfaces;

import com.dorlatra.base.racing.models.BootErrorInfo;
import com.dorlatra.jimsdk.model.BootInfo;
import com.logan.code.ErrorCodeInfo;

import java.util.List;

/**
 * The result of a boot race, on the main thread: the boot info, or null with an error message and
 * the error code.
 */
public interface RacingCallback {
    void onResult(BootInfo bootInfo, List<BootErrorInfo> errors, String errorMessage, ErrorCodeInfo errorInfo);
}
