/*
 * Holds one listed file or folder for the local, FTP, SFTP, HDFS and SMB listing utilities, which
 * fill name, fileName, filePath, fileDir and dir through the four-argument constructor. Local
 * browsing also fills path, id, parentId, isParent, date, fileSize and fileFormat, and the HDFS
 * and SMB listings set fileSize.
 */
package com.weltedex.common.tool;

import java.io.Serializable;

/**
 * 文件信息
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filePath;
    private String fileName;
    private String fileDir;
    private boolean dir;
    private String name;
    private String path;
    private String id;
    private String parentId;
    private boolean isParent;
    private boolean nocheck;
    private String date;
    /**
     * Size in bytes, as decimal text.
     */
    private String fileSize;
    /**
     * Text after the last dot, e.g. "csv" for a.b.csv; empty for folders and for names without a
     * dot.
     */
    private String fileFormat;

    public FileInfo() {
    }

    /**
     * A listed entry: name (also the fileName), its full path, the folder it was listed in, and whether it is a folder.
     */
    public FileInfo(String name, String filePath, String fileDir, boolean dir) {
        this.name = name;
        this.fileName = name;
        this.filePath = filePath;
        this.fileDir = fileDir;
        this.dir = dir;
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

    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Named getIsParent, so bean-based serializers such as Jackson expose the property as
     * isParent.
     */
    public boolean getIsParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    public boolean getNocheck() {
        return nocheck;
    }

    public void setNocheck(boolean nocheck) {
        this.nocheck = nocheck;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }
}
