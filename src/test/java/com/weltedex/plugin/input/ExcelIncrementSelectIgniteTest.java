/*
 * Runs the incremental Excel reader twice over one folder. The first read takes a.xls and b.xlsx,
 * and its files are then recorded as read. After a third workbook is added, the second read with
 * the same settings takes only that one.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.FileStores;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.weltedex.plugin.input.CsvSelectIgniteTest.packages;
import static com.weltedex.plugin.input.CsvSelectIgniteTest.read;
import static com.weltedex.plugin.input.ExcelSelectIgniteTest.workbook;
import static org.junit.Assert.assertEquals;

/**
 * ExcelIncrementSelectIgnite: a read of .xls and .xlsx workbooks leaves out those that the record store
 * (FileFilterUtil) holds for the workflow's node.
 */
public class ExcelIncrementSelectIgniteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondRunReadsOnlyWorkbooksNotReadBefore() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "a.xls").toPath(), workbook(false, 1, "ann,bob,cid"));
        Files.write(new File(dir, "b.xlsx").toPath(), workbook(true, 4, "dan,eve"));
        String settings = ExcelSelectIgniteTest.settings(CsvSelectIgniteTest.local(), dir.getPath(), "true");
        WorkFlowParameter first = read(new ExcelIncrementSelectIgnite(), settings);
        assertEquals("[1, 2, 2] [1, 2, 3, 4, 5]", packages(first, "id"));
        // Records the first run's files as read, under the same pluginPara, so the second read
        // leaves a.xls and b.xlsx out. Without it, the second run would read all six rows again.
        FileStores.recordRead(first, JSON.parseArray(first.getRequestMap().get("pluginPara").toString(), String.class));

        Files.write(new File(dir, "c.xlsx").toPath(), workbook(true, 6, "fay"));
        WorkFlowParameter second = read(new ExcelIncrementSelectIgnite(), settings);
        // Only c.xlsx is read: one row, id 6, in a single package.
        assertEquals("[1] [6]", packages(second, "id"));
    }
}
