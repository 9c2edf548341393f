package com.dorlatra.base.racing.models;

/**
 * One error of a boot race, as listed to the racing callback.
 */
public class BootErrorInfo {
}
