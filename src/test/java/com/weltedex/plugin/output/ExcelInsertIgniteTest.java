/*
 * Tests ExcelInsertIgnite exporting upstream caches as workbooks to a file store, checking the
 * produced file names and the content read back with Apache POI. The insert helper runs one step
 * against a target from FileStores. upstream supplies two rows, the second without a born value.
 * The files are named after fileName with _1_1 added for the first input and _2_1 for the second;
 * the extension chooses .xlsx or .xls. One test reads the output of several remote stores back
 * with ExcelSelectIgnite.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.FileStores;
import com.weltedex.TestCluster;
import com.weltedex.plugin.input.ExcelSelectIgnite;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ExcelInsertIgnite: the packages of an upstream cache written as one workbook (.xls or .xlsx by the file name)
 * to the target folder: a bold, bordered header row of the columns' labels, then the rows in the columns' formats.
 */
public class ExcelInsertIgniteTest {

    /**
     * TemporaryFolder gives each test a fresh local folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * id uses pattern '0' and born (TIMESTAMP 93) uses 'yyyy/MM/dd HH:mm'; the labels ID, Name and
     * Born form the header row.
     */
    private static final String COLUMNS = "[{'fieldName':'id','fieldlableName':'ID','fieldType':4,'fieldFormat':'0'},"
            + "{'fieldName':'name','fieldlableName':'Name','fieldType':12},"
            + "{'fieldName':'born','fieldlableName':'Born','fieldType':93,'fieldFormat':'yyyy/MM/dd HH:mm'}]";

    /**
     * The sheetName key is left out when null, and the .xls case then expects the sheet name
     * Sheet1.
     */
    static WorkFlowParameter insert(Map<String, String> target, String dir, String fileName, String sheetName, String in) throws Exception {
        WorkFlowParameter parameter = Upstream.step("i9excelinsert", "{'fileSourceMap':" + JSON.toJSONString(target)
                + ",'filePath':'" + dir + "','fileName':'" + fileName + "'," + (sheetName == null ? "" : "'sheetName':'" + sheetName + "',")
                + "'isKill':'0','columnList':" + COLUMNS + "}", "in1", in);
        new ExcelInsertIgnite().actionCall(parameter);
        return parameter;
    }

    static String upstream(Ignite ignite) {
        // Timestamp.valueOf reads local time, so the formatted cell shows 2020/01/02 03:04 when
        // the export runs in the same time zone.
        long born = Timestamp.valueOf("2020-01-02 03:04:00").getTime();
        return Upstream.put(ignite, "id:4,name:12,born:93", "{'id':1,'name':'ann','born':" + born + "}", "{'id':2,'name':'bob'}");
    }

    @Test
    public void packagesWrittenAsWorkbooksWithHeaderAndStyles() throws Exception {
        String in = upstream(TestCluster.client());
        String dir = tmp.getRoot().getPath();
        WorkFlowParameter parameter = insert(FileStores.source("LOCALFILE"), dir + "/", "people.xlsx", "out", in);
        // readNum and outPutDataNum both count the two rows.
        assertEquals(Arrays.asList(2, 2, "1"), Arrays.asList(parameter.getResponseMap().get("readNum"),
                parameter.getResponseMap().get("outPutDataNum"), parameter.getResponseMap().get("status")));
        // No trailing slash, no extension and no sheet name, yet the loop expects people_1_1.xls
        // in the same folder.
        insert(FileStores.source("LOCALFILE"), dir, "people", null, in);
        for (String name : new String[]{"people_1_1.xlsx:out", "people_1_1.xls:Sheet1"}) {
            Workbook workbook = WorkbookFactory.create(new File(dir, name.split(":")[0]));
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(name.split(":")[1], sheet.getSheetName());
            Row header = sheet.getRow(0);
            assertEquals("ID Name Born", header.getCell(0) + " " + header.getCell(1) + " " + header.getCell(2));
            assertTrue(workbook.getFontAt(header.getCell(0).getCellStyle().getFontIndex()).getBold());
            // The header cells are bold with a thin bottom border.
            assertEquals(CellStyle.BORDER_THIN, header.getCell(0).getCellStyle().getBorderBottom());
            assertEquals("1 ann 2020/01/02 03:04", sheet.getRow(1).getCell(0) + " " + sheet.getRow(1).getCell(1) + " " + sheet.getRow(1).getCell(2));
            // bob has no born value, so the third cell prints as empty.
            assertEquals("2 bob ", sheet.getRow(2).getCell(0) + " " + sheet.getRow(2).getCell(1) + " " + sheet.getRow(2).getCell(2));
        }
    }

    @Test
    public void anUploadThatFailsMarksTheExportFailed() throws Exception {
        // The upload to this ssh folder fails, and the export reports status "0".
        WorkFlowParameter parameter = insert(FileStores.source("linux_ssh"), "/i27_no_access", "people.xls", null, upstream(TestCluster.client()));
        assertEquals("0", parameter.getResponseMap().get("status"));
    }

    @Test
    public void eachInputWrittenToItsOwnWorkbook() throws Exception {
        Ignite ignite = TestCluster.client();
        String dir = tmp.getRoot().getPath();
        // in1 has two rows and in2 has one; each input goes to its own workbook.
        WorkFlowParameter parameter = Upstream.step("i20excelinsert", "{'fileSourceMap':" + JSON.toJSONString(FileStores.source("LOCALFILE"))
                + ",'filePath':'" + dir + "','fileName':'two.xls','isKill':'0','columnList':" + COLUMNS + "}",
                "in1", upstream(ignite), "in2", Upstream.put(ignite, "id:4,name:12", "{'id':3,'name':'cy'}"));
        new ExcelInsertIgnite().actionCall(parameter);
        assertEquals(3, parameter.getResponseMap().get("outPutDataNum"));
        // getLastRowNum is zero-based, so 2 means the header plus in1's two rows.
        assertEquals(2, WorkbookFactory.create(new File(dir, "two_1_1.xls")).getSheetAt(0).getLastRowNum());
        Row second = WorkbookFactory.create(new File(dir, "two_2_1.xls")).getSheetAt(0).getRow(1);
        assertEquals("3 cy", second.getCell(0) + " " + second.getCell(1));
    }

    @Test
    public void workbookWrittenToEachFileStore() throws Exception {
        String in = upstream(TestCluster.client());
        for (String type : new String[]{"FTPFILE", "linux_ssh", "REMOTFILE", "BIGFILE"}) {
            Map<String, String> target = FileStores.source(type);
            String dir = FileStores.folder(target);
            assertEquals(type, 2, insert(target, dir, "people.xls", "out", in).getResponseMap().get("outPutDataNum"));
            // The folder is read back as xls from row index 1 of sheet 1; the names are then
            // sorted so the check does not depend on read order.
            WorkFlowParameter read = TestCluster.parameter("i9readback", "{'fileSourceMap':" + JSON.toJSONString(target)
                    + ",'isDir':'true','filePath':'" + dir + "','fileFormat':'xls','rowIndex':'1','sheetIndex':'1','packageSize':'0',"
                    + "'columnList':[{'fieldName':'Name','fieldType':12}]}");
            new ExcelSelectIgnite().actionCall(read);
            List<String> names = new ArrayList<>();
            for (Map row : Upstream.rows(TestCluster.client(), read.getPluginCacheName())) {
                names.add(row.get("ID") + ":" + row.get("Name"));
            }
            Collections.sort(names);
            assertEquals(type, "[1:ann, 2:bob]", names.toString());
        }
    }
}
