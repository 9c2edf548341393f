/*
 * Mutable holder that keeps one connection setup's outcome together: the TCP race result, the HTTP
 * race result, the IM server list and an error-code builder. Every field starts null and is only
 * set through its setter, with no validation or copying. Callers read back exactly the references
 * they stored.
 */
package com.dradario.network.entity;

import com.logan.code.ErrorCodeBuilder;

public class ConnectConfigEntity {
    private RaceTcpResultEntity racTcpResult;
    private RaceHttpResultEntity racHttpResult;
    private IMServerListEntity imServerList;
    private ErrorCodeBuilder errorCodeBuilder;

    public ErrorCodeBuilder getErrorCodeBuilder() {
        return errorCodeBuilder;
    }

    public IMServerListEntity getImServerList() {
        return imServerList;
    }

    public RaceHttpResultEntity getRacHttpResult() {
        return racHttpResult;
    }

    public RaceTcpResultEntity getRacTcpResult() {
        return racTcpResult;
    }

    public void setErrorCodeBuilder(ErrorCodeBuilder errorCodeBuilder) {
        this.errorCodeBuilder = errorCodeBuilder;
    }

    public void setImServerList(IMServerListEntity imServerList) {
        this.imServerList = imServerList;
    }

    public void setRacHttpResult(RaceHttpResultEntity racHttpResult) {
        this.racHttpResult = racHttpResult;
    }

    public void setRacTcpResult(RaceTcpResultEntity racTcpResult) {
        this.racTcpResult = racTcpResult;
    }

    @Override
    public String toString() {
        // Relies on each member's own toString and wraps every value in single quotes, so an unset
        // field prints as 'null' because string concatenation renders a null reference that way.
        return "ConnectConfigEntity{" +
                "racTcpResult='" + racTcpResult + '\'' +
                ", racHttpResult='" + racHttpResult + '\'' +
                ", imServerList='" + imServerList + '\'' +
                ", errorCodeBuilder='" + errorCodeBuilder + '\'' +
                '}';
    }
}
