/*
 * Builds .xls and .xlsx workbooks in memory with POI and reads them through ExcelSelectIgnite,
 * checking the response counts and the rows left in packages. The workbook helper and settings
 * agree on layout: settings picks sheet 2 and header row 2 (1-based), which is where workbook puts
 * the people sheet and its header, after a note sheet and below a title row. Later tests alter one
 * workbook by hand to show a header gap, a formula cell and a cell past the header.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.FileStores;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.weltedex.plugin.input.CsvSelectIgniteTest.days;
import static com.weltedex.plugin.input.CsvSelectIgniteTest.packages;
import static com.weltedex.plugin.input.CsvSelectIgniteTest.read;
import static org.junit.Assert.assertEquals;

/**
 * ExcelSelectIgnite: the sheet sheetIndex (1-based) of .xls and .xlsx workbooks, from the header row rowIndex
 * (1-based), becomes DBDataPackages of packageSize rows; date cells as epoch milliseconds.
 */
public class ExcelSelectIgniteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A workbook (.xlsx or .xls): sheet 1 a note, sheet 2 a title (with a line break), the header id,name,born
     * (and the extra columns) on row 2 and a row per name from the id on, born 2020-01-01 on.
     */
    public static byte[] workbook(boolean xlsx, int id, String names, String... extra) throws Exception {
        // The flag decides the byte format, so a .xlsx file name must only be given to a workbook
        // built with xlsx true.
        Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        workbook.createSheet("note").createRow(0).createCell(0).setCellValue("no data");
        Sheet sheet = workbook.createSheet("people");
        sheet.createRow(0).createCell(0).setCellValue("people\r\nof 2020");
        Row header = sheet.createRow(1);
        String[] head = ("id,name,born" + (extra.length > 0 ? "," + String.join(",", extra) : "")).split(",");
        for (int i = 0; i < head.length; i++) {
            header.createCell(i).setCellValue(head[i]);
        }
        // Excel format code, in which mm after yyyy is the month; the date style is what marks the
        // cell's number as a date.
        CellStyle date = workbook.createCellStyle();
        date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
        String[] rows = names.split(",");
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(2 + r);
            row.createCell(0).setCellValue(id + r);
            row.createCell(1).setCellValue(rows[r]);
            Cell born = row.createCell(2);
            // Row r is born on day r+1, so three names get 2020-01-01, 02 and 03; the day is built
            // as a single digit.
            born.setCellValue(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-0" + (r + 1)));
            born.setCellStyle(date);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    /**
     * isDir says whether filePath is a folder ("true") or one workbook ("false"). sheetIndex and
     * rowIndex are 1-based, so '2' means the people sheet and its header row.
     */
    static String settings(Map<String, String> source, String filePath, String isDir) {
        return "{'fileSourceMap':" + JSON.toJSONString(source) + ",'isDir':'" + isDir + "','filePath':'" + filePath
                + "','fileFormat':'xlsx','rowIndex':'2','sheetIndex':'2','packageSize':'2','columnList':["
                + "{'fieldName':'id','fieldType':4,'fieldFormat':'0'},{'fieldName':'name','fieldType':12},"
                + "{'fieldName':'born','fieldType':91,'fieldFormat':'yyyy-MM-dd'}]}";
    }

    String folder(byte[]... workbooks) throws Exception {
        File dir = tmp.newFolder();
        for (int i = 0; i < workbooks.length; i++) {
            // Even positions are named .xls and odd ones .xlsx, so callers pass an HSSF workbook
            // first and an XSSF one second.
            Files.write(new File(dir, "w" + i + (i % 2 == 0 ? ".xls" : ".xlsx")).toPath(), workbooks[i]);
        }
        return dir.getPath();
    }

    @Test
    public void sheetOfXlsAndXlsxWorkbooksBecomesPackages() throws Exception {
        String dir = folder(workbook(false, 1, "ann,bob,cid"), workbook(true, 4, "dan,eve"));
        WorkFlowParameter parameter = read(new ExcelSelectIgnite(), settings(CsvSelectIgniteTest.local(), dir, "true"));
        assertEquals(Arrays.asList(5, 5, "1"), Arrays.asList(parameter.getResponseMap().get("readNum"),
                parameter.getResponseMap().get("inputNum"), parameter.getResponseMap().get("status")));
        // Five rows at packageSize 2 give three packages of sizes 1, 2 and 2. The ids are 1 to 3
        // from a.xls and 4, 5 from b.xlsx.
        assertEquals("[1, 2, 2] [1, 2, 3, 4, 5]", packages(parameter, "id"));
        assertEquals("[1, 2, 2] [ann, bob, cid, dan, eve]", packages(parameter, "name"));
        // Each workbook starts its dates at 2020-01-01, so three rows plus two rows give the days
        // 01, 01, 02, 02, 03.
        assertEquals("[1, 2, 2] " + days("2020-01-01", "2020-01-01", "2020-01-02", "2020-01-02", "2020-01-03"), packages(parameter, "born"));
    }

    @Test
    public void folderOnEachFileStore() throws Exception {
        for (String type : FileStores.TYPES) {
            Map<String, String> source = FileStores.source(type);
            String dir = FileStores.folder(source);
            FileStores.put(source, dir, "a.xls", workbook(false, 1, "ann,bob,cid"));
            FileStores.put(source, dir, "b.xlsx", workbook(true, 4, "dan,eve"));
            WorkFlowParameter parameter = read(new ExcelSelectIgnite(), settings(source, dir, "true"));
            // The store type is the assertion message, so a failure names the store that read
            // differently.
            assertEquals(type, "[1, 2, 2] [1, 2, 3, 4, 5]", packages(parameter, "id"));
        }
    }

    @Test
    public void folderOfOtherHeadersReadsNothing() throws Exception {
        // The second header carries an extra column "more", so the folder's headers differ and
        // nothing is read, not even the first workbook.
        String dir = folder(workbook(false, 1, "ann"), workbook(true, 4, "dan", "more"));
        assertEquals("[] []", packages(read(new ExcelSelectIgnite(), settings(CsvSelectIgniteTest.local(), dir, "true")), "id"));
    }

    @Test
    public void aHeaderGapAndANumberByFormulaAreRead() throws Exception {
        Workbook workbook = new HSSFWorkbook();
        workbook.createSheet("note");
        Sheet sheet = workbook.createSheet("people");
        Row header = sheet.createRow(1);
        header.createCell(0).setCellValue("id");
        header.createCell(2).setCellValue("total");
        Row row = sheet.createRow(2);
        row.createCell(0).setCellValue(1);
        Cell total = row.createCell(2);
        total.setCellFormula("40+60");
        // Evaluating stores the result 100 in the cell, so the written file holds a value
        // alongside the formula.
        workbook.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(total);
        File file = tmp.newFile("gap.xls");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        WorkFlowParameter parameter = read(new ExcelSelectIgnite(), "{'fileSourceMap':" + JSON.toJSONString(CsvSelectIgniteTest.local())
                + ",'isDir':'false','filePath':'" + file.getPath() + "','fileFormat':'xls','rowIndex':'2','sheetIndex':'2','packageSize':'2',"
                + "'columnList':[{'fieldName':'id','fieldType':4,'fieldFormat':'0'},{'fieldName':'total','fieldType':8}]}");
        assertEquals("[1] [100.0]", packages(parameter, "total"));
    }

    @Test
    public void cellBeyondTheHeaderCountedInErrorNum() throws Exception {
        Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(workbook(false, 1, "ann,bob")));
        // Sheet 1 (0-based) is the people sheet; row 2 is ann's row, and column 3 lies past the
        // three header columns.
        workbook.getSheetAt(1).getRow(2).createCell(3).setCellValue("beyond");
        File file = tmp.newFile("a.xls");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        WorkFlowParameter parameter = read(new ExcelSelectIgnite(), settings(CsvSelectIgniteTest.local(), file.getPath(), "false"));
        // Two rows are read, but ann's row with the extra cell counts as an error, leaving only
        // bob. Status is "0" rather than the "1" of the error-free reads.
        assertEquals(Arrays.asList(2, 1, 1, "0"), Arrays.asList(parameter.getResponseMap().get("readNum"),
                parameter.getResponseMap().get("inputNum"), parameter.getResponseMap().get("errorNum"), parameter.getResponseMap().get("status")));
        assertEquals("[1] [2]", packages(parameter, "id"));
    }
}
