package com.weltedex.internalInterface.set;

import com.weltedex.internalInterface.Condition;
import com.weltedex.internalInterface.Header;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 内部查询接口参数: type "db" (sql on dataSource's JDBC keys) or "clouddb" (dataSource's ip, port,
 * es_cluster, es_index, es_doctype); one page of currentPage/pagerSize is selected
 */
public class InternalDBParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private Map<String, String> dataSource;

    private String sql;

    private List<Condition> conditionList;

    private List<Header> dataColumnList;

    private int currentPage;

    private int pagerSize;

    private String sortField;

    private String sortType;

    private String serviceId;

    private String serviceName;

    private String clientId;

    private String clientName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getDataSource() {
        return dataSource;
    }

    public void setDataSource(Map<String, String> dataSource) {
        this.dataSource = dataSource;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<Condition> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<Condition> conditionList) {
        this.conditionList = conditionList;
    }

    public List<Header> getDataColumnList() {
        return dataColumnList;
    }

    public void setDataColumnList(List<Header> dataColumnList) {
        this.dataColumnList = dataColumnList;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPagerSize() {
        return pagerSize;
    }

    public void setPagerSize(int pagerSize) {
        this.pagerSize = pagerSize;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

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
}
