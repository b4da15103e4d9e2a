/*
 * Counts the rows of one configured query, pages it into SQL statements and builds Ignite
 * callables that run those pages in parallel. The page statements are split into slices, one slice
 * per callable. Each callable runs its pages on one connection and tags every data package with
 * the source SQL, columns and data-source settings. It then writes the package to the Ignite cache
 * and returns a merged log map. A query with zero rows yields no tasks.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.DBUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DBDataPackageEx;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.dbselect.DBSelectSet;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class DBSelectIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBSelectIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        // Runs the inherited BaseCall task flow and returns the same parameter object it received.
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Builds the callables only. The count query and page generation run here, before any task is
     * sent out.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        //解析为数据库SQL组件的实体类
        DBSelectSet selectSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBSelectSet.class);

        //获取数据源配置
        Map<String, String> dsmap = selectSet.getDataSourceMap();
        DBUtil dbUtil = new DBUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);



        // The query is rewritten by replaceSQLField with the same arguments used for paging, so
        // the count and the pages describe the same rows.
        int rowTotal = dbUtil.getRowTotal(dsmap, dbUtil.replaceSQLField(selectSet.getSql(), selectSet.getColumnList(), 1));
        if (rowTotal == 0) {
            // With zero rows, the empty collection is returned and no page SQL is generated.
            return igniteTasks;
        } else {
            logger.info(workFlowParameter.getPluginName() + "  查询总数据量为：" + rowTotal + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        //给一个默认每页大小 ，目前4W条数据进行拆分
        int pageSize = Integer.parseInt(selectSet.getPageSize()) == 0 ? 40000 : Integer.parseInt(selectSet.getPageSize());
        // A pageSize of "0" gives 40000 rows per page, and "25000" gives 25000. parseInt throws on
        // a null or non-numeric setting.
        logger.info(workFlowParameter.getPluginName() + "  每个任务最大：" + pageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        //给一个默认包大小 ，目前40W条数据进行打包
        int packageSize = Integer.parseInt(selectSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(selectSet.getPackageSize());
        // packageSize follows the same pattern: "0" gives 400000.
        logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        String DBType = dsmap.get("db_type");
        // The page statements are built from db_type, the page size, the rewritten SQL and the row
        // total.
        List<String> pageSQLList = dbUtil.generatorPageSQLList(DBType, pageSize, dbUtil.replaceSQLField(selectSet.getSql(), selectSet.getColumnList(), 1), rowTotal);
        // When no page statements come back, the collection stays empty even though rows were
        // counted.
        if (pageSQLList != null && pageSQLList.size() > 0) {

            //根据配置的ingite组的服务器数量进行，设置ingite任务
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, selectSet, pageSQLList.size());

            //把总分页sql，按新的任务数量拆分
            List<List<Object>> TaskSqlLists = baseIgniteUtil.generatorPackageKeyList(pageSQLList, taskNum);
            // Each slice of page statements becomes exactly one callable.
            for (List<Object> TaskSqlList : TaskSqlLists) {
                // The intersection cast makes the lambda serializable, so it can be shipped to
                // other nodes with its captured values.
                igniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                    Map logMap = null;
                    List<Map> mapList = new ArrayList<>();
                    Connection conn = null;
                    // getConn logs a connection failure and returns null, so the first query then
                    // fails in the try below and the task's log gets a null entry.
                    conn = dbUtil.getConn(dsmap);
                    try {
                        for (Object pageSql : TaskSqlList) {
                            // Unlike the execute plugin, this call passes no bind parameters.
                            Map reMap = dbUtil.excuteSelectSql(String.valueOf(pageSql), packageSize, conn);
                            //打包后的数据缓存到其他节点
                            List<DBDataPackage> taskResultDataList = (List<DBDataPackage>) reMap.get("data");
                            int count = 0;
                            // A null data list makes this loop throw, so the catch below logs the
                            // failure and adds a null entry.
                            for (DBDataPackage taskResultData : taskResultDataList) {
                                //包数据设置sql 序列
                                DBDataPackageEx dbDataPackageEx = new DBDataPackageEx();
                                // The package records the original SQL from the settings, not the
                                // rewritten or paged form.
                                dbDataPackageEx.setSql(selectSet.getSql());
                                dbDataPackageEx.setDataColumnList(selectSet.getColumnList());

                                Map dataSourceMap = selectSet.getDataSourceMap();
                                // The integer db type from the settings is stored under
                                // db_int_type in the map attached to the package.
                                dataSourceMap.put("db_int_type", selectSet.getDbType());

                                dbDataPackageEx.setDataSourceFrom(dataSourceMap);
                                taskResultData.setDbDataPackageEx(dbDataPackageEx);

                                // The package is cached only after its extra source information is
                                // set.
                                baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                                count += taskResultData.getListDataJson().size();
                            }
                            mapList.add((Map) reMap.get("log"));

                            logger.info(workFlowParameter.getPluginName() + "  任务执行成功! 分包个数 : " +
                                            (taskResultDataList == null ? 0 : taskResultDataList.size()) +
                                            "，此任务数据量：" + count + " " + "条。",
                                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        }
                    } catch (Exception e) {
                        logger.error("数据查询出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        // The first failing page stops the rest of this slice and leaves a null
                        // log entry.
                        mapList.add(null);
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close();
                                logger.info(workFlowParameter.getPluginName() + "  关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (SQLException e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                                // A failed close adds its own null entry.
                                mapList.add(null);
                            }
                        }

                    }
                    // The super call uses BaseCall's mergeMapLog on the captured plugin instance.
                    logMap = super.mergeMapLog(mapList);
                    return logMap;
                });
            }
        }
        return igniteTasks;
    }
}
