/*
 * Tests ElasticIncrementSelectIgnite and the range that ElasticUtil.generateIncrementValue builds.
 * The first test runs the plugin twice: the second run is configured from the pluginPara the first
 * wrote, so it pages only documents past the stored seq maximum that still match the condition.
 * The second test builds a time range directly and checks the stored maximum and how many
 * documents the range matches after a later document is added.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.indexdb.ElasticIncrementSelectSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * ElasticIncrementSelectIgnite (ElasticUtil.generateIncrementValue): the pages cover the documents past the
 * last maximum of the increment field up to the current one, which is written back into pluginPara.
 */
public class ElasticIncrementSelectIgniteTest {

    /**
     * Description of the test index, from EsIndex.create, shared by both tests.
     */
    private static Map<String, String> index;

    @BeforeClass
    public static void fill() throws Exception {
        index = EsIndex.create(EsIndex.PEOPLE_MAPPING, EsIndex.PEOPLE);
    }

    @AfterClass
    public static void drop() throws Exception {
        EsIndex.drop(index);
    }

    private static int rows(WorkFlowParameter run) {
        // With pageSize 1 each page is one document, so the pages summed over all groups count the
        // documents.
        int rows = 0;
        for (List<Page> group : (List<List<Page>>) run.getResponseMap().get(run.getOutValue())) {
            rows += group.size();
        }
        return rows;
    }

    private static ElasticIncrementSelectSet written(WorkFlowParameter run) {
        // The settings the run wrote back to pluginPara, including the new increment maximum.
        return JSON.parseObject(run.getRequestMap().get("pluginPara").toString(), ElasticIncrementSelectSet.class);
    }

    @Test
    public void aSecondRunPagesOnlyTheDocumentsPastTheLastMaximum() throws Exception {
        TestCluster.client();
        // Condition: city is not Paris. At pageSize 1 the four matching documents give four pages,
        // and seq's maximum, 5, is written back.
        WorkFlowParameter first = TestCluster.parameter("esincrement", EsIndex.para(index, "'pageSize':'1','packageSize':'0',"
                + "'incrementField':'seq','incrementFieldType':'long',"
                + "'queryBuilderList':[{'fieldName':'city','condition':'mustNot','value':'Paris','andOr':''}]"));
        new ElasticIncrementSelectIgnite().actionCall(first);
        assertEquals(4, rows(first));
        assertEquals(Long.valueOf(5), written(first).getIncrementFielValue());
        // The conditions are handed on in elasticIncrementValue; JSON.toJSON lets them be read as
        // maps.
        assertEquals("city", ((List<Map>) JSON.toJSON(first.getResponseMap().get("elasticIncrementValue"))).get(0).get("fieldName"));

        // Adds seq 6 in Rome and seq 7 in Paris.
        EsIndex.add(index, "{'_index_id':'6','name':'emil','city':'Rome','seq':6}", "{'_index_id':'7','name':'fay','city':'Paris','seq':7}");
        WorkFlowParameter second = TestCluster.parameter("esincrement", first.getRequestMap().get("pluginPara").toString());
        new ElasticIncrementSelectIgnite().actionCall(second);
        // Only emil passes both the increment and the condition; fay is in Paris.
        assertEquals(1, rows(second));
        // The new maximum is 6, not 7, so the stored value follows the documents matching the
        // condition.
        assertEquals(Long.valueOf(6), written(second).getIncrementFielValue());
    }

    @Test
    public void theTimeRangeIsAfterTheLastMaximumUpToTheNewOne() throws Exception {
        // Empty settings; generateIncrementValue writes its pluginPara onto this parameter.
        WorkFlowParameter run = TestCluster.parameter("esincrement", "{}");
        ElasticIncrementSelectSet set = JSON.parseObject(EsIndex.para(index, "'incrementField':'born',"
                + "'incrementFieldType':'time','incrementFielValue':631249445000"), ElasticIncrementSelectSet.class);
        ElasticUtil util = new ElasticUtil(run);
        BoolQueryBuilder range = util.generateIncrementValue(index, set, new ArrayList<>());
        // The maximum is taken before gus is added, so it stays at dora's born.
        assertEquals(Long.valueOf(994489627000L), written(run).getIncrementFielValue());
        EsIndex.add(index, "{'_index_id':'8','name':'gus','born':'2010-01-01T00:00:00Z'}");
        // anna (1995) and dora (2001, the maximum); not ann (1990, the last maximum) nor gus (added after)
        assertEquals(2, util.getTotalByQuery(index, range));
    }
}
