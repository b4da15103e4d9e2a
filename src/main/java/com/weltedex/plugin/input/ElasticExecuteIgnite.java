/*
 * Builds Ignite callables that run paged Elasticsearch queries over a page list given in the
 * plugin settings and put every returned data package into an Ignite cache. generateTask parses
 * the settings from the "pluginPara" request entry and builds a single bool query, either plain or
 * with an increment value added. It then splits the page list into groups and creates one callable
 * per group. Each callable opens its own index client, runs every page in its group with that
 * client and the shared query, and returns the merged per-page log maps. actionCall only delegates
 * to the base class runTask and returns the same parameter object.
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
import com.weltedex.workflow.workflowui.input.indexdb.ESQueryBuilder;
import com.weltedex.workflow.workflowui.input.indexdb.ElasticExecuteSet;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class ElasticExecuteIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ElasticExecuteIgnite.class);


    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }


    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> IgniteTasks = new ArrayList<>();
        ElasticExecuteSet elasticExecuteSet =
                JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), ElasticExecuteSet.class);
        Map<String, String> dsmap = elasticExecuteSet.getDataSourceMap();
        // The doc type is written into the data source map held by the parsed settings, so the
        // query builders and every callable's client all see it.
        dsmap.put("es_doctype", elasticExecuteSet.getDocType());
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        ElasticUtil elasticUtil = new ElasticUtil(workFlowParameter);
        List pageList = elasticExecuteSet.getPageList();
        // A null or empty page list returns an empty task collection, so no query runs and no
        // client is opened.
        if (pageList == null || pageList.size() <= 0) return IgniteTasks;
        BoolQueryBuilder boolQueryBuilder = null;
        // A null or empty increment field gives a plain query built from the configured list; any
        // other value takes the increment branch, which gets the data source map, the settings and
        // a typed copy of the list.
        if ("".equals(elasticExecuteSet.getIncrementField()) || null == elasticExecuteSet.getIncrementField()) {
            boolQueryBuilder = elasticUtil.getQueryBuilder(elasticExecuteSet.getQueryBuilderList());
        } else {
            List<ESQueryBuilder> parmas = new ArrayList<>();
            List list = elasticExecuteSet.getQueryBuilderList();
            // Each element is cast to ESQueryBuilder, so an element of any other type throws
            // ClassCastException here, before any callable is created.
            for (int i = 0; i < list.size(); i++) {
                ESQueryBuilder eSQueryBuilder = (ESQueryBuilder) list.get(i);
                parmas.add(eSQueryBuilder);
            }
            boolQueryBuilder = elasticUtil.generateIncrementValue(dsmap, elasticExecuteSet, parmas);
        }
        //当前节点分成的任务数
        int taskNum = (int) baseIgniteUtil.getTaskNum(compute, elasticExecuteSet, pageList.size());
        // One callable is built for each group returned here, so the number of tasks is the number
        // of groups, which need not equal taskNum.
        List<List<Object>> lists = baseIgniteUtil.generatorPackageKeyList(pageList, taskNum);
        for (List<Object> TaskSqlList : lists) {
            //向IgniteTasks添加任务。
            BoolQueryBuilder finalBoolQueryBuilder = boolQueryBuilder;
            // The intersection cast makes the lambda Serializable, so Ignite can serialize it when
            // it sends the callable to a node.
            IgniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                Map logMap = null;
                List<Map> mapList = new ArrayList<>();
                CloudIndexClient cloudIndexClient = null;
                try {
                    //获取连接
                    cloudIndexClient = elasticUtil.getICloudIndexClient(dsmap);
                    for (int s = 0; s < TaskSqlList.size(); s++) {
                        // Each page entry is turned back into JSON with toString and parsed as a
                        // map, and pageSize and pageNumber are cast to Integer, so other value
                        // types throw and are handled by the catch block below.
                        Map map = JSON.parseObject(TaskSqlList.get(s).toString(), Map.class);
                        Page page = new Page();
                        page.setPageSize((Integer) map.get("pageSize"));
                        page.setPageNumber((Integer) map.get("pageNumber"));
                        //执行查询。
                        Map reMap = elasticUtil.excuteSelect(dsmap, finalBoolQueryBuilder, page, page.getPageSize(), cloudIndexClient);
                        //获取查询结果
                        List<DBDataPackage> taskResultDataList = (List<DBDataPackage>) reMap.get("data");
                        // count is a double, so the log shows, for example, 500 rows as "500.0".
                        double count = 0;
                        // A reply with no "data" entry makes this loop throw, which ends the group
                        // and lands in the catch block.
                        for (DBDataPackage taskResultData : taskResultDataList) {
                            //依据计算结果存入缓存中
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                            count += taskResultData.getListDataJson().size();
                        }
                        // One log map per finished page is collected here and merged into the
                        // task's result in the finally block.
                        mapList.add((Map) reMap.get("log"));//日志
                        logger.info(workFlowParameter.getPluginName() + "  任务执行成功! 分包个数 : " + (taskResultDataList == null ? 0 : taskResultDataList.size()) + "，此任务数据量：" + count + " 条。", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    }
                } catch (Exception e) {
                    logger.error("数据查询出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    // The null entry marks the failure in the list passed to mergeMapLog, while
                    // log maps of pages that finished earlier stay in it and the group's remaining
                    // pages are skipped.
                    mapList.add(null);
                    e.printStackTrace();
                } finally {
                    // The client is closed only if it was opened, and a failed close is logged,
                    // not rethrown, so the merged log is still built.
                    if (cloudIndexClient != null) {
                        try {
                            cloudIndexClient.close();
                            logger.info(workFlowParameter.getPluginName() + " 关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        } catch (Exception e) {
                            logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        }
                    }
                    // Merging in finally means a log map is returned whether the pages succeed or
                    // fail.
                    logMap = super.mergeMapLog(mapList);
                }
                return logMap;
            });
        }


        return IgniteTasks;
    }

}
