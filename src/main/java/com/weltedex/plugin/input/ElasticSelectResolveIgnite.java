/*
 * Counts the Elasticsearch documents that match the configured query and turns that total into a
 * page list for later steps, without creating any distributed work. actionCall passes the
 * parameter to the inherited runTask and returns that same object. generateTask reads its settings
 * from the request's "pluginPara" JSON and builds the query from them. It then writes both the
 * query builder list and the page list into the response map. Finally it returns null, so there
 * are no Ignite callables.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.indexdb.ElasticIncrementSelectSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;
import org.elasticsearch.index.query.BoolQueryBuilder;

/**
 * @描述 提取Elastic所有数据
 */
public class ElasticSelectResolveIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ElasticSelectResolveIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * 计算分页列表并写入响应参数，不生成分布式任务（返回null）
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {

        // "pluginPara" must be present in the request map; if get returns null, toString throws
        // NullPointerException.
        ElasticIncrementSelectSet incrementSelectSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), ElasticIncrementSelectSet.class);
        Map<String, String> dsmap = incrementSelectSet.getDataSourceMap();
        // The data source map is changed in place: es_doctype is added before the map goes to the
        // count query.
        dsmap.put("es_doctype", incrementSelectSet.getDocType());
        ElasticUtil elasticUtil = new ElasticUtil(workFlowParameter);
        BoolQueryBuilder boolQueryBuilder = elasticUtil.getQueryBuilder(incrementSelectSet.getQueryBuilderList());
        int rowTotal = elasticUtil.getTotalByQuery(dsmap, boolQueryBuilder);
        logger.info(workFlowParameter.getPluginName() + "  查询总数据量为：" + rowTotal + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        // A page size of "0" falls back to 10000, so "0" gives 10000 and "500" gives 500.
        // Non-numeric text throws NumberFormatException, and negative values pass through
        // unchanged.
        int pageSize = Integer.parseInt(incrementSelectSet.getPageSize()) == 0 ? 10000 : Integer.parseInt(incrementSelectSet.getPageSize());
        logger.info(workFlowParameter.getPluginName() + "  每个任务最大：" + pageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        // Same zero-means-default rule as the page size, with 100000 as the fallback.
        int packageSize = Integer.parseInt(incrementSelectSet.getPackageSize()) == 0 ? 100000 : Integer.parseInt(incrementSelectSet.getPackageSize());
        logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        List pageList = elasticUtil.generatorPageSQLList(pageSize, rowTotal, packageSize);
        // The original query builder list is stored under a fixed key beside the page list, so a
        // later step can read both.
        workFlowParameter.getResponseMap().put("elasticIncrementValue", incrementSelectSet.getQueryBuilderList());
        workFlowParameter.getResponseMap().put(workFlowParameter.getOutValue(), pageList);
        // Null signals that nothing is to be run on the cluster.
        return null;
    }

}
