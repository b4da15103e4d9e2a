package com.weltedex.workflow.workflowui.output.excel;

import com.weltedex.workflow.db.DataColumn;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Excel文件输出插件配置 (filled by fastjson from pluginPara): workbooks go to the folder filePath of
 * fileSourceMap as fileName (".xls" when it names no type), one sheet sheetName ("Sheet1" when null) with
 * the columns of columnList; isKill "0" keeps the input packages in their cache.
 */
public class ExcelInsertSet implements Serializable {

    /**
     * Unlike the other settings, this class does not extend BaseSet, so it carries none of
     * BaseSet's properties.
     */
    private static final long serialVersionUID = 1L;

    private Map<String, String> fileSourceMap;
    private String filePath;
    /**
     * Example: fileName "out" is written as "out.xls", while "out.xlsx" keeps its own type.
     */
    private String fileName;
    private String sheetName;
    private List<DataColumn> columnList;
    /**
     * A text flag. Only "0" is described as keeping the input packages, and a missing key leaves
     * null.
     */
    private String isKill;

    public Map<String, String> getFileSourceMap() {
        return fileSourceMap;
    }

    public void setFileSourceMap(Map<String, String> fileSourceMap) {
        this.fileSourceMap = fileSourceMap;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<DataColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<DataColumn> columnList) {
        this.columnList = columnList;
    }

    public String getIsKill() {
        return isKill;
    }

    public void setIsKill(String isKill) {
        this.isKill = isKill;
    }
}
