/*
 * Reads rows selected by an incremental query from a database and spreads the page queries over
 * Ignite callables. generateTask parses the settings, has DBUtil build the increment query and its
 * bind parameters, counts matching rows, and turns the query into page SQL strings grouped into
 * one batch per task. Each task opens its own connection, runs its pages with the shared
 * parameters, stores every resulting data package through putCacheValue and returns its merged
 * logs.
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
import com.weltedex.workflow.workflowui.input.dbselect.DBIncrementSelectSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class DBIncrementSelectIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBIncrementSelectIgnite.class);

    /**
     * Runs the step through the inherited runTask and hands back the same parameter object it was
     * given.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Returns null when no SQL or parameters were produced or the count is zero, an empty
     * collection when no page SQL comes back, and otherwise one callable per batch of pages.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite,IgniteCompute compute, WorkFlowParameter workFlowParameter)
            throws Exception {
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        DBIncrementSelectSet incrementSelectSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBIncrementSelectSet.class);
        List parmas = new ArrayList<>();
        StringBuffer incrementSQL = new StringBuffer();
        DBUtil dbUtil = new DBUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        Map<String, String> dsmap = incrementSelectSet.getDataSourceMap();
        // incrementSQL and parmas start empty and are filled through this call; work continues
        // only when it leaves a non-empty SQL and at least one parameter.
        dbUtil.generateIncrementSelectSql(dsmap,incrementSelectSet,incrementSQL,parmas);
        if (parmas.size()>0 && !"".equals(incrementSQL.toString())) {
            // The count uses the same SQL and parameters, and the total is passed on to
            // generatorPageSQLList.
            int rowTotal = dbUtil.getRowTotal(dsmap, incrementSQL.toString(),parmas);
            logger.info(workFlowParameter.getPluginName() + "  查询总数据量为："+rowTotal+" 条", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            if (rowTotal == 0) return null;
            // A page size of "0" means 40000 rows per page query and a package size of "0" means
            // 400000 records per package; other numbers are used as given, and non-numeric text
            // throws NumberFormatException.
            int pageSize =Integer.parseInt(incrementSelectSet.getPageSize()) == 0 ? 40000 : Integer.parseInt(incrementSelectSet.getPageSize());
            logger.info(workFlowParameter.getPluginName() + "  每个任务最大："+ pageSize +" 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            //每个包放的条数
            int packageSize =Integer.parseInt(incrementSelectSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(incrementSelectSet.getPackageSize());
            logger.info(workFlowParameter.getPluginName() + "  每个包最大："+ packageSize +" 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            // The db_type entry of the data source map goes to generatorPageSQLList with the page
            // size, base SQL and row total.
            String DBType = dsmap.get("db_type");
            List<String> pageSQLList = dbUtil.generatorPageSQLList(DBType,pageSize,incrementSQL.toString(),rowTotal);
            if (pageSQLList != null && pageSQLList.size() > 0) {
                // taskNum is derived from the cluster, the settings and the page count; each inner
                // list from generatorPackageKeyList becomes one callable.
                int  taskNum = (int) baseIgniteUtil.getTaskNum(compute,incrementSelectSet,pageSQLList.size());
                List<List<Object>> TaskSqlLists = baseIgniteUtil.generatorPackageKeyList(pageSQLList,taskNum);
           for(List<Object>TaskSqlList:TaskSqlLists){
               igniteTasks.add(
                           () -> {
                               Map logMap = null;
                               List<Map> mapList = new ArrayList<>();//任务返回的日志map
                               // Each callable opens and closes its own connection rather than
                               // sharing one across tasks.
                               Connection conn = null;
                               try {
                                   conn = dbUtil.getConn(dsmap);
                                   for (Object pageSql : TaskSqlList) {
                                       // Every page reuses the same parmas list built for the base
                                       // query; the result holds packages under "data" and the
                                       // page log under "log".
                                       Map reMap = dbUtil.excuteSelectSql(String.valueOf(pageSql),packageSize,conn,parmas);
                                       List<DBDataPackage> taskResultDataList = (List<DBDataPackage>)reMap.get("data");
                                       // Counted per page, so the log line reports the records of
                                       // this page only.
                                       int count = 0;
                                       for(DBDataPackage taskResultData:taskResultDataList){//放入缓存
                                           baseIgniteUtil.putCacheValue(ignite,workFlowParameter, taskResultData);
                                           count += taskResultData.getListDataJson().size();
                                       }
                                       mapList.add((Map)reMap.get("log"));
                                       logger.info(workFlowParameter.getPluginName() + "  任务执行成功， pageSql分包个数 : "+(taskResultDataList == null? 0 : taskResultDataList.size()) + "，此任务数据量："+count+" 条。", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                   }
                               }catch (Exception e){
                                   logger.error("数据查询出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                   logger.info("出错原因："+e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                   // A null log entry records the failure; pages after the failing
                                   // one in this batch are skipped.
                                   mapList.add(null);
                                   e.printStackTrace();
                               }finally {
                                   // The connection is closed before the logs are merged, and a
                                   // close failure is only logged, so the merge still runs.
                                   if (conn != null) {//关闭连接
                                       try {
                                           conn.close();
                                           logger.info(workFlowParameter.getPluginName() + " 关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                       } catch (SQLException e) {
                                           logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                           logger.info("出错原因："+e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                       }
                                   }
                                   // Merges the per-page logs, including any null failure marker,
                                   // into the map this task returns.
                                   logMap = super.mergeMapLog(mapList);
                               }
                               //最终逻辑层返回结果，
                               return logMap;
                           }
                   );
               }
            }
            return igniteTasks;
        }
        return null;
    }

}
