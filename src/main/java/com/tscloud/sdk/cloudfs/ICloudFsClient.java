package com.tscloud.sdk.cloudfs;

import java.io.InputStream;

/**
 * PLACEHOLDER until issue 5 (Connection tools II) lands: only the members the local, FTP and SFTP file
 * utils call, so that they compile. Issue 5's cloud file store stand-in (stubs/) replaces this file.
 */
public interface ICloudFsClient {

    boolean exist(String path) throws Exception;

    void deleteFile(String path) throws Exception;

    void saveFileWithDir(InputStream in, String path) throws Exception;

    boolean mkDirs(String path) throws Exception;
}
