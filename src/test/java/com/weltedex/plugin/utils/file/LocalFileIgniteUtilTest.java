/*
 * Exercises LocalFileIgniteUtil on a temporary folder tree: it lists the tree recursively, reads
 * one file, copies it to a new folder, and checks the exclude and just-take suffix filters. Each
 * test builds the tree with input() and flattens listings with paths() into sorted relative paths
 * for comparison.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.TestCluster;
import com.weltedex.common.tool.FileInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A local folder listed, read and written through LocalFileIgniteUtil (LocalFileUtils underneath).
 */
public class LocalFileIgniteUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LocalFileIgniteUtil util = new LocalFileIgniteUtil(TestCluster.parameter("LocalReadFileIgnite", "{}"));

    /** in/a.csv, in/sub/b.txt and in/sub/deep/c.csv */
    private String input() throws Exception {
        String in = tmp.getRoot() + "/in";
        // Files.write does not create parent folders, so both levels must exist before the files
        // are written.
        assertTrue(util.mkdirs(null, in + "/sub/deep"));
        Files.write(new File(in, "a.csv").toPath(), "id,name\n1,a\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(in, "sub/b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(in, "sub/deep/c.csv").toPath(), "c".getBytes(StandardCharsets.UTF_8));
        return in;
    }

    /**
     * Checks that each entry's name and path agree, then returns its path relative to base, with a
     * trailing slash on folders: base/sub/deep becomes sub/deep/.
     */
    private static Set<String> paths(List<FileInfo> list, String base) {
        Set<String> paths = new TreeSet<>();
        for (FileInfo info : list) {
            assertEquals(info.getName(), info.getFileName());
            assertEquals(info.getFileDir() + "/" + info.getName(), info.getFilePath());
            paths.add(info.getFilePath().substring(base.length() + 1) + (info.isDir() ? "/" : ""));
        }
        return paths;
    }

    @Test
    public void listsReadsAndCopiesAFolder() throws Exception {
        String in = input();
        List<FileInfo> list = util.findFileAndDir(null, in, null);
        // The listing holds the folders and files of every level.
        assertEquals("[a.csv, sub/, sub/b.txt, sub/deep/, sub/deep/c.csv]", paths(list, in).toString());
        try (InputStream read = util.readFile(null, in + "/a.csv")) {
            assertEquals("id,name\n1,a\n", new String(read.readAllBytes(), StandardCharsets.UTF_8));
        }
        String out = tmp.getRoot() + "/out/x";
        // Only a.csv is copied; the folder out/x does not exist yet and is created by the write.
        for (FileInfo info : list) {
            if (info.getName().equals("a.csv")) {
                assertTrue(util.writeFileToLocal(null, null, info, out));
            }
        }
        assertTrue(util.exists(null, out + "/a.csv"));
        assertEquals("id,name\n1,a\n", new String(Files.readAllBytes(new File(out, "a.csv").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Filter "2" leaves suffixes out at every level; filter "1" takes only them (with no suffixes every file), and the
     * folders of every level.
     */
    @Test
    public void excludeAndJustTakeFilters() throws Exception {
        String in = input();
        // Uppercase CSV still excludes the .csv files at both levels, so suffixes match regardless
        // of case.
        assertEquals("[sub/, sub/b.txt, sub/deep/]", paths(util.findFileAndDir(null, in, new String[]{"CSV"}), in).toString());
        assertEquals("[a.csv, sub/, sub/deep/, sub/deep/c.csv]", paths(util.findFileAndDirForJustTake(null, in, new String[]{"csv"}), in).toString());
        // A null filter takes every file and folder.
        assertEquals("[a.csv, sub/, sub/b.txt, sub/deep/, sub/deep/c.csv]", paths(util.findFileAndDirForJustTake(null, in, null), in).toString());
    }
}
