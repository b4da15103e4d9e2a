/*
 * Writes packages of rows from input caches into a database through DBUtil. For each input
 * variable it counts the packages, asks getTaskNum how many tasks to use and splits the cache keys
 * into that many groups, with one callable per group. Each callable opens one connection with
 * auto-commit off and passes every package in its group to excuteUpinsertAdapter on that
 * connection. It then closes the connection and merges the per-package logs. The isKill setting
 * decides whether a package stays in the cache after it is read.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.DBUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.output.dbinsert.DBInsertSet;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class DBInsertIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBInsertIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        DBInsertSet dbInsertSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBInsertSet.class);
        Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            logger.info(workFlowParameter.getPluginName() + "  开始分析变量" + inKey + "中的数据 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            // The package count is taken before splitting so that getTaskNum can size the work
            // from it, together with the cluster and the insert settings.
            int totalPackage = baseIgniteUtil.getInValCacheKeyPackageNum(ignite, inKeyValue);
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, dbInsertSet, totalPackage);
            List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, taskNum);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The lambda is made serializable so it can be sent to the node that runs it.
                    igniteInserTask.add((IgniteCallable & Serializable) () -> {
                        Map logMap = null;
                        List<Map> mapList = new ArrayList<>();
                        Connection conn = null;
                        try {
                            IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            DBUtil dbUtil = new DBUtil(workFlowParameter);
                            conn = dbUtil.getConn(dbInsertSet.getDataSourceMap());
                            // Every package in the group shares this connection. This method calls
                            // no commit or rollback itself; it only passes the connection to
                            // excuteUpinsertAdapter and then closes it.
                            conn.setAutoCommit(false);
                            for (Object cacheKey : inValCacheKeyPackage) {
                                DBDataPackage dBDataPackage = new DBDataPackage();
                                // Only isKill "0" leaves packages in the cache; "1", null and any
                                // other value remove them as they are read. Removal happens before
                                // the write, so a package whose write fails is already gone from
                                // the cache.
                                if ("1".equals(dbInsertSet.getIsKill())) {
                                    dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                                } else if ("0".equals(dbInsertSet.getIsKill())) {
                                    dBDataPackage = cache.get(String.valueOf(cacheKey));
                                } else {
                                    dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                                }
                                Map tmpMap = dbUtil.excuteUpinsertAdapter(conn, dbInsertSet, dBDataPackage);
                                // A null result adds no log entry for that package.
                                if (tmpMap != null) {
                                    mapList.add((Map) tmpMap.get("log"));
                                }
                            }
                        } catch (Exception e) {
                            // A null entry marks the failure, and the remaining keys of the group
                            // are skipped.
                            mapList.add(null);
                            e.printStackTrace();
                            logger.error(workFlowParameter.getPluginName() + " 执行失败！ ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.error(workFlowParameter.getPluginName() + " 失败原因！ " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        } finally {
                            if (conn != null) {
                                try {
                                    conn.close();
                                    logger.info("DBInsertIgnite conn.close 关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                } catch (Exception e) {
                                    logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                    logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                    e.printStackTrace();
                                    // A failed close also adds a null log entry, on top of any
                                    // entry added for earlier failures.
                                    mapList.add(null);
                                }
                            }
                            // Runs in finally, so each group returns one merged log map even when
                            // it fails.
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
