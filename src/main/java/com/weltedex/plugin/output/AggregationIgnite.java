/*
 * Aggregates the packages of one primary input variable, using the other input variables as lookup
 * rows staged in an Ignite cache named from activitiNodeId, "$" and wfRunId. berforeRun reads each
 * non-primary input's rows, builds keys from the configured conditions and bulk-puts key→row pairs
 * into that cache. generateTask splits the primary input's cache keys into groups, and each
 * callable passes every package to AggregationUtil.aggregationData with the Ignite instance,
 * stores the first returned package and merges the per-package logs. afterRun destroys the staging
 * cache, so it exists only between those two calls.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.AggregationUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.base.UIAggregationCondition;
import com.weltedex.workflow.workflowui.tans.aggregation.AggregationSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class AggregationIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(AggregationIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        AggregationSet aggregationSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), AggregationSet.class);
        Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
        String inValuePK = aggregationSet.getInValuePK();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        // Only the input named by getInValuePK feeds the tasks; the other inputs are used only in
        // berforeRun.
        String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inValuePK)).get("PluginCacheName"));
        // The key list is fetched twice here, and a null list counts as zero packages.
        int totalPackage = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue) == null ? 0 :
                baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue).size();
        int taskNum = (int) baseIgniteUtil.getTaskNum(compute, aggregationSet, totalPackage);
        // Keys are split into taskNum groups and each group becomes one callable.
        List<List<Object>> TaskFileLists = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, taskNum);
        for (List<Object> keysList : TaskFileLists) {
            igniteInserTask.add((IgniteCallable & Serializable) () -> {
                List<Map> mapList = new ArrayList<>();
                AggregationUtil aggregationUtil = new AggregationUtil(workFlowParameter);
                Map logMap = null;
                IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                try {
                    DBDataPackage dBDataPackage = new DBDataPackage();
                    for (Object cacheKey : keysList) {
                        // Each package is aggregated on its own. Only the first package in the
                        // returned "data" list is stored, and an empty list throws into the catch.
                        dBDataPackage = cache.get(String.valueOf(cacheKey));
                        Map reMap = aggregationUtil.aggregationData(aggregationSet, dBDataPackage, ignite);
                        List<DBDataPackage> dbList = (List<DBDataPackage>) reMap.get("data");
                        baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbList.get(0));
                        mapList.add((Map) reMap.get("log"));
                    }
                    logger.info(workFlowParameter.getPluginName() + "数据聚合成功", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                } catch (Exception e) {
                    // A null log marks the failure; packages stored before the failure stay in the
                    // output cache and the rest of the group is skipped.
                    mapList.add(null);
                    e.printStackTrace();

                    logger.info(workFlowParameter.getPluginName() + "数据聚合失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                } finally {

                    // Runs in finally, so a log map is returned whether the group succeeded or
                    // failed.
                    logMap = super.mergeMapLog(mapList);
                }
                return logMap;
            });
        }
        return igniteInserTask;
    }


    @Override
    public void berforeRun(Ignite ignite, WorkFlowParameter workFlowParameter) {
        AggregationSet aggregationSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), AggregationSet.class);
        Map<String, List<UIAggregationCondition>> map = aggregationSet.getAggregationConditionList();
        String inValuePK = aggregationSet.getInValuePK();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inValue : workFlowParameter.getInValueList()) {
            // The primary input is skipped; every other input is staged for lookup.
            if (!inValue.equals(inValuePK)) {
                String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inValue)).get("PluginCacheName"));
                List<String> keysList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue);
                IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                // 自动把关联变量放到缓存
                IgniteCache<String, String> newCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());
                // Conditions are looked up by input variable name; a variable with no entry leaves
                // list null, which throws as soon as it has a row.
                List<UIAggregationCondition> list = map.get(inValue);
                // Keys gather across all packages of this input, and a later row with the same key
                // replaces the earlier one.
                Map<String, String> mapkv = Maps.newHashMap();
                for (Object cacheKey : keysList) {
                    DBDataPackage dBDataPackage = cache.get(String.valueOf(cacheKey));
                    List<String> strings = dBDataPackage.getListDataJson();
                    for (String dataStr : strings) {
                        // Each row is a JSON object whose fields are read by the names in the
                        // conditions.
                        Map<String, String> maps = JSON.parseObject(dataStr, Map.class);
                        String key = "";
                        for (UIAggregationCondition ui : list) {
                            // An "or" condition becomes its own key built from that one field and
                            // is stored at once; "and" conditions are joined in order into a
                            // single key stored after the loop. A missing field joins as "4:null",
                            // so the key is never empty.
                            if (ui.getAndOr().equals("or")) {
                                // "or" 条件各自单独作为一个键
                                key = key + AggregationUtil.keyPart(maps.get(ui.getValue()));
                                if (key != null && !"".equals(key)) {
                                    mapkv.put(key, dataStr);
                                }
                                key = "";
                            } else {
                                key = key + AggregationUtil.keyPart(maps.get(ui.getValue()));
                            }
                        }
                        if (key != null && !"".equals(key)) {
                            mapkv.put(key, dataStr);
                        }
                    }
                }
                //批量更新缓存
                newCache.putAll(mapkv);
            }
        }
    }

    @Override
    public void afterRun(Ignite ignite, WorkFlowParameter workFlowParameter) {
        List<String> inValueList = workFlowParameter.getInValueList();
        try {
            AggregationSet aggregationSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), AggregationSet.class);
            // The primary input is removed from the list that getInValueList returned, so the loop
            // below covers only lookup inputs.
            inValueList.remove(aggregationSet.getInValuePK());
        } finally {
            // Runs in finally, so the cache is destroyed even if parsing fails, and the loop then
            // also counts the primary input. Each pass uses the same cache name, so a second pass
            // creates the cache again and destroys it; with no lookup inputs nothing is destroyed.
            for (String inValue : inValueList) {
                IgniteCache<String, String> igniteCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());
                igniteCache.destroy();
                logger.info(workFlowParameter.getPluginName() + "销毁缓存" + workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        }
    }
}
