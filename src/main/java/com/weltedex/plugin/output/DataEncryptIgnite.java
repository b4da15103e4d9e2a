/*
 * Encrypts the packages stored in a workflow step's input caches by fanning the work out as Ignite
 * callables, one per group of cache keys. generateTask parses the "pluginPara" JSON into
 * encryption settings, maps each input variable to its cache name, and lets BaseIgniteUtil choose
 * a task count and split the cache's keys into that many groups. Each callable fetches its
 * packages, runs DataEncryptUtil.MakeDataEncrypt on them, stores the first package of each result
 * through putCacheValue and returns the merged per-package log maps.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.DataEncryptUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataEncryptInfo;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.tans.dataencrypt.DataEncryptSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class DataEncryptIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DataEncryptIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {

        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite,
                                                        IgniteCompute compute,
                                                        WorkFlowParameter workFlowParameter) throws Exception {

        // The parsed settings carry both the list of columns to encrypt and the isKill flag that
        // every task consults.
        DataEncryptSet dataEncryptSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DataEncryptSet.class);
        //1.定义igniteTask集合
        Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
        List<DataEncryptInfo> dataEncryptInfoList = dataEncryptSet.getDataEncryptInfoList();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        DataEncryptUtil dataEncryptUtil = new DataEncryptUtil(workFlowParameter);
        //2.根据变量任务
        for (String inKey : workFlowParameter.getInValueList()) {
            //3.根据变量获取到变量存储的缓冲的名称
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            //4.分包
            int totalPackage = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue) == null
                    ? 0
                    : baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue).size();


            // The key package listing is fetched twice to derive totalPackage, which is 0 when
            // that listing is null; getTaskNum turns it into the number of groups requested next.
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, dataEncryptSet, totalPackage);

            //5.按照这个任务 分包
            List<List<Object>> TaskFileLists = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, taskNum);
            // A null grouping skips the variable without logging; an empty one simply adds no
            // callables.
            if (TaskFileLists == null)
                continue;
            for (List<Object> keysList : TaskFileLists) {
                igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
                    int count = 0;
                    DBDataPackage dBDataPackage =null;
                    Map logMap = null;
                    //1.定义一个日志集合
                    List<Map> mapList = new ArrayList<>();
                    //2.获取缓存
                    IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                    try {
                        //3.处理key数据，完成拆包。
                        for (Object cacheKey : keysList) {
                            dBDataPackage = new DBDataPackage();
                            // Reading removes the source entry unless isKill is exactly "0", so
                            // null or unexpected values behave like "1".
                            if ("1".equals(dataEncryptSet.getIsKill())) {
                                dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                            } else if ("0".equals(dataEncryptSet.getIsKill())) {
                                dBDataPackage = cache.get(String.valueOf(cacheKey));
                            } else {
                                dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                            }
                            // The returned map holds the result packages under "data" and this
                            // package's log under "log"; only element 0 of the data list is stored
                            // back.
                            Map reMap = dataEncryptUtil.MakeDataEncrypt(dBDataPackage, dataEncryptInfoList);

                            List<DBDataPackage> dbList = (List<DBDataPackage>) reMap.get("data");
                                //此处完成数据的回存
                                baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbList.get(0));
                                //此处完成日志记录。
                                mapList.add((Map) reMap.get("log"));

	                            // The count reflects rows of the package as read, before
	                            // encryption; if the key was absent the package is null and the
	                            // resulting exception ends the group in the catch branch.
	                            count += dBDataPackage.getListDataJson().size();

                        }
                        logger.info(workFlowParameter.getPluginName() + "  任务执行成功! ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.info(workFlowParameter.getPluginName() + "  此任务数据量：" + count + " 条。", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

                    }	catch (Exception ex) {
                        logger.info(workFlowParameter.getPluginName() + "数据加密失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        // The null entry flags the failure for mergeMapLog; results stored for
                        // earlier keys remain and removed source entries are not restored.
                        mapList.add(null);
                        ex.printStackTrace();
                    }finally {
                        // Merging in finally lets the task return a log map instead of propagating
                        // the exception.
                        logMap = super.mergeMapLog(mapList);
                    }
                    return logMap;

                });
            }
        }
        return igniteInserTask;
    }
}
