/*
 * Seeds the tree into a new cloud folder once, lists it with CloudReadFileIgnite, and passes that
 * listing cache as the input to each cloud transfer plugin. Each transfer test expects its target
 * to hold exactly FileJobs.TREE.
 */
package com.weltedex.plugin.cloudfile;

import com.weltedex.plugin.FileJobs;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Files listed at the cloud store (CloudReadFileIgnite) and copied from that listing by each transfer plugin of the source.
 */
public class CloudFileJobsTest {

    /**
     * The folder and listing are static and set in listTree, so every test shares one seeded
     * folder and one listing.
     */
    private static String dir;

    private static String listing;

    @BeforeClass
    public static void listTree() throws Exception {
        dir = FileJobs.seed("cloud");
        listing = FileJobs.list(new CloudReadFileIgnite(), "cloud", dir);
    }

    @Test
    public void readTakesOrLeavesOutBySuffix() throws Exception {
        // filterType "1" keeps matching suffixes and "2" leaves them out; the folder sub is listed
        // either way, and with null content type "1" keeps everything.
        assertEquals("[[a.csv, sub]]", FileJobs.listing(new CloudReadFileIgnite(), "cloud", dir, "1", "csv").toString());
        assertEquals("[[b.txt, c.txt, sub]]", FileJobs.listing(new CloudReadFileIgnite(), "cloud", dir, "2", "csv").toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new CloudReadFileIgnite(), "cloud", dir, "0", null).toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new CloudReadFileIgnite(), "cloud", dir, "1", null).toString());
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
        // A new sftp folder with a wrong password makes the transfer answer status "0".
        Map<String, Object> wrongPassword = FileJobs.para("sftp", FileJobs.folder("sftp"));
        ((Map<String, String>) wrongPassword.get("fileSourceMap")).put("password", "wrong");
        assertEquals("0", FileJobs.run(new CloudFileToLinuxRemoteIgnite(), wrongPassword, listing).getResponseMap().get("status"));
    }

    @Test
    public void toShare() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new CloudFileToWinRemoteIgnite(), listing, "smb"));
    }
}
