package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.TestDb;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.input.DBSelectIgnite;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.apache.ignite.Ignite;

/**
 * Input of the transformation jobs as an upstream plugin leaves it (one DBDataPackage put into its cache
 * with BaseIgniteUtil.putCacheValue), a step reading it, and the rows a step leaves in its own cache.
 */
final class Upstream {

    private Upstream() {
    }

    /** Puts one package of the rows (JSON, single quotes allowed) with columns "name:jdbcType,..."; returns its cache. */
    static String put(Ignite ignite, String columns, String... rows) {
        DBDataPackage dataPackage = new DBDataPackage();
        List<DataColumn> columnList = new ArrayList<>();
        // Each column must be "name:int", and the name serves as both field and label.
        for (String column : columns.split(",")) {
            DataColumn dataColumn = new DataColumn();
            dataColumn.setFieldName(column.split(":")[0]);
            dataColumn.setFieldlableName(column.split(":")[0]);
            dataColumn.setFieldType(Integer.parseInt(column.split(":")[1]));
            columnList.add(dataColumn);
        }
        List<String> rowList = new ArrayList<>();
        for (String row : rows) {
            // Parsing and writing out again turns the single-quoted test rows into double-quoted
            // JSON.
            rowList.add(JSON.toJSONString(JSON.parseObject(row)));
        }
        dataPackage.setDataColumnList(columnList);
        dataPackage.setListDataJson(rowList);
        // packageSize matches the number of rows.
        dataPackage.setPackageSize(rowList.size());
        // This dbselect parameter only gives the package its cache name and the step for
        // putCacheValue.
        WorkFlowParameter upstream = TestCluster.parameter("dbselect", "{}");
        new BaseIgniteUtil(upstream).putCacheValue(ignite, upstream, dataPackage);
        return upstream.getPluginCacheName();
    }

    /**
     * Rows of i18_notes (id key, name, note LONGTEXT: 1,a,note a and 2,b,note b) as DBSelectIgnite leaves them
     * for the sql, its columnList flagging the key; returns its cache.
     */
    static String notes(String sql) throws Exception {
        // The result is unused; the call is made only for its effect before the select runs.
        TestCluster.client();
        // "if not exists" and "replace into" keep ids 1 and 2 at these values on every rerun.
        TestDb.exec("create table if not exists i18_notes (id int primary key, name varchar(20), note longtext)",
                "replace into i18_notes values (1,'a','note a'),(2,'b','note b')");
        // The sql sits inside single quotes in the JSON, so it must not contain one itself.
        // fieldType -1 is LONGVARCHAR in java.sql.Types, for the longtext column.
        WorkFlowParameter select = TestCluster.parameter("dbselect", "{'dataSourceMap':" + TestDb.source()
                + ",'dbType':'00000000','sql':'" + sql + "','pageSize':'0','packageSize':'0','columnList':["
                + "{'fieldName':'id','fieldlableName':'id','fieldType':4,'isPk':'true'},"
                + "{'fieldName':'name','fieldlableName':'name','fieldType':12},"
                + "{'fieldName':'note','fieldlableName':'note','fieldType':-1}]}");
        new DBSelectIgnite().actionCall(select);
        return select.getPluginCacheName();
    }

    /**
     * A step of the plugin reading the given inputs (pairs of inValue name and cache); its output cache is
     * named from outValue, apart from the node's own work cache (activitiNodeId$wfRunId).
     */
    static WorkFlowParameter step(String pluginName, String pluginPara, String... inValueAndCache) {
        // Parsing and writing out again turns single quotes into standard JSON before the plugin
        // reads it.
        WorkFlowParameter parameter = TestCluster.parameter(pluginName, JSON.parseObject(pluginPara).toJSONString());
        parameter.setPluginCacheName(parameter.getOutValue() + "$" + parameter.getWfRunId());
        // Arguments come in pairs, and an odd count throws ArrayIndexOutOfBoundsException at the
        // last name.
        for (int i = 0; i < inValueAndCache.length; i += 2) {
            Map<String, String> in = new HashMap<>();
            in.put("PluginCacheName", inValueAndCache[i + 1]);
            // Each input is found by its inValue name, whose map holds the upstream cache under
            // "PluginCacheName".
            parameter.getRequestMap().put(inValueAndCache[i], in);
            parameter.getInValueList().add(inValueAndCache[i]);
        }
        return parameter;
    }

    /** Every row of every package in the cache, parsed. */
    static List<Map> rows(Ignite ignite, String cacheName) {
        List<Map> rows = new ArrayList<>();
        // getOrCreateCache makes a missing cache read as no rows instead of failing. Row order
        // follows cache iteration.
        for (Cache.Entry<String, DBDataPackage> entry : ignite.<String, DBDataPackage>getOrCreateCache(cacheName)) {
            for (String row : entry.getValue().getListDataJson()) {
                rows.add(JSON.parseObject(row, Map.class));
            }
        }
        return rows;
    }
}
