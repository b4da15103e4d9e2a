/*
 * Tests the plugin that lists a Windows share folder over SMB, and the plugins that copy from such
 * a listing to local disk, FTP, SFTP, another share, HDFS and the cloud store. A share folder is
 * seeded and listed once before all tests. Most copy tests pass that shared listing to
 * FileJobs.copy and expect FileJobs.TREE back. Tests that need other files write a fresh folder of
 * their own and chain two runs: the reader's plugin cache name is handed to the copy plugin as its
 * input.
 */
package com.weltedex.plugin.winremotefile;

import com.weltedex.TestCluster;
import com.weltedex.plugin.FileJobs;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.Map;

import javax.cache.Cache;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Files listed at the Windows share (WinRemoteReadIgnite) and copied from that listing by each transfer plugin of the source.
 */
public class WinRemoteFileJobsTest {

    /**
     * Share folder seeded once by listTree and reused by several tests.
     */
    private static String dir;

    /**
     * Reader output for dir, made once and given as input to each test that calls FileJobs.copy
     * with it.
     */
    private static String listing;

    /**
     * Runs once before any test of the class, so seeding and listing happen once rather than for
     * each test.
     */
    @BeforeClass
    public static void listTree() throws Exception {
        dir = FileJobs.seed("smb");
        listing = FileJobs.list(new WinRemoteReadIgnite(), "smb", dir);
    }

    @Test
    public void readTakesOrLeavesOutBySuffix() throws Exception {
        // The fourth and fifth arguments choose entries by suffix: "1" with "csv" keeps only
        // a.csv, "2" with "csv" leaves it out, and "0" with a null suffix keeps all. The folder
        // sub is expected in every case, so the suffix rule does not drop folders.
        assertEquals("[[a.csv, sub]]", FileJobs.listing(new WinRemoteReadIgnite(), "smb", dir, "1", "csv").toString());
        assertEquals("[[b.txt, c.txt, sub]]", FileJobs.listing(new WinRemoteReadIgnite(), "smb", dir, "2", "csv").toString());
        assertEquals("[[a.csv, b.txt, c.txt, sub]]", FileJobs.listing(new WinRemoteReadIgnite(), "smb", dir, "0", null).toString());
    }

    @Test
    public void toLocal() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToLocalIgnite(), listing, "local"));
    }

    @Test
    public void toLocalInPackagesOfTwoRecordsEachFileOnce() throws Exception {
        Map<String, Object> para = FileJobs.para("smb", dir);
        para.put("packageSize", 2);
        String packages = FileJobs.run(new WinRemoteReadIgnite(), para, null).getPluginCacheName();
        WorkFlowParameter copy = FileJobs.run(new WinremoteToLocalIgnite(), FileJobs.para("local", FileJobs.folder("local")), packages);
        // Records are summed over every package in the copy run's increment cache, so the total
        // does not depend on how the four entries were split into packages. A total of 4 means
        // none was lost or repeated.
        int records = 0;
        // The cache name is the copy run's id followed by "_dg_file_increment".
        for (Cache.Entry<String, DBDataPackage> entry : TestCluster.client().<String, DBDataPackage>getOrCreateCache(copy.getWfRunId() + "_dg_file_increment")) {
            records += entry.getValue().getListDataJson().size();
        }
        assertEquals(4, records);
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
        // The source folder given with a trailing slash must give the same copied tree as without
        // it.
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToHDFSIgnite(), FileJobs.list(new WinRemoteReadIgnite(), "smb", dir + "/"), "hdfs"));
    }

    @Test
    public void toOtherShareFolderByTwoTasks() throws Exception {
        // Six files, new/0.txt to new/5.txt, holding "file 0" to "file 5", all under one
        // subfolder.
        Map<String, String> tree = new TreeMap<>();
        for (int i = 0; i < 6; i++) {
            tree.put("new/" + i + ".txt", "file " + i);
        }
        String from = FileJobs.folder("smb");
        FileJobs.write("smb", from, tree);
        Map<String, Object> read = FileJobs.para("smb", from);
        // packageSize 1 here and taskNumPerComputer 2 below set up the two-task run this test is
        // named for.
        read.put("packageSize", 1);
        Map<String, Object> copy = FileJobs.para("smb", FileJobs.folder("smb"));
        copy.put("taskNumPerComputer", 2);
        Map<String, Object> response = FileJobs.run(new WinremoteToWindowRemoteIgnite(), copy, FileJobs.run(new WinRemoteReadIgnite(), read, null).getPluginCacheName()).getResponseMap();
        // Expects status 1 and outPutDataNum 7, one more than the six files written; on a mismatch
        // the whole response map is the failure message.
        assertEquals(response.toString(), "1 7", response.get("status") + " " + response.get("outPutDataNum"));
        // The target read back must equal the written tree, path by path and content by content.
        assertEquals(tree, FileJobs.read("smb", (String) copy.get("filePath")));
    }

    @Test
    public void toCloudKeepsWhatASourceFileThatCannotBeReadWouldReplace() throws Exception {
        String from = FileJobs.folder("smb");
        FileJobs.write("smb", from, Collections.singletonMap("gone.txt", "new"));
        String read = FileJobs.run(new WinRemoteReadIgnite(), FileJobs.para("smb", from), null).getPluginCacheName();
        Map<String, String> share = FileJobs.source("smb");
        // Deletes gone.txt on the share after the reader has listed it, through jcifs, using the
        // share's address, path and credentials from FileJobs.source and no domain, so the copy
        // meets a listed file it cannot read.
        new SmbFile("smb://" + share.get("ip") + "/" + share.get("filepath") + "/" + from + "/gone.txt",
                new NtlmPasswordAuthentication(null, share.get("userName"), share.get("password"))).delete();
        String to = FileJobs.folder("cloud");
        // The target already holds gone.txt with "old". The assertion expects it unchanged, so a
        // source file that cannot be read must not overwrite or delete the existing target file.
        FileJobs.write("cloud", to, Collections.singletonMap("gone.txt", "old"));
        FileJobs.run(new WinremoteToCloudIgnite(), FileJobs.para("cloud", to), read);
        assertEquals(Collections.singletonMap("gone.txt", "old"), FileJobs.read("cloud", to));
    }

    @Test
    public void toCloud() throws Exception {
        assertEquals(FileJobs.TREE, FileJobs.copy(new WinremoteToCloudIgnite(), listing, "cloud"));
    }
}
