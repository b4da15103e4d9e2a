/*
 * Prepares an incremental Elasticsearch read without running any data query itself. generateTask
 * builds an increment-aware bool query from the plugin settings, counts the matching documents and
 * turns that count, the page size and the package size into a page list. It stores the page list
 * under the key from getOutValue and the query builder list under "elasticIncrementValue" in the
 * response map, for a later step to read. It returns null in place of a task collection, and
 * actionCall only delegates to runTask and returns the same parameter object.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.indexdb.ESQueryBuilder;
import com.weltedex.workflow.workflowui.input.indexdb.ElasticIncrementSelectSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class ElasticIncrementSelectIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ElasticIncrementSelectIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        //查询步骤：生成分页列表放入返回值map，供下一个task使用
        ElasticIncrementSelectSet incrementSelectSet =
                JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), ElasticIncrementSelectSet.class);
        Map<String, String> dsmap = incrementSelectSet.getDataSourceMap();
        // The doc type must be in the map before generateIncrementValue and the count query,
        // because both receive dsmap.
        dsmap.put("es_doctype", incrementSelectSet.getDocType());
        ElasticUtil elasticUtil = new ElasticUtil(workFlowParameter);

        List<ESQueryBuilder> parmas = new ArrayList<>();
        List list = incrementSelectSet.getQueryBuilderList();
        // Each element is cast to ESQueryBuilder, so an element of another type throws
        // ClassCastException before anything is counted or stored.
        for (int i = 0; i < list.size(); i++) {
            ESQueryBuilder eSQueryBuilder = (ESQueryBuilder) list.get(i);
            parmas.add(eSQueryBuilder);
        }
        // The same parmas list passed here is the one later put in the response map under
        // "elasticIncrementValue".
        BoolQueryBuilder boolQueryBuilder = elasticUtil.generateIncrementValue(dsmap, incrementSelectSet, parmas);

        //查询总数
        int rowTotal = elasticUtil.getTotalByQuery(dsmap, boolQueryBuilder);
        // The total is counted with the increment query, so it covers only documents that match
        // it.
        logger.info(workFlowParameter.getPluginName() + "  查询总数据量为：" + rowTotal + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        //分页大小
        int pageSize = Integer.parseInt(incrementSelectSet.getPageSize()) == 0 ? 10000 : Integer.parseInt(incrementSelectSet.getPageSize());
        // A configured page size of "0" becomes 10000 and "500" stays 500; a null or non-numeric
        // string throws NumberFormatException.
        logger.info(workFlowParameter.getPluginName() + "  每个任务最大：" + pageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

        //最大分包大小
        int packageSize = Integer.parseInt(incrementSelectSet.getPackageSize()) == 0 ? 100000 : Integer.parseInt(incrementSelectSet.getPackageSize());
        // A package size of "0" becomes 100000; after this log, the page size, total and package
        // size produce the page list that, with the query list, goes into the response map before
        // null is returned.
        logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

        //生成每一页的分页信息
        List pageList = elasticUtil.generatorPageSQLList(pageSize, rowTotal, packageSize);
        //在返回值map中添加查询的list
        workFlowParameter.getResponseMap().put("elasticIncrementValue", parmas);
        //在返回值map中添加pageList
        workFlowParameter.getResponseMap().put(workFlowParameter.getOutValue(), pageList);
        // 结束生成查询任务
        return null;
    }
}
