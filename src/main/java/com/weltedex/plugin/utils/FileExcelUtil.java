/*
 * Reads Excel workbooks from a cloud file store, a Windows share, local disk, FTP, SFTP over SSH
 * or HDFS, and writes new ones back to most of them, choosing the back end by the map's db_type.
 * Files ending in .xls are parsed in memory with the POI usermodel; .xlsx files go through
 * XlsxUtil. Data rows become JSON object strings keyed by header name, which getExcelDataPackage
 * splits into DBDataPackage batches; exportExcel reverses this by turning JSON rows into a sheet
 * and storing it. All reads and uploads share one cached connection in the object field:
 * getInputStream opens it lazily, the header and sheet-name readers close it after each call, and
 * the data-package methods and uploadFile adopt a caller's connection only while none is cached.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.FileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.excel.EXCELIncrementSet;
import com.weltedex.workflow.workflowui.input.excel.EXCELSet;
import com.weltedex.workflow.workflowui.output.excel.ExcelInsertSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.CloudFile;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.hadoop.fs.FileSystem;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FileExcelUtil {
    private static LoggerAdapter log = LoggerAdapterFacory.getLoggerAdapter(FileExcelUtil.class);

    /**
     * Shared by every instance; only CloudFileConvertFileInfo uses it, to render each cloud file's
     * date as text.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Supplies the workflow code, run id, system and plugin name to every log call, so with the
     * no-arg constructor this stays null and any path that logs throws NullPointerException.
     */
    private WorkFlowParameter workFlowParameter;
    /**
     * The cached connection, whose type follows db_type: ICloudFsClient for BIGFILE and SMALLFILE,
     * WinRemoteFileUtils for REMOTFILE, FTPClient for FTPFILE, a JSch Session for linux_ssh and a
     * Hadoop FileSystem for hadoop_hdfs. close(map) releases it and sets it back to null.
     */
    private Object object = null;

    public FileExcelUtil(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
    }
    public FileExcelUtil() {
    }

    //创建工作簿
    private Workbook createWb(InputStream in,String filePath) throws IOException {
        // The blank check only logs and does not return. The format is chosen from the trimmed,
        // lowercased ending: " Report.XLS" gives an HSSFWorkbook, "b.xlsx" an XSSFWorkbook, and
        // any other ending logs and returns null.
        if(StringUtils.isBlank(filePath)){
            log.info("文件路径为空",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }
        //创建工作簿
        if(filePath.trim().toLowerCase().endsWith("xls")) {
            return new HSSFWorkbook(in);
        } else if (filePath.trim().toLowerCase().endsWith("xlsx")) {
            return new XSSFWorkbook(in);
        }else{
            log.info("不支持除：xls/xlsx以外的文件格式!!!",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            return null;
        }
    }

    //公用方法，返回不同类型的文件流
    private InputStream getInputStream(Map<String, String> map) throws Exception {
        // The connection stays cached until close(map). Later calls reuse it even if the map
        // now describes another source.
        if(object == null) {
            // Dispatches on db_type to open a stream for pathName. A db_type with no branch
            // returns null, and a map without db_type throws NullPointerException. The caller owns
            // the stream and must close it; the connection stays cached.
            object = DataSourceTool.init().getDataSource(map);
        }
        InputStream in = null;
        if (map.get("db_type").equals("BIGFILE")) {
            ICloudFsClient client = (ICloudFsClient) object;
            in = client.getInputStream(map.get("pathName") );

        } else if (map.get("db_type").equals("SMALLFILE")) {
            ICloudFsClient client = (ICloudFsClient) object;
            in = client.getInputStream(map.get("pathName"));

        } else if (map.get("db_type").equals("REMOTFILE")) {
            // pathName is relative to the share and is appended to the base share path as is,
            // which matches the share-relative paths getListFiles returns for REMOTFILE.
            WinRemoteFileUtils e = (WinRemoteFileUtils) object;
            String pathName = map.get("pathName").toString();
            String path = e.getBaseSharePath() + pathName;
            in = e.readFileToInputStream(path);

        } else if (map.get("db_type").equals("LOCALFILE")) {
            in  = new FileInputStream(map.get("pathName"));

        } else if (map.get("db_type").equals("FTPFILE")) {
            FTPClient ftpClient = (FTPClient)object;
            String pathName = map.get("pathName");
            // FTP reads by bare name after changing into the parent folder. "/data/in/a.xls"
            // becomes folder "/data/in" and file "a.xls". A path without "/" throws here. The whole
            // file is fetched (the transfer completed), as the next file reuses this client; in binary
            // type, as workbooks are binary.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.changeWorkingDirectory(pathName.substring(0, pathName.lastIndexOf("/")));
            System.out.println(pathName.substring(pathName.lastIndexOf("/")+1));
            // The workbook is held as bytes in memory, so the returned stream does not depend on
            // the FTP connection staying open.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ftpClient.retrieveFile(pathName.substring(pathName.lastIndexOf("/")+1), out);
            in = new ByteArrayInputStream(out.toByteArray());
        } else if (map.get("db_type").equals("linux_ssh")) {
            Session sshSession = (Session) object;
            // Each call opens a new SFTP channel on the cached session, and the returned stream
            // reads through that channel.
            ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect(sshSession);
            String pathName = map.get("pathName").toString();
            in = SSH2Utils.getInstance().getFile(sftp, pathName);

        } else if (map.get("db_type").equals("hadoop_hdfs")) {
            FileSystem fs = (FileSystem) object;
            // HDFSUtils takes the folder and the file name separately: "/user/x/in.xls" becomes
            // "/user/x" and "in.xls".
            String pathName = map.get("pathName").toString();
            in = HDFSUtils.getInstance().readFileToInputStream(fs, pathName.substring(0,pathName.lastIndexOf("/")), pathName.substring(pathName.lastIndexOf("/")+1));
        }
        return in;
    }

    //读取已经打开Excel文件标题
    public List<DataColumn> getExcelHeaders(Map<String, String> map,Workbook workbook) {
        // Reads the header row of an already opened .xls workbook. sheetIndex and rowIndex are
        // 1-based, so sheetIndex "1" with rowIndex "2" reads sheet 0, row 1. The workbook stays
        // open because getExcelDataList reads and closes it afterwards.
        List<DataColumn> listColumn = new ArrayList<>();
        try {
            //获取工作表
            Sheet sheet = workbook.getSheetAt(Integer.valueOf(map.get("sheetIndex")) - 1);
            //获取标题行
            Row row = sheet.getRow(Integer.valueOf(map.get("rowIndex")) - 1);
            //创建列
            for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
                DataColumn dc = new DataColumn();
                dc.setTableName(sheet.getSheetName());
                // Header cells are converted with field type 0 and an empty format, since column
                // types are not known until checkHeaders copies them from the page settings.
                dc.setFieldName(getValueFromCell(row.getCell(i), 0, ""));
                // The label is "<0-based row>_<column>": a header on rowIndex "2" with cells 0 to
                // 2 gives "1_0", "1_1" and "1_2".
                dc.setFieldlableName(row.getRowNum() + "_" + i);
                listColumn.add(dc);
            }
            log.info("成功读取文件表头",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        } catch (Exception e) {
            // A missing sheet or header row throws inside the try and ends here, so the caller
            // gets the columns built so far, possibly none.
            log.error("读取文件表头失败"+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            e.printStackTrace();
        }
        return listColumn;
    }
    //读取Excel文件标题
    public List<DataColumn> getExcelHeaders(Map<String, String> map) {
        // Reads header columns for one file. Local files go through FileIgniteUtil; other sources
        // open a stream, and that stream and the cached connection are both released before
        // returning. Every column is typed VARCHAR.
        List<DataColumn> listColumn = new ArrayList<>();
        InputStream in = null;
        try {
            // The db_type comparison throws NullPointerException when the key is missing; the
            // catch below logs it and an empty list is returned.
            if (map.get("db_type").equals("LOCALFILE")) {//获取本地文件路径
                FileIgniteUtil fileIgniteUtil = new FileIgniteUtil();
                Collection<List> lists =  fileIgniteUtil.getExcelHeaders(map);
                 for (List ll : lists){
                     // Only the last list from the collection is kept, and an empty collection
                     // leaves the list empty.
                     listColumn = ll;
                 }
            } else{
                 in = getInputStream(map);
                // The match is case-sensitive, so "A.XLSX" takes the workbook branch. rowIndex
                // becomes 0-based here, while sheetIndex is passed to XlsxUtil as given.
                if(map.get("pathName").endsWith("xlsx")){
                    OPCPackage p = OPCPackage.open(in);
                    XlsxUtil xlsxUtil = new XlsxUtil(p, Integer.valueOf(map.get("rowIndex")) - 1, Integer.valueOf(map.get("sheetIndex")), "header", null);
                    List<List<String>> lists = xlsxUtil.process();
                    List<String> stringList = new ArrayList<>();
                    if(lists.size() > 0) {
                        // Header mode yields a list of row lists, and the last one is used as the
                        // header, so an empty result gives no columns.
                        stringList =  lists.get(lists.size() - 1);
                    }
                    for (String str : stringList) {
                        DataColumn dc = new DataColumn();
                        dc.setFieldName(str);
                        // On .xlsx the label is the header text itself, unlike the
                        // "<row>_<column>" labels of the .xls branches.
                        dc.setFieldlableName(str);
                        dc.setFieldType(Types.VARCHAR);
                        dc.setFieldTypeName("String");
                        listColumn.add(dc);
                    }

                }else {
                    // createWb returns null for endings other than xls and xlsx, so getSheetAt
                    // then throws and the catch below logs it.
                    Workbook workbook = createWb(in, map.get("pathName"));
                    //获取工作表
                    Sheet sheet = workbook.getSheetAt(Integer.valueOf(map.get("sheetIndex")) - 1);
                    //获取标题行
                    Row row = sheet.getRow(Integer.valueOf(map.get("rowIndex")) - 1);
                    //创建列
                    for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
                        DataColumn dc = new DataColumn();
                        dc.setTableName(sheet.getSheetName());
                        dc.setFieldName(getValueFromCell(row.getCell(i), 0, ""));
                        dc.setFieldlableName(row.getRowNum() + "_" + i);
                        dc.setFieldType(Types.VARCHAR);
                        dc.setFieldTypeName("String");
                        listColumn.add(dc);
                    }
                }
            }

        } catch (Exception e) {
            // The error is logged and the columns gathered before the failure are returned.
            log.error("读取EXCEL文件头报错"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("关闭流失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }if(object != null) {//连接是否关闭
                try {
                    // Closing here makes each call open and release its own connection, which is
                    // how checkHeaders(map) can call this once per file on the same instance.
                    close(map);
                } catch (Exception e) {
                    log.error("关闭数据库连接失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }
        }
        return listColumn;
    }


    //读取EXCEL中的所有sheet文件名
    public List<String> getExcelSheetNames(Map<String, String> map) {
        // Lists sheet names in workbook order, using the same local, .xlsx and .xls split as
        // getExcelHeaders(map), and releases the stream and the cached connection before
        // returning.
        List<String> nameList = new ArrayList<>();
        InputStream in = null;
        try {
            // Only the last list from FileIgniteUtil is kept, as in getExcelHeaders(map).
            if (map.get("db_type").equals("LOCALFILE")) {//获取本地文件路径
                FileIgniteUtil fileIgniteUtil = new FileIgniteUtil();
                Collection<List> lists =  fileIgniteUtil.getExcelSheetNames(map);
                for (List ll : lists){
                    nameList = ll;
                }
            } else {
                in = getInputStream(map);
                if(map.get("pathName").endsWith("xlsx")){
                    OPCPackage p = OPCPackage.open(in);
                    // Row 0 and sheet 0 are passed only to build the reader; the names come from
                    // getSheetNanmes.
                    XlsxUtil xlsxUtil = new XlsxUtil(p, 0, 0, "header", null);
                    nameList = xlsxUtil.getSheetNanmes();

                }else {
                    Workbook workbook = createWb(in, map.get("pathName"));
                    // Names are added by index from 0 to number - 1, which keeps the workbook's
                    // sheet order.
                    int number = workbook.getNumberOfSheets();//获取文件中sheet个数
                    for (int i = 0; i < number; i++) {
                        nameList.add(workbook.getSheetName(i));
                    }
                }
            }

        } catch (Exception e) {
            log.error("读取EXCEL_SHEETNAME报错"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("关闭流失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }
            if(object != null) {//连接是否关闭
                try {
                    // Releases the connection that getInputStream cached above, so the next call
                    // reconnects.
                    close(map);
                } catch (Exception e) {
                    log.error("关闭数据库连接失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }
        }
        return nameList;
    }


    //获取文件数据list，不包含标题
    public Map<String, Object> getExcelDataList(Map<String, String> map, List<DataColumn> fileHead,Workbook book ) {
        // Turns every sheet row below the header into a JSON string keyed by header name. It
        // returns "data" with the strings and "log" with readNum, inputNum, errorNum and status
        // ("1" ok, "0" on any failure). The workbook passed in is closed before returning.
        List<String> packList   = new ArrayList<>();
        Map<String,Object> reMap = new HashMap<>();
        String rowindex= map.get("rowIndex");
        Map logMap = new HashMap();
        int readNum =0;
        int inputNum =0;
        int errorNum=0;
        String status = "1";
        int row=0;
        // rowIndex is 1-based: "1" puts the header on row 0 and data from row 1. With no rowIndex
        // the header is taken as row 1 and data starts at row 2.
        if(rowindex != null ) {
            row =  Integer.valueOf(rowindex) -1;
        } else{
            row =1 ;
        }
        try {
            // A bad sheetIndex throws here and reaches the outer catch, so status is "0" and all
            // counts stay 0.
            Sheet sheet = book.getSheetAt(Integer.valueOf(map.get("sheetIndex")) - 1);
            //遍历标题行之后的数据行
            for (int r = row + 1; r <= sheet.getLastRowNum(); r++) {
                Map mapjson = new HashMap<>();
                try {
                    // readNum counts every row after the header, including rows that getRow
                    // returns as null; only rows that convert add to inputNum. With the header on
                    // row 0, last row 4 and row 2 missing, readNum is 4 and inputNum is 3.
                    readNum ++;
                    Row rowdata = sheet.getRow(r);
                    if(rowdata !=null) {
                        for (int c = rowdata.getFirstCellNum(); c < rowdata.getLastCellNum(); c++) {
                            Cell cell = rowdata.getCell(c);
                            // An empty or missing cell still adds its column with "", so every
                            // column from the first to the last cell gets a key.
                            if (cell != null && !"".equals((cell.toString()))) {
                                // fileHead is indexed by the cell's column number, so column c
                                // takes the name, type and format of header entry c; a cell beyond
                                // the header's size throws, and that row is counted as an error.
                                String columName = fileHead.get(c).getFieldName();
                                String value = getValueFromCell(cell, fileHead.get(c).getFieldType(), fileHead.get(c).getFieldFormat());
                                mapjson.put(columName, value);
                            } else {
                                String value = "";
                                String columName = fileHead.get(c).getFieldName();
                                mapjson.put(columName, value);
                            }
                        }
                        inputNum ++;
                        // The map is a HashMap, so two header cells with the same name leave only
                        // the later column's value in the JSON.
                        packList.add(JSON.toJSONString(mapjson));
                    }
                }catch (Exception e){
                    // A failing row counts as an error and sets status "0", and the values read so
                    // far in that row are sent on with the exception; later rows are still read.
                    errorNum ++;
                    status ="0";
                    log.error("读取数据错误"+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    ErrorDataLogUtil.sendErrorData(workFlowParameter,mapjson,"error","",e,workFlowParameter.getUseSystem());
                }
            }
        } catch (Exception e) {
            // Reached only for failures outside a row, such as a missing sheet or a null workbook.
            e.printStackTrace();
            status ="0";
        } finally {
            logMap.put("readNum",readNum);
            logMap.put("inputNum",inputNum);
            logMap.put("errorNum",errorNum);
            logMap.put("status",status);
            // Closing here means the workbook cannot be reused after this call.
            if(book != null){
                try {
                    book.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // The JSON strings keep sheet row order, skipping null and failed rows.
        reMap.put("data",packList);
        reMap.put("log",logMap);
        return reMap;
    }



    //获取文件的数据封装包
    public Map<String,Object> getExcelDataPackage( EXCELSet excelSet, String pathName, int packageSize ,Object object) {
        // A connection passed in is adopted only when none is cached; otherwise the cached one is
        // used and the argument is ignored.
        if(this.object == null){
            this.object = object;
        }
        List<String> listdata = new ArrayList<>();
        Map<String,Object> reMap = new HashMap<>();
        List<DataColumn> fileListdc = new ArrayList<>();
        // dsmap is the set's own map, so the puts below write pathName, sheetIndex and rowIndex
        // back into excelSet and stay there for later calls.
        Map<String, String> dsmap = excelSet.getFileSourceMap();//获取文件连接信息
        Map<String, Object> dataPackage = Maps.newHashMap();
        dsmap.put("pathName",pathName);
        dsmap.put("sheetIndex",excelSet.getSheetIndex());
        dsmap.put("rowIndex",excelSet.getRowIndex());
        InputStream in = null;
        Workbook workbook = null;
        try {
            in = getInputStream(dsmap);
            // Case-sensitive: only names ending in "xls" build a usermodel workbook. "a.xlsx" and
            // any other ending take the XlsxUtil branch below.
            if(pathName.endsWith("xls")) {
                workbook = createWb(in, pathName);//新创建一个xlswork对象
            }
        }catch (Exception e ){
            // After a failure here, in or workbook may be null. For .xls, getExcelHeaders then
            // returns no columns and getExcelDataList reports status "0" with no data.
            log.error("读取文件时创建工作薄失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }

        List<DataColumn> webListdc = excelSet.getColumnList();//获取页面设置的标题列表
        if(pathName.endsWith("xls")) {

            fileListdc = getExcelHeaders(dsmap, workbook);//获取文件表头
            // The returned list is not used, but checkHeaders writes the page's type and format
            // into the matching file columns in place, and getExcelDataList converts values with
            // them. Unmatched columns keep their unset type.
            checkHeaders(webListdc, fileListdc);//校验文件表头
            reMap = getExcelDataList(dsmap, fileListdc, workbook);//读取文件内容
            listdata = (List<String>) reMap.get("data");
        }else {
            try {
                OPCPackage p = OPCPackage.open(in);
                // XlsxUtil gets a 0-based header row, the sheet index as given and the page
                // columns. Its reMap supplies the same "data" and "log" entries as the .xls
                // branch.
                XlsxUtil xlsxUtil = new XlsxUtil(p, Integer.valueOf(excelSet.getRowIndex()) - 1, Integer.valueOf(excelSet.getSheetIndex()), "data", webListdc);
                xlsxUtil.setWorkFlowParameter(workFlowParameter);
                xlsxUtil.process();
                reMap = xlsxUtil.getReMap();
                listdata = (List<String>) reMap.get("data");
            }catch (Exception e){
                e.printStackTrace();
                log.error("读取文件时创建工作薄失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }
        }

        try {
            List<String> listPack = new ArrayList<>();
            List<DBDataPackage> dbDataPackageList = new ArrayList<>();
            int count = 0;
            // Rows are cut into packs of packageSize: with packageSize 3 and 7 rows the packs hold
            // 3, 3 and 1. packageSize must be positive once there are rows, since zero makes the
            // modulo throw ArithmeticException.
            for (String lineData : listdata) {
                listPack.add(lineData);
                count++;
                if (count % packageSize == 0) {
                    DBDataPackage pack = new DBDataPackage();
                    // Every pack gets the same page column list instance, not the file's header
                    // columns.
                    pack.setDataColumnList(webListdc);
                    pack.setListDataJson(listPack);
                    pack.setPackageSize(packageSize);
                    pack.setType("file");
                    dbDataPackageList.add(pack);
                    count = 0;
                    listPack = new ArrayList<>();
                }
            }
            if (count > 0) {
                DBDataPackage pack = new DBDataPackage();
                pack.setDataColumnList(webListdc);
                pack.setListDataJson(listPack);
                // The last, partial pack records its real row count rather than packageSize.
                pack.setPackageSize(count);
                pack.setType("file");
                dbDataPackageList.add(pack);
            }
            dataPackage.put("data", dbDataPackageList);
            // If the .xlsx branch threw before reMap was replaced, this is null and "data" holds
            // no packs.
            dataPackage.put("log", reMap.get("log"));
        }finally {
            // Only the stream is closed here; the connection stays cached in object until
            // close(map).
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("关闭流失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }
        }

        return dataPackage;
    }

    //获取EXCELINCREMENTSET文件的数据封装包
    public Map<String,Object> getExcelDataPackage( EXCELIncrementSet excelIncrementSet, String pathName, int packageSize ,Object object) {
        // Same steps as the EXCELSet overload, with file source, sheet, header row and page
        // columns taken from the incremental settings.
        if(this.object == null){
            this.object = object;
        }
        List<String> listdata = new ArrayList<>();
        Map<String,Object> reMap = new HashMap<>();
        List<DataColumn> fileListdc = new ArrayList<>();
        // As in the other overload, the puts below write into excelIncrementSet's own map.
        Map<String, String> dsmap = excelIncrementSet.getFileSourceMap();//获取文件连接信息
        Map<String, Object> dataPackage = Maps.newHashMap();
        dsmap.put("pathName",pathName);
        dsmap.put("sheetIndex",excelIncrementSet.getSheetIndex());
        dsmap.put("rowIndex",excelIncrementSet.getRowIndex());
        InputStream in = null;
        Workbook workbook = null;
        try {
            in = getInputStream(dsmap);
            if(pathName.endsWith("xls")) {
                workbook = createWb(in, pathName);//新创建一个xlswork对象
            }
        }catch (Exception e ){
            log.error("读取文件时创建工作薄失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }

        List<DataColumn> webListdc = excelIncrementSet.getColumnList();//获取页面设置的标题列表
        if(pathName.endsWith("xls")) {

            fileListdc = getExcelHeaders(dsmap, workbook);//获取文件表头
            // Side effect as above: matching file columns take the page's type and format before
            // the rows are read.
            checkHeaders(webListdc, fileListdc);//校验文件表头
            reMap = getExcelDataList(dsmap, fileListdc, workbook);//读取文件内容
            listdata = (List<String>) reMap.get("data");
        }else {
            try {
                OPCPackage p = OPCPackage.open(in);
                XlsxUtil xlsxUtil = new XlsxUtil(p, Integer.valueOf(excelIncrementSet.getRowIndex()) - 1, Integer.valueOf(excelIncrementSet.getSheetIndex()), "data", webListdc);
                xlsxUtil.setWorkFlowParameter(workFlowParameter);
                xlsxUtil.process();
                reMap = xlsxUtil.getReMap();
                listdata = (List<String>) reMap.get("data");
            }catch (Exception e){
                e.printStackTrace();
                log.error("读取文件时创建工作薄失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }
        }

        try {
            List<String> listPack = new ArrayList<>();
            List<DBDataPackage> dbDataPackageList = new ArrayList<>();
            int count = 0;
            for (String lineData : listdata) {
                listPack.add(lineData);
                count++;
                // Same batching as above: 7 rows with packageSize 3 give packs of 3, 3 and 1.
                if (count % packageSize == 0) {
                    DBDataPackage pack = new DBDataPackage();
                    pack.setDataColumnList(webListdc);
                    pack.setListDataJson(listPack);
                    pack.setPackageSize(packageSize);
                    pack.setType("file");
                    dbDataPackageList.add(pack);
                    count = 0;
                    listPack = new ArrayList<>();
                }
            }
            if (count > 0) {
                DBDataPackage pack = new DBDataPackage();
                pack.setDataColumnList(webListdc);
                pack.setListDataJson(listPack);
                pack.setPackageSize(count);
                pack.setType("file");
                dbDataPackageList.add(pack);
            }
            dataPackage.put("data", dbDataPackageList);
            dataPackage.put("log", reMap.get("log"));
        }finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("关闭流失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }
        }

        return dataPackage;
    }



    //读取目录下所有的文件路径
    public List<String> getListFiles(Map<String, String> map) {
        // Lists the files in the folder pathName whose extension is accepted, returning each as
        // pathName + "/" + name. It uses its own connection, not the cached one, and closes it in
        // the FTP, SSH, HDFS and cloud branches. On a failure the error is logged and the entries
        // added so far are returned.
        List<String> list = new ArrayList<>();
        final List listFormat = new ArrayList();
        // Either "xls" or "xlsx" as fileFormat accepts both extensions; any other value, even
        // null, is the only extension accepted.
        if(map.get("fileFormat")!= null && (map.get("fileFormat").equals("xls") || map.get("fileFormat").equals("xlsx"))) {
            listFormat.add("xls");
            listFormat.add("xlsx");
        }else {
            listFormat.add(map.get("fileFormat"));
        }
        try {
            Object obj = DataSourceTool.init().getDataSource(map);
            if (map.get("db_type").equals("BIGFILE")) {
                ICloudFsClient client = (ICloudFsClient) obj;
                List<FileInfo> listInfo= CloudFileConvertFileInfo(client.listFileAndDir(map.get("pathName")));
                for (FileInfo info : listInfo){
                    // The extension is the text after the last dot and is matched
                    // case-sensitively: "q1.report.xlsx" gives "xlsx", while a name with no dot is
                    // compared whole.
                    if(!info.isDir() && listFormat.contains(info.getName().substring(info.getName().lastIndexOf(".") + 1))){
                        list.add(map.get("pathName") + "/" + info.getName());
                    }
                }
                client.close();

            } else if (map.get("db_type").equals("SMALLFILE")) {
                ICloudFsClient client = (ICloudFsClient) obj;
                List<FileInfo> listInfo= CloudFileConvertFileInfo(client.listFileAndDir(map.get("pathName")));
                for (FileInfo info : listInfo){
                    if(!info.isDir() && listFormat.contains(info.getName().substring(info.getName().lastIndexOf(".") + 1))){
                        list.add(map.get("pathName") + "/" + info.getName());
                    }
                }
                client.close();

            } else if (map.get("db_type").equals("REMOTFILE")) {
                WinRemoteFileUtils e = (WinRemoteFileUtils) obj;
                String pathName = map.get("pathName").toString();
                String path = "";
                // The trailing slash is dropped so the join has no double slash: base "share/"
                // with pathName "/in" gives "share/in".
                if(e.getBaseSharePath().endsWith("/")) {
                    path = e.getBaseSharePath().substring(0, e.getBaseSharePath().length() - 1) + pathName;
                }else {
                    path = e.getBaseSharePath() + pathName;
                }
                String[] format  = new String[listFormat.size()];
                listFormat.toArray(format);
                // The helper gets the formats as an array, and the names it returns are filtered
                // again by extension below.
                List<FileInfo> lisInfot =  e.getFileNameList(path + "/", format);
                for (FileInfo info : lisInfot){
                    if(listFormat.contains(info.getFileName().substring (info.getFileName().lastIndexOf(".") + 1))){
                        // The path stays relative to the share, which is the form getInputStream
                        // expects for REMOTFILE.
                        list.add(pathName + "/" + info.getFileName());
                    }
                }

            } else if (map.get("db_type").equals("LOCALFILE")) {//获取本地文件路径
                String pathName = map.get("pathName").toString();
                File f = new File(pathName);
                File[] files = f.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Only the name's extension is checked here, so a folder named like
                        // "old.xls" is listed too.
                        return listFormat.contains(pathname.getName().substring(pathname.getName().lastIndexOf(".") + 1));
                    }
                });
                for(File file :files) {
                    list.add(pathName + "/" +file.getName());
                }
            } else if (map.get("db_type").equals("FTPFILE")) {
                FTPClient ftpClient = (FTPClient) obj;
                String pathName = map.get("pathName");
                // The working directory becomes the parent of pathName, then pathName is listed
                // with the extension filter.
                ftpClient.changeWorkingDirectory(pathName.substring(0, pathName.lastIndexOf("/")));
                FTPFile[] arrfile = ftpClient.listFiles(pathName, new FTPFileFilter() {
                            @Override
                            public boolean accept(FTPFile file) {
                                return listFormat.contains(file.getName().substring(file.getName().lastIndexOf(".") + 1));
                            }
                        }
                );
                for(FTPFile file : arrfile){
                    list.add(pathName + "/" +file.getName());
                }
                // The FTP client is logged out and the local reference dropped; the cached object
                // field is not touched.
                if (null != ftpClient) {
                    // 登出
                    ftpClient.logout();
                }
                obj = null;
            } else if (map.get("db_type").equals("linux_ssh")) {
                Session sshSession = (Session) obj;
                ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect(sshSession);
                String pathName = map.get("pathName").toString();
                String[] format  = new String[listFormat.size()];
                listFormat.toArray(format);
                // The SSH helper is given the format array, and every entry it returns is listed
                // without another extension check here.
                List<FileInfo>  lisInfot =  SSH2Utils.getInstance().getFileAndDirAllForJustTake(sftp,pathName,format);
                for (FileInfo info : lisInfot){
                    list.add(pathName + "/" +info.getFileName());
                }
                SSH2Utils.getInstance().colseJSchSession(sshSession);
                obj = null;
            }else if (map.get("db_type").equals("hadoop_hdfs")) {
                FileSystem fs = (FileSystem) obj;
                String pathName = map.get("pathName").toString();
                List<FileInfo> listInfo= HDFSUtils.getInstance().listFileAndDir(fs,pathName);
                for (FileInfo info : listInfo){
                    // The extension is taken from getFileName while the returned path is built
                    // from getName.
                    if(!info.isDir() && listFormat.contains(info.getFileName().substring(info.getFileName().lastIndexOf(".") + 1))){
                        list.add(map.get("pathName") + "/" + info.getName());
                    }
                }
                HDFSUtils.getInstance().closeFileSystem(fs);
            }
        } catch (Exception e) {
            // Two log lines record the folder and the cause.
            log.error(workFlowParameter.getPluginName()+"读取目录下文件时报错，路径为"+map.get("pathName"),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            log.error(workFlowParameter.getPluginName()+"读取目录下文件时报错原因"+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }
        return list;
    }
    //文件标题校验，不合格被过滤
    public List<DataColumn>checkHeaders(List<DataColumn> webListdc , List<DataColumn> fileListdc){
        // For each file column, in file order, finds the first page column with the same name and
        // copies its type and format onto the file column object itself. File [id, name, age]
        // against page [name, id] returns [id, name], dropping age. Names compare
        // case-sensitively, and a file column with a null name throws NullPointerException.
        List<DataColumn> selectedHead = new ArrayList<>();
        for(DataColumn dc1 : fileListdc){
            for(DataColumn dc2 :webListdc){
                if(dc1.getFieldName().equals(dc2.getFieldName())){
                    dc1.setFieldType(dc2.getFieldType());
                    dc1.setFieldFormat(dc2.getFieldFormat());
                    selectedHead.add(dc1);
                    break;
                }
            }
        }
        return selectedHead;
    }
    /**
     * Maps cloud store entries to FileInfo in the same order. getFile is true for a file, so the
     * directory and parent flags are its negation and nocheck carries the flag as is.
     */
    public static List<FileInfo> CloudFileConvertFileInfo(List<CloudFile> cloudFiles)
    {
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();

        for (CloudFile cloudFile : cloudFiles)
        {
            FileInfo fileInfo = new FileInfo();

            boolean isDir = cloudFile.getFile();// 是否是文件
            String name = cloudFile.getName();
            String path = cloudFile.getPath();
            String parent = cloudFile.getParent();
            if (org.apache.commons.lang3.StringUtils.isBlank(parent))
            {
                // A blank parent id is stored as "0".
                parent = "0";
            }
            // The format is the text after the last dot: "a.b.xlsx" gives "xlsx", and a name
            // without a dot gives an empty string.
            String format = org.apache.commons.lang3.StringUtils.substringAfterLast(name, ".");

            fileInfo.setNocheck(isDir);
            fileInfo.setName(name);
            fileInfo.setFileName(name);
            fileInfo.setPath(path);
            fileInfo.setDir(!isDir);
            fileInfo.setIsParent(!isDir);
            fileInfo.setId(cloudFile.getId());
            fileInfo.setParentId(parent);
            // The date is rendered with the shared "yyyy-MM-dd HH:mm:ss" pattern.
            fileInfo.setDate(dateFormat.format(cloudFile.getDate()));
            fileInfo.setFileSize(cloudFile.getLength()+"");
            fileInfo.setFilePath(path);
            fileInfo.setFileFormat(format);

            fileInfos.add(fileInfo);
        }

        return fileInfos;
    }

    //根据不同类型，处理单元格中的不同格式数据
    String getValueFromCell(Cell cell, int fieldType, String format) throws Exception {
        // Returns a cell's value as text by cell type, running numbers and strings through
        // DataConvertUtil with fieldType and format. A null cell and any unlisted type give "".
        if(cell==null) {
            return "";
        }
        String value = "";
        switch (cell.getCellType()) {
            case HSSFCell.CELL_TYPE_BOOLEAN:
                value = String.valueOf(cell.getBooleanCellValue());
                break;
            case HSSFCell.CELL_TYPE_NUMERIC: // 数字
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    // Date-formatted numbers are returned as epoch milliseconds, not as formatted
                    // dates.
                    value = String.valueOf(cell.getDateCellValue().getTime());
                } else {
                    // A plain number is first rendered by Java, so 12 becomes "12.0", and then
                    // passes through both conversions for fieldType and format.
                    value = String.valueOf(cell.getNumericCellValue()) ;
                    value = DataConvertUtil.stringDataToFormatDataConvert(fieldType,value,format);
                    value = DataConvertUtil.formatStringToStringDataConvert(fieldType,value,format);
                }
                break;
            case HSSFCell.CELL_TYPE_STRING: // 字符串
                // Strings are trimmed before conversion, so "  abc " becomes "abc".
                value = cell.getStringCellValue().trim();
                value = DataConvertUtil.formatStringToStringDataConvert(fieldType,value,format);
                break;
            case HSSFCell.CELL_TYPE_BLANK:
                value = "";
                break;
            case HSSFCell.CELL_TYPE_ERROR:
                // An error cell yields its numeric error code as text.
                value = String.valueOf(cell.getErrorCellValue());
                break;
            case HSSFCell.CELL_TYPE_FORMULA:// 公式
                // A formula is read through its numeric result. A date-formatted result is
                // returned as epoch milliseconds.
                double numericValue = cell.getNumericCellValue();
                // A formula whose cached result is text makes getNumericCellValue throw; callers'
                // catch blocks then count or log it.
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    value = String.valueOf(cell.getDateCellValue().getTime());
                } else {
                    value = String.valueOf(numericValue);
                }
                break;
            default:
                value = "";
        }
        return value;
    }

    //导出EXCEL
    public Map<String,Object> exportExcel(ExcelInsertSet excelInsertSet, DBDataPackage dbDataPackage, String pathName,Object object,int finalThread_no,int no) {
        //创建工作簿
        Workbook workbook = null;
        // Builds one sheet from a package of JSON rows and stores it beside pathName under a
        // numbered name. The choice is made on the trimmed path, case-sensitively. It returns
        // readNum, outPutDataNum, errorNum and status, where status is "0" after any row error or
        // failed write.
        if (pathName.trim().endsWith("xls")) {
            workbook = new HSSFWorkbook();
        } else if (pathName.trim().endsWith("xlsx")) {
            workbook = new XSSFWorkbook();
        } else {
            log.info(workFlowParameter.getPluginName()+"不支持除：xls/xlsx以外的文件格式!!!",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }
        //创建工作表
        Sheet sheet = workbook.createSheet(excelInsertSet.getSheetName() == null ? "Sheet1" : excelInsertSet.getSheetName().trim());
        //设置sheet的默认列宽
        sheet.setDefaultColumnWidth((short) 15);
        // Header cells are bold 12-point and centered with thin borders; body cells are plain,
        // centered both ways, with the same borders.
        CellStyle titleStyle = workbook.createCellStyle(); //设置字样式
        titleStyle.setBorderBottom(CellStyle.BORDER_THIN); //下边框
        titleStyle.setBorderLeft(CellStyle.BORDER_THIN);
        titleStyle.setBorderRight(CellStyle.BORDER_THIN);
        titleStyle.setBorderTop(CellStyle.BORDER_THIN);
        titleStyle.setAlignment(CellStyle.ALIGN_CENTER);
        Font font = workbook.createFont(); //生成字体
        font.setFontHeightInPoints((short) 12);
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        titleStyle.setFont(font);
        CellStyle contentStyle = workbook.createCellStyle();
        contentStyle.setBorderBottom(CellStyle.BORDER_THIN); //下边框
        contentStyle.setBorderLeft(CellStyle.BORDER_THIN);
        contentStyle.setBorderRight(CellStyle.BORDER_THIN);
        contentStyle.setBorderTop(CellStyle.BORDER_THIN);
        contentStyle.setAlignment(CellStyle.ALIGN_CENTER);
        contentStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        Font contentFont = workbook.createFont(); //生成字体
        contentFont.setBoldweight(Font.BOLDWEIGHT_NORMAL);
        contentStyle.setFont(contentFont);

        Map logMap = new HashMap ();
        int readNum =0;
        int ouputNum =0;
        int errorNum=0;
        String status = "1";
        //获取对象维头表头,创建excel的列table head
        int columnsnum = excelInsertSet.getColumnList().size();
        Row row = null;
        // Row 0 holds the labels (getFieldlableName) in the order of getColumnList, and the data
        // cells below follow the same order.
        row =  sheet.createRow(0);
        for (short i = 0; i < columnsnum; i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(titleStyle);
            cell.setCellValue(excelInsertSet.getColumnList().get(i).getFieldlableName());
        }
        //获取对象维内容,创建数据单元格
        try {
            List<String> listData = dbDataPackage.getListDataJson();
            dbDataPackage.getDataColumnList();
            // Data rows start at sheet row 1, under the header.
            int index = 1; //字段行数初始值
            for (String str : listData) {
                readNum ++;
                // A string that is not a JSON object throws here, outside the per-row catch, so
                // the exception leaves exportExcel after the finally block has closed the
                // workbook.
                Map map = JSON.parseObject(str, Map.class);
                try {
                // The row is created and index advanced before its cells, so a row that fails
                // midway stays in the sheet with the cells filled before the error.
                row = sheet.createRow(index);
                index++;
                for (int j = 0; j < columnsnum; j++) {
                    Cell cell = row.createCell(j);
                    cell.setCellStyle(contentStyle);
                    int fieldType = excelInsertSet.getColumnList().get(j).getFieldType();
                    String fieldFormat = excelInsertSet.getColumnList().get(j).getFieldFormat();
                    Object value = map.get(excelInsertSet.getColumnList().get(j).getFieldName());
                    // A missing or empty value is written as empty text.
                    if(value != null && !value.equals("")){
                        // For DATE, TIME and TIMESTAMP columns the value must be epoch
                        // milliseconds, and it is formatted with fieldFormat.
                        if(fieldFormat != null && (fieldType == Types.DATE || fieldType == Types.TIME || fieldType == Types.TIMESTAMP)){
                            cell.setCellValue(DataConvertUtil.longToDateString(Long.parseLong(String.valueOf(value)),fieldFormat));
                        }else {
                            // Other types, and date types with no format, are converted as text
                            // using fieldType and fieldFormat.
                            cell.setCellValue(DataConvertUtil.stringDataToFormatDataConvert(fieldType, String.valueOf(value), fieldFormat));
                        }
                    }else {
                        cell.setCellValue(String.valueOf(value == null ?"":value));
                    }
                }
                    ouputNum ++;
                }catch (Exception e){
                    errorNum ++;
                    status = "0";
                    log.error(workFlowParameter.getPluginName()+"导出数据时报错"+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    try {
                        ErrorDataLogUtil.sendErrorData(workFlowParameter,map,"error","",e,workFlowParameter.getUseSystem());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            log.info(workFlowParameter.getPluginName()+"创建工作薄成功,总有"+dbDataPackage.getListDataJson().size()+"条数据,下一步把工作薄写到EXCEL中",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            // Folder and name are split at the last "/", so pathName needs one, and the name needs
            // a dot for the next step.
            String fileName = pathName.substring(pathName.lastIndexOf("/") + 1);
            String filePath = pathName.substring(0, pathName.lastIndexOf("/"));
            // The thread and sequence numbers go before the extension: "/out/data.xlsx" with
            // thread 2 and number 5 becomes "data_2_5.xlsx" in "/out".
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + finalThread_no+"_"+ no + fileName.substring(fileName.lastIndexOf("."));
            try {
                // Local targets are written straight to the file, so uploadFile and the connection
                // are not used.
                if (excelInsertSet.getFileSourceMap().get("db_type").equals("LOCALFILE")) {
                    //直接就输出到目标文件里面
                    OutputStream out = new FileOutputStream(filePath + "/" + fileName);
                    workbook.write(out);
                    out.flush();
                    out.close();
                    log.info(workFlowParameter.getPluginName()+"EXCEL文件" + fileName + "导出成功",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                } else {
                    // Other targets are serialized to bytes and handed to uploadFile with the
                    // folder from pathName, the numbered file name and the caller's connection.
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // 将Excel内容存盘到临时的字节数组中
                    workbook.write(os);
                    // 取出字节数组
                    byte[] b = os.toByteArray();
                    //workbook 写到数据流中，上传到文件服务器
                    if (!uploadFile(excelInsertSet.getFileSourceMap(), b, pathName.substring(0, pathName.lastIndexOf("/")), fileName,object)) {
                        // A false result from the upload marks the whole export failed, even if
                        // every row was written.
                        status = "0";
                    }
                }
            } catch (Exception e) {
                // A failed write or upload sets status "0"; the row counts are kept.
                status = "0";
                log.error(workFlowParameter.getPluginName()+fileName+"workbook写到数据流中失败"+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }
        }finally {
            if(workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The output count is stored as outPutDataNum, not as the inputNum used when reading.
            logMap.put("readNum",readNum);
            logMap.put("outPutDataNum",ouputNum);
            logMap.put("errorNum",errorNum);
            logMap.put("status",status);
        }
        return logMap;

    }


    //把写到数据流中的EXCEL 上传到服务器
    public boolean uploadFile(Map<String, String> map, byte[] b, String distFolder, String fileName,Object connection) {
        // Writes the bytes as fileName in distFolder on the target from db_type and returns
        // whether it succeeded. The cached connection wins; connection is used only if none is
        // cached. The connection is left open.
        if(object == null){
            object = connection;
        }
        boolean flag = true;
        InputStream input = null;
        try {
            if (map.get("db_type").equals("BIGFILE")) {
                ICloudFsClient client = (ICloudFsClient) object;
                input = new ByteArrayInputStream(b);
                // BIGFILE takes one full path, while SMALLFILE below takes the name and folder
                // separately.
                client.saveFileWithDir(input,distFolder + "/" + fileName);
            } else if (map.get("db_type").equals("SMALLFILE")) {
                ICloudFsClient client = (ICloudFsClient) object;
                input = new ByteArrayInputStream(b);
                client.saveFile(input, fileName, distFolder);
            } else if (map.get("db_type").equals("REMOTFILE")) {
                WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils)object;
                String basePath = winRemoteFileUtils.getBaseSharePath();
                // The share's base path is joined to distFolder as is, and the helper's result
                // becomes the return value.
                flag = winRemoteFileUtils.writeByteArrayToFile(b,basePath + distFolder, fileName);
            } else if (map.get("db_type").equals("FTPFILE")) {
                FTPClient ftpClient = (FTPClient) object;
                // Binary type keeps the workbook bytes unchanged; passive mode and stream mode are
                // set before each store.
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);  //设置二进制文件类型
                ftpClient.enterLocalPassiveMode();    //设置被动模式
                ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);    //设置传输模式流模式
                // File.separator follows the running platform: "/" on Unix-like systems and "\" on
                // Windows.
                String objFolder = distFolder + File.separator;
                ftpClient.changeWorkingDirectory(objFolder);
                input = new ByteArrayInputStream(b);
                // storeFile returns false when the server refuses the file, and that becomes the
                // result.
                flag = ftpClient.storeFile(fileName, input);
            } else if (map.get("db_type").equals("linux_ssh")) {
                Session sshSession = (Session) object;
                // The upload goes through a new SFTP channel on the cached session.
                ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect(sshSession);
                input = new ByteArrayInputStream(b);
                flag = SSH2Utils.getInstance().upload(distFolder, input, sftp, fileName);
            }
            // For the cloud store branches flag stays true unless they throw.
            if (flag) {
                log.info(workFlowParameter.getPluginName()+"导出" + fileName + "文件成功",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            } else {
                log.info(workFlowParameter.getPluginName()+"导出" + fileName + "文件失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }
        } catch (Exception e) {
            flag = false;
            log.error("数据流写文件服务器时失败"+String.valueOf(e),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        } finally {
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return flag;

    }
    //关闭连接信息
    public void close(Map<String, String> map) throws Exception {
        // Releases the cached connection for db_type and resets object to null so getInputStream
        // reconnects next time. For a db_type with no branch, object is left as is.
        if (map.get("db_type").equals("BIGFILE")) {
            ICloudFsClient client = (ICloudFsClient) object;
            client.close();
            object = null;
        } else if (map.get("db_type").equals("SMALLFILE")) {
            ICloudFsClient client = (ICloudFsClient) object;
            client.close();
            object = null;
        } else if (map.get("db_type").equals("REMOTFILE")) {
            // Nothing is closed for a Windows share; only the reference is dropped.
            object = null;
        } else if (map.get("db_type").equals("FTPFILE")) {
            FTPClient ftpClient = (FTPClient)object;
            // The FTP client is logged out; the null check covers a connection that was never
            // opened.
            if (null != ftpClient) {
                // 登出
                ftpClient.logout();
            }
            object = null;
        } else if (map.get("db_type").equals("linux_ssh")) {
            SSH2Utils.getInstance().colseJSchSession((Session) object);
            object = null;
        }else if (map.get("db_type").equals("hadoop_hdfs")) {
            FileSystem fs = (FileSystem) object;
            HDFSUtils.getInstance().closeFileSystem(fs);
            object = null;
        }
    }

    //读取各个文件的文件头，拼装到一起看是否一样
    public boolean checkHeaders(Map<String, String> map) {
        // Tells whether every accepted file in the folder has the same header columns. Each file's
        // headers are read through getExcelHeaders(map), which opens and closes a connection per
        // file.
        boolean flag = true;
        List<String> files = new ArrayList<>();
        List<List<DataColumn>> columnList = new ArrayList<>();
        try {
            files = getListFiles(map);
            for(String file : files){
                // The caller's map is changed: afterwards pathName holds the last file's path
                // instead of the folder.
                map.put("pathName", file);
                columnList.add(getExcelHeaders(map));
            }
            // Neighbours are compared in pairs, and containment both ways means the same columns
            // regardless of order. With zero or one file there are no pairs and the result is
            // true. The first mismatch returns false.
            for(int i = 0;i<columnList.size()-1;i++){
                // Containment compares columns by name, type and format.
                if(!columnList.get(i).containsAll(columnList.get(i+1)) || !columnList.get(i+1).containsAll(columnList.get(i))){
                    flag =false;
                    return flag;
                }
            }


        } catch (Exception e) {
            // A failure reading the folder or a header gives false.
            e.printStackTrace();
            flag =false;
        }
        return  flag;
    }
}
