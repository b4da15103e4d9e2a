/*
 * Base class for plugin tasks run on an Ignite cluster. runTask resolves the target nodes from the
 * request, calls the berforeRun hook, asks the subclass's generateTask for callables, runs them
 * across the group and calls afterRun even when they fail; it then folds the per-task result maps
 * into the response through setLog and mergeMapLog. Each result map carries readNum, inputNum,
 * outPutDataNum, errorNum, rejectNum and status, the shape setLogMapOne builds. fileDataPackage
 * splits a file list into packages and stores each in the cache.
 */
package com.weltedex.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 插件执行任务基类
 *
 */
public abstract class BaseCall implements Serializable {
	
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(BaseCall.class);
	
	public abstract WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception;
	
	/**
	 * Returns the result maps from the tasks; the outer finally writes the merged log into the
	 * response even when an exception is thrown, and if no results were collected the merged
	 * status is 0.
	 */
	public Collection<Map> runTask(WorkFlowParameter workFlowParameter) throws Exception{
		long stattime = System.currentTimeMillis();
		Collection<Map> runMapLis = null;
		Ignite ignite = null;
		try{
			BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
			ignite = BaseIgniteUtil.getZkpIgniteClient();
			// The request map must hold both rungroup, a JSON array of node ips, and pluginPara, a
			// JSON object; if either is missing, toString on null throws.
			List<String> ipList = JSON.parseObject(workFlowParameter.getRequestMap().get("rungroup").toString(), List.class);
			Map map = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), Map.class);
			String fileType = map.get("fileType")+"";
			// For this file type the configured group is replaced by the single ip found in
			// fileSourceMap.
			if("00000105".equals(fileType)){
				ipList = new ArrayList<>();
				Map<String, String> sourceMap = (Map<String, String>) map.get("fileSourceMap");
				ipList.add(sourceMap.get("ip"));
			}
			ClusterGroup clusterGroup =  baseIgniteUtil.getClusterGroupByIps(ignite, ipList, workFlowParameter);
			IgniteCompute compute = ignite.compute(clusterGroup);
			try{
				this.berforeRun(ignite, workFlowParameter);
				Collection<IgniteCallable<Map>> igniteTasks = generateTask(ignite, compute, workFlowParameter);
				// A null or empty task collection is not an error: one map with status 1 is
				// recorded so the merged status reports success.
				if(igniteTasks!=null && igniteTasks.size()>0){
					logger.info(workFlowParameter.getPluginName() + "  本次任务数为：" + igniteTasks.size() +" 个 ！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
					// compute.call runs every callable on the cluster group and waits until all
					// their result maps are collected.
					runMapLis = compute.call( igniteTasks);
				}else{
					runMapLis = new ArrayList<Map>();
					Map logMap = new HashMap();
					logMap.put("status", "1");
					runMapLis.add(logMap);
					logger.info(workFlowParameter.getPluginName() + "  没有可以执行的任务！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				}
			}finally{
				this.afterRun(ignite, workFlowParameter);
				logger.info(workFlowParameter.getPluginName() + "  任务执行完成！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			}
		}finally{
			this.setLog(workFlowParameter, runMapLis);
			// Elapsed time uses integer division, so runs shorter than one second report 0.
			logger.info(workFlowParameter.getPluginName() + "插件**************" +(System.currentTimeMillis()-stattime)/1000+"秒    执行完成", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
		}
		
		
		return runMapLis;
	}
	
	public abstract Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception;
	
	/**
	 * Optional hooks around task execution; both default to doing nothing.
	 */
	public void berforeRun(Ignite ignite, WorkFlowParameter workFlowParameter) throws Exception{
		
	}
	
	public void afterRun(Ignite ignite, WorkFlowParameter workFlowParameter) throws Exception{
		
	}
	
	/**
	 * Copies the merged counts into the response; status is stored as the string 1 or 0.
	 */
	public void setLog(WorkFlowParameter workFlowParameter, Collection<Map> logMapLis){
		Map<String, Object> response = workFlowParameter.getResponseMap();
		Map<String, Integer> logMap = this.mergeMapLog(logMapLis);
		response.put("readNum", logMap.get("readNum"));
		response.put("inputNum", logMap.get("inputNum")); // 输入总数
		response.put("outPutDataNum", logMap.get("outPutDataNum")); // 输出数据总量
		response.put("errorNum", logMap.get("errorNum")); // 问题数据量
		response.put("rejectNum", logMap.get("rejectNum")); // 拒绝数据文件总数
		response.put("status",  String.valueOf(logMap.get("status"))); // 执行结果
	}
	
	/**
	 * Sums each count over all result maps and gives status 1 only when every map is non-null with
	 * status 1. Example: maps {readNum:5, status:1} and {readNum:3, status:0} give readNum 8 and
	 * status 0.
	 */
	public Map<String, Integer> mergeMapLog(Collection<Map> logMapLis){
		int readNum = 0;
		int inputNum = 0;
		int outputNum = 0;
		int errorNum = 0;
		int rejectNum = 0;
		String status = "1";
		Map<String, Integer> reMap = new HashMap<String, Integer>();
		if(logMapLis != null && logMapLis.size()>0){
			for(Map logmap : logMapLis){
				if(logmap != null){
					Object readNum_tmp = logmap.get("readNum");
					// Values may be numbers or strings; a missing key counts as 0, while text that
					// is not an integer throws NumberFormatException.
					readNum = readNum + Integer.parseInt(readNum_tmp==null?"0":String.valueOf(readNum_tmp));
					Object inputNum_tmp = logmap.get("inputNum");
					inputNum = inputNum + Integer.parseInt(inputNum_tmp==null?"0":String.valueOf(inputNum_tmp));
					Object outputNum_tmp = logmap.get("outPutDataNum");
					outputNum = outputNum + Integer.parseInt(outputNum_tmp==null?"0":String.valueOf(outputNum_tmp));
					Object errorNum_tmp = logmap.get("errorNum");
					errorNum = errorNum + Integer.parseInt(errorNum_tmp==null?"0":String.valueOf(errorNum_tmp));
					Object rejectNum_tmp = logmap.get("rejectNum");
					rejectNum = rejectNum + Integer.parseInt(rejectNum_tmp==null?"0":String.valueOf(rejectNum_tmp));
					// A map without a status entry counts as failed.
					String tmpstatus = logmap.get("status")==null?"0":String.valueOf(logmap.get("status"));
					if(!"1".equals(tmpstatus)){
						status = "0";
					}
				}else{
					status = "0";
				}
			}
		}else{
			// A null or empty result collection also yields status 0.
			status = "0";
		}
		reMap.put("readNum", readNum);
		reMap.put("inputNum", inputNum);
		reMap.put("outPutDataNum", outputNum);
		reMap.put("errorNum", errorNum);
		reMap.put("rejectNum", rejectNum);
		reMap.put("status", Integer.parseInt(status));
		
		return reMap;
	}
	/**
	 * Builds one result map in the shape mergeMapLog reads; status is kept as the given String
	 * here.
	 */
	public Map setLogMapOne(int readNum, int inputNum,int outputNum,int errorNum, int rejectNum, String status){
		Map logMap = new HashMap();
		logMap.put("readNum", readNum);
		logMap.put("inputNum", inputNum); // 输入总数
		logMap.put("outPutDataNum", outputNum); // 输出数据总量
		logMap.put("errorNum", errorNum); // 问题数据量
		logMap.put("rejectNum", rejectNum); // 拒绝数据文件总数
		logMap.put("status", status); // 执行结果
		return logMap;
	}
	
	/**
	 * 任务数据包集合
	 * @param ignite
	 * @param workFlowParameter
	 * @param list
	 * @param fileSet
	 * @throws Exception
	 */
	public void fileDataPackage(Ignite ignite, WorkFlowParameter workFlowParameter, List list, FileSet fileSet) throws Exception{
		try{
			BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
			List<List<FileInfo>> taskList = Lists.newArrayList();
			// A positive package size splits the list through getTaskTotal; zero or less keeps the
			// whole list as one package.
			if(fileSet.getPackageSize()>0){
				taskList = (List<List<FileInfo>>) (List) baseIgniteUtil.getTaskTotal(list, fileSet.getPackageSize());
			}else{
				taskList.add(list);
			}
			logger.info(workFlowParameter.getPluginName() + "  文件分包个数 : " + (taskList==null?0:taskList.size()) + "。", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			for(int i=0;i<taskList.size();i++){
				List<FileInfo> task = taskList.get(i);
				FileDataPackage fileDataPackage = new FileDataPackage();
				fileDataPackage.setFileDir(fileSet.getFilePath());
				fileDataPackage.setDataSourceMap(fileSet.getFileSourceMap());
				fileDataPackage.setFileType(fileSet.getFileType());
				fileDataPackage.setListFile(task);
				fileDataPackage.setNode(workFlowParameter.getActivitiNodeId()); // 设置节点id
				// Every package carries the same directory, source map, file type and node id and
				// differs only in its file list; each one is stored through putCacheValue.
				baseIgniteUtil.putCacheValue(ignite, workFlowParameter, fileDataPackage);
				logger.info(workFlowParameter.getPluginName() + " 第"+(i+1)+"个包，Package size : " + task.size(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			}
			
		}catch (Exception e){
			// Errors are printed and then rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
	}
}
