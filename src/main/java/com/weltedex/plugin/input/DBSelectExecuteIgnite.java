/*
 * Reads a list of ready-made SQL statements from the plugin settings and builds Ignite callables
 * that run them in parallel. Increment values from the settings become one shared list of bind
 * parameters. The statements are split into as many slices as getTaskNum allows, and each slice
 * becomes one callable. Each callable opens its own connection, runs its statements, stores every
 * returned data package in the Ignite cache and returns its merged log map. actionCall hands the
 * parameter to the inherited runTask.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.DBUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.dbselect.DBSelectExecuteSet;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * @Description Sql执行插件
 */
public class DBSelectExecuteIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBSelectExecuteIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        // Delegates to the inherited BaseCall task flow and hands back the same parameter object
        // it received.
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Builds the callables without running them. When the SQL list is null or empty, no tasks are
     * built and the empty collection is returned.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        //解析为数据库SQL组件的实体类
        DBSelectExecuteSet dBSelectExecuteSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBSelectExecuteSet.class);

        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        //获取数据源配置
        Map<String, String> dsmap = dBSelectExecuteSet.getDataSourceMap();

        DBUtil dbUtil = new DBUtil(workFlowParameter);

        // Each entry is run as a complete statement through String.valueOf. No row count or paging
        // happens in this plugin.
        List list = dBSelectExecuteSet.getSqlList();

        // One bind-parameter list is shared by every statement and every task. It stays empty when
        // paramMap is absent, empty or has an unknown value type.
        List parmasList = new ArrayList();

        Map paramMap = dBSelectExecuteSet.getParamMap();
        if (null != list && list.size() > 0) {
            if (null != paramMap && paramMap.size() > 0) {
                // In time mode each value is cast to Long and treated as epoch milliseconds. For
                // example, 1000 becomes a Timestamp one second after the epoch.
                if ("time".equals(paramMap.get("incrementSelectResolveValueType")) && paramMap.get("incrementSelectResolveValue") != null) {
                    List subParaPageSqlParams = (List) paramMap.get("incrementSelectResolveValue");
                    for (int s = 0; s < subParaPageSqlParams.size(); s++) {
                        Timestamp lastMaxValueTime = new java.sql.Timestamp((Long) subParaPageSqlParams.get(s));
                        parmasList.add(lastMaxValueTime);
                    }
                } else if ("long".equals(paramMap.get("incrementSelectResolveValueType")) && paramMap.get("incrementSelectResolveValue") != null) {
                    // In long mode the values are bound unchanged, in their original order.
                    List subParaPageSqlParams = (List) paramMap.get("incrementSelectResolveValue");
                    for (int s = 0; s < subParaPageSqlParams.size(); s++) {
                        parmasList.add(subParaPageSqlParams.get(s));
                    }

                }
            }

            //给一个默认包大小 ，目前40W条数据进行打包
            int packageSize = Integer.parseInt(dBSelectExecuteSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(dBSelectExecuteSet.getPackageSize());
            // A packageSize of "0" gives 400000 and "5000" gives 5000. A null or non-numeric
            // setting makes parseInt throw before any task is built.
            logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录",
                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            //根据配置的ingite组的服务器数量进行，设置ingite任务
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, dBSelectExecuteSet, list.size());

            //把总分页sql，按新的任务数量拆分
            List<List<Object>> TaskSqlLists = baseIgniteUtil.generatorPackageKeyList(list, taskNum);

            // Each slice of statements becomes exactly one callable.
            for (List<Object> TaskSqlList : TaskSqlLists) {

                // The intersection cast makes the lambda serializable, so it and the values it
                // captures can be sent to other Ignite nodes.
                igniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                    Map logMap = null;
                    List<Map> mapList = new ArrayList<>();
                    Connection conn = null;
                    try {
                        // One connection is shared by all statements in this slice and closed only
                        // in the finally block.
                        conn = dbUtil.getConn(dsmap);

                        for (Object pageSql : TaskSqlList) {
                            // The result map is read for packed rows under "data" and for a
                            // per-statement log under "log".
                            Map reMap = dbUtil.excuteSelectSql(String.valueOf(pageSql), packageSize, conn, parmasList);
                            //打包后的数据缓存到其他节点
                            List<DBDataPackage> taskResultDataList = (List<DBDataPackage>) reMap.get("data");
                            int count = 0;
                            for (DBDataPackage taskResultData : taskResultDataList) {
                                // Each package is written to the cache before its rows are
                                // counted. The count therefore covers only rows already stored.
                                baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                                count += taskResultData.getListDataJson().size();
                            }
                            mapList.add((Map) reMap.get("log"));

                            logger.info(workFlowParameter.getPluginName() + " 任务执行成功!  分包个数 : " +
                                            (taskResultDataList == null ? 0 : taskResultDataList.size()) +
                                            "，此任务数据量：" + count + " " + "条。",
                                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        }
                    } catch (Exception e) {
                        logger.error("数据查询出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        // Because the loop sits inside the try, the first failure skips the rest
                        // of the slice. A null log entry marks the failure.
                        mapList.add(null);
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close();
                                logger.info(workFlowParameter.getPluginName() + "  关闭库连接 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (SQLException e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                                // A failed close adds a second null entry, even when every query
                                // succeeded.
                                mapList.add(null);
                            }
                        }

                    }
                    // The super call reaches BaseCall's mergeMapLog through the plugin instance
                    // that the lambda captures.
                    logMap = super.mergeMapLog(mapList);
                    return logMap;
                });
            }
        }
        return igniteTasks;
    }
}
