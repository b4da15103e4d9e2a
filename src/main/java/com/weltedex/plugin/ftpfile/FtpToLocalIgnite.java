/*
 * Builds Ignite compute tasks that copy files, listed in cached file packages, from their FTP
 * sources into the local file system under a configured root. generateTask parses the plugin's
 * JSON parameter and splits each input cache's keys into groups through BaseIgniteUtil, one
 * callable per group. Each callable walks its cache keys, copies each listed file to the root plus
 * the file's path relative to its package directory, and stores the records of that key's files in
 * the run's increment cache. The FTP clients are closed after the last key, and the counters come
 * back as the task's log map.
 */
package com.weltedex.plugin.ftpfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.io.Serializable;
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

public class FtpToLocalIgnite extends BaseCall {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FtpToLocalIgnite.class);

	/**
	 * Runs the work through BaseCall.runTask and returns the same parameter object unchanged by
	 * this method.
	 */
	@Override
	public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
		super.runTask(workFlowParameter);
		return workFlowParameter;
	}

	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {

		Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<IgniteCallable<Map>>();

		FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),
				FileSet.class);


		FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);

		BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

		for (String inKey : workFlowParameter.getInValueList()) {

			// String.valueOf turns an absent PluginCacheName into the text "null", which is then
			// used as the cache name; a null key list from the next call builds no tasks.
			String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
			List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
			if (inValCacheKeyPackageList != null)
				logger.info(
						workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ",
						workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
			if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {

				for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
					// 设置执行任务逻辑
					igniteUploadTask.add((IgniteCallable & Serializable) () -> {

							Map logMap = null;
							Map<String, Map> clientMap = new HashMap<String, Map>();
							int readNum = 0;
							int inputNum = 0;
							int outputNum = 0;
							int errorNum = 0;
							int rejectNum = 0;
							String status = "1";
							// 写入本地linux文件系统
							IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
							FtpFileUtils inFtpFileUtils = null;
							// 待读取的缓存key
							for (String cacheKey : inValCacheKeyPackage) {
								FileDataPackage fileDataPackage = cache.get(cacheKey);
								// Each cache key has its own try, so a failing key counts one
								// error and the loop moves on to the next key.
								try {
									// The client is looked up through clientMap, so later cache
									// keys reuse it; it is closed once after the last key.
									inFtpFileUtils = ftpFileIgniteUtil.getFtpClient(fileDataPackage.getDataSourceMap(), clientMap, "in");
									String sourceDir = fileDataPackage.getFileDir();
									List<FileInfo> fileInfoList = fileDataPackage.getListFile();
									if (fileInfoList != null && fileInfoList.size() > 0) {
										// Records are gathered per cache key and stored right
										// after that key's files, so a key with no files stores
										// nothing and a later failing key does not lose the
										// records already stored.
										List<String> listJson = new ArrayList<String>(); // 记录表临时集合
										for (FileInfo fileInfo : fileInfoList) {
											try {

												// Example: package directory /data/in, file
												// directory /data/in/a/b and root /out give
												// /out//a/b/, which the next line turns into
												// /out/a/b/.
												String sourceFilePath = getFileDirStr(sourceDir, fileInfo.getFileDir());
												String targetDir = fileSet.getFilePath() + "/" + sourceFilePath + "/";
												// A single pass over // turns each pair into one
												// slash, so a run of three slashes is left as two.
												targetDir = targetDir.replace("\\", "/").replace("//", "/");
												// Counted before the copy, so a failed copy counts
												// as read and as an error but not as output.
												readNum++;
												ftpFileIgniteUtil.writeFileToLocal(inFtpFileUtils, null, fileInfo, targetDir);
												outputNum++;
												FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(),
														workFlowParameter.getWfRunId(), fileDataPackage.getNode(),
														workFlowParameter.getPluginName(), fileInfo.getFilePath(),
														fileInfo.getFileName(), null, new Date().getTime(),
														new Date().getTime());
											} catch (Exception e) {
												errorNum++;
												status = "0";
												logger.error(e.getMessage(), workFlowParameter.getWfCode(),
														workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
												e.printStackTrace();
											}
										}
										DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
										String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
										// Every task of the run sets this same name, so all of
										// their records go to one cache named after the run id.
										workFlowParameter.setPluginCacheName(cacheName);
										// 将结果写到缓存，便于记录表操作
										baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
									}
								} catch (Exception e) {
									status = "0";
									errorNum++;
									logger.error(e.getMessage(), workFlowParameter.getWfCode(),
											workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
									e.printStackTrace();
								} finally {
									 // Rebuilt after every key from the running totals, so the map
									 // returned is the one from the last key and holds the counts
									 // for the whole group; an empty group leaves it null.
									 logMap = setLogMapOne(readNum, inputNum,
											outputNum, errorNum, rejectNum, status);
								}
							}
							// A failure while closing is only logged; the task still returns its
							// log map.
							try {
								// every FTP client of the task: its packages may come from several sources
								for (Object client : clientMap.values()) {
									((FtpFileUtils) client).closeConnect();
								}
								logger.info("关闭库连接", workFlowParameter.getWfCode(),
										workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
							} catch (Exception e) {
								logger.error("关闭库连接", workFlowParameter.getWfCode(),
										workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
								logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(),
										workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
								e.printStackTrace();
							}
							logger.info("关闭库连接", workFlowParameter.getWfCode(),
									workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
							return logMap;
					});
				}
			}
		}
		return igniteUploadTask;

	}

	// 返回文件目录相对源目录的子路径
	private String getFileDirStr(String sourceDir, String fileDir) {
		// Cuts off the first sourceDir.length() characters without checking that they match; a
		// shorter fileDir throws StringIndexOutOfBoundsException, which the per-file catch counts
		// as an error.
		return fileDir.substring(sourceDir.length(), fileDir.length()).replace("\\", "/").replace("//", "/");
	}

}
