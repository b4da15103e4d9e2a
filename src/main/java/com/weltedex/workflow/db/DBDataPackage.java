/*
 * Holds one batch of table data: dataColumnList describes the columns, listDataJson holds the
 * rows, and a DBDataPackageEx may carry the source query details. Every field stays null
 * (packageSize 0) until set, and since the class is Serializable, every object it holds must be
 * serializable too for the package to be written out.
 */
package com.weltedex.workflow.db;

import java.io.Serializable;
import java.util.List;

/**
 * 数据包: column list and rows, each row one JSON text
 */
public class DBDataPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataColumn> dataColumnList;
    private List<String> listDataJson;
    /**
     * A separate count, not taken from listDataJson, so it can differ from that list's size unless
     * the caller keeps the two in step.
     */
    private int packageSize;
    private String type;
    /**
     * Null until set, like the other fields, so code reading the source details gets null back
     * rather than an empty object.
     */
    private DBDataPackageEx dbDataPackageEx;

    public List<DataColumn> getDataColumnList() {
        return dataColumnList;
    }

    public void setDataColumnList(List<DataColumn> dataColumnList) {
        this.dataColumnList = dataColumnList;
    }

    public List<String> getListDataJson() {
        return listDataJson;
    }

    public void setListDataJson(List<String> listDataJson) {
        this.listDataJson = listDataJson;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DBDataPackageEx getDbDataPackageEx() {
        return dbDataPackageEx;
    }

    public void setDbDataPackageEx(DBDataPackageEx dbDataPackageEx) {
        this.dbDataPackageEx = dbDataPackageEx;
    }
}
