/*
 * Holds what the boot race found; HttpEngine reads it back through SpManager. The config's URL is
 * the base of every business request.
 */
package com.dorlatra.jimsdk.model;

import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.RaceHttpResultEntity;

import java.util.List;

/**
 * What the boot race found: the IM server list, the system config of the winning HTTP server and
 * the winning TCP address with every active TCP address.
 */
public class BootInfo {
    /**
     * Typed Object and set only; toString is the only place it is read.
     */
    private Object ossInfo;
    private IMServerListEntity imServerListEntity;
    /**
     * HttpEngine fails every request at once while this or its URL is null.
     */
    private RaceHttpResultEntity configInfo;
    private String tcpAddress;
    /**
     * Kept apart from tcpAddress; nothing here checks that the chosen address is in this list.
     */
    private List<String> tcpList;

    public void setOssInfo(Object ossInfo) {
        this.ossInfo = ossInfo;
    }

    public IMServerListEntity getIMServerListEntity() {
        return imServerListEntity;
    }

    public void setIMServerListEntity(IMServerListEntity imServerListEntity) {
        this.imServerListEntity = imServerListEntity;
    }

    public RaceHttpResultEntity getConfigInfo() {
        return configInfo;
    }

    public void setConfigInfo(RaceHttpResultEntity configInfo) {
        this.configInfo = configInfo;
    }

    public String getTcpAddress() {
        return tcpAddress;
    }

    public void setTcpAddress(String tcpAddress) {
        this.tcpAddress = tcpAddress;
    }

    public List<String> getTcpList() {
        return tcpList;
    }

    public void setTcpList(List<String> tcpList) {
        this.tcpList = tcpList;
    }

    @Override
    public String toString() {
        // Includes every field, with each nested entity rendered by its own toString.
        return "BootInfo{ossInfo=" + ossInfo + ", configInfo=" + configInfo + ", tcpAddress=" + tcpAddress + ", tcpList=" + tcpList
                + ", imServerListEntity=" + imServerListEntity + '}';
    }
}
