package com.weltedex.plugin;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.plugin.input.ExcelSelectIgniteTest;
import com.weltedex.workflow.db.DataColumn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The master's calls of FileIgniteUtil on the slave at the given IP: the header preview reads a file's columns
 * (CSV, .xls, .xlsx) and a workbook's sheet names; createDir makes a folder (and says so when it is there
 * already), listFile lists one level of a folder.
 */
public class FileIgniteUtilTest {

    /**
     * Each test gets a new folder, which is deleted afterwards.
     */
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

    /**
     * Formats a result as "<list count> [field names]", for example "1 [id, name, born]".
     */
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
        // Both Excel formats get the same checks; the file name is the assertion message, so a
        // failure shows which format failed.
        for (String name : new String[]{"a.xls", "a.xlsx"}) {
            File excel = tmp.newFile(name);
            Files.write(excel.toPath(), ExcelSelectIgniteTest.workbook(name.endsWith("x"), 1, "ann"));
            assertEquals(name, "1 [id, name, born]", names(util.getExcelHeaders(file(excel))));
            assertEquals(name, "[[note, people]]", util.getExcelSheetNames(file(excel)).toString());
        }
        File gap = tmp.newFile("gap.xls");
        Workbook workbook = new HSSFWorkbook();
        workbook.createSheet("note");
        // The header goes on row index 1, the second row, which matches rowIndex "2".
        Row head = workbook.createSheet("people").createRow(1);
        head.createCell(0).setCellValue("id");
        head.createCell(2).setCellValue("born");
        try (FileOutputStream out = new FileOutputStream(gap)) {
            workbook.write(out);
        }
        // The blank cell at index 1 comes back as an empty field name, so the columns keep their
        // positions.
        assertEquals("1 [id, , born]", names(util.getExcelHeaders(file(gap))));
    }

    @Test
    public void createDirThenListFile() throws Exception {
        TestCluster.client();
        String dir = FileJobs.seed("local");
        String made = dir + "/made";
        // The first createDir answers [["success", path]]; the second call on the same path
        // answers [["isAlready",""]].
        assertEquals("[[\"success\",\"" + made + "\"]]", JSON.toJSONString(new FileIgniteUtil().createDir(made, "127.0.0.1")));
        assertTrue(new File(made).isDirectory());
        assertEquals("[[\"isAlready\",\"\"]]", JSON.toJSONString(new FileIgniteUtil().createDir(made, "127.0.0.1")));
        // The missing intermediate folder x is created along with y.
        assertEquals("success", new FileIgniteUtil().createDir(made + "/x/y", "127.0.0.1").iterator().next().get(0));
        assertTrue(new File(made + "/x/y").isDirectory());
        List<String> names = new ArrayList<>();
        for (Object one : new FileIgniteUtil().listFile(dir, "127.0.0.1").iterator().next()) {
            names.add(((FileInfo) one).getFileName());
        }
        // The order is sorted before the check; only the top level is listed, so c.txt inside sub
        // does not appear.
        Collections.sort(names);
        assertEquals("[a.csv, b.txt, made, sub]", names.toString());
    }
}
