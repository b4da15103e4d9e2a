/*
 * Carries one batch of files: the directory, the data source settings, the file type, the FileInfo
 * list and a node value, all plain fields left null until set. Because the class implements
 * Serializable, each FileInfo in listFile must be serializable too, or writing the package fails.
 */
package com.weltedex.workflow.file;

import com.weltedex.common.tool.FileInfo;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 文件数据包: the files of one package and the source they come from
 */
public class FileDataPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileDir;
    private Map<String, String> dataSourceMap;
    private String fileType;
    /**
     * Null until set rather than empty, so code looping over it needs a list to have been set
     * first.
     */
    private List<FileInfo> listFile;
    private String node;

    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    public Map<String, String> getDataSourceMap() {
        return dataSourceMap;
    }

    public void setDataSourceMap(Map<String, String> dataSourceMap) {
        this.dataSourceMap = dataSourceMap;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public List<FileInfo> getListFile() {
        return listFile;
    }

    public void setListFile(List<FileInfo> listFile) {
        this.listFile = listFile;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }
}
