package com.weltedex.plugin;

import com.alibaba.fastjson.JSON;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.weltedex.TestCluster;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.plugin.utils.file.CloudFileIgniteUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.plugin.utils.file.LinuxRemoteFileIgniteUtil;
import com.weltedex.plugin.utils.file.LocalFileIgniteUtil;
import com.weltedex.plugin.utils.file.WinRemoteFileIgniteUtil;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.cache.Cache;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.ignite.Ignite;

import static org.junit.Assert.assertEquals;

/**
 * Shared set-up of the file jobs: the test servers as file sources (kinds local, ftp, sftp, smb, hdfs, cloud), one
 * small tree (a.csv, b.txt, sub/c.txt) put into a fresh folder of a source, a read plugin's listing of it, a
 * transfer plugin run on that listing, and a folder's files read back.
 */
public final class FileJobs {

    /** the tree: relative path and content */
    public static final Map<String, String> TREE = new TreeMap<>();

    static {
        TREE.put("a.csv", "id,name\n1,a\n");
        TREE.put("b.txt", "text");
        TREE.put("sub/c.txt", "deep");
    }

    private FileJobs() {
    }

    /** a source's fileSourceMap with its DataSourceTool db_type (test-servers.properties); cloud also names the index keys of the "to cloud" plugins */
    public static Map<String, String> source(String kind) {
        // The properties are loaded again on every call.
        Properties servers = ConfigHelper.loadProperties("test-servers.properties");
        Map<String, String> map = new HashMap<>();
        map.put("ip", "127.0.0.1");
        map.put("userName", servers.getProperty("TEST_USER"));
        map.put("password", servers.getProperty("TEST_PASSWORD"));
        switch (kind) {
        case "ftp":
            map.put("port", servers.getProperty("FTP_PORT"));
            map.put("file_ftpmode", "1");
            map.put("db_type", "FTPFILE");
            break;
        case "sftp":
            map.put("port", servers.getProperty("SSH_PORT"));
            map.put("db_type", "linux_ssh");
            break;
        case "smb":
            // For SMB the port is carried in "ip" as "host:port".
            map.put("ip", "127.0.0.1:" + servers.getProperty("SMB_PORT"));
            map.put("filepath", servers.getProperty("SMB_SHARE"));
            map.put("db_type", "REMOTFILE");
            break;
        case "hdfs":
            map.put("port", servers.getProperty("HDFS_PORT"));
            map.put("db_type", "hadoop_hdfs");
            break;
        case "cloud":
            map.put("db_type", "BIGFILE");
            map.put("port", "19998");
            map.put("file_es_ip", "127.0.0.1");
            // The cloud plugins' index host port comes from the "port" config value.
            map.put("file_es_port", ConfigHelper.getValue("port"));
            map.put("file_es_cluster", ConfigHelper.getValue("es_cluster"));
            map.put("file_es_index", "i8_cloud_files");
            map.put("file_es_docType", "file");
            break;
        default:
            map.put("db_type", "LOCALFILE");
        }
        return map;
    }

    /** a fresh folder name of a source: an absolute path on local disk, else under the user's home, share or root */
    public static String folder(String kind) {
        // The nanoTime suffix keeps folders of different runs and tests apart. Names other than
        // local, hdfs and cloud stay relative, so they resolve under the login's home or the
        // share.
        String name = "i8_" + kind + System.nanoTime();
        switch (kind) {
        case "local":
            return new File("target/i8files/" + name).getAbsolutePath();
        case "hdfs":
        case "cloud":
            return "/" + name;
        default:
            return name;
        }
    }

    /** the tree put into a fresh folder of the source */
    public static String seed(String kind) throws Exception {
        String dir = folder(kind);
        write(kind, dir, TREE);
        return dir;
    }

