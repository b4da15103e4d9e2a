/*
 * Exercises FTPFileIgniteUtil against the FTP test server, using two clients opened from the same
 * settings. A local file is uploaded to a fresh folder, a subfolder is created, the folder is
 * listed with and without a suffix filter, and the file is copied from one client's folder to the
 * other's and then downloaded and compared. A second test checks that a wrong password throws.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.TestCluster;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A folder on the vsftpd test server (scripts/servers.sh) listed, a file read and one uploaded through
 * FTPFileIgniteUtil (FtpFileUtils underneath), in passive mode.
 */
public class FTPFileIgniteUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FTPFileIgniteUtil util = new FTPFileIgniteUtil(TestCluster.parameter("FtpReadFileIgnite", "{}"));

    /**
     * Builds a server source from test-servers.properties; a null password falls back to the
     * configured one, and port names a property key, not a number, which lets the SSH test reuse
     * this with SSH_PORT.
     */
    static Map<String, String> source(String password, String port) {
        Properties servers = ConfigHelper.loadProperties("test-servers.properties");
        Map<String, String> map = new HashMap<>();
        map.put("userName", servers.getProperty("TEST_USER"));
        map.put("password", password == null ? servers.getProperty("TEST_PASSWORD") : password);
        map.put("ip", "127.0.0.1");
        map.put("port", servers.getProperty(port));
        map.put("file_ftpmode", "1");
        return map;
    }

    @Test
    public void listsReadsAndUploads() throws Exception {
        Map clients = new HashMap();
        FtpFileUtils in = util.getFtpClient(source(null, "FTP_PORT"), clients, "in");
        FtpFileUtils out = util.getFtpClient(source(null, "FTP_PORT"), clients, "out");
        try {
            // relative to the test user's home folder
            String dir = "ftp" + System.nanoTime();
            File local = tmp.newFile("a.csv");
            Files.write(local.toPath(), "id,name\n1,a\n".getBytes(StandardCharsets.UTF_8));
            FileInfo localInfo = new FileInfo();
            localInfo.setFilePath(local.getPath());
            localInfo.setFileName("a.csv");
            // The upload from disk takes no source client and creates dir/in, which the checks
            // below rely on.
            assertTrue(new LocalFileIgniteUtil(null).writeFileToFTP(null, in, localInfo, dir + "/in"));
            assertFalse(util.exists(in, dir + "/in/sub"));
            // A trailing slash on the path is accepted.
            assertTrue(util.mkdirs(in, dir + "/in/sub/"));
            assertTrue(util.exists(in, dir + "/in/sub"));

            List<FileInfo> list = util.findFileAndDir(in, dir + "/in", null);
            // dir/in holds a.csv and the empty folder sub.
            assertEquals(2, list.size());
            // The listing order is not fixed, so take whichever entry is not the folder.
            FileInfo csv = list.get(list.get(0).isDir() ? 1 : 0);
            assertEquals("a.csv", csv.getName());
            assertEquals(dir + "/in/a.csv", csv.getFilePath());
            assertEquals(dir + "/in", csv.getFileDir());
            // Filtering on txt drops a.csv and leaves only the folder sub.
            assertEquals(1, util.findFileAndDirForJustTake(in, dir + "/in", new String[]{"txt"}).size());

            // uploaded from one connection to the other, then read back to the local disk
            assertTrue(util.writeFileToFTP(in, out, csv, dir + "/out"));
            // Points the info at the uploaded copy, so the download below proves the upload landed
            // in dir/out.
            csv.setFilePath(dir + "/out/a.csv");
            util.writeFileToLocal(out, null, csv, tmp.getRoot() + "/back");
            assertEquals("id,name\n1,a\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "back/a.csv").toPath()), StandardCharsets.UTF_8));
        } finally {
            // Both connections are closed even when an assertion fails.
            in.closeConnect();
            out.closeConnect();
        }
    }

    @Test
    public void wrongPasswordThrows() throws Exception {
        try {
            util.getFtpClient(source("wrong", "FTP_PORT"), new HashMap(), "in");
            fail("logged in with a wrong password");
        } catch (IOException e) {
            // 530 is the FTP reply for a refused login.
            assertTrue(e.getMessage(), e.getMessage().contains("530"));
        }
    }
}
