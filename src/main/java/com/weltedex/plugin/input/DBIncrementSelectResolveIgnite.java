/*
 * Prepares, without running, the page queries for an incremental database read and publishes them
 * in the workflow response. generateTask builds the increment SQL and its parameters through
 * DBUtil, counts rows, derives page SQL from the page size, and has generatorTotalSqlList combine
 * the pages with the page and package sizes. It creates no Ignite tasks; every path returns null.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.DBUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.dbselect.DBIncrementSelectSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class DBIncrementSelectResolveIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBIncrementSelectResolveIgnite.class);

    /**
     * Runs the step through the inherited runTask and hands back the same parameter object it was
     * given.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter)
            throws Exception {
        DBIncrementSelectSet incrementSelectSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBIncrementSelectSet.class);
        Map<String, String> dsmap = incrementSelectSet.getDataSourceMap();
        DBUtil dbUtil = new DBUtil(workFlowParameter);
        StringBuffer incrementSQL = new StringBuffer();
        List parmas =new ArrayList<>();
        dbUtil.generateIncrementSelectSql(dsmap,incrementSelectSet,incrementSQL,parmas);
        // Nothing is written to the response map when no SQL or parameters come back, or when the
        // count is zero.
        if (parmas.size()>0 && !"".equals(incrementSQL.toString())) {
            int rowTotal = dbUtil.getRowTotal(dsmap, incrementSQL.toString(),parmas);
            logger.info(workFlowParameter.getPluginName() + "  查询总数据量为："+rowTotal+" 条", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            if (rowTotal == 0) return null;
            // A page size of "0" falls back to 40000 and a package size of "0" to 400000; both are
            // passed to generatorTotalSqlList below.
            int pageSize =Integer.parseInt(incrementSelectSet.getPageSize()) == 0 ? 40000 : Integer.parseInt(incrementSelectSet.getPageSize());
            logger.info(workFlowParameter.getPluginName() + "  每个任务最大："+ pageSize +" 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            //每个包放的条数
            int packageSize =Integer.parseInt(incrementSelectSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(incrementSelectSet.getPackageSize());
            logger.info(workFlowParameter.getPluginName() + "  每个包最大："+ packageSize +" 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            String DBType = dsmap.get("db_type");
            List<String> pageSQLList = dbUtil.generatorPageSQLList(DBType,pageSize,incrementSQL.toString(),rowTotal);
            List list = dbUtil.generatorTotalSqlList(pageSQLList,pageSize,packageSize);
            // The bind parameters go under "incrementSelectResolve" and the SQL list under the
            // step's output key, so the statements and the parameters they were built with are
            // both available.
            workFlowParameter.getResponseMap().put(
                    "incrementSelectResolve",parmas);
            workFlowParameter.getResponseMap().put(workFlowParameter.getOutValue(), list);
            // Returns null instead of a task collection even after publishing the lists.
            return null;
        }
        return null;
    }

}
