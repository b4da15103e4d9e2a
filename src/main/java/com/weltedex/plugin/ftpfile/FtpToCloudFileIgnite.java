/*
 * Copies files named in upstream Ignite caches from FTP into a cloud file system, with one Ignite
 * task per group of cache keys. For each upstream input, the cache name is taken from the request
 * map and BaseIgniteUtil splits that cache's keys into groups. A task opens a cloud file system
 * client set up for ES indexing and reads the FileDataPackage under each of its keys. It writes
 * every listed file under the FileSet target path and adds a JSON record per written file. Those
 * records are stored as a DBDataPackage in a cache named after the run, and the task returns
 * counts and a status.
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
import com.tscloud.sdk.cloudfs.FsClientFactory;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.tscloud.sdk.cloudfs.bigfile.BigFileConfig;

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

public class FtpToCloudFileIgnite extends BaseCall {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FtpToCloudFileIgnite.class);
	/**
	 * Passes the parameter to runTask inherited from BaseCall and returns that same object.
	 */
	@Override
	public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
		
		super.runTask(workFlowParameter);
		return workFlowParameter;
	}




	/**
	 * Connection settings and both utility instances are read or created once on the calling node
	 * and captured by every task built below.
	 */
	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite,
														   IgniteCompute compute, WorkFlowParameter workFlowParameter)
			throws Exception {

		Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<IgniteCallable<Map>>();
		FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString() ,FileSet.class);
		Map<String,String> fileSourceMap=fileSet.getFileSourceMap();
		// fsHost and esHost are both read from file_es_ip, so the file system and ES endpoints
		// share a host and differ only by their port keys.
		String fsHost=fileSourceMap.get("file_es_ip"); 
	    String fsPort=fileSourceMap.get("port"); 
	    String esHost=fileSourceMap.get("file_es_ip"); 
	    String esport=fileSourceMap.get("file_es_port"); 
	    String esCluster=fileSourceMap.get("file_es_cluster"); 
	    String esIndex=fileSourceMap.get("file_es_index"); 
	    String esIndexType=fileSourceMap.get("file_es_docType");
	    String ftpMode=fileSourceMap.get("file_ftpmode");
		FTPFileIgniteUtil ftpFileIgniteUtil=new FTPFileIgniteUtil(workFlowParameter);
		
		BaseIgniteUtil baseIgniteUtil=new BaseIgniteUtil(workFlowParameter);
		// 遍历每一个上游数据输入值
		for(String inKey:workFlowParameter.getInValueList()) {
		
						// String.valueOf turns a missing PluginCacheName into the text "null". A
						// missing inKey entry throws here, outside any task, and aborts
						// generateTask.
						String inKeyValue=String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
					
		               
						//获取计划的分组
						List<List<Object>> inValCacheKeyPackageList=baseIgniteUtil.getInValCacheKeyPackage(ignite,inKeyValue,fileSet);
						if(inValCacheKeyPackageList!=null) {
							logger.info(workFlowParameter.getPluginName()+"  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 ",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
						}
						//生成任务
						if(inValCacheKeyPackageList!=null&&inValCacheKeyPackageList.size()>0) {
						// Each task handles only the keys of its own group. An input whose
						// grouping is null or empty contributes no task.
						for(List<Object> inValCacheKeyPackage :inValCacheKeyPackageList) {
						igniteUploadTask.add((IgniteCallable<Map> & Serializable) ()->{
                                        
							            // finally assigns logMap on both the success and failure
							            // paths before the return.
							            Map logMap=null;
										int readNum=0;
										int inputNum=0;
										int outputNum=0;
										int errorNum=0;
										int rejectNum=0;
										Map clientMap=new HashMap();
										ICloudFsClient cloudFsClient=null;
										FtpFileUtils inFtpFileUtils=null;
									
									    String status = "1";
									 try {
					
										 // The cache is opened on the executing node, by the name
										 // captured from the request map.
										 IgniteCache<String,FileDataPackage>  cache = ignite.getOrCreateCache(inKeyValue);
						                   
										//初始化客户端
										BigFileConfig config = new BigFileConfig();
										config.setUseEs(true);
										config.setEsClusterName( esCluster ); 	//配置自己的ES集群名称
										config.setEsIndex( esIndex );
										config.setEsDocType( esIndexType );
										config.setEsHosts( esHost+":"+esport );				// 设置集群当中的es节点，多个节点以逗号分割
										config.setReplicasNumber( 1 );					// 设置文件系统数据的备份数目
										config.setShardsNumber(3);						// 设置文件系统数据的分片数据
										
										config.setHost( fsHost+":"+fsPort );// 设置集群当中的文件系统节点
										// The client is held in cloudFsClient before
										// configuration, so finally can close it if setConfig or
										// any later step fails.
										cloudFsClient = FsClientFactory.getClient(3);
										cloudFsClient.setConfig(config);
							
										//保存文件到cloud
										List<String> listJson=new ArrayList<>();
										for(Object cacheKey:inValCacheKeyPackage) {
											// A key missing from the cache yields null, and the
											// next call throws into the outer catch. That catch
											// skips the rest of this group and counts a single
											// error.
											FileDataPackage fileDataPackage=cache.get(String.valueOf(cacheKey));   
											// getFtpClient is called once per package. Every client
											// of clientMap is closed in finally.
											inFtpFileUtils=ftpFileIgniteUtil.getFtpClient(fileDataPackage.getDataSourceMap(),clientMap,"in");
											
											String sourceDir = fileDataPackage.getFileDir();
											List<FileInfo> fileInfoList =fileDataPackage.getListFile();
	                                        if (fileInfoList != null && fileInfoList.size() > 0) {
									                for (FileInfo fileInfo : fileInfoList) {
		                             	
														try {
														  // Keeps the file's path relative to the package
														  // root. For example, with sourceDir "/in" and file
														  // dir "/in/a/b", targetDir becomes
														  // getFilePath()+"//a/b".
														  String sourceFilePath = ftpFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
								                          String targetDir = fileSet.getFilePath()+"/"+sourceFilePath;
														  // readNum rises before the write and outputNum after
														  // it, so a failed write counts as read and as an
														  // error but not as output. For example, 3 files with
														  // 1 failure give read 3, output 2, error 1 and
														  // status "0". inputNum is never raised and stays 0.
														  readNum++;
														  //写文件
														  ftpFileIgniteUtil.writeFileToCloudFile(inFtpFileUtils,cloudFsClient,fileInfo,targetDir);
														  outputNum++;	
														  // A record is added only after a successful write,
														  // so only written files reach listJson.
														  FileFilterUtil.putList(listJson,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId()
													               ,fileDataPackage.getNode(),workFlowParameter.getPluginName(),fileInfo.getFilePath(),
													               fileInfo.getFileName(),null,new Date().getTime(),new Date().getTime());
														  
														} catch (Exception e) {
															// The per-file catch lets the loop go on with the
															// next file.
															errorNum++;
															status = "0";
															logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
															e.printStackTrace();
														}
														
														
				
													
								                   }
	                                        }
									 }// 遍历分片结束
										 //数据输出到dg_file_increment表
										 DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
										 
										 // The name depends only on the run id, so every task of
										 // this run uses the same cache name. It is set on
										 // workFlowParameter just before that object is passed to
										 // putCacheValue.
										 String cacheName=workFlowParameter.getWfRunId()+"_dg_file_increment";                  
				                         workFlowParameter.setPluginCacheName(cacheName);
				                         baseIgniteUtil.putCacheValue(ignite,workFlowParameter,dbDataPackage);

									}catch (Exception e) {
										 errorNum++;
										 status = "0"; 
										 logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
										 e.printStackTrace();
										 
									}finally { 
										   // Closing has its own try, so a failing close is only
										   // logged and logMap is still built below.
										   try {
												   if(cloudFsClient!=null) {
													   cloudFsClient.close();  
												   }
												   // every FTP client of the task: its packages may come from several sources
												   for (Object client : clientMap.values()) {
												   	((FtpFileUtils) client).closeConnect();
												   }
											   logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
											 } catch (Exception e) {
											    logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
											    logger.info("出错原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
												e.printStackTrace();  
											 }
								//添加日志输出
								 logMap=setLogMapOne(readNum,inputNum,outputNum,errorNum,rejectNum,status);
									}
								return logMap;
							});
						}
					  }
					}
					return igniteUploadTask;
	}
	
}
