/*
 * Applies the configured field transformations to every upstream input. For each input key it
 * resolves the input cache, counts its packages, computes taskNum and splits the keys into groups,
 * with each group becoming one callable. The total number of tasks is therefore the sum over all
 * inputs. Each callable reads its packages, removing them unless isKill is "0", and runs
 * TransUtil.transMode with the transformation list. It writes the first result package to the
 * output cache and collects the logs, merging them per task.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.TransUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.TransformationInfo;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.tans.mapping.TransformationSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/***
 * 数据转换逻辑
 */
public class TransformationIgnite extends BaseCall{
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(TransformationIgnite.class);
   @Override
	public WorkFlowParameter actionCall(WorkFlowParameter object) throws Exception {
//		本插件构建ignite分布式任务，负责单节点运行
		super.runTask(object);
		return object;
	}

	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
		TransformationSet transformationSet=JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),TransformationSet.class);
		//构建多线程异步任务
		Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
		// The transformation list is read once and captured by every callable, so all inputs get
		// the same mapping.
		List<TransformationInfo> listTrans=transformationSet.getTransformationList();
		BaseIgniteUtil baseIgniteUtil=new BaseIgniteUtil(workFlowParameter);
		//关联数据转换插件
		TransUtil transUtil=new TransUtil(workFlowParameter);
//      轮询所有前置插件构建工作任务
		for(String inKey:workFlowParameter.getInValueList()){
//		获取前置数据输入节点
			final String inKeyValue=String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
			// A null key list counts as zero packages for the task-count calculation.
			int totalPackage=baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue)==null?0:baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue).size();
			//开启线程处理
			int taskNum=(int)baseIgniteUtil.getTaskNum(compute,transformationSet,totalPackage);
//        分配线程数据处理缓存包，均分处理缓存
			List<List<Object>> TaskFileLists=baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue,taskNum);
			// Tasks from all inputs go into the same collection, so they are returned and run
			// together.
			for(List<Object> keysList:TaskFileLists) {
//				并行化处理任务
				igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
					List<Map> mapList = new ArrayList<Map>();
					Map logMap = null;
					//        	获取前置算子缓存
					IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);

					try {
						DBDataPackage dataPackage = new DBDataPackage();
						for (Object cacheKey : keysList) {
              	   //判断是否缓存是否用后删除
							if ("1".equals(transformationSet.getIsKill())) {
								dataPackage = cache.getAndRemove(String.valueOf(cacheKey));
							} else if ("0".equals(transformationSet.getIsKill())) {
								dataPackage = cache.get(String.valueOf(cacheKey));
							} else {
								dataPackage = cache.getAndRemove(String.valueOf(cacheKey));
							}
//						执行计算逻辑
							Map reMap = transUtil.transMode(dataPackage, listTrans);
							List<DBDataPackage> dbList = (List<DBDataPackage>) reMap.get("data");
//                    将计算后值写入缓存
							baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbList.get(0));
							mapList.add((Map) reMap.get("log"));
						}
					} catch (Exception e) {
						// The null entry marks this group as failed in the merged log. Packages
						// already transformed stay written, and packages already removed from the
						// input cache stay removed.
						mapList.add(null);
						logger.info(workFlowParameter.getPluginName() + "数据转换失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
						e.printStackTrace();
					} finally {
						logMap = super.mergeMapLog(mapList);
					}
					return logMap;
				});
			}

		}
      // The returned collection is empty when no input has any cached packages to group.
      return  igniteInserTask;
	}


}
