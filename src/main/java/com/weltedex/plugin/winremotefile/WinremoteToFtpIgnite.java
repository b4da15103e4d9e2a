/*
 * Copies files listed in upstream Ignite cache entries from a Windows share to an FTP server, as a
 * set of Ignite callables. generateTask reads the plugin settings into a FileSet. Then, for each
 * input key, it splits that key's cache into batches of cache keys and wraps every batch in one
 * callable. Each callable opens its own FTP client, walks the FileDataPackage entries of its
 * batch, writes each file under the FileSet path and collects one record per copied file. The
 * records are stored in a cache named after the run, and the callable returns a log map of its
 * counters and status.
 */
package com.weltedex.plugin.winremotefile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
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

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class WinremoteToFtpIgnite extends BaseCall  {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinremoteToFtpIgnite.class);
	
	@Override
	public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
		super.runTask(workFlowParameter);
		return workFlowParameter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
		// Holds one callable per batch of cache keys, across all input keys; it stays empty when
		// no input yields a batch.
		Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<IgniteCallable<Map>>();
		
		// The pluginPara entry holds the plugin settings as JSON; its source map describes the FTP
		// target and its file path is the target root.
		FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),FileSet.class);
		
		FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);
		WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(workFlowParameter);
		// These helpers are built once here and shared by every callable below.
		BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
		
		for(String inKey : workFlowParameter.getInValueList()) {
			// Each input key names a request map entry whose PluginCacheName is the upstream
			// cache; a missing name becomes the string "null".
			String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
			List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, fileSet);
			
			if(inValCacheKeyPackageList != null) {
				logger.info(workFlowParameter.getPluginName()+"  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 ", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
			}
			
			// A null or empty batch list adds no callables for this key.
			if(inValCacheKeyPackageList !=null && inValCacheKeyPackageList.size() > 0) {
				for(List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
					igniteUploadTask.add(() ->{
						Map logMap = null;
						// inputNum and rejectNum are never changed and are reported as 0.
						int readNum = 0;
						int inputNum = 0;
						int outputNum = 0;
						int errorNum = 0;
						int rejectNum = 0;
						
						// A fresh map for each callable, passed to both the FTP and the share
						// client lookups.
						Map clientMap = new HashMap();
						// Stays "1" unless a file or the whole batch fails, which sets it to "0".
						String status = "1";
						WinRemoteFileUtils inWinRemoteFileUtils = null;
						// The FTP client is opened before the try, so a failure here is thrown out
						// of the callable and no log map is built.
						FtpFileUtils ftpFileUtils = ftpFileIgniteUtil.getFtpClient(fileSet.getFileSourceMap(), clientMap, "WinremoteToFtpUtils");
						try {
							IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
							
							List<String> listJson = new ArrayList<String>();
							for(Object cacheKey : inValCacheKeyPackage) {
								// A key with no entry gives null, and the next line then fails
								// into the outer catch, which skips the rest of the batch and the
								// record store.
								FileDataPackage fileDataPackage = cache.get(String.valueOf(cacheKey));
								// The share client is looked up per package, from that package's
								// own data source map.
								inWinRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileDataPackage.getDataSourceMap(), clientMap, "WinremoteToFtp");
								
								String sourceDir = fileDataPackage.getFileDir();
								List<FileInfo> fileInfoList = fileDataPackage.getListFile();
								if(fileInfoList != null && fileInfoList.size() > 0) {
									for(FileInfo fileInfo : fileInfoList) {
										try {
											// Thumbs.db is skipped before readNum is counted, so
											// it counts as neither read nor failed.
											if("Thumbs.db".equals(fileInfo.getFileName())) {
												continue;
											}
											
											String sourceFilePath = winRemoteFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
											String targetDir = fileSet.getFilePath() + "/"+ sourceFilePath + "/" ;
											// Backslashes become slashes and doubled slashes are
											// collapsed twice: filePath "/out/" with relative
											// "a\b" gives "/out//a\b/" and then "/out/a/b/".
											targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");
											
											// Counted before the write, so a failed file is
											// counted in both readNum and errorNum.
											readNum++;
											winRemoteFileIgniteUtil.writeFileToFTP(inWinRemoteFileUtils, ftpFileUtils, fileInfo, targetDir);
											// A record is added only after the write succeeds,
											// with both time fields set to the current time.
											FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(), fileDataPackage.getNode(),  workFlowParameter.getPluginName(), fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(),new Date().getTime());
											outputNum++;
										}catch(Exception e) {
											// A failing file is logged and the loop goes on with
											// the next file.
											errorNum++;
											status = "0";
											logger.error(e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
											e.printStackTrace();
										}
									}
								}
							}
							
							DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
							// Every callable sets this same run-based name on the shared parameter
							// before storing its records under it.
							String cacheName = workFlowParameter.getWfRunId()+"_dg_file_increment";
							workFlowParameter.setPluginCacheName(cacheName);
							baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
						}catch(Exception e) {
							// Reached on a failure outside the per-file loop; the batch's records
							// are then not stored.
							errorNum++;
							status = "0";
							logger.error(e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
							e.printStackTrace();
						}finally { 
							try {
								// The share client is only dropped here, not closed. The FTP
								// connection is closed, and a failure while closing is logged
								// without changing status.
								if(inWinRemoteFileUtils != null) {
									inWinRemoteFileUtils = null;
								}
								if(ftpFileUtils != null) {
									ftpFileUtils.closeConnect();
								}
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
