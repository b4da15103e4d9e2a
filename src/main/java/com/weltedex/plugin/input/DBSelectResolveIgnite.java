/*
 * Counts the rows of one configured query and turns it into page SQL statements, then groups those
 * into a list built by generatorTotalSqlList. It builds no Ignite tasks. The list is placed in the
 * response map under the parameter's output key for later steps, and generateTask returns null.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.DBUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.dbselect.DBSelectResolveSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class DBSelectResolveIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBSelectResolveIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        // Runs the inherited BaseCall task flow and returns the same parameter object it received.
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Returns null on every path, whether the row count is zero or not.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        //解析为数据库SQL组件的实体类
        DBSelectResolveSet selectResolveSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), DBSelectResolveSet.class);

        //获取数据源配置
        Map<String, String> dsmap = selectResolveSet.getDataSourceMap();
        DBUtil dbUtil = new DBUtil(workFlowParameter);

        // The count and the paging both use the same replaceSQLField result, so they describe the
        // same rows.
        int rowTotal = dbUtil.getRowTotal(dsmap, dbUtil.replaceSQLField(selectResolveSet.getSql(), selectResolveSet.getColumnList(), 1));
        if (rowTotal == 0) {
            // With zero rows, nothing is written to the response map.
            return null;
        } else {
            logger.info(workFlowParameter.getPluginName() + "  查询总数据量为：" + rowTotal + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        //给一个默认每页大小 ，目前4W条数据进行拆分
        int pageSize = Integer.parseInt(selectResolveSet.getPageSize()) == 0 ? 40000 : Integer.parseInt(selectResolveSet.getPageSize());
        logger.info(workFlowParameter.getPluginName() + "  每个任务最大：" + pageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        //给一个默认包大小 ，目前40W条数据进行打包
        // Without a packageSize setting the page size is taken.
        String packageSizeSet = selectResolveSet.getPackageSize() == null ? selectResolveSet.getPageSize() : selectResolveSet.getPackageSize();
        // For example, a null packageSize with pageSize "0" gives 400000, while a null packageSize
        // with pageSize "30000" gives 30000.
        int packageSize = Integer.parseInt(packageSizeSet) == 0 ? 400000 : Integer.parseInt(packageSizeSet);
        logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

        String DBType = dsmap.get("db_type");
        List<String> pageSQLList = dbUtil.generatorPageSQLList(DBType, pageSize, dbUtil.replaceSQLField(selectResolveSet.getSql(), selectResolveSet.getColumnList(), 1), rowTotal);
        // The page statements are grouped using both the page size and the package size.
        List list = dbUtil.generatorTotalSqlList(pageSQLList, pageSize, packageSize);
        // The grouped list is stored under getOutValue(). An existing entry with that key is
        // replaced.
        workFlowParameter.getResponseMap().put(workFlowParameter.getOutValue(), list);
        return null;

    }

}
