/*
 * Holds the settings of a file plugin on top of BaseSet: a path, a file source map, a filter type
 * and content, an increment flag, a package size and a file type.
 */
package com.weltedex.workflow.workflowui.file;

import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.Map;

/**
 * 文件插件配置
 */
public class FileSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filePath;
    /**
     * A map of its own, apart from the dataSourceMap inherited from BaseSet; the two are never
     * merged here.
     */
    private Map<String, String> fileSourceMap;
    /**
     * Both filter fields are free text, and nothing here ties a filterContent to a filterType.
     */
    private String filterType;
    private String filterContent;
    private String incrementFlag;
    /**
     * An int here, while CSVSet keeps its packageSize as a String; when the key is absent it is 0.
     */
    private int packageSize;
    private String fileType;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Map<String, String> getFileSourceMap() {
        return fileSourceMap;
    }

    public void setFileSourceMap(Map<String, String> fileSourceMap) {
        this.fileSourceMap = fileSourceMap;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterContent() {
        return filterContent;
    }

    public void setFilterContent(String filterContent) {
        this.filterContent = filterContent;
    }

    public String getIncrementFlag() {
        return incrementFlag;
    }

    public void setIncrementFlag(String incrementFlag) {
        this.incrementFlag = incrementFlag;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
