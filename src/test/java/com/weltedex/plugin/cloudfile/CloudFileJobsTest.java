package com.weltedex.plugin.cloudfile;

import com.weltedex.plugin.FileJobs;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Files listed at the cloud store (CloudReadFileIgnite) and copied from that listing by each transfer plugin of the source.
 */
public class CloudFileJobsTest {

    private static String listing;

    @BeforeClass
    public static void listTree() throws Exception {
        listing = FileJobs.list(new CloudReadFileIgnite(), "cloud", FileJobs.seed("cloud"));
    }

    @Test
    public void readListsTheTree() throws Exception {
        FileJobs.list(new CloudReadFileIgnite(), "cloud", FileJobs.seed("cloud"));
    }

    @Test
    public void toLocal() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new CloudFileToLocalIgnite(), listing, "local"));
    }

    @Test
    public void toFtp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new CloudFileToFTPIgnite(), listing, "ftp"));
    }

    @Test
    public void toSftp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new CloudFileToLinuxRemoteIgnite(), listing, "sftp"));
    }

    @Test
    public void toShare() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new CloudFileToWinRemoteIgnite(), listing, "smb"));
    }
}
