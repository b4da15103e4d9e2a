/*
 * Holds the settings of the CSV input plugin on top of BaseSet. CSVIncrementSet extends it, so any
 * field added here reaches that configuration too.
 */
package com.weltedex.workflow.workflowui.input.csv;

import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * CSV文件输入插件配置 (filled by fastjson from pluginPara): filePath is a folder when isDir is "true", else a
 * comma list of files; rowIndex the 1-based header row; packageSize rows per cache package ("0" takes the default).
 */
public class CSVSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Separate from the inherited dataSourceMap; both are null when the JSON lacks them.
     */
    private Map<String, String> fileSourceMap;
    private String isDir;
    private String filePath;
    private String fileFormat;
    /**
     * rowIndex and packageSize are Strings, so the plugin must parse them, and a missing key
     * leaves null, not 0; rowIndex "2" puts the header on the second line.
     */
    private String rowIndex;
    private String packageSize;
    /**
     * Column equality looks only at name, type and format, so the labels in this list never affect
     * equals between columns.
     */
    private List<DataColumn> columnList;

    public Map<String, String> getFileSourceMap() {
        return fileSourceMap;
    }

    public void setFileSourceMap(Map<String, String> fileSourceMap) {
        this.fileSourceMap = fileSourceMap;
    }

    public String getIsDir() {
        return isDir;
    }

    public void setIsDir(String isDir) {
        this.isDir = isDir;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public String getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(String rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    public List<DataColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<DataColumn> columnList) {
        this.columnList = columnList;
    }
}