    /** files (relative path and content) written into a folder of the source, from local disk */
    public static void write(String kind, String dir, Map<String, String> files) throws Exception {
        // Local writes go straight into dir. Other kinds first write the file to a fresh local
        // folder and then push it with LocalFileIgniteUtil.
        File local = new File(kind.equals("local") ? dir : folder("local"));
        for (Map.Entry<String, String> file : files.entrySet()) {
            File to = new File(local, file.getKey());
            // Needed for "sub/c.txt".
            to.getParentFile().mkdirs();
            Files.write(to.toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
            if (!kind.equals("local")) {
                FileInfo info = new FileInfo();
                info.setFilePath(to.getPath());
                info.setFileName(to.getName());
                info.setFileDir(to.getParent());
                // For "sub/c.txt" the target is dir + "/sub"; for "a.csv" the parent is null and
                // the target is dir itself.
                String parent = new File(file.getKey()).getParent();
                String target = parent == null ? dir : dir + "/" + parent;
                // One client is opened and closed for each file.
                withClient(kind, (util, client) -> {
                    LocalFileIgniteUtil from = new LocalFileIgniteUtil(null);
                    switch (kind) {
                    case "ftp":
                        // FTP, SFTP and SMB targets end in "/", HDFS and cloud targets do not. The
                        // SMB target is prefixed with the share's base path.
                        return from.writeFileToFTP(null, client, info, target + "/");
                    case "sftp":
                        return from.writeFileToLinuxRemote(null, client, info, target + "/");
                    case "smb":
                        return from.writeFileToWinRemote(null, client, info, ((WinRemoteFileUtils) client).getBaseSharePath() + target + "/");
                    case "hdfs":
                        return from.writeFileToHDFS(null, client, info, target);
                    default:
                        return from.writeFileToCloudFile(null, client, info, target);
                    }
                });
            }
        }
    }

    /** an empty folder made at a path of the source */
    public static void mkdir(String kind, String path) throws Exception {
        withClient(kind, (util, client) -> util.mkdirs(client, path));
    }

    /** every file under a folder of a source: relative path and content */
    public static Map<String, String> read(String kind, String dir) throws Exception {
        Map<String, String> files = new TreeMap<>();
        withClient(kind, (util, client) -> {
            if (kind.equals("hdfs")) {
                FileSystem fs = (FileSystem) client;
                // The recursive listing returns files only, at any depth.
                RemoteIterator<LocatedFileStatus> it = fs.listFiles(new Path(dir), true);
                while (it.hasNext()) {
                    Path path = it.next().getPath();
                    try (InputStream in = fs.open(path)) {
                        // The URI path drops the scheme and host. The dir and its slash are then
                        // cut off: "/i8_hdfs1/sub/c.txt" becomes "sub/c.txt".
                        files.put(path.toUri().getPath().substring(dir.length() + 1), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
                return true;
            }
            String path = kind.equals("smb") ? ((WinRemoteFileUtils) client).getBaseSharePath() + dir + "/" : dir;
            // The listing must include files in subfolders, or copy() would not return the whole
            // tree.
            for (FileInfo info : util.findFileAndDir(client, path, null)) {
                if (!info.isDir()) {
                    try (InputStream in = util.readFile(client, info.getFilePath())) {
                        // Backslashes from SMB paths are turned into "/", so the same cut works
                        // for every kind. With dir "i8_ftp1", ".../i8_ftp1/sub/c.txt" becomes
                        // "sub/c.txt".
                        String name = info.getFilePath().replace("\\", "/");
                        files.put(name.substring(name.indexOf(dir) + dir.length() + 1), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    // After each FTP stream read, the pending transfer must be completed before
                    // the next command on the same connection.
                    if (client instanceof FtpFileUtils) {
                        ((FtpFileUtils) client).completePendingCommand();
                    }
                }
            }
            return true;
        });
        return files;
    }

    /** a call with a source's file util and an open client, closed afterwards */
    interface ClientCall {
        /**
         * The boolean result is ignored by withClient.
         */
        boolean call(com.weltedex.plugin.utils.file.FileAbstractFactory util, Object client) throws Exception;
    }

    /**
     * Clients are closed in finally, except SMB, which is not closed here. HDFS passes a null
     * util, so HDFS calls may use only the client. Local passes a null client.
     */
    static void withClient(String kind, ClientCall call) throws Exception {
        Map<String, String> source = source(kind);
        switch (kind) {
        case "ftp": {
            FTPFileIgniteUtil util = new FTPFileIgniteUtil(null);
            FtpFileUtils client = util.getFtpClient(source, new HashMap(), "test");
            try {
                call.call(util, client);
            } finally {
                client.closeConnect();
            }
            break;
        }
        case "sftp": {
            LinuxRemoteFileIgniteUtil util = new LinuxRemoteFileIgniteUtil(null);
            Session session = util.getSSHSession(source, new HashMap(), "test");
            ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect(session);
            try {
                call.call(util, sftp);
            } finally {
                // The SFTP channel is closed before its session.
                sftp.disconnect();
                SSH2Utils.getInstance().colseJSchSession(session);
            }
            break;
        }
        case "smb": {
            WinRemoteFileIgniteUtil util = new WinRemoteFileIgniteUtil(null);
            call.call(util, util.getWinRemoteClient(source, new HashMap(), "test"));
            break;
        }
        case "hdfs": {
            FileSystem fs = HDFSUtils.getInstance().getFileSystem("127.0.0.1", Integer.parseInt(source.get("port")));
            try {
                call.call(null, fs);
            } finally {
                fs.close();
            }
            break;
        }
        case "cloud": {
            ICloudFsClient client = (ICloudFsClient) DataSourceTool.init().getDataSource(source);
            try {
                call.call(new CloudFileIgniteUtil(null), client);
            } finally {
                client.close();
            }
            break;
        }
        default:
            call.call(new LocalFileIgniteUtil(null), null);
        }
    }

    /** a plugin's settings: folder, fileSourceMap of the kind, no filter, no increment, fileType "0" */
    public static Map<String, Object> para(String kind, String dir) {
        // The defaults: no filter, no increment, fileType "0".
        Map<String, Object> para = new HashMap<>();
        para.put("filePath", dir);
        para.put("fileSourceMap", source(kind));
        para.put("filterType", "0");
        para.put("filterContent", "");
        para.put("incrementFlag", "0");
        para.put("fileType", "0");
        return para;
    }

    /** a plugin's parameter as the master fills it, with the cache of an upstream plugin as its input "in" when given */
    public static WorkFlowParameter parameter(BaseCall plugin, Map<String, Object> para, String inCache) throws Exception {
        TestCluster.client();
        // The settings reach the plugin as JSON text.
        WorkFlowParameter parameter = TestCluster.parameter(plugin.getClass().getSimpleName(), JSON.toJSONString(para));
        // An upstream cache is linked as input "in" in two places: the request map and the list of
        // input names.
        if (inCache != null) {
            Map<String, String> in = new HashMap<>();
            in.put("PluginCacheName", inCache);
            parameter.getRequestMap().put("in", in);
            parameter.getInValueList().add("in");
        }
        return parameter;
    }

    /** runs a plugin through actionCall */
    public static WorkFlowParameter run(BaseCall plugin, Map<String, Object> para, String inCache) throws Exception {
        return plugin.actionCall(parameter(plugin, para, inCache));
    }

    /** the files listed in a read plugin's cache, by package */
    public static List<List<String>> listed(String cacheName) throws Exception {
        Ignite ignite = TestCluster.client();
        List<List<String>> packages = new ArrayList<>();
        // A missing cache is created empty, so an empty listing shows up as [] and not as an
        // error. Names are sorted inside each package; the package order is the cache's own order.
        for (Cache.Entry<String, FileDataPackage> entry : ignite.<String, FileDataPackage>getOrCreateCache(cacheName)) {
            List<String> names = new ArrayList<>();
            for (FileInfo info : entry.getValue().getListFile()) {
                names.add(info.getFileName());
            }
            names.sort(null);
            packages.add(names);
        }
        return packages;
    }

    /** the files a read plugin lists at a source folder with a filter type and content (status checked) */
    public static List<List<String>> listing(BaseCall reader, String kind, String dir, String filterType, String filterContent) throws Exception {
        Map<String, Object> para = para(kind, dir);
        para.put("filterType", filterType);
        para.put("filterContent", filterContent);
        WorkFlowParameter read = run(reader, para, null);
        assertEquals("1", read.getResponseMap().get("status"));
        return listed(read.getPluginCacheName());
    }

    /** a read plugin's listing of the tree at a source, checked; returns its cache */
    public static String list(BaseCall reader, String kind, String dir) throws Exception {
        WorkFlowParameter read = run(reader, para(kind, dir), null);
        assertEquals("1", read.getResponseMap().get("status"));
        // One package holds the folder "sub" as its own entry, and c.txt by name only.
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", listed(read.getPluginCacheName()).toString());
        return read.getPluginCacheName();
    }

    /** a transfer plugin run on a listing into a fresh folder of the target, its 4 entries counted; returns the files found there */
    public static Map<String, String> copy(BaseCall transfer, String listing, String kind) throws Exception {
        String dir = folder(kind);
        WorkFlowParameter copy = run(transfer, para(kind, dir), listing);
        Map<String, Object> response = copy.getResponseMap();
        // The 4 entries are the three files plus "sub". The response text is used as the failure
        // message.
        assertEquals(response.toString(), "1 4 4", response.get("status") + " " + response.get("readNum") + " " + response.get("outPutDataNum"));
        return read(kind, dir);
    }
}
