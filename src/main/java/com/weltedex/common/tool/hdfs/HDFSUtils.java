/*
 * Wraps Hadoop FileSystem calls in a stateless shared instance. getFileSystem opens a connection
 * that the caller passes to the other methods and closes with closeFileSystem. File paths are
 * built as dir + "/" + fileName.
 */
package com.weltedex.common.tool.hdfs;

import com.weltedex.common.tool.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * Hadoop HDFS 文件工具 (hdfs://ip:port)
 */
public class HDFSUtils {

    private static final HDFSUtils instance = new HDFSUtils();

    public static HDFSUtils getInstance() {
        return instance;
    }

    /**
     * 新建一个 hdfs://ip:port 的文件系统连接 (不与其他调用者共用)，由 closeFileSystem 关闭
     */
    public FileSystem getFileSystem(String ip, int port) throws IOException {
        // Unlike FileSystem.get, newInstance bypasses Hadoop's shared cache, so closing this
        // connection leaves other users' connections open.
        return FileSystem.newInstance(URI.create("hdfs://" + ip + ":" + port), new Configuration());
    }

    /**
     * 上传文件到 targetDir/fileName，覆盖已有文件，目录不存在时创建
     */
    public boolean uploadFileToHDFS(FileSystem fs, InputStream in, String targetDir, String fileName) throws IOException {
        try (OutputStream out = fs.create(new Path(targetDir + "/" + fileName), true)) {
            // Passing false keeps both streams open here; try-with-resources closes out, and in
            // stays with the caller.
            IOUtils.copyBytes(in, out, 4096, false);
        }
        // Gives true whenever no exception is thrown; failures surface only as IOException.
        return true;
    }

    public boolean mkdirs(FileSystem fs, String dir) throws IOException {
        return fs.mkdirs(new Path(dir));
    }

    /**
     * 文件输入流，由调用者关闭
     */
    public InputStream readFileToInputStream(FileSystem fs, String dir, String fileName) throws IOException {
        return fs.open(new Path(dir + "/" + fileName));
    }

    /**
     * 只列一层的文件和子目录
     */
    public List<FileInfo> listFileAndDir(FileSystem fs, String dir) throws IOException {
        List<FileInfo> list = new ArrayList<>();
        for (FileStatus status : fs.listStatus(new Path(dir))) {
            FileInfo fileInfo = new FileInfo(status.getPath().getName(), status.getPath().toUri().getPath(), dir, status.isDirectory());
            fileInfo.setFileSize(String.valueOf(status.getLen()));
            list.add(fileInfo);
        }
        return list;
    }

    public void closeFileSystem(FileSystem fs) throws IOException {
        if (fs != null) {
            fs.close();
        }
    }
}
