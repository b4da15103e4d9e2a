/*
 * Runs CsvIncrementSelectIgnite twice over one folder. The first run reads a.csv and b.csv and
 * returns the names of the files it read in pluginPara. Those names are then stored through
 * FileStores.recordRead, and the second run, reading the same settings after c.csv is added,
 * should take in only c.csv. The record step must come between the two runs, since the second
 * run's result depends on it.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.FileStores;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.weltedex.plugin.input.CsvSelectIgniteTest.packages;
import static com.weltedex.plugin.input.CsvSelectIgniteTest.read;
import static org.junit.Assert.assertEquals;

/**
 * CsvIncrementSelectIgnite: a read leaves out the files that the record store (FileFilterUtil) holds for the
 * workflow's node, and hands the list of files it read on in pluginPara.
 */
public class CsvIncrementSelectIgniteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondRunReadsOnlyFilesNotReadBefore() throws Exception {
        // The TemporaryFolder rule gives each test an empty root and deletes it afterwards.
        File dir = tmp.getRoot();
        Files.write(new File(dir, "a.csv").toPath(), CsvSelectIgniteTest.A.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.csv").toPath(), CsvSelectIgniteTest.B.getBytes(StandardCharsets.UTF_8));
        // The same settings serve both runs: a folder read ("true") in packages of 2, so the first
        // run's five rows give packages of 2, 2 and 1.
        String settings = CsvSelectIgniteTest.settings(CsvSelectIgniteTest.local(), dir.getPath(), "true", "2");
        WorkFlowParameter first = read(new CsvIncrementSelectIgnite(), settings);
        assertEquals("[1, 2, 2] [1, 2, 3, 4, 5]", packages(first, "id"));
        // pluginPara holds a JSON array of the files read, one entry per file, so two here.
        List<String> readFiles = JSON.parseArray(first.getRequestMap().get("pluginPara").toString(), String.class);
        assertEquals(2, readFiles.size());
        FileStores.recordRead(first, readFiles);

        // c.csv starts with HEAD so its header matches the configured columns; its single row has
        // id 6.
        Files.write(new File(dir, "c.csv").toPath(), (CsvSelectIgniteTest.HEAD + "6,fay,1,2020-01-01\n").getBytes(StandardCharsets.UTF_8));
        WorkFlowParameter second = read(new CsvIncrementSelectIgnite(), settings);
        // readNum 1 counts only c.csv's row; a.csv and b.csv are not read again.
        assertEquals(1, second.getResponseMap().get("readNum"));
        assertEquals("[1] [6]", packages(second, "id"));
    }
}
