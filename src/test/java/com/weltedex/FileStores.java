package com.weltedex;

import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.jcraft.jsch.ChannelSftp;
import com.alibaba.fastjson.JSON;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.hadoop.fs.FileSystem;

/**
 * The file stores of the test servers as a plugin's fileSourceMap names them (FTP, SFTP, the Windows share,
 * HDFS and the cloud file store), with a fresh folder on each and files put into it through their clients; the
 * record store of files read.
 */
public final class FileStores {

    /** db_type of each store */
    public static final String[] TYPES = {"FTPFILE", "linux_ssh", "REMOTFILE", "hadoop_hdfs", "BIGFILE"};

    private FileStores() {
    }

    /** fileSourceMap of the store of this db_type (test-servers.properties) */
    public static Map<String, String> source(String type) {
        // Reloaded on every call. A missing property key stores null in the map, not an empty
        // value.
        Properties servers = ConfigHelper.loadProperties("test-servers.properties");
        Map<String, String> map = new HashMap<>();
        map.put("db_type", type);
        // Every store is reached on the local host. For REMOTFILE, ip is then replaced with
        // host:port.
        map.put("ip", "127.0.0.1");
        map.put("userName", servers.getProperty("TEST_USER"));
        map.put("password", servers.getProperty("TEST_PASSWORD"));
        if ("FTPFILE".equals(type)) {
            map.put("port", servers.getProperty("FTP_PORT"));
        } else if ("linux_ssh".equals(type)) {
            map.put("port", servers.getProperty("SSH_PORT"));
        } else if ("REMOTFILE".equals(type)) {
            map.put("ip", "127.0.0.1:" + servers.getProperty("SMB_PORT"));
            map.put("filepath", servers.getProperty("SMB_SHARE"));
        } else if ("hadoop_hdfs".equals(type)) {
            map.put("port", servers.getProperty("HDFS_PORT"));
        }
        return map;
    }

    /** A new folder on the store, as the plugins name it (FTP and SFTP: under the test user's home). */
    public static String folder(Map<String, String> source) throws Exception {
        // nanoTime gives a new name per call, so tests do not see each other's files.
        String dir = "/i9t" + System.nanoTime();
        Object client = DataSourceTool.init().getDataSource(source);
        if (client instanceof FTPClient) {
            FTPClient ftp = (FTPClient) client;
            // FTP and SFTP resolve the name under the login's working directory, e.g. "/home/u" +
            // "/i9t123". The other stores get the bare name, and nothing is created for them here.
            dir = ftp.printWorkingDirectory() + dir;
            ftp.makeDirectory(dir);
            // logout ends the session before disconnect closes the socket.
            ftp.logout();
            ftp.disconnect();
        } else if (client instanceof Session) {
            ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect((Session) client);
            dir = sftp.pwd() + dir;
            sftp.mkdir(dir);
            ((Session) client).disconnect();
        }
        return dir;
    }

    /**
     * Records the files a read of the workflow step has read in FileFilterUtil's record store (db.type=index,
     * etl records), as the workflow keeps them after an incremental read.
     */
    public static void recordRead(WorkFlowParameter step, List<String> paths) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String path : paths) {
            // The name is the text after the last '/', so a path without '/' gives the whole path.
            // The two times are read separately and may differ by a millisecond.
            FileFilterUtil.putList(rows, step.getWfCode(), step.getWfRunId(), step.getActivitiNodeId(), step.getPluginName(),
                    path, path.substring(path.lastIndexOf('/') + 1), "", System.currentTimeMillis(), System.currentTimeMillis());
        }
        List<Map<String, Object>> records = new ArrayList<>();
        for (String row : rows) {
            // putList yields rows as JSON text, and bulkIndex takes them as maps.
            records.add(JSON.parseObject(row));
        }
        Map<String, String> store = FileFilterUtil.getProperties();
        CloudIndexClient client = new ElasticUtil().getICloudIndexClient(store);
        try {
            client.bulkIndex(store.get("es_index"), store.get("etl_es_doctype"), records, true);
        } finally {
            // Closed even when the bulk index throws.
            client.close();
        }
    }

    /** Puts the file into a folder of the store. */
    public static void put(Map<String, String> source, String dir, String name, byte[] data) throws Exception {
        // Any client not matched below is cast to ICloudFsClient, so another type throws
        // ClassCastException.
        Object client = DataSourceTool.init().getDataSource(source);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        if (client instanceof FTPClient) {
            FTPClient ftp = (FTPClient) client;
            // Binary mode stops FTP from rewriting line endings in the bytes.
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftp.storeFile(dir + "/" + name, in);
            ftp.logout();
            ftp.disconnect();
        } else if (client instanceof Session) {
            SSH2Utils.getInstance().upload(dir, in, SSH2Utils.getInstance().getFtpConnect((Session) client), name);
            ((Session) client).disconnect();
        } else if (client instanceof WinRemoteFileUtils) {
            WinRemoteFileUtils share = (WinRemoteFileUtils) client;
            // The target is the share's base path plus dir. This branch writes the array, not the
            // stream.
            share.writeByteArrayToFile(data, share.getBaseSharePath() + dir, name);
        } else if (client instanceof FileSystem) {
            HDFSUtils.getInstance().uploadFileToHDFS((FileSystem) client, in, dir, name);
            HDFSUtils.getInstance().closeFileSystem((FileSystem) client);
        } else {
            ((ICloudFsClient) client).saveFileWithDir(in, dir + "/" + name);
        }
    }
}
