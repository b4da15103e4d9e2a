/*
 * Drives LocalReadFileIgnite and LocalToFTPIgnite directly on the seeded local tree. The
 * incremental test chains a read, a copy and an index write. The copy's records move from its
 * cache into the record store, after which a second read of the same workflow lists only the file
 * added since.
 */
package com.weltedex.plugin.localfile;

import com.alibaba.fastjson.JSON;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;
import com.weltedex.TestCluster;
import com.weltedex.plugin.FileJobs;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the file jobs rest on, through LocalReadFileIgnite and LocalToFTPIgnite: packageSize,
 * the incremental filter on the record store (configs/config.properties), fileType "00000105" and a file that can't
 * be read.
 */
public class FileListRulesTest {

    @Test
    public void packageSizeSplitsTheListing() throws Exception {
        Map<String, Object> para = FileJobs.para("local", FileJobs.seed("local"));
        para.put("packageSize", 3);
        List<Integer> sizes = new ArrayList<>();
        for (List<String> listed : FileJobs.listed(FileJobs.run(new LocalReadFileIgnite(), para, null).getPluginCacheName())) {
            sizes.add(listed.size());
        }
        // Sorted because the cache gives the lists back in no fixed order; the listing at
        // packageSize 3 is asserted to come back as two lists of two.
        Collections.sort(sizes);
        assertEquals("[2, 2]", sizes.toString());
    }

    @Test
    public void incrementalRunLeavesOutRecordedFiles() throws Exception {
        String dir = FileJobs.seed("local");
        Map<String, Object> para = FileJobs.para("local", dir);
        para.put("incrementFlag", "1");
        // A fresh wfCode per run keeps records left by earlier runs from filtering this one.
        String wfCode = "wf_i8_" + System.nanoTime();
        WorkFlowParameter read = FileJobs.parameter(new LocalReadFileIgnite(), para, null);
        read.setWfCode(wfCode);
        new LocalReadFileIgnite().actionCall(read);
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listed(read.getPluginCacheName()).toString());

        // the copy's records of what it moved, kept in the record store as the workflow keeps them
        WorkFlowParameter copy = FileJobs.parameter(new LocalToFTPIgnite(), FileJobs.para("ftp", FileJobs.folder("ftp")), read.getPluginCacheName());
        copy.setWfCode(wfCode);
        new LocalToFTPIgnite().actionCall(copy);
        List<Map<String, Object>> records = new ArrayList<>();
        // The copy keeps its records in the cache named by its run id plus "_dg_file_increment";
        // one is expected per entry it moved, four in all.
        for (Cache.Entry<String, DBDataPackage> entry : TestCluster.client().<String, DBDataPackage>getOrCreateCache(copy.getWfRunId() + "_dg_file_increment")) {
            for (String row : entry.getValue().getListDataJson()) {
                records.add(JSON.parseObject(row));
            }
        }
        assertEquals(4, records.size());
        Map<String, String> store = FileFilterUtil.getProperties();
        CloudIndexClient client = new ElasticUtil().getICloudIndexClient(store);
        try {
            // The last argument makes the records searchable at once, so the next read already
            // sees them.
            client.bulkIndex(store.get("es_index"), store.get("dg_es_doctype"), records, true);
        } finally {
            client.close();
        }

        FileJobs.write("local", dir, Collections.singletonMap("d.txt", "new"));
        // New run id and cache name, so the second read fills a fresh cache instead of adding to
        // the first one's.
        read.setWfRunId(read.getWfRunId() + "_2");
        read.setPluginCacheName(read.getPluginCacheName() + "_2");
        new LocalReadFileIgnite().actionCall(read);
        // Every entry the copy recorded is left out; only the new d.txt is listed.
        assertEquals("[[d.txt]]", FileJobs.listed(read.getPluginCacheName()).toString());
    }

    @Test
    public void fileType00000105RunsOnTheNodeAtTheSourceIp() throws Exception {
        Map<String, Object> para = FileJobs.para("local", FileJobs.seed("local"));
        para.put("fileType", "00000105");
        WorkFlowParameter read = FileJobs.parameter(new LocalReadFileIgnite(), para, null);
        // A rungroup naming another loopback address; the read still lists the whole tree.
        read.getRequestMap().put("rungroup", "[\"127.0.0.2\"]");
        new LocalReadFileIgnite().actionCall(read);
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listed(read.getPluginCacheName()).toString());
    }

    @Test
    public void unreadableFileCountsAsError() throws Exception {
        String dir = FileJobs.seed("local");
        String listing = FileJobs.list(new LocalReadFileIgnite(), "local", dir);
        // b.txt is removed after it was listed, so the copy finds it gone.
        assertTrue(new File(dir, "b.txt").delete());
        WorkFlowParameter copy = FileJobs.run(new LocalToFTPIgnite(), FileJobs.para("ftp", FileJobs.folder("ftp")), listing);
        Map<String, Object> response = copy.getResponseMap();
        // One error, the other three entries copied, and status "0". The whole response is the
        // message, so a failure shows all its fields.
        assertEquals(response.toString(), "[1, 3, 0]", "[" + response.get("errorNum") + ", " + response.get("outPutDataNum") + ", " + response.get("status") + "]");
    }
}
