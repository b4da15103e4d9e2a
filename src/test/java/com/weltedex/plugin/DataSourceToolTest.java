/*
 * Opens a connection of each db_type through DataSourceTool against the test servers named in
 * test-servers.properties and checks that each one works, then drives the index client through
 * indexing, update, upsert, save, count, search, aggregation and mapping calls against
 * Elasticsearch. Both tests build their request maps with source, which sets db_type, a local ip
 * and the shared test user before applying the caller's pairs, and open, which hands that map to
 * getDataSource. The test that opens a connection also closes it.
 */
package com.weltedex.plugin;

import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DataSourceTool opens a working connection to each test server (scripts/servers.sh) by db_type; the index
 * client it opens ("index") hands each call on to Elasticsearch.
 */
public class DataSourceToolTest {

    /**
     * A new tool is built for each test method, because JUnit creates a fresh test instance per
     * method.
     */
    private final DataSourceTool tool = DataSourceTool.init();

    /**
     * Supplies the user, password, ports and share name; a missing key gives null, and that null
     * goes into the map unchanged.
     */
    private final Properties servers = ConfigHelper.loadProperties("test-servers.properties");

    private Map<String, String> source(String type, String... keyValues) {
        Map<String, String> map = new HashMap<>();
        map.put("db_type", type);
        map.put("ip", "127.0.0.1");
        map.put("userName", servers.getProperty("TEST_USER"));
        map.put("password", servers.getProperty("TEST_PASSWORD"));
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Returns a plain Object, and each caller casts it to the client class it expects for that
     * db_type.
     */
    private Object open(String type, String... keyValues) throws Exception {
        return tool.getDataSource(source(type, keyValues));
    }

    @Test
    public void opensEachType() throws Exception {
        Properties jdbc = ConfigHelper.loadProperties("jdbc.properties");
        // MySQL takes its JDBC driver, url and credentials from jdbc.properties under the
        // db_-prefixed keys, not from ip and port.
        Connection conn = (Connection) open("MySQL", "db_drivename", jdbc.getProperty("jdbc.driverClassName"),
                "db_url", jdbc.getProperty("jdbc.url"), "db_username", jdbc.getProperty("jdbc.username"),
                "db_password", jdbc.getProperty("jdbc.password"));
        assertTrue(conn.isValid(5));
        // isClosed afterwards shows that the tool's own close path closed the Connection.
        tool.closeDataSource("MySQL", conn, null);
        assertTrue(conn.isClosed());

        // A working directory that starts with "/" shows that the login went through.
        FTPClient ftp = (FTPClient) open("FTPFILE", "port", servers.getProperty("FTP_PORT"));
        assertTrue(ftp.printWorkingDirectory().startsWith("/"));
        ftp.disconnect();

        Session ssh = (Session) open("linux_ssh", "port", servers.getProperty("SSH_PORT"));
        assertTrue(ssh.isConnected());
        ssh.disconnect();

        FileSystem hdfs = (FileSystem) open("hadoop_hdfs", "port", servers.getProperty("HDFS_PORT"));
        assertTrue(hdfs.getFileStatus(new Path("/")).isDirectory());
        hdfs.close();

        // The share carries its port inside ip as host:port, and filepath names the share; exists
        // on the base share path shows the share resolved.
        WinRemoteFileUtils smb = (WinRemoteFileUtils) open("REMOTFILE", "ip", "127.0.0.1:" + servers.getProperty("SMB_PORT"),
                "filepath", servers.getProperty("SMB_SHARE"));
        assertTrue(smb.exists(smb.getBaseSharePath()));

        for (String type : new String[]{"BIGFILE", "SMALLFILE"}) {
            // Both cloud types use port 19998, and mkDirs is expected to return the created path,
            // for example "/BIGFILE".
            ICloudFsClient cloud = (ICloudFsClient) open(type, "port", "19998");
            assertEquals("/" + type, cloud.mkDirs("/" + type));
            cloud.close();
        }

        // LOCALFILE and a blank type both yield null instead of throwing.
        assertNull(open("LOCALFILE"));
        assertNull(open(" "));
    }

    @Test
    public void indexClientHandsOnToElasticsearch() throws Exception {
        CloudIndexClient client = (CloudIndexClient) open("index", "db_ip", "127.0.0.1", "db_port", "9300",
                "es_cluster", ConfigHelper.getValue("es_cluster"));
        // The nanoTime suffix gives each run a new index, so the document counts below start from
        // zero.
        String index = "ds" + System.nanoTime();
        List<Map<String, Object>> docs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> doc = new HashMap<>();
            doc.put("_index_id", "id" + i);
            doc.put("n", i);
            docs.add(doc);
        }
        // The result maps each list position to its outcome, so three documents give keys 0 to 2.
        assertEquals("{0=true, 1=true, 2=true}", client.bulkIndex(index, "t", docs, true).toString());
        // Confirms that bulkIndex leaves _index_id in the caller's map.
        assertEquals("id1", docs.get(0).get("_index_id"));
        Map<String, Object> update = new HashMap<>();
        update.put("_index_id", "id1");
        update.put("flag", "1");
        List<Map<String, Object>> updates = new ArrayList<>();
        updates.add(update);
        assertEquals("{0=true}", client.bulkUpdate(index, "t", updates, true).toString());
        // The same map is reused with id4, which does not exist yet, so the upsert creates a
        // fourth document that carries flag 1.
        update.put("_index_id", "id4");
        client.bulkUpsert(index, "t", updates, true);
        Map<String, Object> saved = new HashMap<>();
        saved.put("n", 5);
        client.saveDoc(index, "t", "id5", saved, true);

        // Five documents: id1 to id3, the upserted id4 and the saved id5.
        assertEquals(5, client.getDocCount(index, "t"));
        // flag 1 is on id1 through the update and on id4 through the upsert, which gives 2.
        assertEquals(2, client.getDocCount(index, "t", QueryBuilders.boolQuery().must(QueryBuilders.termQuery("flag", "1"))));
        SortBuilder[] byUid = {SortBuilders.fieldSort("_uid").order(SortOrder.DESC)};
        // Sorted by _uid descending, the first two hits are id5 and id4; they print as {n=5} and
        // {flag=1}, so _index_id is not kept in the stored source.
        assertEquals("[{n=5}, {flag=1}]", client.searchByQuery(index, "t", QueryBuilders.matchAllQuery(), 0, 2, byUid).toString());
        assertEquals(5, client.searchByQuery(index, "t", QueryBuilders.boolQuery(), byUid).size());
        // With a null query, the max of n is taken over all five documents and comes from id5.
        Max max = (Max) client.aggregate(index, "t", null, new AggregationBuilder[]{AggregationBuilders.max("max").field("n")}).get("max");
        assertEquals(5.0, max.getValue(), 0);
        // The integer values of n were mapped dynamically as long.
        assertEquals("long", ((Map) ((Map) client.getManager().getMapping(index, "t").get("properties")).get("n")).get("type"));
        client.close();
        // A second close must not throw.
        client.close();
    }
}
