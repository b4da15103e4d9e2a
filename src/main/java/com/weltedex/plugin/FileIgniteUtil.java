/*
 * Runs file work on a chosen agent node of an Ignite cluster and returns the results to the
 * caller. Each public entry method takes an IP and turns it into a group of non-client nodes with
 * a matching address through getClusterGroupByIps. It then builds a one-element collection of
 * serializable callables and submits it with compute.call. The callables run on the remote node's
 * own disk: they read an Excel or CSV header row into DataColumn lists, list sheet names, list a
 * directory, or create a directory. Errors inside a callable's try block are logged, and a partial
 * or empty list is returned in their place.
 */
package com.weltedex.plugin;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.localfiletool.LocalFileUtils;
import com.weltedex.plugin.utils.DataConvertUtil;
import com.weltedex.plugin.utils.XlsxUtil;
import com.weltedex.workflow.db.DataColumn;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FileIgniteUtil {

	/**
	 * Static, so the lambdas below reach it through the class rather than capturing it, and on the
	 * executing node it logs there.
	 */
	private static Logger logger = Logger.getLogger(FileIgniteUtil.class);

    /**
     * 函数介绍:在指定IP的本地代理节点上读取Excel文件表头
     * @param map 动作参数
     * @return 执行结果
     */
	public Collection<List> getExcelHeaders(Map<String, String> map) throws Exception {
		Collection<List> runLis = null;
		// The same client is used first to find the target nodes and then to submit the task.
		Ignite ignite = BaseIgniteUtil.getZkpIgniteClient();
    	List<String> ipList = new ArrayList<String>();
    	ipList.add(map.get("ip"));
    	logger.info("指定本地数据源的IP地址！");
        // This is null when no server node carries the given IP; the error is logged inside that
        // method.
        ClusterGroup clusterGroup = getClusterGroupByIps(ignite ,ipList);
        IgniteCompute compute = ignite.compute(clusterGroup);
        Collection<IgniteCallable<List>> igniteTasks =  generateExcelTask(map);
    
        // compute.call with a collection runs each callable on the group and gathers the return
        // values, so with the single task built here the result holds one list.
        if(igniteTasks != null && igniteTasks.size() > 0 ){
        	runLis = compute.call(igniteTasks);
        }else{
        	logger.info("获取本地文件表头,没有可以执行的任务！");
        }
	    // Stays null when no task was built, so callers have to handle null as well as an element
	    // that is itself null.
	    return runLis;
	}
    
    /**
     * 函数介绍:在指定IP的本地代理节点上读取Excel文件的SHEET名称
     * @param map 动作参数
     * @return 执行结果
     */
	public Collection<List> getExcelSheetNames(Map<String, String> map) throws Exception {
		Collection<List> runLis = null;
		Ignite ignite = BaseIgniteUtil.getZkpIgniteClient();
    	List<String> ipList = new ArrayList<String>();
    	ipList.add(map.get("ip"));
    	logger.info("指定本地数据源的IP地址！");
        ClusterGroup clusterGroup = getClusterGroupByIps(ignite ,ipList);
        IgniteCompute compute = ignite.compute(clusterGroup);
        // The task returns a List of sheet names in workbook order.
        Collection<IgniteCallable<List>> igniteTasks =  generateExcelSheetNameTask(map);
    
        if(igniteTasks != null && igniteTasks.size() > 0 ){
        	runLis = compute.call(igniteTasks);
        }else{
        	logger.info("获取本地文件表头,没有可以执行的任务！");
        }
	    return runLis;
	}

    /**
     * 函数介绍:在指定IP的本地代理节点上读取CSV文件表头
     * @param map 动作参数
     * @return 执行结果
     */
	public Collection<List> getCsvHeaders(Map<String, String> map) throws Exception {
		Collection<List> runLis = null;
		Ignite ignite = BaseIgniteUtil.getZkpIgniteClient();
    	List<String> ipList = new ArrayList<String>();
    	ipList.add(map.get("ip"));
    	logger.info("指定本地数据源的IP地址！");
        ClusterGroup clusterGroup = getClusterGroupByIps(ignite ,ipList);
        IgniteCompute compute = ignite.compute(clusterGroup);
        // The header line is split on commas on the remote node, and the charset is detected there
        // as well.
        Collection<IgniteCallable<List>> igniteTasks =  generateCsvTask(map);
    
        if(igniteTasks != null && igniteTasks.size() > 0 ){
        	runLis = compute.call(igniteTasks);
        }else{
        	logger.info("获取本地文件表头,没有可以执行的任务！");
        }
	    return runLis;
	}

    /**
     * 函数介绍:在指定IP的本地代理节点上创建目录
     * @param path 目录路径
     * @param ip 节点IP
     * @return 执行结果
     */
	public Collection<List> createDir(String path,String ip) throws Exception {
		Collection<List> runLis = null;
		Ignite ignite = BaseIgniteUtil.getZkpIgniteClient();
    	List<String> ipList = new ArrayList<String>();
    	ipList.add(ip);
    	logger.info("指定本地数据源的IP地址！"+ip+"指定路径："+path);
        ClusterGroup clusterGroup = getClusterGroupByIps(ignite ,ipList);
        IgniteCompute compute = ignite.compute(clusterGroup);
        // The task returns a two-element list: a status flag followed by the normalized path.
        Collection<IgniteCallable<List>> igniteTasks =  createDirTask(path);
    
        if(igniteTasks != null && igniteTasks.size() > 0 ){
        	logger.info("指定本地igniteTasks.size()"+igniteTasks.size());
        	runLis = compute.call(igniteTasks);
        }else{
        	logger.info("获取本地文件表头,没有可以执行的任务！");
        }
	    return runLis;
	}

    /**
     * 函数介绍:在指定IP的本地代理节点上获取本地目录的文件信息
     * @param pathName 目录路径
     * @param ip 节点IP
     * @return 执行结果
     */
	public Collection<List> listFile(String pathName,String ip) throws Exception {
		Collection<List> runLis = null;
		Ignite ignite = BaseIgniteUtil.getZkpIgniteClient();
    	List<String> ipList = new ArrayList<String>();
    	ipList.add(ip);
    	logger.info("指定本地数据源的IP地址！");
        ClusterGroup clusterGroup = getClusterGroupByIps(ignite ,ipList);
        IgniteCompute compute = ignite.compute(clusterGroup);
        // The task's list is null when LocalFileUtils.listFile throws on the remote node.
        Collection<IgniteCallable<List>> igniteTasks =  generateTask(pathName);
    
        if(igniteTasks != null && igniteTasks.size() > 0 ){
        	runLis = compute.call(igniteTasks);
        }else{
        	logger.info("获取本地文件和目录,没有可以执行的任务！");
        }
	    return runLis;
	}

    /**
     * Builds one task that lists pathName on the executing node through LocalFileUtils.listFile
     * with a null second argument; an exception is logged and turned into a null result.
     */
    public Collection<IgniteCallable<List>> generateTask(String pathName) throws Exception {
    	Collection<IgniteCallable<List>> igniteTasks = new ArrayList<IgniteCallable<List>>();
    	// The intersection cast makes the lambda Serializable so Ignite can ship it, along with
    	// the captured pathName, to the remote node.
    	igniteTasks.add((IgniteCallable<List> & Serializable)()->{
            List<FileInfo> reList = null;
            try {
                reList = LocalFileUtils.listFile(pathName, null);
            } catch (Exception e) {
                logger.error("读取文件数据时出错"+e.getMessage());
            }
            return reList;
        } );
		return igniteTasks;
    }
    
    /**
     * 函数介绍:获取Excel表头任务
     * @param map 动作参数
     */
    public Collection<IgniteCallable<List>> generateExcelTask(Map<String, String> map) throws Exception {
    	Collection<IgniteCallable<List>> igniteTasks = new ArrayList<IgniteCallable<List>>();
    	igniteTasks.add((IgniteCallable<List> & Serializable)()->{
			List<DataColumn> listColumn = new ArrayList<DataColumn>();
			//创建文件流对象
			InputStream in = new FileInputStream(map.get("pathName"));
			// The stream is opened before this try, so a missing file escapes the task as an
			// exception instead of being logged.
			try {
				// This test is case-sensitive: "a.XLSX" falls to the else branch, where createWb
				// lowercases the path and still opens it as XSSF.
				if (map.get("pathName").endsWith("xlsx")) {
					OPCPackage opcPackage = OPCPackage.open(in);
					// rowIndex is turned from 1-based into 0-based here, while sheetIndex is
					// handed over as received.
					XlsxUtil xlsxUtil = new XlsxUtil(opcPackage,Integer.valueOf(map.get("rowIndex"))-1,Integer.valueOf(map.get("sheetIndex")),"header",null);
				    List<List<String>> lists = xlsxUtil.process();
				    List<String> stringList = new ArrayList<String>();
				    if (lists.size() > 0) {
				    	// Only the last list from process is taken as the header row; an empty
				    	// result yields no columns, and each header text becomes both the field
				    	// name and the label.
				    	stringList = lists.get(lists.size() - 1);
				    }
				    for(String header : stringList) {
						DataColumn dc = new DataColumn();
						dc.setFieldName(header);
						dc.setFieldlableName(header);
						dc.setFieldType(Types.VARCHAR);
						dc.setFieldTypeName("String");
						listColumn.add(dc);
				    }
				} else {
					//读数据
					//创建excel工作簿对象
					Workbook workbook = createWb(in, map.get("pathName"));
					//获取指定工作表,sheetIndex从1开始
					Sheet sheet = workbook.getSheetAt(Integer.valueOf(map.get("sheetIndex"))-1);
					//获取表头所在行,rowIndex从1开始
					Row row = sheet.getRow(Integer.valueOf(map.get("rowIndex"))-1);
					// getLastCellNum is one past the last cell, so "<" covers every cell. For a
					// header in sheet row 1 with cells B to D, first is 1 and last is 4, so i runs
					// 1, 2, 3 and the labels are "0_1", "0_2", "0_3".
					for(int i = row.getFirstCellNum();i < row.getLastCellNum();i++){
						DataColumn dc = new DataColumn();
						dc.setTableName(sheet.getSheetName());
						// Gaps inside the range come back as null cells and become "". Field type
						// 0 and an empty format go to the conversion helpers.
						dc.setFieldName(this.getValueFromCell(row.getCell(i),0, ""));
						dc.setFieldlableName(row.getRowNum()+"_"+i);
						dc.setFieldType(Types.VARCHAR);
						dc.setFieldTypeName("String");
						listColumn.add(dc);
					}
				}
			} catch (Exception e) {
				// Columns already added before the failure are still returned.
				logger.error("读取EXCEL文件头报错" + e.getMessage());
				e.printStackTrace();
			} finally {
				// This runs on both paths, and a failure to close makes the whole task throw.
				in.close();
			}
			return listColumn;
        } );
		return igniteTasks;
    }
    
    /**
     * 函数介绍:获取Excel SHEET名称任务
     * @param map 动作参数
     */
    public Collection<IgniteCallable<List>> generateExcelSheetNameTask(Map<String, String> map) throws Exception {
    	Collection<IgniteCallable<List>> igniteTasks = new ArrayList<IgniteCallable<List>>();
    	igniteTasks.add((IgniteCallable<List> & Serializable)()->{
			List<String> nameList = new ArrayList<String>();
			//创建文件流对象
			InputStream in = new FileInputStream(map.get("pathName"));
			try {
				if (map.get("pathName").endsWith("xlsx")) {
					OPCPackage opcPackage = OPCPackage.open(in);
					// Both indexes are zero because only the sheet names are read.
					XlsxUtil xlsxUtil = new XlsxUtil(opcPackage,0,0,"header",null);
				    nameList = xlsxUtil.getSheetNanmes();
				} else {
					//读数据
					//创建excel工作簿对象
					Workbook workbook = createWb(in, map.get("pathName"));
					// Names are added from index 0 upward, which keeps the workbook's order.
					int number = workbook.getNumberOfSheets();
					for (int i = 0; i < number; i++) {
						nameList.add(workbook.getSheetName(i));
					}
				}
			} catch (Exception e) {
				logger.error("读取EXCEL SHEETNAME报错" + e.getMessage());
				e.printStackTrace();
			} finally {
				in.close();
			}
			return nameList;
        } );
		return igniteTasks;
    }

    /**
     * 函数介绍:创建目录任务
     * @param path 目录路径
     */
    public Collection<IgniteCallable<List>> createDirTask(String path) throws Exception {
    	Collection<IgniteCallable<List>> igniteTasks = new ArrayList<IgniteCallable<List>>();
    	// The task always returns [flag, dirPath], where flag is "success" or "isAlready".
    	igniteTasks.add((IgniteCallable<List> & Serializable)()->{
			 String flag = "";
			 String dirPath = "";
		     List<String> listCatalog = new ArrayList<String>();
	         File tmpFile = new File(path);
	         // Any existing entry at the path, file or directory, yields "isAlready" and leaves
	         // dirPath as "".
	         if(!tmpFile.exists()){   
		    	 tmpFile.mkdirs();
				 Properties prop = System.getProperties();
				 // os.name is read on the executing node, so the normalization follows the agent's
				 // OS.
				 String oper = prop.getProperty("os.name");
				 if (oper.startsWith("Win") || oper.startsWith("win")) {
					  // On Windows, "d:/data/in" becomes "d:\data\in".
					  dirPath = path.replace("/", "\\");
				 }else{
				   	  // Each non-overlapping "//" is collapsed, so "/data//in" becomes "/data/in"
				   	  // but "a///b" becomes "a//b".
				   	  dirPath = path.replace("//", "/");
				 }
		    	 flag = "success";
	         }else{
	        	 flag = "isAlready";
	         }
	         listCatalog.add(flag);
	         listCatalog.add(dirPath);
            return listCatalog;
        } );
		return igniteTasks;
    }

    /**
     * 函数介绍:获取CSV表头任务
     * @param map 动作参数
     */
    public Collection<IgniteCallable<List>> generateCsvTask(Map<String, String> map) throws Exception {
    	Collection<IgniteCallable<List>> igniteTasks = new ArrayList<IgniteCallable<List>>();
    	igniteTasks.add((IgniteCallable<List> & Serializable)()->{
			List<DataColumn> listColumn = new ArrayList<DataColumn>();
			// This stream is used only to detect the charset; getFileCharset closes it, so the
			// file is opened again below to read from the start.
			InputStream in_char = new FileInputStream(map.get("pathName"));
			String charset = getFileCharset(in_char);//获取中文编码
			//创建文件流对象
			InputStream in = new FileInputStream(map.get("pathName"));
			InputStreamReader isr = null;// 建立输入流
			BufferedReader br = null;
			String[] head = null;
			try {
				isr = new InputStreamReader(in, charset);
				br = new BufferedReader(isr);// 一次读一行
				
				boolean bReadNext = true;
				int count = 0;
				// rowIndex is 1-based and defaults to the second line when absent.
				String rowindex  = map.get("rowIndex");
				int row  = 0;
				if (rowindex != null) {
	                row = Integer.valueOf(rowindex);
	            } else {
	                row = 2;
	            }
				String strReadLine = "";
				while (bReadNext) {
					// Lines are counted from 1 and reading stops at the target line; with rowIndex
					// "3", the third line is split.
					strReadLine = br.readLine();
					if (strReadLine == null) {
						bReadNext = false;
					}else{
					   count++;
					   if(row == count){
						   // The split is on plain commas with no quote handling, and String.split
						   // drops trailing empty fields, so "a,b,," gives two columns.
						   head = strReadLine.split(",");
						   bReadNext = false;
					   }else{
						   continue;
					   }
					}
				}
				// When the file has fewer lines than the target row, head is still null here. The
				// resulting exception lands in the catch, and the task returns an empty list.
				for(int i=0;i < head.length;i++){
					DataColumn dc = new DataColumn();
					dc.setFieldName(head[i]);
					dc.setFieldType(Types.VARCHAR);
					dc.setFieldTypeName("String");
					listColumn.add(dc);
				}
			} catch (Exception e) {
				logger.error("插件前台读取CSV文件头失败" + e.getMessage());
				e.printStackTrace();
			} finally {
				// Each close is guarded separately so that one failure does not skip the others.
				if(in != null) {
	                try {
	                	in.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
				if(isr != null) {
	                try {
	                	isr.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
	            if(br != null) {
	                try {
	                	br.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
			}
			return listColumn;
        } );
		return igniteTasks;
    }

    /**
     * 获取String 类型数据
     * 函数介绍:
     * @param cell
     * @return
     */
    private String getValueFromCell(Cell cell, int fieldType, String format) throws Exception {
        // Turns any cell into a string; a null cell, such as a gap in a header row, becomes "".
        if (cell == null) {
            return "";
        }
        String value = "";
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC:
                //判断cell是否为日期格式
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    //日期转换为毫秒时间戳
                    value = String.valueOf(cell.getDateCellValue().getTime());
                } else {
                    //数字
                    value = String.valueOf(cell.getNumericCellValue());
                    //数字类型字符串化处理
                    value = DataConvertUtil.stringDataToFormatDataConvert(fieldType, value, format);
                    //数据格式化的转换
                    value = DataConvertUtil.formatStringToStringDataConvert(fieldType, value, format);
                }
                break;
            case Cell.CELL_TYPE_STRING:
                value = cell.getStringCellValue().trim();
                //数据格式化的转换
                value = DataConvertUtil.formatStringToStringDataConvert(fieldType, value, format);
                break;
            case Cell.CELL_TYPE_FORMULA:
                // A formula cell is read as its numeric result, with no conversion step applied.
                double numericValue = cell.getNumericCellValue();
                // 判断是否是日期类型
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    // 日期
                    value = String.valueOf(cell.getDateCellValue().getTime());
                } else {
                    // 普通数字
                    value = String.valueOf(numericValue);
                }
                break;
            case Cell.CELL_TYPE_BLANK:
                value = "";
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                // Yields "true" or "false".
                value = String.valueOf(cell.getBooleanCellValue());
                break;
            case Cell.CELL_TYPE_ERROR:
            	// 错误的
            	value = String.valueOf(cell.getErrorCellValue());
            	break;
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * 函数介绍: 通过路径创建工作簿
     * @param in： 文件流
     * @param filePath： 工作簿所在路径
     * @return 工作簿
     */
    private Workbook createWb(InputStream in, String filePath) throws IOException {

        // A blank path is only logged, and the extension checks below still run.
        if (StringUtils.isBlank(filePath)){
            logger.info("文件路径为空");
        }
        // Lowercasing makes the test case-insensitive, and "xls" does not match a ".xlsx" ending,
        // so the two branches never overlap.
        if (filePath.trim().toLowerCase().endsWith("xls")) {
            return new HSSFWorkbook(in);
        }else if (filePath.trim().toLowerCase().endsWith("xlsx")){
            return new XSSFWorkbook(in);
        }else {
            logger.info("不支持除：xls/xlsx以外的文件格式!!!");
        }
        // null is returned for any extension other than xls or xlsx.
        return null;
    }
	
    /**
     * 函数介绍:根据IP查找需要执行任务的非客户端节点
     * @param ignite:
     * @param ipList:
     * @return ClusterGroup 需要执行任务的节点
     */
	public ClusterGroup getClusterGroupByIps(Ignite ignite,List<String> ipList) {
		// Collects the IDs of non-client nodes that have an address exactly equal to one of the
		// given IPs, and returns null when the inputs are empty or nothing matches.
		ClusterGroup clusterGroup = null;
        if (ignite != null && ipList != null && ipList.size() > 0 ) {
        	//需要执行ID的队列
        	Collection<UUID> uuids = null;
            Collection<ClusterNode> nodes = ignite.cluster().nodes();
            //循环IP列表
            for(String ip : ipList){
                //循环所有节点
                for(ClusterNode node : nodes){
                	// A node qualifies when any one of its addresses matches. The break stops a
                	// node with the same address listed twice from being added twice for one IP.
                	for(String destIp : node.addresses()) {
	                	if(ip == null || destIp == null){
	                		continue;
	                	}
	                	
	                	//如果节点IP跟指定的IP一致
	                	if(ip.equals(destIp)){
	                	   //如果是客户端模式跳过
	                       if (node.isClient()) {
	                          // This skips only the current address, but a client node's other
	                          // addresses are skipped the same way, so it is never added.
	                          continue;
	                       }
	                	   //如果还没有节点ID的队列则创建并添加节点
	                	   if (uuids == null) {
	                		   // The queue is created lazily, so a null value afterwards means no
	                		   // node matched at all.
	                		   uuids = new ArrayDeque<>();
	                           uuids.add(node.id());
	                           break;
	                       }
	                	   
	                	   //则添加节点
	                       uuids.add(node.id());
	                       break;
	                   }
                	}
                }
            }
            
            // A node matched by two entries in ipList is queued twice, because ArrayDeque keeps
            // duplicates.
            if(uuids == null){
            	logger.error("指定的组中服务器在ignite中找不到！！");
            }else{
            	//查找节点
				clusterGroup = ignite.cluster().forNodeIds(uuids);
            }
        }else{
        	logger.error("内存数据库不存在或指定的节点不存在 !");
        }
		return clusterGroup;
	}
	
	
	//判断文件中文的编码
	private String getFileCharset(InputStream in_char){
		// Guesses the text encoding and closes both streams before returning; GBK is the answer
		// when nothing identifies another encoding.
		String charset = "GBK";// 默认编码
	    byte[] first3Bytes = new byte[3];
	    BufferedInputStream bis = new BufferedInputStream(in_char);
	    try {
	        boolean checked = false;
	        // The stream is marked at its start so that reset rereads the first bytes for the scan
	        // below.
	        bis.mark(0);
	        int read = bis.read(first3Bytes, 0, 3);
	        // An empty file keeps the default GBK.
	        if (read == -1) {
	            return charset;
	        }
	        // A byte-order mark decides the charset directly: FF FE means UTF-16LE, FE FF means
	        // UTF-16BE, and EF BB BF means UTF-8.
	        if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
	            charset = "UTF-16LE";
	            checked = true;
	        } else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
	            charset = "UTF-16BE";
	            checked = true;
	        } else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte) 0xBF) {
	            charset = "UTF-8";
	            checked = true;
	        }
	        bis.reset();
	        if (!checked) {
	            int loc = 0;
	            // ASCII bytes are passed over. The scan stops at a byte of F0 or higher, or at a
	            // lone continuation byte (80 to BF), and the result stays GBK.
	            while ((read = bis.read()) != -1) {
	                loc++;
	                if (read >= 0xF0 || (0x80 <= read && read <= 0xBF)) { // 单独出现BF以下的，也算是GBK
	                    break;
	                } else if (0xC0 <= read && read <= 0xDF) {
	                    // A C0 to DF lead followed by a continuation byte is accepted, and
	                    // scanning goes on.
	                    read = bis.read();
	                    if (0x80 <= read && read <= 0xBF) // 双字节 (0xC0 - 0xDF)
	                    {
	                        continue;
	                    } else {
	                    	break;
	                    }
	                } else if (0xE0 <= read && read <= 0xEF) {// 也有可能出错，但是几率较小
	                    // A lead byte from E0 to EF followed by two continuation bytes, for
	                    // example E4 B8 AD, gives UTF-8. Scanning stops after that sequence either
	                    // way, so a file of pure ASCII stays GBK.
	                    read = bis.read();
	                    if (0x80 <= read && read <= 0xBF) {
	                        read = bis.read();
	                        if (0x80 <= read && read <= 0xBF) {
	                            charset = "UTF-8";
	                        }
	                        break;
	                    } else
	                        break;
	                }
	            }
	        }
	    } catch (Exception e) {
	            e.printStackTrace();
	    } finally {
	    	// The caller's stream is closed here too, which is why generateCsvTask opens the file
	    	// a second time.
	    	if(in_char != null){
	            try {
	            	in_char.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
            if (bis != null) {
                try {
                	bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
	    }
	    return charset;
	}
}
