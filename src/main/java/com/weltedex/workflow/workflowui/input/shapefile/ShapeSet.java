package com.weltedex.workflow.workflowui.input.shapefile;

import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.Map;

/**
 * shape文件输入插件配置 (filled by fastjson from pluginPara): isDir "true" reads the folder filePath, else filePath
 * is a comma list of files; fileFormat is the file suffix ("shp"); packageSize rows per cache package ("0" takes the default).
 */
public class ShapeSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> fileSourceMap;
    /**
     * Only the text "true" means a folder. Any other value makes filePath a comma list, e.g.
     * "/a/x.shp,/a/y.shp".
     */
    private String isDir;
    private String filePath;
    /**
     * The suffix is given without the dot, as "shp".
     */
    private String fileFormat;
    private String packageSize;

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

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }
}
