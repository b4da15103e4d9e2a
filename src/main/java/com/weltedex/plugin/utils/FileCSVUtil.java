/*
 * Reads CSV files from several storage back ends chosen by the map's db_type key: cloud file
 * stores, remote shares, local disk, FTP, SFTP over SSH and HDFS. A connection opened by
 * getInputStream is cached in the object field and reused until close(map) drops it, so one
 * instance holds at most one open source and the reading methods share it. Each file is read
 * through two streams: one is consumed by getFileCharset to guess the encoding, and a second is
 * decoded with that charset. The header row is found by the rowIndex key and matched against
 * configured columns. Each following line becomes a JSON string, and these strings are grouped
 * into DBDataPackage batches.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.FileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.csv.CSVIncrementSet;
import com.weltedex.workflow.workflowui.input.csv.CSVSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.CloudFile;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCSVUtil {

	/**
	 * Shared by all instances; the workflow-bound methods pass the workflow code and run id as
	 * extra log arguments.
	 */
	private static Logger log = LoggerFactory.getLogger(FileCSVUtil.class);
	/**
	 * Used by CloudFileConvertFileInfo to render cloud file dates, for example "2020-01-31
	 * 08:05:00" style text.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Supplies the plugin name, workflow code, run id and system for log lines and error reports;
	 * the no-arg constructor leaves it unset.
	 */
	private WorkFlowParameter workFlowParameter;

	/**
	 * The cached data source, typed by db_type: an ICloudFsClient, WinRemoteFileUtils, FTPClient,
	 * JSch Session or Hadoop FileSystem. getInputStream fills it, close(map) clears it, and
	 * getCsvDataPackage can seed it from its caller.
	 */
	private Object object = null;

	public FileCSVUtil(WorkFlowParameter workFlowParameter){
		this.workFlowParameter = workFlowParameter;
	}

	public FileCSVUtil(){

	}

	/**
	 * 获取输入流
	 */
	private InputStream getInputStream(Map<String,String> map) throws Exception{
		// The data source stays cached in object until close(map). Every branch below casts it to the
		// type matching db_type, so object and db_type must refer to the same source. An
		// unrecognised db_type returns null.
		if(object == null){
			object = DataSourceTool.init().getDataSource(map);
		}
		InputStream in = null;
		if(map.get("db_type").equals("BIGFILE")){//--大文件存储
			ICloudFsClient client = (ICloudFsClient) object;
			in = client.getInputStream(map.get("pathName"));
		}else if(map.get("db_type").equals("SMALLFILE")){//--小文件存储
			ICloudFsClient client = (ICloudFsClient)object;
			in = client.getInputStream(map.get("pathName"));
		}else if(map.get("db_type").equals("REMOTFILE")){//--windows和linux远程文件
			WinRemoteFileUtils e = (WinRemoteFileUtils)object;
			// Remote share files are addressed as the client's base share path with pathName
			// appended directly, so pathName must carry any leading separator.
			String pathName= map.get("pathName").toString();
			String path = e.getBaseSharePath() + pathName;
			in = e.readFileToInputStream(path);
		}else if(map.get("db_type").equals("LOCALFILE")){//--本地文件
			in = new FileInputStream(map.get("pathName"));
		}else if(map.get("db_type").equals("FTPFILE")){//--ftp文件
			FTPClient ftpClient = (FTPClient) object;
			String pathName = map.get("pathName");
			// FTP reads change into the parent directory first, then fetch the file by its bare
			// name, so pathName must contain a "/". The whole file is fetched (the transfer completed),
			// as the charset probe and the next file reuse this client.
			ftpClient.changeWorkingDirectory(pathName.substring(0, pathName.lastIndexOf("/")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ftpClient.retrieveFile(pathName.substring(pathName.lastIndexOf("/") + 1), out);
			in = new ByteArrayInputStream(out.toByteArray());
		}else if(map.get("db_type").equals("linux_ssh")){//--linux操作系统
			Session sshSession = (Session) object;
			ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect(sshSession);
			String pathName = map.get("pathName").toString();
			in = SSH2Utils.getInstance().getFile(sftp, pathName);
		}else if(map.get("db_type").equals("hadoop_hdfs")){//--hadoop-hdfs文件系统
			FileSystem fs = (FileSystem) object;
			// HDFS reads are split at the last "/": for "/data/in/a.csv" the directory is
			// "/data/in" and the file name is "a.csv".
			String pathName= map.get("pathName").toString();
			in = HDFSUtils.getInstance().readFileToInputStream(fs, pathName.substring(0, pathName.lastIndexOf("/")), pathName.substring(pathName.lastIndexOf("/") + 1));
		}
		return in;
	}


	/**
	 * 方法名称:getCsvHeaders<br>
	 * 方法描述:<br>
	 * 方法参数:@param map
	 * 方法参数:@param br
	 * 方法返回:List<DataColumn>
	 */
	public static List<DataColumn> getCsvHeaders(Map<String, String> map, BufferedReader br) {
		String[] head = null;
		List<DataColumn> list = new ArrayList<>();
		try {
			// The reader is consumed line by line, and lines are counted from 1 until the count
			// reaches the header row. The reader is left positioned just after that row, so
			// getCsvDataList continues with the first data line.
			boolean bReadNext = true;
			int count = 0;String strReadLine;
			String rowindex = map.get("rowIndex");
			int row = 0;
			
			if(rowindex!=null){
				row = Integer.valueOf(rowindex);
			}else{
				row = 2;
			}
			
			while(bReadNext){
				strReadLine = br.readLine();
				if(strReadLine==null){
					bReadNext = false;
				}else{
					count++;
					if(row == count){
						// Columns come from a plain comma split, so quoted fields containing
						// commas are split apart, and trailing empty columns are dropped by
						// String.split.
						head = strReadLine.split(",");
						bReadNext = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		for(int i=0;i<head.length;i++){
			// Only field names are set here; getCsvDataPackage later copies type and format onto
			// matching columns through checkHeaders.
			DataColumn dc = new DataColumn();
			dc.setFieldName(head[i]);
			list.add(dc);
		}
		return list;
	}
	
	/**
	 * 方法名称:getCsvHeaders<br>
	 * 方法描述:<br>
	 * 方法参数:@param map
	 * 方法参数:@return
	 * 方法返回:List<DataColumn>
	 */
	public List<DataColumn> getCsvHeaders(Map<String, String> map){
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		InputStream probeIn = null;
		String[] head = null;
		List<DataColumn> list = new ArrayList<>();
		try {
			// Local files take a separate route through FileIgniteUtil, and the other back ends
			// read the header directly from the stream.
			if(map.get("db_type").equals("LOCALFILE")){
				//读取本地文件系统文件，使用缓存读取文件列头
				FileIgniteUtil fileIgniteUtil = new FileIgniteUtil();
				Collection<List> lists = fileIgniteUtil.getCsvHeaders(map);
				// Only the last list in the collection is kept as the header.
				for(List ll:lists){
					list = ll;
				}
			}else{
				//-----------------读列头不使用缓存机制------------------
				probeIn = getInputStream(map);
				// The probe stream is closed inside getFileCharset. close(map) then drops the
				// cached source so the next getInputStream opens a fresh connection and stream
				// from the start of the file.
				String charset = getFileCharset(probeIn);
				close(map); 
				in = getInputStream(map);
				isr = new InputStreamReader(in,charset);
				br = new BufferedReader(isr);
				// 读取文件
				boolean bReadNext = true;
				int count = 0;String strReadLine;
				String rowindex = map.get("rowIndex");
				int row = 0;
				if(rowindex!=null){
					row = Integer.valueOf(rowindex);
				}else{
					row = 2;
				}
				// Same header-row search as the static overload: lines are counted from 1 until
				// the count equals rowIndex, which defaults to 2.
				while(bReadNext){
					strReadLine = br.readLine();
					if(strReadLine==null){
						bReadNext = false;
					}else{
						count++;
						if(row == count){
							head = strReadLine.split(",");
							bReadNext = false;
						}
					}
				}
				
				for(int i=0;i<head.length;i++){
					DataColumn dc = new DataColumn();
					dc.setFieldName(head[i]);
					// Headers read here are all typed as VARCHAR with type name "String"; real
					// types come from the user's column configuration.
					dc.setFieldType(Types.VARCHAR);
					dc.setFieldTypeName("String");
					list.add(dc);
				}
			}
		} catch (Exception e) {
			log.error("插件前台读取CSV文件头失败"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Releases the connection opened for the second stream, so each call leaves no cached
			// source behind.
			if (object != null) {
				try {
					close(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	
	/**
	 * 方法名称:getCsvDataList<br>
	 * 方法描述:<br>
	 * 方法参数:@param map
	 * 方法参数:@param fileHead
	 * 方法参数:@param br
	 * 方法返回:Map<String,Object>
	 */
	public Map<String,Object> getCsvDataList(Map<String,String> map, List<DataColumn> fileHead, BufferedReader br){
		// Expects br to sit just after the header row, so every remaining line is a data row. Each
		// data row is matched to fileHead by position.
		List<String> packList = new ArrayList<>();
		Map<String,Object> reMap = new HashMap<>();
		String rowindex = map.get("rowIndex");
		Map logMap= new HashMap<String,Object>();
		int readNum = 0;
		int inputNum = 0;
		int errorNum = 0;
		String status = "1";
		int row = 0;
		if(rowindex!=null){
			row = Integer.valueOf(rowindex);
		}else{
			row = 2;
		}
		//读取文件
		try {
			boolean lineFlag = true;
			String lineData = null;
			int count = 0; 
			while(lineFlag){
				lineData = br.readLine();
				if(lineData==null){
					lineFlag = false;
				}else{
					count++;
					try {
						// readNum counts every data line, inputNum counts only lines converted
						// without error, and errorNum counts the rest. readNum always equals
						// inputNum plus errorNum.
						readNum++;
						Map mapjson = new HashMap();
						// Field i maps to header column i. A line with more fields than header
						// columns fails with an index error and is counted as an error row. A line
						// with fewer fields simply omits the missing keys from the JSON.
						String[] data = lineData.split(",");
						for(int i=0;i<data.length;i++){
							DataColumn dc = fileHead.get(i);
							// Non-empty values are trimmed and converted by the column's
							// configured type and format. Empty strings are stored unchanged, so a
							// blank cell appears as "" in the JSON.
							if(data[i]!=null&&!data[i].equals("")){
								mapjson.put(dc.getFieldName(), DataConvertUtil.formatStringToStringDataConvert(dc.getFieldType(), data[i].trim(), dc.getFieldFormat()));
							}else{
								mapjson.put(dc.getFieldName(), data[i]);
							}
						}
						packList.add(JSON.toJSONString(mapjson));
						inputNum++;
					} catch (Exception e) {
						// A bad row does not stop the file. It is reported through
						// ErrorDataLogUtil with the raw line text, and reading continues with the
						// next line.
						errorNum++;
						status = "0";
						// 发送错误日志
						ErrorDataLogUtil.sendErrorData(workFlowParameter, lineData, "error", "", e, workFlowParameter.getUseSystem());
						log.error(workFlowParameter.getPluginName()+"读取CSV文件数据"+e.getMessage(), workFlowParameter.getWfCode(),
								workFlowParameter.getWfRunId());
					}
				}
			}
		} catch (Exception e) {
			// A failure of the reader itself ends the loop; rows already collected are still
			// returned and the status is "0".
			status = "0";
			log.error(workFlowParameter.getPluginName()+"读取CSV文件数据"+e.getMessage(), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId());
			e.printStackTrace();
		} finally{
			// Filled in the finally block so the counters reach the caller even after a read
			// failure.
			logMap.put("readNum", readNum);
			logMap.put("inputNum", inputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("status", status);
		}
		reMap.put("data", packList);
		reMap.put("log", logMap);
		return reMap;
	}


	/**
	 * 方法名称:getCsvDataPackage<br>
	 * 方法描述:<br>
	 * 方法参数:@return
	 * 方法返回:Map<String,Object>
	 */
	public Map<String,Object> getCsvDataPackage(CSVSet csvSet, String pathName, int packageSize, Object object){
		// A source passed by the caller is adopted only when none is cached, so an already cached
		// connection takes precedence. The source is not closed here, which lets it be reused for
		// the next file until close(map) is called.
		if(this.object == null){
			this.object = object;
		}
		Map<String,String> dsmap = csvSet.getFileSourceMap();
		Map<String,Object> dataPackage = Maps.newHashMap();
		// The file source map from csvSet is modified in place, so pathName and rowIndex stay set
		// on it after the call.
		dsmap.put("pathName", pathName);
		dsmap.put("rowIndex", csvSet.getRowIndex());
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			in = getInputStream(dsmap);
			// Both streams come from the same cached source. The probe stream is consumed and
			// closed by getFileCharset, while in is read from its start with the detected charset.
			InputStream probeIn = getInputStream(dsmap);
			String charset = getFileCharset(probeIn);
			isr = new InputStreamReader(in,charset);
			br  = new BufferedReader(isr);
			//列定义
			List<DataColumn> webListdc = csvSet.getColumnList();
			//列头
			List<DataColumn> fileListdc = getCsvHeaders(dsmap, br);
			// Only the side effect of this call is relied on: header columns whose names match the
			// configuration receive its type and format. getCsvDataList then uses that type and
			// format for conversion. Unmatched header columns keep a null type.
			checkHeaders(webListdc,fileListdc);
			//数据
			Map<String,Object> reMap = getCsvDataList(dsmap,fileListdc,br);
			List<String> listdata =(List<String>)reMap.get("data");
			
			List<String> listPack = new ArrayList<String>();
			List<DBDataPackage> dbDataPackageList=new ArrayList<DBDataPackage>();
			int count = 0;
			//打包
			for(String lineData:listdata){
				listPack.add(lineData);
				count++;
				if(count%packageSize == 0){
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
			// Flushes the final partial package so rows beyond the last full multiple of
			// packageSize are not lost.
			if(count>0){
				DBDataPackage pack = new DBDataPackage();
				pack.setDataColumnList(webListdc);
				pack.setListDataJson(listPack);
				pack.setPackageSize(count);
				pack.setType("file");
				dbDataPackageList.add(pack);
			}
			dataPackage.put("data", dbDataPackageList);
			dataPackage.put("log", reMap.get("log"));
		} catch (Exception e) {
			// On any failure the returned map is empty, with neither "data" nor "log" keys, and
			// the caller must handle that case.
			log.error("读取CSV文件时"+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId());
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return dataPackage;
	}
	
	/**
	 * 方法名称:getCsvDataPackage<br>
	 * 方法描述:<br>
	 * 方法参数:@return
	 * 方法返回:Map<String,Object>
	 */
	public Map<String,Object> getCsvDataPackage(CSVIncrementSet csvIncrementSet, String pathName, int packageSize, Object object){
		// Same flow as the CSVSet overload, driven by the incremental settings. A cached source
		// takes precedence over the one passed in, and it is left open for reuse.
		if(this.object == null){
			this.object = object;
		}
		Map<String,String> dsmap = csvIncrementSet.getFileSourceMap();
		Map<String,Object> dataPackage = Maps.newHashMap();
		dsmap.put("pathName", pathName);
		dsmap.put("rowIndex", csvIncrementSet.getRowIndex());
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			in = getInputStream(dsmap);
			// The probe stream must be separate from in, because getFileCharset consumes and
			// closes whatever stream it is given.
			InputStream probeIn = getInputStream(dsmap);
			String charset = getFileCharset(probeIn);
			isr = new InputStreamReader(in,charset);
			br  = new BufferedReader(isr);
			//列定义
			List<DataColumn> webListdc = csvIncrementSet.getColumnList();
			//列头
			List<DataColumn> fileListdc = getCsvHeaders(dsmap, br);
			// Relied on for its side effect of copying configured type and format onto matching
			// header columns before conversion.
			checkHeaders(webListdc,fileListdc);
			//数据
			Map<String,Object> reMap = getCsvDataList(dsmap,fileListdc,br);
			List<String> listdata =(List<String>)reMap.get("data");
			
			List<String> listPack = new ArrayList<String>();
			List<DBDataPackage> dbDataPackageList=new ArrayList<DBDataPackage>();
			int count = 0;
			//打包
			for(String lineData:listdata){
				listPack.add(lineData);
				count++;
				if(count%packageSize == 0){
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
			if(count>0){
				DBDataPackage pack = new DBDataPackage();
				pack.setDataColumnList(webListdc);
				pack.setListDataJson(listPack);
				pack.setPackageSize(count);
				pack.setType("file");
				dbDataPackageList.add(pack);
			}
			dataPackage.put("data", dbDataPackageList);
			dataPackage.put("log", reMap.get("log"));
		} catch (Exception e) {
			log.error("读取CSV文件时"+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId());
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return dataPackage;
	}


	/**
	 * 方法名称:getListFiles<br>
	 * 方法描述:<br>
	 * 方法参数:@param map
	 * 方法参数:@return
	 * 方法返回:List<String>
	 */
	public List<String> getListFiles(Map<String,String> map){
		// Lists the files directly under pathName whose names end with fileFormat, and returns
		// each one as pathName + "/" + name. Any failure is logged and yields whatever was
		// collected so far, often an empty list.
		List<String> list = new ArrayList<String>();
			try {
				// Opens its own source rather than using the cached field. Each branch releases it
				// itself, except for remote share and local files.
				Object object = DataSourceTool.init().getDataSource(map);
				if(map.get("db_type").equals("BIGFILE")){//--大文件存储
					ICloudFsClient client = (ICloudFsClient) object;
					List<FileInfo> listInfo = CloudFileConvertFileInfo(client.listFileAndDir(map.get("pathName")));
					for(FileInfo info : listInfo){
						// Only non-directory entries are kept, as decided by
						// CloudFileConvertFileInfo's mapping.
						if(!info.isDir()){
							if(info.getName().endsWith(map.get("fileFormat"))){
								list.add(map.get("pathName")+"/"+info.getName());
							}
						}
					}
					client.close();
				}else if(map.get("db_type").equals("SMALLFILE")){//--小文件存储
					ICloudFsClient client = (ICloudFsClient)object;
					List<FileInfo> listInfo = CloudFileConvertFileInfo(client.listFileAndDir(map.get("pathName")));
					for(FileInfo info : listInfo){
						if(!info.isDir()){
							if(info.getName().endsWith(map.get("fileFormat"))){
								list.add(map.get("pathName") + "/"+info.getName());
							}
						}
					}
					client.close();
				}else if(map.get("db_type").equals("REMOTFILE")){//--windows和linux远程文件
					WinRemoteFileUtils e = (WinRemoteFileUtils)object;
					String pathName = map.get("pathName").toString();
					String fileFormat = map.get("fileFormat");
					String path = e.getBaseSharePath() + pathName+"/";
					String[] format = {fileFormat};
					List<FileInfo> lisInfot = e.getFileNameList(path, format);
					for(FileInfo info:lisInfot){
						if(info.getFileName().endsWith(fileFormat)){
							list.add(pathName + "/" + info.getFileName());
						}
					}
				}else if(map.get("db_type").equals("LOCALFILE")){//--本地文件
					String pathName = map.get("pathName").toString();
					File f = new File(pathName);
					// Matching is a plain suffix test. A fileFormat of "csv" also matches names
					// like "xcsv", and subdirectories with a matching suffix are included.
					File[] files = f.listFiles(new FileFilter() {//过滤文件
						
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().endsWith(map.get("fileFormat"));
						}
					});
					for(File file : files){
						list.add(pathName + "/" + file.getName());
					}
				}else if(map.get("db_type").equals("FTPFILE")){//--ftp文件
					FTPClient ftpClient = (FTPClient) object;
					String pathName = map.get("pathName");
					// The working directory is set to the parent of pathName, while listFiles is
					// still given the full pathName.
					ftpClient.changeWorkingDirectory(pathName.substring(0, pathName.lastIndexOf("/")));
					FTPFile[] arrfile = ftpClient.listFiles(pathName, new FTPFileFilter() {
						
						@Override
						public boolean accept(FTPFile file) {
							return file.getName().endsWith(map.get("fileFormat"));
						}
					});
					for(FTPFile file : arrfile){
						list.add(pathName + "/" + file.getName());
					}
					ftpClient.logout();
				}else if(map.get("db_type").equals("linux_ssh")){//--linux操作系统
					Session sshSession = (Session) object;
					ChannelSftp sftp = SSH2Utils.getInstance().getFtpConnect(sshSession);
					String pathName = map.get("pathName").toString();
					List<FileInfo> lisInfot = SSH2Utils.getInstance().getFileAndDirAllForJustTake(sftp, pathName, new String[]{map.get("fileFormat")});
					for(FileInfo info:lisInfot){
						list.add(pathName + "/" + info.getFileName());
					}
					SSH2Utils.getInstance().colseJSchSession(sshSession);
					// Only the local variable is cleared; the object field is not touched by this
					// method.
					object=null;
				}else if(map.get("db_type").equals("hadoop_hdfs")){//--hadoop-hdfs文件系统
					FileSystem fs = (FileSystem) object;
					String pathName= map.get("pathName").toString();
					List<FileInfo> lisInfot = HDFSUtils.getInstance().listFileAndDir(fs, pathName);
					for(FileInfo info : lisInfot){
						if(!info.isDir()){
							if(info.getName().endsWith(map.get("fileFormat"))){
								list.add(map.get("pathName") + "/"+info.getName());
							}
						}
					}
					HDFSUtils.getInstance().closeFileSystem(fs);
				}
		} catch (Exception e) {
			log.error(workFlowParameter.getPluginName()+"读取目录下文件时报错，路径为"+map.get("pathName"), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId());
			log.error(workFlowParameter.getPluginName()+"读取目录下文件时报错原因"+e.getMessage(), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId());
		}
		return list;
	}
	
	
	
	
	/**
	 * 方法名称:原有配置的csv列out,与前台重新读取出来的列头对比,用户自己选择了哪要哪几列(或全部),这时选出要的列<br> 
	 * 方法描述:<br>
	 * 方法参数:@param webListdc 原配置列
	 * 方法参数:@param fileListdc 前台读取列
	 * 方法参数:@return
	 * 方法返回:List<DataColumn>
	 */
	public static List<DataColumn> checkHeaders(List<DataColumn> webListdc, List<DataColumn> fileListdc) {
		// Walks the file columns in file order and keeps those whose name equals a configured
		// column's name. Each kept column gets that configured column's type and format. For
		// example, file [a,b,c] with configuration [c,a] yields [a,c]. The DataColumn objects from
		// fileListdc are modified in place, not copied.
		List<DataColumn> selectedHead = new ArrayList<>();
		for (DataColumn dc1 : fileListdc) {
			for (DataColumn dc2 : webListdc) {
				if (dc1.getFieldName().equals(dc2.getFieldName())) {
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
	 * 方法名称:CloudFileConvertFileInfo<br>
	 * 方法描述:大文件转FileInfo<br>
	 * 方法参数:@param cloudFiles
	 * 方法参数:@return
	 * 方法返回:List<FileInfo>
	 */
	public static List<FileInfo> CloudFileConvertFileInfo(List<CloudFile> cloudFiles){
		List<FileInfo> fileInfos = new ArrayList<>();
		for(CloudFile cloudFile :cloudFiles){
			FileInfo fileInfo = new FileInfo();
			// The value of getFile() is stored as isDir, and the directory flags get its negation.
			// A CloudFile whose getFile() is true therefore becomes a FileInfo with dir false,
			// which getListFiles keeps as a file.
			boolean isDir = cloudFile.getFile();
			String name = cloudFile.getName();
			String path = cloudFile.getPath();
			String parent = cloudFile.getParent();
			// Entries with a blank parent are given the parent id "0".
			if(StringUtils.isBlank(parent)) parent = "0";
			// The format is the text after the last dot: "a.tar.csv" gives "csv", and a name
			// without a dot gives an empty string.
			String format = StringUtils.substringAfterLast(name, ".");
			fileInfo.setNocheck(isDir);
			fileInfo.setName(name);
			fileInfo.setPath(path);
			fileInfo.setDir(!isDir);
			fileInfo.setIsParent(!isDir);
			fileInfo.setId(cloudFile.getId());
			fileInfo.setParentId(parent);
			fileInfo.setDate(dateFormat.format(cloudFile.getDate()));
			fileInfo.setFileSize(cloudFile.getLength()+"");
			fileInfo.setFilePath(path);
			fileInfo.setFileFormat(format);
			fileInfos.add(fileInfo);
		}
		return fileInfos;
	}
	
	/**
	 * Every source is closed and dropped, so the next getInputStream creates a new one. LOCALFILE
	 * needs nothing here.
	 */
	public void close(Map<String,String> map)throws Exception{
		if(map.get("db_type").equals("BIGFILE")){//--大文件存储
			ICloudFsClient client = (ICloudFsClient) object;
			client.close();
			object=null;
		}else if(map.get("db_type").equals("SMALLFILE")){//--小文件存储
			ICloudFsClient client = (ICloudFsClient)object;
			client.close();
			object=null;
		}else if(map.get("db_type").equals("REMOTFILE")){//--windows和linux远程文件
			object=null;
		}else if(map.get("db_type").equals("FTPFILE")){//--ftp文件
			FTPClient ftpClient = (FTPClient) object;
			ftpClient.logout();
			object=null;
		}else if(map.get("db_type").equals("linux_ssh")){//--linux操作系统
			SSH2Utils.getInstance().colseJSchSession((Session) object);
			object=null;
		}else if(map.get("db_type").equals("hadoop_hdfs")){//--hadoop-hdfs文件系统
			FileSystem fs = (FileSystem) object;
			HDFSUtils.getInstance().closeFileSystem(fs);
			object=null;
		}
	}
	
	/**
	 * 方法名称:多文件格式检查<br>
	 * 方法描述: false 格式不正确   true格式正确<br>
	 * 方法参数:@param map
	 * 方法参数:@return
	 * 方法返回:boolean
	 */
	public boolean checkHeaders(Map<String,String> map){
		// Lists all matching files under the directory and reads each header through
		// getCsvHeaders. The result is true only if every adjacent pair of header lists contains
		// each other. Zero or one file yields true.
		boolean flag = true;
		List<String> files = new ArrayList<>();
		List<List<DataColumn>> columnList = new ArrayList<>();
		try {
			files = getListFiles(map);
			for(String file :files){
				// Overwrites pathName in the caller's map, so after the call it holds the last
				// file listed rather than the directory.
				map.put("pathName", file);
				columnList.add(getCsvHeaders(map));
			}
			
			for(int i=0;i<columnList.size()-1;i++){
						// Comparison is order-insensitive set containment in both directions, so
						// [a,b] and [b,a] count as matching. Equality depends on DataColumn's
						// equals.
						if(!(columnList.get(i).containsAll(columnList.get(i+1))&&columnList.get(i+1).containsAll(columnList.get(i)))){
					flag = false;
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
		
	}
	
	
	/**
	 * 方法名称:判断是否是文件夹<br>
	 * 方法描述:<br>
	 * 方法参数:@param map
	 * 方法参数:@return
	 * 方法返回:boolean    true 通过,false 不通过 
	 */
	public static boolean checkIsNoDir(Map<String,String> map){
		// Returns true for any map; the argument is never read.
		return true;
	}
	
	
    /**
     * Guesses the encoding from a byte-order mark first, then by scanning for UTF-8 multi-byte
     * patterns, and falls back to GBK. The given stream is closed in all cases, so callers pass a
     * stream they do not read again. An empty stream yields GBK.
     */
    private String getFileCharset(InputStream input) {
    	String charset = "GBK"; //默认编码
    	byte[] first3Bytes = new byte[3];
    	BufferedInputStream bis = new BufferedInputStream(input);
    	try {
	    	boolean checked = false;
	    	// reset() below returns to the start, so the byte scan rereads the first three bytes
	    	// when no byte-order mark was found.
	    	bis.mark(0);
	    	int read = bis.read(first3Bytes, 0, 3);
			if (read == -1){
				return charset;
			}else if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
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
			  // The scan stops at the first decisive byte. A byte of F0 or above, or a lone
			  // continuation byte 80 to BF, keeps GBK. For example, 41 C4 E3 passes 41, then C4 is
			  // a lead byte whose next byte E3 is not a continuation byte, so the scan stops with
			  // GBK.
			  while ((read = bis.read()) != -1) {
			    loc++;
			    if (read >= 0xF0)
			      break;
			    if (0x80 <= read && read <= 0xBF) // 单独出现BF以下的，也算是GBK
			      break;
			    // A two-byte pair such as C3 A9 fits both UTF-8 and GBK ranges, so it is skipped
			    // without deciding and the scan goes on.
			    if (0xC0 <= read && read <= 0xDF) {
			      read = bis.read();
			      if (0x80 <= read && read <= 0xBF) // 双字节 (0xC0 - 0xDF)
			        // (0x80 - 0xBF),也可能在GB编码内
			        continue;
			      else
			        break;
			    } else if (0xE0 <= read && read <= 0xEF) {// 也有可能出错，但是几率较小
			      // Only a three-byte sequence, a lead byte E0 to EF followed by two bytes in 80
			      // to BF such as E4 B8 AD, switches the result to UTF-8.
			      read = bis.read();
			      if (0x80 <= read && read <= 0xBF) {
			        read = bis.read();
			        if (0x80 <= read && read <= 0xBF) {
			          charset = "UTF-8";
			          break;
			        } else
			          break;
			      } else
			        break;
			    }
			  }
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
      		// Closing both the original stream and its buffered wrapper releases the probe stream,
      		// which is why callers open a second stream for the actual read.
      		if (input != null) {
      			try {
      				input.close();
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
