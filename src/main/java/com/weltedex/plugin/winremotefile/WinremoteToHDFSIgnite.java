/*
 * Copies files listed in upstream Ignite cache entries from a Windows share into HDFS, with one
 * Ignite callable per batch of cache keys. The HDFS address comes from the source map of the
 * plugin settings. Each callable opens its own FileSystem with that address, walks its batch of
 * FileDataPackage entries and writes each listed file under the FileSet path. Records of copied
 * files go to a cache named after the run. Each callable returns a log map with its counters and
 * status, built in finally.
 */
package com.weltedex.plugin.winremotefile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.WinRemoteFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * winremote 到 Hdfs
 */
public class WinremoteToHDFSIgnite extends BaseCall {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinremoteToHDFSIgnite.class);
	@Override
	public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
		// Delegates to the inherited runTask and returns the parameter it was given.
		super.runTask(workFlowParameter);
		return workFlowParameter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
		Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<IgniteCallable<Map>>();
		FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),FileSet.class);
		
		// Read once while the tasks are built; ip and port give the HDFS address each callable
		// connects to.
		Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
		final String username = fileSourceMap.get("userName");
		final String password = fileSourceMap.get("password");
		final String ip = fileSourceMap.get("ip");
		final String port = fileSourceMap.get("port");
		
		WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(workFlowParameter);
		BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
		for(String inKey : workFlowParameter.getInValueList()) {
			// The request map entry for each input key carries the upstream cache name under
			// PluginCacheName; a missing name becomes the string "null".
			String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
			// Batches of that cache's keys; each batch becomes one callable.
			List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, fileSet);
			
			if(inValCacheKeyPackageList != null) {
				logger.info(workFlowParameter.getPluginName()+"  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 ", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
			}
			
			// A null or empty batch list adds no callables for this key.
			if(inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
				for(List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
					igniteUploadTask.add(() ->{
						Map logMap = null;
						
						// inputNum and rejectNum stay 0; readNum and outputNum differ by the
						// number of files whose copy failed.
						int readNum = 0;
						int inputNum = 0;
						int outputNum = 0;
						int errorNum = 0;
						int rejectNum = 0;
						
						// Declared outside the try so the finally block can close it.
						FileSystem fileSystem = null;
						
						// A fresh map for each callable, passed to every share client lookup in
						// it.
						Map clientMap = new HashMap();
						String status = "1";
						WinRemoteFileUtils inWinRemoteFileUtils = null;
						try {
							IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
							// A port that is null or not a number throws here. This lands in the
							// outer catch before any file is read, so the batch reports errorNum 1
							// and status "0".
							fileSystem = HDFSUtils.getInstance().getFileSystem(ip, Integer.parseInt(port));
							List<String> listJson = new ArrayList<String>();
							for(Object cacheKey : inValCacheKeyPackage) {
								// A missing key returns null and the next line then fails, ending
								// the batch in the outer catch.
								FileDataPackage fileDataPackage = cache.get(String.valueOf(cacheKey));
								// The share client is looked up per package, from that package's
								// own data source map.
								inWinRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileDataPackage.getDataSourceMap(), clientMap,  "win");
								
								String sourceDir = fileDataPackage.getFileDir();
								List<FileInfo> fileInfoList = fileDataPackage.getListFile();
								if(fileInfoList != null && fileInfoList.size() > 0) {
									// Every listed file is copied, Thumbs.db included; a file that
									// fails is logged and the loop continues with the next one.
									for(FileInfo fileInfo : fileInfoList) {
										try {
											// The part of the file's smb:// directory after
											// sourceDir, as the other share plugins take it,
											// joined with "/": filePath "/out" and relative
											// "sub/" (source folder ending in "/") give "/out/sub/".
											String sourceFilePath = winRemoteFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
											String targetDir = fileSet.getFilePath() + "/" + sourceFilePath;
											
											// Counted before the write, so a failed file adds to
											// both readNum and errorNum.
											readNum++;
											winRemoteFileIgniteUtil.writeFileToHDFS(inWinRemoteFileUtils, fileSystem, fileInfo, targetDir);
											// A record is added only after a successful write;
											// both time fields hold the current time.
											FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(), fileDataPackage.getNode(),  workFlowParameter.getPluginName(), fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(),new Date().getTime());
											outputNum++;
										}catch(Exception e) {
											errorNum++;
											status = "0";
											logger.error(e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
											e.printStackTrace();
										}
									}
								}
							}
							DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
							// All callables set this same run-based name on the shared parameter,
							// then store their records under it.
							String cacheName = workFlowParameter.getWfRunId()+"_dg_file_increment";
							workFlowParameter.setPluginCacheName(cacheName);
							baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
						}catch(Exception e) {
							// A failure outside the per-file loop counts as one error and skips
							// storing the batch's records.
							errorNum++;
							status = "0";
							logger.error(e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
							e.printStackTrace();
						}finally { 
							try {
								// The share client is only dropped. The HDFS FileSystem is handed
								// back to HDFSUtils to close, and a failure there is only logged.
								if(inWinRemoteFileUtils != null) {
									inWinRemoteFileUtils = null;
								}
								HDFSUtils.getInstance().closeFileSystem(fileSystem);
								
								logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
							}catch(Exception e) {
								logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
								logger.info("出错原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
								e.printStackTrace();
							}
							//拼装运行日志
							logMap = this.setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
						}
						return logMap;
					});
				}
			}
		}
		return igniteUploadTask;
	}

}
