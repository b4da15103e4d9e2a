/*
 * Exercises LinuxRemoteFileIgniteUtil over an SFTP channel on an SSH session opened from the test
 * server's settings. A local file is uploaded to a fresh folder, nested folders are created, the
 * folder is listed with a suffix filter, the file is read as a stream and downloaded to disk, and
 * each copy is compared with the original text. A second test checks that a wrong password throws.
 */
package com.weltedex.plugin.utils.file;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.weltedex.TestCluster;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A folder on the sshd test server (scripts/servers.sh) listed, a file read and one uploaded over SFTP
 * through LinuxRemoteFileIgniteUtil (SSH2Utils underneath).
 */
public class LinuxRemoteFileIgniteUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LinuxRemoteFileIgniteUtil util = new LinuxRemoteFileIgniteUtil(TestCluster.parameter("LinuxReadFileIgnite", "{}"));

    @Test
    public void listsReadsAndUploads() throws Exception {
        // Reuses the FTP test's source map, with the SSH port key.
        Session session = util.getSSHSession(FTPFileIgniteUtilTest.source(null, "SSH_PORT"), new HashMap(), "in");
        // The SFTP channel runs on this session; both are closed in the finally block, channel
        // first.
        ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect(session);
        try {
            // relative to the test user's home folder
            String dir = "sftp" + System.nanoTime();
            File local = tmp.newFile("a.csv");
            Files.write(local.toPath(), "id,name\n1,a\n".getBytes(StandardCharsets.UTF_8));
            FileInfo localInfo = new FileInfo();
            localInfo.setFilePath(local.getPath());
            localInfo.setFileName("a.csv");
            // The upload from disk takes no source client and creates dir/in.
            assertTrue(new LocalFileIgniteUtil(null).writeFileToLinuxRemote(null, sftp, localInfo, dir + "/in"));
            assertFalse(util.exists(sftp, dir + "/in/sub"));
            // One call creates sub and deep together.
            assertTrue(util.mkdirs(sftp, dir + "/in/sub/deep"));
            assertTrue(util.exists(sftp, dir + "/in/sub/deep"));

            List<FileInfo> list = util.findFileAndDir(sftp, dir + "/in", new String[]{"txt"});
            // Filtering out txt still leaves three entries, a.csv, sub and deep, so the listing
            // goes into sub.
            assertEquals(3, list.size());
            FileInfo csv = null;
            // Picks a.csv whatever its place in the list.
            for (FileInfo info : list) {
                csv = info.getName().equals("a.csv") ? info : csv;
            }
            assertEquals(dir + "/in/a.csv", csv.getFilePath());
            assertEquals(dir + "/in", csv.getFileDir());
            try (InputStream in = util.readFile(sftp, csv.getFilePath())) {
                assertEquals("id,name\n1,a\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Downloads into back under the temporary root, which is checked on the next line.
            assertTrue(util.writeFileToLocal(sftp, null, csv, tmp.getRoot() + "/back"));
            assertEquals("id,name\n1,a\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "back/a.csv").toPath()), StandardCharsets.UTF_8));
        } finally {
            sftp.disconnect();
            SSH2Utils.getInstance().colseJSchSession(session);
        }
    }

    @Test
    public void wrongPasswordThrows() throws Exception {
        try {
            util.getSSHSession(FTPFileIgniteUtilTest.source("wrong", "SSH_PORT"), null, "in");
            fail("logged in with a wrong password");
        } catch (JSchException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Auth fail"));
        }
    }
}
