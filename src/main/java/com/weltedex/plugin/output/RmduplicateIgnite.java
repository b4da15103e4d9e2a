/*
 * Removes duplicate rows from one upstream input in two phases. In the first phase, generateTask
 * splits the input's package keys into taskNum groups and builds one callable per group. Each
 * callable passes its packages to RmDuplicateUtil.rmDuplicateData and keeps only the returned log,
 * so nothing is written to the output cache there. In the second phase, afterRun runs a single
 * callable that takes the result of getRetainData and writes every returned package to the output.
 * Its finally block then destroys the cache named by the node id, "$" and the run id.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.RmDuplicateUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.tans.duplicate.RmDuplicateSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class RmduplicateIgnite extends BaseCall {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(RmduplicateIgnite.class);
	@Override
	public WorkFlowParameter actionCall(WorkFlowParameter object) throws Exception {
//		本插件构建ignite分布式任务，负责单节点运行
		super.runTask(object);
		return object;
	}
	
	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
//		获取插件配置参数
		RmDuplicateSet rmDuplicateSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), RmDuplicateSet.class);
      //构建多线程异步任务
		Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
		List<List<Object>> TaskFileLists= new ArrayList<>();
//       构建本次工作引擎Ignite通用插件
		BaseIgniteUtil baseIgniteUtil=new BaseIgniteUtil(workFlowParameter);
//		关联数据去重插件
		RmDuplicateUtil rmDuplicateUtil=new RmDuplicateUtil(workFlowParameter);
//		获取前置数据输入节点
		final String inKeyValue=String.valueOf(((Map)workFlowParameter.getRequestMap().get(rmDuplicateSet.getInValue())).get("PluginCacheName"));
//		获取输入缓存文件缓存总包数
		int totalPackage=baseIgniteUtil.getInValCacheKeyPackage(ignite,inKeyValue)==null?0:baseIgniteUtil.getInValCacheKeyPackage(ignite,inKeyValue).size();
//      计算处理线程数量
		int taskNum=(int)baseIgniteUtil.getTaskNum(compute,rmDuplicateSet,totalPackage);
//        分配线程数据处理缓存包，均分处理缓存
		TaskFileLists=baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue,taskNum);
//      构建分布式并行处理线程任务
		for(List<Object> keysList:TaskFileLists) {
			//      并发处理数据去重任务
			igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
				List<Map> mapList = new ArrayList<Map>();
				Map logMap = null;
//        	获取前置算子缓存
				IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
				try {
					// The variable is reassigned for every key. A missing key leaves it null, and
					// it is passed to rmDuplicateData as null.
					DBDataPackage dataPackage = null;
					for(Object cacheKey:keysList){
//				   依据缓存key,获取对应输入缓存值
						dataPackage =  cache.get(String.valueOf(cacheKey));
//				  	执行计算逻辑
						Map reMap = rmDuplicateUtil.rmDuplicateData(rmDuplicateSet, dataPackage, ignite);
						mapList.add((Map) reMap.get("log"));
					}
				} catch (Exception e) {
					mapList.add(null);
					e.printStackTrace();
					logger.info(workFlowParameter.getPluginName()+"数据去重失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				}finally {
					// Merging happens in finally, so a group that fails partway still returns the
					// logs of the packages finished before the failure, plus a null marker.
					logMap = super.mergeMapLog(mapList);
				}
				return logMap;
			});
		}
		return igniteInserTask;
	}
	
	
	@Override
	public void afterRun(Ignite ignite, WorkFlowParameter workFlowParameter)throws Exception{
		// The settings are parsed again here from the same "pluginPara" JSON, because afterRun
		// does not receive the objects built in generateTask.
		RmDuplicateSet rmDuplicateSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), RmDuplicateSet.class);
      //构建多线程异步任务
//       构建本次工作引擎Ignite通用插件
		BaseIgniteUtil baseIgniteUtil=new BaseIgniteUtil(workFlowParameter);
		RmDuplicateUtil rmDuplicateUtil=new RmDuplicateUtil(workFlowParameter);

//       处理缓存中去重后数据
		try {

			Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
			// A single callable writes all retained packages in list order. For example, three
			// returned packages lead to three putCacheValue calls, one per package.
			igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
				Map reMap = rmDuplicateUtil.getRetainData(rmDuplicateSet, ignite);
				List<DBDataPackage> dbList = (List<DBDataPackage>) reMap.get("data");
				for (int i = 0; i < dbList.size(); i++) {
//                        获取当前节点算子输出key
					baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbList.get(i));
				}
				return reMap;
			});
			// The tasks run through the utility's runTask, and its result is not used here.
			baseIgniteUtil.runTask(workFlowParameter, igniteInserTask);
		} catch (Exception e1) {
			logger.error(workFlowParameter.getPluginName() + " 插件执行后运行失败! " + workFlowParameter.getWfRunId(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			e1.printStackTrace();
			// The exception is rethrown after logging, so the caller still sees the failure. The
			// finally block runs before it propagates.
			throw e1;
		}finally {
			// getOrCreateCache followed by destroy works whether or not the cache exists yet. Node
			// "n1" and run "r9" give the cache name "n1$r9".
			IgniteCache<String, String> igniteCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId()+"$" +workFlowParameter.getWfRunId());
			igniteCache.destroy();
			logger.info(workFlowParameter.getPluginName() + "销毁缓存"+workFlowParameter.getActivitiNodeId()+"$" +workFlowParameter.getWfRunId(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			logger.info(workFlowParameter.getPluginName() + "销毁缓存"+workFlowParameter.getActivitiNodeId()+"$COUNT" +workFlowParameter.getWfRunId(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

		}
	}
}
