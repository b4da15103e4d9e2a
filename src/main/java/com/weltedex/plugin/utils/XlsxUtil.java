package com.weltedex.plugin.utils;

import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * xlsx文件读取: one sheet (1-based sheetIndex) of an opened .xlsx package, from its header row (0-based rowIndex).
 * "header" gives the header row's values, "data" the rows below it as FileExcelUtil reads an .xls sheet
 * (columns carry the types and formats of the page settings), left in getReMap().
 */
public class XlsxUtil {

    /**
     * Each workbook-building call reads this package again.
     */
    private OPCPackage pkg;
    private int rowIndex;
    private int sheetIndex;
    private String type;
    private List<DataColumn> columns;
    private WorkFlowParameter workFlowParameter;
    /**
     * Stays an empty map until a "data" read replaces it.
     */
    private Map reMap = new HashMap();

    /**
     * rowIndex is the 0-based header row and sheetIndex is 1-based. type is "header" or "data".
     * columns is only used by a "data" read, where it is checked against the file's header.
     */
    public XlsxUtil(OPCPackage pkg, int rowIndex, int sheetIndex, String type, List<DataColumn> columns) {
        this.pkg = pkg;
        this.rowIndex = rowIndex;
        this.sheetIndex = sheetIndex;
        this.type = type;
        this.columns = columns;
    }

    /**
     * Set this before process(), because the FileExcelUtil it builds takes this parameter.
     */
    public void setWorkFlowParameter(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
    }

    /**
     * "data" 和 "log" (readNum, inputNum, errorNum, status) of a "data" read
     */
    public Map getReMap() {
        return reMap;
    }

    /**
     * 读取工作表: the header row's values (one list) in "header" mode; in "data" mode the same after the rows
     * are read into getReMap()
     */
    public List<List<String>> process() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook(pkg);
        List<List<String>> lists = new ArrayList<>();
        FileExcelUtil fileExcelUtil = new FileExcelUtil(workFlowParameter);
        // sheetIndex 2 reads POI sheet 1. The header row must hold cells, since getRow gives null
        // for an empty row.
        Row row = workbook.getSheetAt(sheetIndex - 1).getRow(rowIndex);
        List<String> header = new ArrayList<>();
        // getLastCellNum is one past the last cell, so cells firstCellNum through lastCellNum-1
        // are read.
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            header.add(fileExcelUtil.getValueFromCell(row.getCell(i), 0, ""));
        }
        lists.add(header);
        if ("data".equals(type)) {
            Map<String, String> map = new HashMap<>();
            map.put("sheetIndex", String.valueOf(sheetIndex));
            // FileExcelUtil takes the row 1-based: rowIndex 0 is sent as "1".
            map.put("rowIndex", String.valueOf(rowIndex + 1));
            List<DataColumn> fileHead = fileExcelUtil.getExcelHeaders(map, workbook);
            // The page's columns are compared with the file's header before any data row is read.
            fileExcelUtil.checkHeaders(columns, fileHead);
            reMap = fileExcelUtil.getExcelDataList(map, fileHead, workbook);
        }
        // Holds only the header row, in "data" mode too; the rows go to getReMap().
        return lists;
    }

    /**
     * 所有工作表名称
     */
    public List<String> getSheetNanmes() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook(pkg);
        List<String> names = new ArrayList<>();
        // Sheet names come in workbook order, so the name at position i belongs to sheetIndex i+1
        // in process().
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            names.add(workbook.getSheetName(i));
        }
        return names;
    }
}
