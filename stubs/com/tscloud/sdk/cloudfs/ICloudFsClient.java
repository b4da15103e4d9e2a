/*
 * Stand-in for the TSCloud cloud file store SDK (not served by any registry): the client of the store.
 * Paths are store paths such as /dir/a.txt.
 */
package com.tscloud.sdk.cloudfs;

import com.tscloud.sdk.cloudfs.bigfile.BigFileConfig;
import com.tscloud.sdk.cloudfs.smallfile.SmallFileConfig;
import com.tscloud.sdk.cloudindexdb.exception.InitException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ICloudFsClient {

    void setConfig(BigFileConfig config) throws InitException;

    void setConfig(SmallFileConfig config) throws InitException;

    /** the files and folders directly in dir; empty when dir does not exist */
    List<CloudFile> listFileAndDir(String dir) throws IOException;

    InputStream getInputStream(String path) throws IOException;

    /** creates dir and its parents; returns the folder's id */
    String mkDirs(String dir) throws IOException;

    boolean exist(String path);

    boolean deleteFile(String path);

    /** saves in as path, creating its folders */
    void saveFileWithDir(InputStream in, String path) throws IOException;

    void saveFile(InputStream in, String fileName, String dir) throws IOException;

    /** copies the store's file remotePath to the local file localPath */
    void fetchFile(String remotePath, String localPath) throws IOException;

    void close();
}
