package com.weltedex.common.tool.hdfs;

import java.io.InputStream;

import org.apache.hadoop.fs.FileSystem;

/**
 * PLACEHOLDER until issue 5 (Connection tools II) lands: only the members the local, FTP and SFTP file
 * utils call, so that they compile; each throws. Issue 5's HDFSUtils replaces this file.
 */
public class HDFSUtils {

    private static final HDFSUtils INSTANCE = new HDFSUtils();

    public static HDFSUtils getInstance() {
        return INSTANCE;
    }

    public boolean uploadFileToHDFS(FileSystem fs, InputStream in, String targetDir, String fileName) {
        throw new UnsupportedOperationException("HDFSUtils comes with issue 5");
    }

    public boolean mkdirs(FileSystem fs, String dir) {
        throw new UnsupportedOperationException("HDFSUtils comes with issue 5");
    }
}
