package com.weltedex.plugin.winremotefile;

import com.weltedex.plugin.FileJobs;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Files listed at the Windows share (WinRemoteReadIgnite) and copied from that listing by each transfer plugin of the source.
 */
public class WinRemoteFileJobsTest {

    private static String dir;

    private static String listing;

    @BeforeClass
    public static void listTree() throws Exception {
        dir = FileJobs.seed("smb");
        listing = FileJobs.list(new WinRemoteReadIgnite(), "smb", dir);
    }

    @Test
    public void readTakesOrLeavesOutBySuffix() throws Exception {
        assertEquals("[[a.csv, sub]]", FileJobs.listing(new WinRemoteReadIgnite(), "smb", dir, "1", "csv").toString());
        assertEquals("[[b.txt, c.txt, sub]]", FileJobs.listing(new WinRemoteReadIgnite(), "smb", dir, "2", "csv").toString());
    }

    @Test
    public void toLocal() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToLocalIgnite(), listing, "local"));
    }

    @Test
    public void toFtp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToFtpIgnite(), listing, "ftp"));
    }

    @Test
    public void toSftp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToLinuxIgnite(), listing, "sftp"));
    }

    @Test
    public void toOtherShareFolder() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToWindowRemoteIgnite(), listing, "smb"));
    }

    @Test
    public void toOtherShareFolderByRemove() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToWindowRemoveIgnite(), listing, "smb"));
    }

    @Test
    public void toHdfs() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToHDFSIgnite(), listing, "hdfs"));
    }

    @Test
    public void toHdfsFromFolderEndingInSlash() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToHDFSIgnite(), FileJobs.list(new WinRemoteReadIgnite(), "smb", dir + "/"), "hdfs"));
    }

    @Test
    public void toCloud() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToCloudIgnite(), listing, "cloud"));
    }
}
