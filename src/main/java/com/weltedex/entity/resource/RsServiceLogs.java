/*
 * Serializable bean of one service call log: which service and which client made the call, the
 * call's parameter text, start and end dates, the duration and status as Strings, and the log
 * text.
 */
package com.weltedex.entity.resource;

import java.io.Serializable;
import java.util.Date;

/**
 * 服务调用日志
 */
public class RsServiceLogs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The four service and client fields match the fields of the same names in
     * InternalDBParameter.
     */
    private String serviceId;
    private String serviceName;
    private String clientId;
    private String clientName;
    private String parameter;
    /**
     * startDate and endDate are stored as given, and the getters return the same mutable Date
     * objects, not copies.
     */
    private Date startDate;
    private Date endDate;
    /**
     * duration is a String set by the caller, and nothing here derives it from startDate and
     * endDate, so the three are kept in step only by whoever sets them.
     */
    private String duration;
    /**
     * status is free text, and the code here checks none of its values.
     */
    private String status;
    private String log;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
