/*
 * Collects what went wrong while connecting: an error-code builder with its module preset, plus
 * separate lists of RaceFailure entries for the OSS, HTTP, TCP and DNS stages. The lists are final
 * and start empty. Each getter hands out the live list, so callers record a failure by adding to
 * it directly.
 */
package com.dradario.network.entity;

import com.dradario.network.race.base.RaceFailure;
import com.logan.code.ErrorCodeBuilder;

import java.util.ArrayList;
import java.util.List;

public class ConnectErrorEntity {
    /**
     * Created once per entity with the module already set, so every ConnectErrorEntity carries its
     * own builder.
     */
    private final ErrorCodeBuilder errorCodeBuilder = ErrorCodeBuilder.create().withModule("01");
    private final List<RaceFailure> ossFailure = new ArrayList<>();
    private final List<RaceFailure> httpFailure = new ArrayList<>();
    private final List<RaceFailure> tcpFailure = new ArrayList<>();
    private final List<RaceFailure> dnsFailure = new ArrayList<>();

    public List<RaceFailure> getDnsFailure() {
        return dnsFailure;
    }

    public ErrorCodeBuilder getErrorCodeBuilder() {
        return errorCodeBuilder;
    }

    public List<RaceFailure> getHttpFailure() {
        return httpFailure;
    }

    public List<RaceFailure> getOssFailure() {
        return ossFailure;
    }

    public List<RaceFailure> getTcpFailure() {
        return tcpFailure;
    }

    @Override
    public String toString() {
        // Calls build() on every call and reports only list sizes; for example, two recorded TCP
        // failures print as tcpFailure=2.
        return "ConnectErrorEntity{" +
                "errorCode=" + errorCodeBuilder.build() +
                ", ossFailure=" + ossFailure.size() +
                ", httpFailure=" + httpFailure.size() +
                ", tcpFailure=" + tcpFailure.size() +
                ", dnsFailure=" + dnsFailure.size() +
                '}';
    }
}
