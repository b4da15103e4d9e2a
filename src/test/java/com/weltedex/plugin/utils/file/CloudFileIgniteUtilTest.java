/*
 * Exercises CloudFileIgniteUtil against the cloud file store through the ICloudFsClient that
 * DataSourceTool builds from a BIGFILE source. It creates nested folders, saves two files, lists
 * them with and without a suffix filter, then copies one file to a sibling folder and reads it
 * back byte for byte.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.TestCluster;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.plugin.DataSourceTool;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.io.IOUtils;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A folder of the cloud file store (the stand-in in stubs/, under cloudfs.root) listed, read and written
 * through CloudFileIgniteUtil, with the big-file client that DataSourceTool opens.
 */
public class CloudFileIgniteUtilTest {

    @Test
    public void storeFolderListedReadAndWritten() throws Exception {
        Map<String, String> source = new HashMap<>();
        source.put("db_type", "BIGFILE");
        source.put("ip", "127.0.0.1");
        source.put("port", "19998");
        // db_type BIGFILE makes getDataSource return the cloud client, hence the cast.
        ICloudFsClient client = (ICloudFsClient) DataSourceTool.init().getDataSource(source);
        CloudFileIgniteUtil util = new CloudFileIgniteUtil(TestCluster.parameter("CloudReadFile", "{}"));
        // nanoTime makes a fresh folder, so files from earlier runs never show up in the listings.
        String dir = "/t" + System.nanoTime() + "/in";
        assertTrue(util.mkdirs(client, dir + "/sub/deep"));
        client.saveFileWithDir(new ByteArrayInputStream("a,b\n1,2\n".getBytes("UTF-8")), dir + "/a.csv");
        client.saveFileWithDir(new ByteArrayInputStream("text".getBytes("UTF-8")), dir + "/sub/b.txt");

        List<FileInfo> all = util.findFileAndDir(client, dir, null);
        // The listing goes into sub, so it also holds b.txt and the folder deep; names are sorted
        // because the order is not fixed.
        assertEquals("[a.csv, b.txt, deep, sub]", all.stream().map(FileInfo::getFileName).sorted().collect(Collectors.toList()).toString());
        List<FileInfo> csv = util.findFileAndDirForJustTake(client, dir, new String[]{"csv"});
        // The csv filter drops b.txt but keeps both folders.
        assertEquals("[a.csv, deep, sub]", csv.stream().map(FileInfo::getFileName).sorted().collect(Collectors.toList()).toString());
        assertTrue(util.exists(client, dir));

        FileInfo a = all.stream().filter(f -> f.getFileName().equals("a.csv")).findFirst().get();
        String target = dir.replace("/in", "/out");
        // One client serves as both source and target; the file keeps its name under the target
        // folder, as the read below expects.
        assertTrue(util.writeFileToCloudFile(client, client, a, target));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The true argument closes both streams after the copy.
        IOUtils.copyBytes(util.readFile(client, target + "/a.csv"), copy, 4096, true);
        assertArrayEquals("a,b\n1,2\n".getBytes("UTF-8"), copy.toByteArray());
        client.close();
    }
}
