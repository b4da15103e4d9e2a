/*
 * Decrypts the data packages held in a workflow step's input caches by splitting the work into
 * Ignite callables, one per group of cache keys. actionCall only delegates to the inherited
 * runTask and returns the same parameter object. generateTask parses the "pluginPara" JSON into
 * decryption settings, resolves each input variable to its cache name, and lets BaseIgniteUtil
 * pick a task count and group that cache's keys. Each callable reads its packages, decrypts them
 * with DataDecryptUtil, stores the first result package through putCacheValue and returns its
 * collected log maps merged by mergeMapLog.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.DataDecryptUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataDecryptInfo;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.tans.dataencrypt.DataDecryptSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class DataDecryptIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DataDecryptIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite,
                                                        IgniteCompute compute,
                                                        WorkFlowParameter workFlowParameter) throws Exception {

        // The string form of the "pluginPara" entry is parsed by fastjson, and the resulting
        // settings supply both the column list for decryption and the isKill flag that each task
        // reads.
        DataDecryptSet dataDecryptSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DataDecryptSet.class);
        //1.定义igniteTask集合
        Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
        List<DataDecryptInfo> dataDecryptInfoList = dataDecryptSet.getDataDecryptInfoList();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        DataDecryptUtil dataDecryptUtil = new DataDecryptUtil(workFlowParameter);
        //2.根据变量任务
        for (String inKey : workFlowParameter.getInValueList()) {
            //3.根据变量获取到变量存储的缓冲的名称
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            logger.info(workFlowParameter.getPluginName() + "  开始分析变量" + inKey + "中的数据 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

            //4.分包
            int totalPackage = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue) == null
                    ? 0
                    : baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue).size();


            // totalPackage is the size of the cache's key package listing, or 0 when that listing
            // is null, and getTaskNum turns it into the group count requested by the next call.
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, dataDecryptSet, totalPackage);

            //5.按照这个任务 分包
            List<List<Object>> TaskFileLists = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, taskNum);

            // A null grouping skips this variable, so no callable is built for it.
            if (TaskFileLists == null)
                continue;
            logger.info(workFlowParameter.getPluginName() + "  计划分为" + TaskFileLists.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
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
                            // Only an isKill of exactly "0" keeps the source entry; "1", null and
                            // any other value read the entry and remove it.
                            if ("1".equals(dataDecryptSet.getIsKill())) {
                                dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                            } else if ("0".equals(dataDecryptSet.getIsKill())) {
                                dBDataPackage = cache.get(String.valueOf(cacheKey));
                            } else {
                                dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                            }
                            // The result map carries a list of packages under "data" and this
                            // package's log map under "log"; only the first package of that list
                            // is stored back.
                            Map reMap = dataDecryptUtil.MakeDataDecrypt(dBDataPackage, dataDecryptInfoList);

                            List<DBDataPackage> dbList = (List<DBDataPackage>) reMap.get("data");
                                //此处完成数据的回存
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbList.get(0));
                            //此处完成日志记录。
                            mapList.add((Map) reMap.get("log"));

                            // The count uses the rows of the package as read from the cache; an
                            // absent key leaves it null, so this dereference throws into the catch
                            // branch if nothing earlier has.
                            count += dBDataPackage.getListDataJson().size();

                        }
                        // Reached only when every key of the group was processed.
                        logger.info(workFlowParameter.getPluginName() + "  任务执行成功! ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.info(workFlowParameter.getPluginName() + "  此任务数据量：" + count + " 条。", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

                    }	catch (Exception ex) {
                        logger.info(workFlowParameter.getPluginName() + "数据解密失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        // The null entry records the failure; earlier keys keep their stored
                        // results, and entries already removed from the source cache are not
                        // restored.
                        mapList.add(null);
                        ex.printStackTrace();
                    }finally {
                        // Because the merge sits in finally, the task returns a log map on failure
                        // too rather than throwing the caught exception.
                        logMap = super.mergeMapLog(mapList);
                    }
                    return logMap;

                });
            }
        }
        return igniteInserTask;
    }


}
