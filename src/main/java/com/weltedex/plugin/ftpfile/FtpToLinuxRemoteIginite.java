/*
 * Builds Ignite compute tasks that copy files, listed in cached file packages, from their FTP
 * sources to a remote host over SFTP. generateTask reads the target root and the SSH credentials
 * from the plugin's JSON parameter. For each input cache it asks BaseIgniteUtil to split the cache
 * keys into groups, and it wraps each group in one callable. Each callable opens one SSH session
 * and one SFTP channel, then copies every file into the target root plus the file's subdirectory
 * relative to its package directory. It stores a record per copied file in the run's increment
 * cache, closes every connection in finally, and returns its counters as a log map.
 */
package com.weltedex.plugin.ftpfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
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
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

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

/*
 *  ftp转  远端linux（ssh2）
 */
public class FtpToLinuxRemoteIginite extends BaseCall {

	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FtpToLinuxRemoteIginite.class);

	/**
	 * Runs the work through BaseCall.runTask and returns the same parameter object, so any state
	 * the run sets on it reaches the caller.
	 */
	@Override
	public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
		super.runTask(workFlowParameter);
		return workFlowParameter;
	}

	/**
	 * An empty collection comes back when no input key yields a group of cache keys.
	 */
	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {

		Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<IgniteCallable<Map>>();

		// A missing pluginPara entry makes toString throw before any task is built; the same
		// FileSet supplies the target root inside every task.
		FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),
				FileSet.class);
		Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
		String username = fileSourceMap.get("userName");
		String password = fileSourceMap.get("password");
		String ip = fileSourceMap.get("ip");
		// The port stays a string here and is parsed by Integer.valueOf inside each task, so a
		// non-numeric port fails each task through its outer catch rather than failing task
		// generation.
		String port = fileSourceMap.get("port");

		FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);

		BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

		for (String inKey : workFlowParameter.getInValueList()) {

			// String.valueOf turns an absent PluginCacheName into the text "null", which is then
			// used as the cache name.
			String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
			// Each inner list becomes one task, so the list count is the number of tasks built for
			// this input; a null result builds none.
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

							// FTP文件写到远程linux文件系统
							Session jschSession = null;
							ChannelSftp channelSftp = null;
							FtpFileUtils inFtpFileUtils =null;
							try {
								IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
								// A failure in port parsing, in session creation or in the cache
								// lands in the outer catch, which counts one error no matter how
								// many files the group holds.
								jschSession = SSH2Utils.getInstance().getJSchSession(ip, Integer.valueOf(port), username, password);
								// If no SSH session is obtained, nothing is copied and no record
								// is cached, and the task fails.
								if (jschSession != null) {
									channelSftp = SSH2Utils.getInstance().getFtpConnect(jschSession);
									// Gathers the records of every cache key in the group and is
									// written once after the loop, so an exception that escapes to
									// the outer catch also drops the records gathered so far.
									List<String> listJson = new ArrayList<String>(); // 记录表临时集合
									// 待读取的缓存key
									for (String cacheKey : inValCacheKeyPackage) {
										FileDataPackage fileDataPackage = cache.get(cacheKey);
										// The client is looked up through clientMap, so packages
										// sharing a data source get the same client. Each one is
										// closed in the finally block.
										inFtpFileUtils = ftpFileIgniteUtil.getFtpClient(fileDataPackage.getDataSourceMap(), clientMap, "in");
										String sourceDir = fileDataPackage.getFileDir();
										List<FileInfo> fileInfoList = fileDataPackage.getListFile();
										if (fileInfoList != null && fileInfoList.size() > 0) {

											for (FileInfo fileInfo : fileInfoList) {
												try {

													// Example: package directory /data/in and file
													// directory /data/in/a/b give /a/b; with target root
													// /out this builds /out//a/b/, and the replaces
													// below turn it into /out/a/b/.
													String sourceFilePath = getFileDirStr(sourceDir,
															fileInfo.getFileDir());
													String targetDir = fileSet.getFilePath() + "/" + sourceFilePath + "/";
													// Backslashes become slashes first; the second pass
													// over // is needed because one pass turns /// into
													// //, not /.
													targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");
													// Counted before the copy, so a failed copy counts
													// as read and as an error but not as output, and
													// readNum equals outputNum plus the failed files.
													readNum++;
													ftpFileIgniteUtil.writeFileToLinuxRemote(inFtpFileUtils, channelSftp, fileInfo, targetDir);
													outputNum++;
													FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(),
															workFlowParameter.getWfRunId(), fileDataPackage.getNode(),
															workFlowParameter.getPluginName(), fileInfo.getFilePath(),
															fileInfo.getFileName(), null, new Date().getTime(),
															new Date().getTime());
												} catch (Exception e) {
													// A single failed file only marks the task as
													// failed; the loop goes on with the next file.
													errorNum++;
													status = "0";
													logger.error(e.getMessage(), workFlowParameter.getWfCode(),
															workFlowParameter.getWfRunId(),
															workFlowParameter.getUseSystem());
													e.printStackTrace();
												}
											}
										}
									}
									
									DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
									String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
									// Every task of the run sets this same name on the shared
									// parameter, so the records of all tasks go to one cache named
									// after the run id.
									workFlowParameter.setPluginCacheName(cacheName);
									// 将结果写到缓存，便于记录表操作
									baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
								} else {
									errorNum++;
									status = "0";
								}
							} catch (Exception e) {
								errorNum++;
								status = "0";
								logger.error(e.getMessage(), workFlowParameter.getWfCode(),
										workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
								e.printStackTrace();
							} finally {
								try {
									if(channelSftp!=null){
										channelSftp.disconnect();
									}
									if(jschSession != null){
										jschSession.disconnect();
									}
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
								 // Built in finally so that the counters come back even after the
								 // outer catch; inputNum and rejectNum are never changed here and
								 // are reported as zero.
								 logMap = setLogMapOne(readNum, inputNum,
											outputNum, errorNum, rejectNum, status);
								logger.info("任务执行完成：", workFlowParameter.getWfCode(),
										workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
							}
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
		// fileDir shorter than sourceDir throws StringIndexOutOfBoundsException, which the
		// per-file catch counts as an error.
		return fileDir.substring(sourceDir.length(), fileDir.length()).replace("\\", "/").replace("//", "/");
	}
}
