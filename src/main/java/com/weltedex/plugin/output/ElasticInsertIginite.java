/*
 * Writes the packages held in a workflow step's input caches to an index service through
 * CloudIndexClient, spreading the work over Ignite callables. generateTask reads the connection
 * settings once from the "pluginPara" JSON, asks BaseIgniteUtil for a task count and a grouping of
 * each input variable's cache keys, and creates one callable per group. Each callable opens its
 * own client, passes every package of its group to ElasticUtil.excuteUpsert, and closes the client
 * before merging the collected log maps with mergeMapLog.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.output.IndexDBSet.ElasticInsertSet;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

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
 * Description：负责elasticsearch的插入
 */
public class ElasticInsertIginite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ElasticInsertIginite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite,
                                                        IgniteCompute compute,
                                                        WorkFlowParameter workFlowParameter) throws Exception {
        ElasticInsertSet elasticInsertSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), ElasticInsertSet.class);
        //获取数据源连接参数
        Map<String, String> dataSourceMap = elasticInsertSet.getDataSourceMap();
        String ip = dataSourceMap.get("db_ip");
        // db_port must hold a decimal integer; a missing or non-numeric value makes parseInt throw
        // here, before any task is built.
        int port = Integer.parseInt(dataSourceMap.get("db_port"));
        String cluster = dataSourceMap.get("es_cluster");

        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        ElasticUtil elasticUtil = new ElasticUtil(workFlowParameter);
        Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();

        for (String inKey : workFlowParameter.getInValueList()) {
            //3.根据变量获取到变量存储的缓冲的名称
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            logger.info(workFlowParameter.getPluginName() + "  开始分析变量" + inKey + "中的数据 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            //4.分包
            int totalPackage = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue) == null
                    ? 0
                    : baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue).size();


            // totalPackage falls back to 0 when the key package listing is null and feeds
            // getTaskNum, whose result sets how many groups the next call requests.
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, elasticInsertSet, totalPackage);

            //5.按照这个任务 分包
            List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, taskNum);


            if (inValCacheKeyPackageList != null)

                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

            // Tasks are created only when grouping returned at least one group; a null or empty
            // result leaves this variable without tasks.
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
                        Map logMap = null;
                        List<Map> mapList = new ArrayList<>();
                        CloudIndexClient iCloudIndexClient = null;
                        // The cache lookup and the client connection both happen inside the task,
                        // so each group opens its own client and a failure to obtain either is
                        // caught below.
                        try {

                            IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            iCloudIndexClient  = elasticUtil.getICloudIndexClient(ip, port, cluster);

                            for (Object cacheKey : inValCacheKeyPackage) {
                                DBDataPackage dBDataPackage = new DBDataPackage();
                                // An isKill of exactly "0" keeps the source entry; "1", null or
                                // any other value removes it as it is read.
                                if ("1".equals(elasticInsertSet.getIsKill())) {
                                    dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                                } else if ("0".equals(elasticInsertSet.getIsKill())) {
                                    dBDataPackage = cache.get(String.valueOf(cacheKey));
                                } else {
                                    dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                                }
                                // excuteUpsert gets the whole settings object with the package and
                                // the open client; a null result adds no log entry, while a thrown
                                // exception skips the remaining keys of this group.
                                Map tmpMap = elasticUtil.excuteUpsert(elasticInsertSet, dBDataPackage, iCloudIndexClient);
                                if (tmpMap != null) mapList.add((Map) tmpMap.get("log"));
                            }
                         }catch (Exception ex){
                            // The null entry records the failure for the merge; packages already
                            // upserted stay upserted, and removed source entries are not put back.
                            mapList.add(null);
                            ex.printStackTrace();
                            logger.info("任务出错",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                        }finally {
                            // The client is null only if opening it failed or was never reached; a
                            // failing close is logged and swallowed so the log merge still runs.
                            if (iCloudIndexClient != null){
                                try {
                                    iCloudIndexClient.close();
                                    logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());

                                }catch (Exception ex){
                                    logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                    logger.info("出错原因："+ex.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                }

                            }
                            // Merging in finally means each task returns a log map whether its
                            // group succeeded or not.
                            logMap = super.mergeMapLog(mapList);
                        }
                        return logMap;
                    });
                }
            }
        }
        return igniteInserTask;
    }
}
