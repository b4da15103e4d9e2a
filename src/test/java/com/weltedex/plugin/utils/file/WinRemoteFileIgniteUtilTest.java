/*
 * Exercises WinRemoteFileIgniteUtil against the etl share on the samba test server. seed() creates
 * a fresh folder with a.csv and sub/b.txt; the tests then list it with and without a suffix
 * filter, copy a file within the share and read it back, check that a wrong password makes
 * readFile return null, and copy every listed entry to HDFS before listing and reading it there.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.TestCluster;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.IOUtils;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A folder of the share "etl" on the samba server (scripts/servers.sh) listed, read and written through
 * WinRemoteFileIgniteUtil and WinRemoteFileUtils; one of its files copied to HDFS through HDFSUtils.
 */
public class WinRemoteFileIgniteUtilTest {

    private final WinRemoteFileIgniteUtil util = new WinRemoteFileIgniteUtil(TestCluster.parameter("WinRemoteRead", "{}"));

    /** the share's settings (test-servers.properties) as a data source names them */
    static Map<String, String> source(String password) {
        Properties servers = ConfigHelper.loadProperties("test-servers.properties");
        Map<String, String> source = new HashMap<>();
        // The port goes into ip after a colon, since the map has no separate port key.
        source.put("ip", "127.0.0.1:" + servers.getProperty("SMB_PORT"));
        source.put("userName", servers.getProperty("TEST_USER"));
        source.put("password", password == null ? servers.getProperty("TEST_PASSWORD") : password);
        source.put("filepath", servers.getProperty("SMB_SHARE"));
        return source;
    }

    /** the share's client as the plugins get it */
    private WinRemoteFileUtils client(String password) throws Exception {
        return util.getWinRemoteClient(source(password), new HashMap(), "test");
    }

    /** a fresh folder "in" with a.csv and sub/b.txt */
    private String seed(WinRemoteFileUtils client) throws Exception {
        // nanoTime gives a fresh folder, and the trailing slash lets file and folder names be
        // appended directly.
        String dir = client.getBaseSharePath() + "t" + System.nanoTime() + "/in/";
        assertTrue(util.mkdirs(client, dir + "sub"));
        // The folder and the file name are passed separately.
        client.writeByteArrayToFile("a,b\n1,2\n".getBytes("UTF-8"), dir, "a.csv");
        client.writeByteArrayToFile("text".getBytes("UTF-8"), dir + "sub", "b.txt");
        return dir;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The true argument closes both streams after the copy.
        IOUtils.copyBytes(in, out, 4096, true);
        return out.toByteArray();
    }

    @Test
    public void shareFolderListedReadAndWritten() throws Exception {
        WinRemoteFileUtils client = client(null);
        String dir = seed(client);

        List<FileInfo> all = util.findFileAndDir(client, dir, null);
        // The listing goes into sub, so it also holds b.txt; names are sorted because the order is
        // not fixed.
        assertEquals("[a.csv, b.txt, sub]", all.stream().map(FileInfo::getFileName).sorted().collect(Collectors.toList()).toString());
        // Uppercase CSV still takes a.csv, so suffixes match regardless of case, and the folder
        // sub is kept.
        List<FileInfo> csv = util.findFileAndDirForJustTake(client, dir, new String[]{"CSV"});
        assertEquals("[a.csv, sub]", csv.stream().map(FileInfo::getFileName).sorted().collect(Collectors.toList()).toString());
        FileInfo b = all.stream().filter(f -> f.getFileName().equals("b.txt")).findFirst().get();
        // Gives the part of b.txt's folder after "in", here /sub/.
        assertEquals("/sub/", util.getFileDirStr("in", b.getFileDir()));

        String target = dir.replace("/in/", "/out/");
        // One client serves as both source and target; b.txt lands directly in the out folder, not
        // in a sub folder.
        assertTrue(util.writeFileToWinRemote(client, client, b, target));
        assertArrayEquals("text".getBytes("UTF-8"), read(util.readFile(client, target + "b.txt")));
        assertTrue(util.exists(client, target + "b.txt"));
    }

    @Test
    public void wrongPasswordReadsNull() throws Exception {
        // The folder is seeded with the right password, so only the login differs when reading.
        String dir = seed(client(null));
        assertNull(util.readFile(client("wrong"), dir + "a.csv"));
    }

    @Test
    public void shareFileCopiedToHdfs() throws Exception {
        WinRemoteFileUtils client = client(null);
        String dir = seed(client);
        HDFSUtils hdfs = HDFSUtils.getInstance();
        // Every copy goes through this HDFS file system, which the finally block closes.
        FileSystem fs = hdfs.getFileSystem("127.0.0.1", 9000);
        try {
            String target = "/t" + System.nanoTime();
            // Every listed entry is copied, the folder sub included.
            for (FileInfo file : util.findFileAndDir(client, dir, null)) {
                util.writeFileToHDFS(client, fs, file, target);
            }
            List<FileInfo> listed = hdfs.listFileAndDir(fs, target);
            // At the target a.csv, b.txt and sub stand side by side.
            assertEquals("[a.csv, b.txt, sub]", listed.stream().map(FileInfo::getName).sorted().collect(Collectors.toList()).toString());
            assertArrayEquals("a,b\n1,2\n".getBytes("UTF-8"), read(hdfs.readFileToInputStream(fs, target, "a.csv")));
        } finally {
            hdfs.closeFileSystem(fs);
        }
    }
}
