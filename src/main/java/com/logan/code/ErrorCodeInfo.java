/*
 * Immutable holder of an error code's module, sub-module and error-type parts together with the
 * full code; only the full code has a getter, and the parts appear only in toString.
 */
package com.logan.code;

/**
 * A built error code and its parts, as handed to the racing callback.
 */
public class ErrorCodeInfo {
    private final String module;
    private final String subModule;
    private final String errorType;
    private final String fullCode;

    public ErrorCodeInfo(String module, String subModule, String errorType, String fullCode) {
        this.module = module;
        this.subModule = subModule;
        this.errorType = errorType;
        // fullCode is not checked against the parts; ErrorCodeBuilder.buildInfo passes its own
        // concatenation of them.
        this.fullCode = fullCode;
    }

    public String getFullCode() {
        return fullCode;
    }

    @Override
    public String toString() {
        return "ErrorCodeInfo{module=" + module + ", subModule=" + subModule + ", errorType=" + errorType + ", fullCode=" + fullCode + '}';
    }
}
