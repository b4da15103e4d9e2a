/*
 * Filters the rows of a single upstream input in parallel. The input cache's package keys are
 * split into taskNum groups, and each group becomes one Ignite callable. A callable reads its
 * packages with a plain get, which leaves the input cache intact, and runs FilterUtil.filterData
 * on each package. It writes the first returned package to this plugin's output through
 * putCacheValue and collects each package's log. The logs are merged into one map per task, and a
 * null entry marks a failed group.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FilterUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.tans.filter.FilterSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 数据过滤计算逻辑
 * 
 *
 */
public class FilterIgnite extends BaseCall {
private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FilterIgnite.class);
	@Override
	public WorkFlowParameter actionCall(WorkFlowParameter object) throws Exception {
//		本插件构建ignite分布式任务，负责单节点运行
		super.runTask(object);
		return object;
	}
	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
//		获取插件配置参数
		FilterSet filterSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FilterSet.class);
		//构建多线程异步任务
		Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
		// This empty list is replaced by the grouped key lists computed below.
		List<List<Object>> TaskFileLists= new ArrayList<>();
//       构建本次工作引擎Ignite通用插件
		BaseIgniteUtil baseIgniteUtil=new BaseIgniteUtil(workFlowParameter);
//		关联数据过滤计算插件
		FilterUtil filterUtil=new FilterUtil(workFlowParameter);
//		获取前置数据输入节点
		final String inKeyValue=String.valueOf(((Map)workFlowParameter.getRequestMap().get(filterSet.getInValue())).get("PluginCacheName"));
//		获取输入缓存文件缓存总包数
		int totalPackage=baseIgniteUtil.getInValCacheKeyPackage(ignite,inKeyValue)==null?0:baseIgniteUtil.getInValCacheKeyPackage(ignite,inKeyValue).size();
//      计算处理线程数量
		int taskNum=(int)baseIgniteUtil.getTaskNum(compute,filterSet,totalPackage);
//        分配线程数据处理缓存包，均分处理缓存
		TaskFileLists=baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue,taskNum);
//      构建分布式并行处理线程任务
		for(List<Object> keysList:TaskFileLists) {
			igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
				List<Map> mapList = new ArrayList<Map>();
				Map logMap = null;
//        	获取前置算子缓存
				IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
				try {
					DBDataPackage dataPackage = new DBDataPackage();
					// Packages in a group are processed one after another. An exception stops the
					// rest of the group, but outputs already written by putCacheValue stay in the
					// output cache.
					for(Object cacheKey:keysList){
//				   依据缓存key,获取对应输入缓存值
						dataPackage = cache.get(String.valueOf(cacheKey));
//				  	执行计算逻辑
						Map reMap = filterUtil.filterData(filterSet, dataPackage, ignite);
						List<DBDataPackage> dbList = (List<DBDataPackage>) reMap.get("data");
//                    将计算后值写入缓存
						baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbList.get(0));
						mapList.add((Map) reMap.get("log"));
					}
				} catch (Exception e) {
					// A null entry marks this group's failure when the logs are merged.
					mapList.add(null);
					e.printStackTrace();
					logger.info(workFlowParameter.getPluginName()+"数据过滤失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				}finally {
					logMap = super.mergeMapLog(mapList);
				}
				return logMap;
			});
		}
		return igniteInserTask;
	}
	
}
