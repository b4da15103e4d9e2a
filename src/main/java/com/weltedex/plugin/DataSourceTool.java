/*
 * Builds a live client for one kind of data source from a map of string settings, and later closes
 * the JDBC connections among them. getDataSource reads the "db_type" entry and passes the whole
 * map to one private builder per kind: JDBC connection, search index client, big- or small-file
 * cloud client, Windows remote file helper, FTP client, SSH session or HDFS file system. Each
 * builder reads its own keys from that map. Most builders catch failures and return null, so
 * callers must check the result. closeDataSource takes the same type key and the returned object,
 * and acts only on the JDBC types.
 */
package com.weltedex.plugin;

import com.weltedex.common.tool.dbtool.DSUtils;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.common.utils.StringUtils;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.FsClientFactory;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.tscloud.sdk.cloudfs.bigfile.BigFileConfig;
import com.tscloud.sdk.cloudfs.smallfile.SmallFileConfig;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;
import com.tscloud.sdk.cloudindexdb.CloudIndexClientConfig;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.hadoop.fs.FileSystem;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceTool implements Serializable{
    private Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Shared instance, created lazily by init and reused by every later call.
     */
    private static DataSourceTool instance;

    /**
     * Synchronized, so two threads making the first call at the same time still end up with one
     * instance.
     */
    public static synchronized DataSourceTool init(){
        if(instance == null){
            instance = new DataSourceTool();
        }
        return instance;
    }

    /**
     * 根据不同类型获取数据源
     *
     * @param map
     * @return
     */
    public Object getDataSource(Map<String, String> map) throws Exception {
        Object object = null;
        // The blank check also keeps a null key out of the switch, where switching on a null
        // String would throw a NullPointerException.
        String key = map.get("db_type");
        if (StringUtils.isBlank(key)) {
            log.error("type of dataSource must be not null");
            return null;
        }
        // Matching is exact and case-sensitive, so "mysql" or "ORACLE" match no case; like
        // "LOCALFILE", they leave object null and the method returns null.
        switch (key) {
            case "MySQL": //mysql
                object = getDBConn(map);
                break;
            case "DB2": //DB2
                object = getDBConn(map);
                break;
            case "Oracle": //Oracle
                object = getDBConn(map);
                break;
            case "cloud": //Cloud
                object = getDBConn(map);
                break;
            case "index": //Index
                object = getIndexClient(map);
                break;
            case "BIGFILE"://BIGFILE
                object = getBigCloudFsClient(map);
                break;
            case "SMALLFILE"://SMALLFILE
                object = getSmallCloudFsClient(map);
                break;
            case "REMOTFILE"://WinRemoteFileUtils
                object = getWinRemoteFileUtils(map);
                break;
            case "FTPFILE"://FTP
                object = getFTPClient(map);
                break;
            case "sqlserver"://SQLSERVER
                object = getDBConn(map);
                break;
            case "linux_ssh"://linux_ssh
                object = getLINUXFILEConn(map);
                break;
            case "hadoop_hdfs"://HDFS
                object = getHDFSConn(map);
                break;
            case "LOCALFILE"://这里没有获取连接的动作,所以不需要多做处理
                break;
        }
        return object;
    }

    /**
     * 根据不同的类型，关闭数据源
     *
     * @param key 类型
     * @param obj 数据源
     * @param ds  配置
     */
    public void closeDataSource(String key, Object obj, Map<String, String> ds) {
        // A null or blank key does nothing. If obj is not a Connection, the cast throws a
        // ClassCastException, which the catch below logs instead of passing on.
        if (StringUtils.isNotBlank(key)) {
            try {
                // The JDBC keys (MySQL, DB2, Oracle, cloud and sqlserver) are closed here; every
                // other key only logs a message.
                switch (key) {
                    case "MySQL":
                        closeConn((Connection) obj);
                        break;
                    case "DB2":
                    case "Oracle":
                    case "cloud":
                    case "sqlserver":
                        closeConn((Connection) obj);
                        break;
                    default:
                        log.info("key:[" + key + "]数据源不存在!");
                        break;
                }
            } catch (Exception e) {
                log.error("关闭数据源失败！", e);
            }
        }
    }

    /**
     * 创建连接
     * @param map
     * @return
     */
    private Connection getDBConn(Map<String, String> map) {
        // Exceptions from DSUtils.getConn are not caught here, so they reach the caller of
        // getDataSource, which declares throws Exception.
        String driveName = map.get("db_drivename");
        String url = map.get("db_url");
        String userName = map.get("db_username");
        String passWord = map.get("db_password");
        return DSUtils.getConn(driveName, url, userName, passWord);
    }

    /**
     * 获取Index Client
     *
     * @param config
     * @return
     */
    private CloudIndexClient getIndexClient(Map<String, String> config) {
        CloudIndexClient client = null;
        try {
            CloudIndexClientConfig newConfig = new CloudIndexClientConfig();
            newConfig.setClusterName(config.get("es_cluster"));
            newConfig.setTransportSniff(true);
            // A missing or non-numeric "db_port" throws NumberFormatException, and an unresolvable
            // "db_ip" throws UnknownHostException; both are caught below and leave client null.
            InetSocketTransportAddress address = new InetSocketTransportAddress(
                    InetAddress.getByName(config.get("db_ip")), Integer.valueOf(config.get("db_port")));
            // Only one address is put in the host list.
            List<InetSocketTransportAddress> list = new ArrayList<>();
            list.add(address);
            newConfig.setHosts(list);
            client = new CloudIndexClient(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return client;
    }
    /**
     * 获取getWinRemoteFileUtils
     * @param config
     * @return
     */
    private WinRemoteFileUtils getWinRemoteFileUtils(Map<String, String> config){
        WinRemoteFileUtils client = null;
        try {
            // Arguments are passed by position from the "ip", "userName", "password" and
            // "filepath" keys.
            client = new WinRemoteFileUtils(config.get("ip"), config.get("userName"), config.get("password"), config.get("filepath"));
        } catch (Exception e) {
            log.error("获取getWinRemoteFileUtils失败！", e);
        }
        return client;
    }

    /**
     * 获取getLINUXFILEConn
     * @param config
     * @return
     */
    private Session getLINUXFILEConn(Map<String, String> config){
        Session sshSession = null;
        try {
            // A missing "port" makes Integer.valueOf throw, so the catch logs the error and the
            // method returns a null session.
            sshSession = SSH2Utils.getInstance().getJSchSession(config.get("ip"),Integer.valueOf(config.get("port")),config.get("userName"), config.get("password"));
        } catch (Exception e) {
            log.error("获取getLINUXFILEConn失败！", e);
        }
        return sshSession;
    }
    /**
     * 获取getHDFSConn
     * @param config
     * @return
     */
    private FileSystem getHDFSConn(Map<String, String> config){
        FileSystem fileSystem = null;
        try {
            // As with SSH, a missing or non-numeric "port" ends in a logged error and a null file
            // system.
            fileSystem = HDFSUtils.getInstance().getFileSystem(config.get("ip"),Integer.valueOf(config.get("port")));
        } catch (Exception e) {
            log.error("获取getHDFSConn失败！", e);
        }
        return fileSystem;
    }

    /**
     * 获取 Small CloudFs Client
     *
     * @param config
     * @return
     */
    private ICloudFsClient getSmallCloudFsClient(Map<String, String> config) {
        ICloudFsClient client = null;
        try {
            SmallFileConfig smallFileConfig = new SmallFileConfig();
            // SmallFileConfig optionalConfigs 可选配置参数
            smallFileConfig.setUseEs(true);
            smallFileConfig.setEsHosts(config.get("file_es_ip") + ":" + config.get("file_es_port"));
            smallFileConfig.setEsClusterName(config.get("file_es_cluster"));
            smallFileConfig.setEsIndex(config.get("file_es_index"));
            smallFileConfig.setEsDocType(config.get("file_es_docType"));
            // Replica and shard counts are fixed at 3 and are not read from the map.
            smallFileConfig.setReplicasNumber(3);
            smallFileConfig.setShardsNumber(3);
            // The small-file config takes "ip:port" through setNsip, while the big-file builder
            // passes the same keys through setHost.
            smallFileConfig.setNsip(config.get("ip") + ":" + config.get("port"));
            // 小文件客户端类型
            client = FsClientFactory.getClient(5);
            client.setConfig(smallFileConfig);
        } catch (Exception e) {
            log.error("获取getCloudFsClient 失败！", e);
        }
        return client;
    }

    /**
     * 获取 Big CloudFs Client
     * @param config
     * @return
     */
    private ICloudFsClient getBigCloudFsClient(Map<String, String> config) {
        ICloudFsClient client = null;
        try {
            BigFileConfig bigFileConfig = new BigFileConfig();
            // BigFileConfig optionalConfigs 可选配置参数
            bigFileConfig.setUseEs(true);
            bigFileConfig.setEsHosts(config.get("file_es_ip") + ":" + config.get("file_es_port"));
            bigFileConfig.setEsClusterName(config.get("file_es_cluster"));
            bigFileConfig.setEsIndex(config.get("file_es_index"));
            bigFileConfig.setEsDocType(config.get("file_es_docType"));
            bigFileConfig.setReplicasNumber(3);
            bigFileConfig.setShardsNumber(3);
            bigFileConfig.setHost(config.get("ip") + ":" + config.get("port"));
            // 大文件客户端类型
            client = FsClientFactory.getClient(3);
            client.setConfig(bigFileConfig);
        } catch (Exception e) {
            log.error("获取getCloudFsClient 失败！", e);
        }
        return client;
    }

    private FTPClient getFTPClient(Map<String, String> config){
        // The client is created outside the try, so this method returns a non-null FTPClient even
        // when connect or login throws; callers need isConnected() rather than a null check to see
        // whether a session exists.
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.setControlEncoding("UTF-8"); // 中文支持
            // The default port must be set before connect(host), because that overload connects on
            // the default port.
            ftpClient.setDefaultPort(Integer.valueOf(config.get("port")));
            ftpClient.connect(config.get("ip"));
            ftpClient.login(config.get("userName"), config.get("password"));
            // The reply code of the login decides below whether the connection is kept.
            int reply = ftpClient.getReplyCode();
            // The reply was read before the OPTS command because sendCommand replaces the last
            // reply code; reading it afterwards would test the OPTS reply, not the login reply.
            String LOCAL_CHARSET = "GBK";
            // A 2xx reply to "OPTS UTF8 ON" switches the control encoding to UTF-8; any other
            // reply keeps GBK.
            if (FTPReply.isPositiveCompletion(ftpClient.sendCommand("OPTS UTF8", "ON"))) {
                LOCAL_CHARSET = "UTF-8";
            }
            ftpClient.setControlEncoding(LOCAL_CHARSET);
            // 120000 ms, which is two minutes, is the timeout for reads on data connections.
            ftpClient.setDataTimeout(120000);
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                log.error("FTP服务器拒绝连接");
            }
            // In passive mode the client opens each data connection to the server, instead of the
            // server connecting back to the client.
            ftpClient.enterLocalPassiveMode();
        } catch (Exception e) {
            log.error("获取FTP连接失败", e);
        }
        return ftpClient;
    }

    /**
     * All five JDBC type keys in closeDataSource end here, and the work is left to DSUtils.
     */
    private void closeConn(Connection conn) {
        DSUtils.closeConn(conn);
    }
}
