/*
 * Reads an Elasticsearch index in parallel through Ignite. generateTask counts the documents that
 * match the configured query list, builds Page objects from that count and the page size, splits
 * them into groups and creates one serializable callable per group. Each callable opens one index
 * client, runs the query for each of its pages, puts every returned data package into an Ignite
 * cache and returns the merged per-page log maps. actionCall only delegates to runTask and returns
 * the same parameter object.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.indexdb.ElasticSelectSet;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 索引库(Elasticsearch)读取
 */
public class ElasticSelectIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ElasticSelectIgnite.class);


    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }


    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> IgniteTasks = new ArrayList<>();
        //取得查询的参数
        ElasticSelectSet elasticSelectSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), ElasticSelectSet.class);

        Map<String, String> dsmap = elasticSelectSet.getDataSourceMap();

        // The doc type is added to the settings' data source map before the count query and before
        // any callable captures dsmap.
        dsmap.put("es_doctype", elasticSelectSet.getDocType());

        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        ElasticUtil elasticUtil = new ElasticUtil(workFlowParameter);
        //查询总记录数
        int rowTotal = elasticUtil.getTotalByQuery(dsmap, elasticSelectSet.getQueryBuilderList());
        // The total comes from the same query builder list that each callable later passes to
        // excuteSelect.
        logger.info(workFlowParameter.getPluginName() + "  查询总记录数据：" + rowTotal + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        //分页大小
        int pageSize = Integer.parseInt(elasticSelectSet.getPageSize()) == 0 ? 10000 : Integer.parseInt(elasticSelectSet.getPageSize());
        // A configured page size of "0" gives 10000, a value like "2000" stays 2000, and a null or
        // non-numeric string throws NumberFormatException.
        logger.info(workFlowParameter.getPluginName() + "  每个任务最大：" + pageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

        //最大分包大小
        int packageSize = Integer.parseInt(elasticSelectSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(elasticSelectSet.getPackageSize());
        // A package size of "0" falls back to 400000; this value, not pageSize, is the size
        // argument each callable passes to excuteSelect.
        logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

        //生成每一页的分页信息
        List<Page> pageSQLList = elasticUtil.generatorPageSQLList(pageSize, rowTotal);
        // A null or empty page list returns an empty task collection, so no client is opened.
        if (pageSQLList == null || pageSQLList.size() <= 0) return IgniteTasks;
        //当前节点分成的任务数
        int taskNum = (int) baseIgniteUtil.getTaskNum(compute, elasticSelectSet, pageSQLList.size());
        // Pages are grouped using taskNum, and one callable is created for each group returned.
        List<List<Object>> TaskSqlLists = baseIgniteUtil.generatorPackageKeyList(pageSQLList, taskNum);

        for (List<Object> TaskSqlList : TaskSqlLists) {
            //向IgniteTasks添加任务。
            IgniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                List<Map> mapList = new ArrayList<>();
                // The client is declared outside the try so the finally block can close it.
                CloudIndexClient cloudIndexClient = null;
                Map logMap = null;
                try {
                    //获取连接
                    cloudIndexClient = elasticUtil.getICloudIndexClient(dsmap);

                    for (Object pageObject : TaskSqlList) {
                        // The elements come from the Page list built above, so this cast matches
                        // their type.
                        Page page = (Page) pageObject;
                        //执行查询。
                        Map reMap = elasticUtil.excuteSelect(dsmap, elasticSelectSet.getQueryBuilderList(), page, packageSize, cloudIndexClient);
                        //获取查询结果
                        List<DBDataPackage> taskResultDataList = (List<DBDataPackage>) reMap.get("data");
                        // count totals the rows of every data package returned for this page, for
                        // the log line below.
                        int count = 0;
                        // A reply with no "data" entry makes this loop throw, which ends the group
                        // in the catch block.
                        for (DBDataPackage taskResultData : taskResultDataList) {
                            //依据计算结果存入缓存中
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                            count += taskResultData.getListDataJson().size();
                        }
                        // One log map per finished page is kept for the merge in finally.
                        mapList.add((Map) reMap.get("log"));
                        logger.info(workFlowParameter.getPluginName() + "  任务执行成功! 分包个数 : " + (taskResultDataList == null ? 0 : taskResultDataList.size()) + "，此任务数据量：" + count + " 条。", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    }
                } catch (Exception e) {
                    // A null entry marks the failure for mergeMapLog, while pages that finished
                    // earlier keep their log maps and the rest of the group is skipped.
                    mapList.add(null);
                    e.printStackTrace();
                    logger.info("任务出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                } finally {
                    // The client is closed only if it was opened, and a failed close is logged,
                    // not rethrown.
                    if (cloudIndexClient != null) {
                        try {
                            cloudIndexClient.close();
                            logger.info(workFlowParameter.getPluginName() + "  关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        } catch (Exception e) {
                            logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        }
                    }
                    // Merging in finally makes the callable return a log map whether its pages
                    // succeed or fail.
                    logMap = super.mergeMapLog(mapList);
                }
                return logMap;
            });
        }
        return IgniteTasks;
    }
}
