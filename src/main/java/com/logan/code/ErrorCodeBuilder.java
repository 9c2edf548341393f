package com.logan.code;

/**
 * Builds an error code from module, sub-module and error type, e.g. "01" + "01" + "10". The first
 * error type set in a stage is kept, so the most specific cause survives the generic one its
 * caller adds afterwards; clearInitializationErrorType starts a new stage.
 */
public class ErrorCodeBuilder {
    private String module = "00";
    private String subModule = "00";
    private String errorType = "";

    public static ErrorCodeBuilder create() {
        return new ErrorCodeBuilder();
    }

    public synchronized ErrorCodeBuilder withModule(String module) {
        this.module = module;
        return this;
    }

    public synchronized ErrorCodeBuilder withInitializationSubModule(String subModule) {
        this.subModule = subModule;
        return this;
    }

    public synchronized ErrorCodeBuilder withInitializationErrorType(String errorType) {
        if (this.errorType.isEmpty() && errorType != null) {
            this.errorType = errorType;
        }
        return this;
    }

    public synchronized ErrorCodeBuilder clearInitializationErrorType() {
        errorType = "";
        return this;
    }

    public synchronized String getErrorTypeCode() {
        return errorType;
    }

    public synchronized String getSubModuleCode() {
        return subModule;
    }

    public synchronized String build() {
        return module + subModule + errorType;
    }

    public synchronized ErrorCodeInfo buildInfo() {
        return new ErrorCodeInfo(module, subModule, errorType, build());
    }

    @Override
    public String toString() {
        return build();
    }
}
