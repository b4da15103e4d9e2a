package com.weltedex.plugin;

import com.weltedex.TestCluster;
import com.weltedex.plugin.input.ExcelSelectIgniteTest;
import com.weltedex.workflow.db.DataColumn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * The master's header preview: FileIgniteUtil reads a file's columns (CSV, .xls, .xlsx) and a workbook's sheet
 * names on the slave at the given IP.
 */
public class FileIgniteUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Map<String, String> file(File file) {
        Map<String, String> map = new HashMap<>();
        map.put("ip", "127.0.0.1");
        map.put("pathName", file.getPath());
        map.put("rowIndex", "2");
        map.put("sheetIndex", "2");
        return map;
    }

    private static String names(Collection<List> lists) {
        List<String> names = new ArrayList<>();
        for (Object column : lists.iterator().next()) {
            names.add(((DataColumn) column).getFieldName());
        }
        return lists.size() + " " + names;
    }

    @Test
    public void headersAndSheetNamesReadOnTheSlave() throws Exception {
        TestCluster.client();
        FileIgniteUtil util = new FileIgniteUtil();
        File csv = tmp.newFile("a.csv");
        Files.write(csv.toPath(), "title\nid,name,born\n1,ann,2020-01-01\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("1 [id, name, born]", names(util.getCsvHeaders(file(csv))));
        for (String name : new String[]{"a.xls", "a.xlsx"}) {
            File excel = tmp.newFile(name);
            Files.write(excel.toPath(), ExcelSelectIgniteTest.workbook(name.endsWith("x"), 1, "ann"));
            assertEquals(name, "1 [id, name, born]", names(util.getExcelHeaders(file(excel))));
            assertEquals(name, "[[note, people]]", util.getExcelSheetNames(file(excel)).toString());
        }
    }
}
