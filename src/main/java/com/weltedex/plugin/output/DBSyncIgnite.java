/*
 * Synchronizes a database table with data cached in Ignite, matching rows by primary key, through
 * three hooks that share one Ignite cache named from the activity node id and the run id.
 * berforeRun reads every primary key of the destination table into that cache as key-equals-value
 * entries. generateTask splits each input cache's package keys into groups and builds one
 * serializable callable per group. Each callable fetches its DBDataPackage items and passes each
 * one to DBUtil.DBSync together with that key cache. afterRun deletes from the destination table
 * every key still left in the cache, then destroys the cache.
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
import com.weltedex.workflow.workflowui.base.UIfieldMap;
import com.weltedex.workflow.workflowui.output.dbinsert.DBInsertSet;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.apache.commons.collections.map.HashedMap;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.lang.IgniteCallable;

/**
 * @Description: 主键增量更新，只能处理有主键表
 */

public class DBSyncIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBSyncIgnite.class);

    /**
     * Hands the whole run to the inherited runTask and returns the same parameter object it
     * received.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {

        // Plugin settings arrive as JSON text under "pluginPara"; they are parsed once here and
        // captured by every callable built below.
        final DBInsertSet dBsyncSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBInsertSet.class);
        Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
        final BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter); //工具类实例化
        final DBUtil dbUtil = new DBUtil(workFlowParameter);
        /**
         * 处理多个输入
         */
        for (String inKey : workFlowParameter.getInValueList()) {
            // Each input variable is a map in the request, and its PluginCacheName entry names the
            // Ignite cache that holds that input's data packages.
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            logger.info(workFlowParameter.getPluginName() + "  开始分析变量" + inKey + "中的数据 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());

            // The package count drives how many tasks are requested, and the keys are then split
            // into that many key lists, each becoming one callable.
            int totalPackage = baseIgniteUtil.getInValCacheKeyPackageNum(ignite, inKeyValue);      //查询当前输入的数据包数
            final int taskNum = (int) baseIgniteUtil.getTaskNum(compute, dBsyncSet, totalPackage);      // 设置启动的任务数

            final List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, taskNum);

            // A null list only skips this log line; the guard below also skips building tasks when
            // the list is null or empty, so an input with no packages adds no callable.
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }

            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (final List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The intersection cast with Serializable makes the lambda serializable, which
                    // lets Ignite ship it to another node to run.
                    igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
                        Map logMap = null;
                        List<Map> mapList = new ArrayList<>();
                        Connection conn = null;
                        try {
                            // Caches are looked up by name inside the task, on whichever node runs
                            // it, rather than captured from the caller.
                            IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);

                            // Uses the same name format as berforeRun and afterRun, so every task
                            // works on the same set of destination keys.
                            IgniteCache<String,String> destIdsCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());

                            conn = dbUtil.getConn(dBsyncSet.getDataSourceMap());
                            // Auto-commit is off for the whole group, and no commit is issued
                            // inside this lambda, so committing is left to DBSync.
                            conn.setAutoCommit(false);
                            for (Object cacheKey : inValCacheKeyPackage) {
                                DBDataPackage dBDataPackage = new DBDataPackage();
                                // With isKill "0", packages are read and left in the input cache;
                                // with "1" or any other value, null included, each package is
                                // removed as it is read. For example, a null isKill fails both
                                // equals checks and falls to the else branch.
                                if ("1".equals(dBsyncSet.getIsKill())) {
                                    dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                                } else if ("0".equals(dBsyncSet.getIsKill())) {
                                    dBDataPackage = cache.get(String.valueOf(cacheKey));
                                } else {
                                    dBDataPackage = cache.getAndRemove(String.valueOf(cacheKey));

                                }
                                // The connection, settings and shared key cache are passed for
                                // each package; only the "log" entry of a non-null result is kept
                                // for the merged log.
                                Map tmpMap =  dbUtil.DBSync(conn, dBsyncSet, dBDataPackage, destIdsCache);
                                if(tmpMap != null){
                                    mapList.add((Map)tmpMap.get("log"));
                                }

                            }

                        } catch (Exception e) {
                            // Any exception stops the rest of this group's packages, and the null
                            // added to mapList marks the failure for mergeMapLog.
                            logger.error(workFlowParameter.getPluginName() + " 同步表失败！ ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            logger.error(workFlowParameter.getPluginName() + " 失败原因！ " + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            e.printStackTrace();
                            mapList.add(null);
                        } finally {
                            if (conn != null) {
                                try {
                                    conn.close();
                                    logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                } catch (Exception e) {
                                    logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                    logger.info("出错原因：" + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                    e.printStackTrace();
                                    mapList.add(null);
                                }
                            }
                            // Runs in finally, so a result is built on success and on failure
                            // alike, after the attempt to close the connection.
                            logMap = super.mergeMapLog(mapList);
                        }
                        return logMap;
                    });
                }
            }
        }

        return igniteInserTask;
    }

    @Override
    public void berforeRun(Ignite ignite, WorkFlowParameter workFlowParameter) throws Exception {
        // Gets or creates the destination-key cache under the name that the sync tasks and
        // afterRun also use.
        IgniteCache<String,String> destIdsCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());

        final DBInsertSet dBsyncSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBInsertSet.class);
        final DBUtil dbUtil = new DBUtil(workFlowParameter);
        final String tableName = dBsyncSet.getTableName();
        final UIfieldMap pkUIfieldMap = dBsyncSet.getPkInfo();  //获取插入表主键信息
        final String destName = pkUIfieldMap.getDestName();  //获取主键名称
        pkUIfieldMap.getDestType();
        final BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

        Collection<IgniteCallable<Map>> igniteTask = new ArrayList<>();
        // 把目标表中的主键放入缓存
        igniteTask.add((IgniteCallable<Map> & Serializable) () -> {
            Connection conn = null;
            PreparedStatement selectPstmt = null;
            ResultSet resultSet = null;
            try {
                conn = dbUtil.getConn(dBsyncSet.getDataSourceMap());
                // The table and key column names come from the settings and are concatenated into
                // the SQL; only this one column is read.
                String sql = " select " + destName + " from " + tableName;  //取出目标表中的主键
                selectPstmt = conn.prepareStatement(sql);
                resultSet = selectPstmt.executeQuery();
                int i = 0;
                Map map = new HashedMap();
                while (resultSet.next()) {
                    // String.valueOf turns a SQL NULL key into the text "null"; each key is stored
                    // as both key and value, so repeated keys collapse into one entry.
                    final String value = String.valueOf(resultSet.getObject(1));
                    map.put(value,value);
                    i++;
                    // Rows are flushed to the cache every 200000 keys to bound the local map. With
                    // 450000 rows, putAll runs at 200000 and 400000, and the last 50000 go in the
                    // putAll after the loop.
                    if(i%200000 == 0){
                        destIdsCache.putAll(map);
                        map.clear();
                    }
                }
                // Also runs when the table is empty, with an empty map.
                destIdsCache.putAll(map);
                logger.info(workFlowParameter.getPluginName() + "  同步前目标表共有数据：" + i + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());

            } catch (SQLException e) {
                // Only SQLException is caught here; the failure is logged and the method goes on,
                // leaving in the cache whatever keys were already put.
                e.printStackTrace();
                logger.error(workFlowParameter.getPluginName() + "  同步前把目标表中主键放入缓存失败:", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (selectPstmt != null) {
                        selectPstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败!", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败原因：" + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                }
                // Returned from finally, so the task result is always null.
                return null;
            }
        });
        //提交任务
        if (igniteTask != null && igniteTask.size() > 0) {
            // Exactly one callable is added above, so this branch is always taken.
            baseIgniteUtil.runTask(workFlowParameter, igniteTask);
        } else {
            logger.info(workFlowParameter.getPluginName() + "  没有可以执行的任务！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }
    }

    @Override
    public void afterRun(Ignite ignite, WorkFlowParameter workFlowParameter) throws Exception {
        final IgniteCache<String,String> destIdsCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());
        final DBInsertSet dBsyncSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBInsertSet.class);
        final DBUtil dbUtil = new DBUtil(workFlowParameter);
        final String tableName = dBsyncSet.getTableName();
        final UIfieldMap pkUIfieldMap = dBsyncSet.getPkInfo();  //获取插入表主键信息
        // Here the key column name is upper-cased before use in the delete, unlike the select in
        // berforeRun.
        final String destName= pkUIfieldMap.getDestName().toUpperCase();  //获取主键名称
        pkUIfieldMap.getDestType();
        final BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

        Collection<IgniteCallable<Map>> igniteTask = new ArrayList<>();
        // 删除目标表中与缓存内剩余主键对应的数据
        igniteTask.add((IgniteCallable<Map> & Serializable) () -> {
            Connection conn = null;
            PreparedStatement deletePstmt = null;
            int i = 0;
            try {
                conn = dbUtil.getConn(dBsyncSet.getDataSourceMap());
                conn.setAutoCommit(false);
                // One parameterized delete per key, reused for every batch entry.
                String sql = " delete from " + tableName + " where " + destName + "=?";
                deletePstmt = conn.prepareStatement(sql);
                    // Scans the whole key cache, keeping entries whose value is not null. Every
                    // key that remains at this point is deleted from the table. Try-with-resources
                    // closes the cursor even if a batch fails.
                    try (QueryCursor cursor = destIdsCache.query(new ScanQuery<String, String>((IgniteBiPredicate<String, String> & Serializable) (k, entryValue) -> entryValue != null))) {
                        for (Object entry : cursor) {
                            final String value = ((Cache.Entry) entry).getValue().toString();
                            deletePstmt.setObject(1,value);
                            deletePstmt.addBatch();
                            i++;
                            // Batches are executed and committed every 400000 keys. With 900000
                            // keys, commits happen at 400000 and 800000, and the remaining 100000
                            // go in the flush after the loop.
                            if (i % 400000 == 0) {
                                deletePstmt.executeBatch();
                                conn.commit();
                                deletePstmt.clearBatch();
                            }
                        }
                    }
                    // Final flush for the partial batch; it also runs with an empty batch when the
                    // cache held no keys.
                    deletePstmt.executeBatch();
                    conn.commit();
                    deletePstmt.clearBatch();
            } catch (SQLException e) {
                // The count is reset, so the log line in finally reports 0 after any SQLException.
                i = 0;
                e.printStackTrace();
                logger.error(workFlowParameter.getPluginName() + "  数据删除失败:", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                try {
                    // Rollback undoes only the batch not yet committed; batches already committed
                    // every 400000 keys stay deleted.
                    conn.rollback();
                }catch (SQLException e1){
                    logger.error(workFlowParameter.getPluginName() + "  数据删除回滚失败:", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    logger.error(workFlowParameter.getPluginName() + "  失败原因: " + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                }
            } finally {
                // Runs on success and on failure, reporting the number of keys added to delete
                // batches.
                logger.info(workFlowParameter.getPluginName() + "  目标表删除数据:" + i + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                try {
                    if (deletePstmt != null) {
                        deletePstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败!", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败原因：" + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                } finally {
                    // Sits in a nested finally, so the cache is destroyed even when closing the
                    // statement or connection fails, and its keys are gone for any later use of
                    // that name.
                    destIdsCache.destroy();
                }
                return null;
            }
        });
        //提交任务
        if (igniteTask != null && igniteTask.size() > 0) {
            baseIgniteUtil.runTask(workFlowParameter, igniteTask);
        }
    }
}
