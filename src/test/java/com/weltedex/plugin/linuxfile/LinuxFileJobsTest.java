/*
 * Seeds a file tree on the SFTP store once, lists it with LinuxReadFileIgnite, and hands that
 * listing to each transfer plugin. Each copy is expected to deliver FileJobs.TREE to its target
 * store. Further tests check the read's suffix filter, an empty folder copied to FTP, and twelve
 * files copied between two SFTP folders.
 */
package com.weltedex.plugin.linuxfile;

import com.weltedex.plugin.FileJobs;
import com.weltedex.plugin.ftpfile.FtpReadFileIgnite;

import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Files listed at SFTP (LinuxReadFileIgnite) and copied from that listing by each transfer plugin of the source.
 */
public class LinuxFileJobsTest {

    private static String dir;

    private static String listing;

    /**
     * Runs once for the class. The listing string it leaves is shared by every copy test, so all
     * of them rest on this one seeded tree.
     */
    @BeforeClass
    public static void listTree() throws Exception {
        dir = FileJobs.seed("sftp");
        listing = FileJobs.list(new LinuxReadFileIgnite(), "sftp", dir);
    }

    @Test
    public void readTakesOrLeavesOutBySuffix() throws Exception {
        // Mode "1" keeps only files with suffix csv, "2" leaves them out, and "0" or no suffix
        // keeps all. The folder sub is listed in every case.
        assertEquals("[[a.csv, sub]]", FileJobs.listing(new LinuxReadFileIgnite(), "sftp", dir, "1", "csv").toString());
        assertEquals("[[b.txt, c.txt, sub]]", FileJobs.listing(new LinuxReadFileIgnite(), "sftp", dir, "2", "csv").toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new LinuxReadFileIgnite(), "sftp", dir, "0", null).toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new LinuxReadFileIgnite(), "sftp", dir, "1", null).toString());
    }

    @Test
    public void toLocal() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LinuxToLocalIgnite(), listing, "local"));
    }

    @Test
    public void toFtp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LinuxToFTPIgnite(), listing, "ftp"));
    }

    @Test
    public void toFtpMakesEmptyFolder() throws Exception {
        String from = FileJobs.folder("sftp");
        // The empty folder is the source's only entry, and the copy must still create it at FTP.
        FileJobs.mkdir("sftp", from + "/empty");
        String to = FileJobs.folder("ftp");
        FileJobs.run(new LinuxToFTPIgnite(), FileJobs.para("ftp", to), FileJobs.run(new LinuxReadFileIgnite(), FileJobs.para("sftp", from), null).getPluginCacheName());
        assertEquals("[[empty]]", FileJobs.listing(new FtpReadFileIgnite(), "ftp", to, "0", "").toString());
    }

    @Test
    public void toOtherSftpFolder() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LinuxToLinuxRemoteIgnite(), listing, "sftp"));
    }

    @Test
    public void toOtherSftpFolderMoreFilesThanASessionHasChannels() throws Exception {
        Map<String, String> files = new TreeMap<>();
        // Twelve files, f10 to f21, each with its own content, so the map comparison catches a
        // file lost or mixed up.
        for (int i = 10; i < 22; i++) {
            files.put("f" + i + ".txt", "file " + i);
        }
        String from = FileJobs.folder("sftp");
        FileJobs.write("sftp", from, files);
        String to = FileJobs.folder("sftp");
        String read = FileJobs.run(new LinuxReadFileIgnite(), FileJobs.para("sftp", from), null).getPluginCacheName();
        // Status "1" is the value the error-free runs report; the target must then match the
        // source name for name and content for content.
        assertEquals("1", FileJobs.run(new LinuxToLinuxRemoteIgnite(), FileJobs.para("sftp", to), read).getResponseMap().get("status"));
        assertEquals(files, FileJobs.read("sftp", to));
    }

    @Test
    public void toShare() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LinuxToWinRemoteIgnite(), listing, "smb"));
    }

    @Test
    public void toHdfs() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LinuxToHDFSIgnite(), listing, "hdfs"));
    }

    @Test
    public void toCloud() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LinuxToCloudFileIgnite(), listing, "cloud"));
    }
}
