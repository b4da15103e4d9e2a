/*
 * Tests FTP reads and the copies made from them. listTree runs once before all tests: it seeds a
 * tree on the FTP store and lists it with FtpReadFileIgnite. Each copy test then feeds that shared
 * listing to one transfer plugin and expects the target store to hold FileJobs.TREE. The read test
 * checks which names a listing keeps for a given mode and suffix, and the HDFS tests chain a read
 * run straight into a copy run.
 */
package com.weltedex.plugin.ftpfile;

import com.weltedex.plugin.FileJobs;

import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Files listed at FTP (FtpReadFileIgnite) and copied from that listing by each transfer plugin of the source.
 */
public class FtpFileJobsTest {

    /**
     * Folder seeded on the FTP store; set once in listTree and read by every test.
     */
    private static String dir;

    /**
     * Result of listing dir with FtpReadFileIgnite. copy takes it in the same place where
     * toLocalInPackagesOfTwo passes a read run's plugin cache name.
     */
    private static String listing;

    /**
     * Runs once for the class, so all copy tests start from the same seeded folder and the same
     * listing.
     */
    @BeforeClass
    public static void listTree() throws Exception {
        dir = FileJobs.seed("ftp");
        listing = FileJobs.list(new FtpReadFileIgnite(), "ftp", dir);
    }

    @Test
    public void readTakesOrLeavesOutBySuffix() throws Exception {
        // With mode "1" and suffix "csv" only a.csv is kept, and with mode "2" every name but
        // a.csv is kept. The folder sub appears in each result, so the suffix does not filter
        // folders. With a null suffix, modes "0" and "1" both list all four names.
        assertEquals("[[a.csv, sub]]", FileJobs.listing(new FtpReadFileIgnite(), "ftp", dir, "1", "csv").toString());
        assertEquals("[[b.txt, c.txt, sub]]", FileJobs.listing(new FtpReadFileIgnite(), "ftp", dir, "2", "csv").toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new FtpReadFileIgnite(), "ftp", dir, "0", null).toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new FtpReadFileIgnite(), "ftp", dir, "1", null).toString());
    }

    @Test
    public void toLocal() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new FtpToLocalIgnite(), listing, "local"));
    }

    @Test
    public void toLocalInPackagesOfTwo() throws Exception {
        // Builds fresh read parameters for dir so the packageSize set below does not affect the
        // shared listing.
        Map<String, Object> para = FileJobs.para("ftp", dir);
        para.put("packageSize", 2);
        // The read's plugin cache is handed to copy in place of the listing; getting the same TREE
        // shows that reading in packages of two leaves the copied tree unchanged.
        String packages = FileJobs.run(new FtpReadFileIgnite(), para, null).getPluginCacheName();
        assertEquals(FileJobs.TREE, FileJobs.copy(new FtpToLocalIgnite(), packages, "local"));
    }

    @Test
    public void toOtherFtpFolder() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new FtpToFtpIgnite(), listing, "ftp"));
    }

    @Test
    public void toSftp() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new FtpToLinuxRemoteIginite(), listing, "sftp"));
    }

    @Test
    public void toShare() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new FtpToWinRemoteIginite(), listing, "smb"));
    }

    @Test
    public void toHdfs() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new FtpToHDFSIgnite(), listing, "hdfs"));
    }

    @Test
    public void toHdfsKeepsFolderNamedLikeTheSource() throws Exception {
        // Uses a fresh folder on each store so that the single file written here is the only
        // content of both the source and the target.
        String from = FileJobs.folder("ftp");
        Map<String, String> tree = Collections.singletonMap(from + "box/d.txt", "inbox");
        FileJobs.write("ftp", from, tree);
        String to = FileJobs.folder("hdfs");
        // The read run's cache name goes in as the third argument of the copy run, which is how
        // the two plugins are chained.
        FileJobs.run(new FtpToHDFSIgnite(), FileJobs.para("hdfs", to), FileJobs.run(new FtpReadFileIgnite(), FileJobs.para("ftp", from), null).getPluginCacheName());
        // The target's content must equal the map that was written, key and text alike.
        assertEquals(tree, FileJobs.read("hdfs", to));
    }

    @Test
    public void toCloud() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new FtpToCloudFileIgnite(), listing, "cloud"));
    }
}
