/*
 * The tree is seeded on local disk and listed once for the class. Each copy test takes that shared
 * listing through its own transfer plugin and compares what arrives at its target with
 * FileJobs.TREE.
 */
package com.weltedex.plugin.localfile;

import com.weltedex.plugin.FileJobs;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Files listed on local disk by LocalReadFileIgnite and copied from that listing to FTP, SFTP, the share, HDFS and
 * the cloud store.
 */
public class LocalFileJobsTest {

    private static String dir;

    private static String listing;

    /**
     * Runs once before all tests, so the copy tests share one listing of one seeded tree.
     */
    @BeforeClass
    public static void listTree() throws Exception {
        dir = FileJobs.seed("local");
        listing = FileJobs.list(new LocalReadFileIgnite(), "local", dir);
    }

    @Test
    public void readTakesOrLeavesOutBySuffix() throws Exception {
        // Mode "1" keeps only csv files, "2" leaves them out, and "0" keeps all; the folder sub is
        // listed each time.
        assertEquals("[[a.csv, sub]]", FileJobs.listing(new LocalReadFileIgnite(), "local", dir, "1", "csv").toString());
        assertEquals("[[b.txt, c.txt, sub]]", FileJobs.listing(new LocalReadFileIgnite(), "local", dir, "2", "csv").toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new LocalReadFileIgnite(), "local", dir, "0", null).toString());
    }

    @Test
    public void toFtp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LocalToFTPIgnite(), listing, "ftp"));
    }

    @Test
    public void toSftp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LocalToLinuxRemoteIgnite(), listing, "sftp"));
    }

    @Test
    public void toShare() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LocalToWinRemoteIgnite(), listing, "smb"));
    }

    @Test
    public void toHdfs() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LocalToHDFSIgnite(), listing, "hdfs"));
    }

    @Test
    public void toCloud() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new LocalToCloudFileIgnite(), listing, "cloud"));
    }
}
