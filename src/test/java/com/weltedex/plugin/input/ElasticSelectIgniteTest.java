/*
 * Tests ElasticSelectIgnite and ElasticUtil's query building on an index created once from
 * EsIndex.PEOPLE and dropped afterwards. The first test checks paging into packages and the
 * columns and values the mapping gives. The count helper turns groups of four strings into a
 * condition list and counts matches with ElasticUtil.getQueryBuilder, so each condition and
 * connector can be checked against known counts. The last test checks how a bracketed group
 * combines with the condition after it.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.indexdb.ESQueryBuilder;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ignite.Ignite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * ElasticSelectIgnite (ElasticUtil): the documents matching the conditions, paged, become packages with the
 * columns of the index mapping; the query each condition builds.
 */
public class ElasticSelectIgniteTest {

    /**
     * Description of the test index; its es_index entry is the index name used for counting.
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

    @Test
    public void matchingDocumentsArePagedIntoPackagesWithTheMappingsColumns() throws Exception {
        Ignite ignite = TestCluster.client();
        // Condition city term Berlin. With pageSize 1 and packageSize 1, the two matches make two
        // packages.
        WorkFlowParameter select = TestCluster.parameter("esselect", EsIndex.para(index, "'pageSize':'1','packageSize':'1',"
                + "'queryBuilderList':[{'fieldName':'city','condition':'term','value':'Berlin','andOr':''}]"));
        new ElasticSelectIgnite().actionCall(select);
        List<DBDataPackage> packages = EsIndex.packages(ignite, select.getPluginCacheName());
        assertEquals(2, packages.size());
        assertEquals("ann,bob", EsIndex.names(packages));
        assertEquals(2, select.getResponseMap().get("readNum"));
        assertEquals("1", select.getResponseMap().get("status"));

        // Package order in the cache is not fixed, so ann's package is found by its content.
        DBDataPackage ann = packages.get(0).getListDataJson().get(0).contains("ann") ? packages.get(0) : packages.get(1);
        Map<String, Object> row = JSON.parseObject(ann.getListDataJson().get(0));
        // A date comes out as a string of epoch milliseconds and an integer as a string; a field
        // missing from the mapping is absent from the row.
        assertEquals("631249445000", row.get("born"));
        assertEquals("31", row.get("age"));
        assertEquals(null, row.get("nosuch"));
        // TreeMap keeps the column names in key order, so the printed map is stable.
        Map<String, Integer> types = new TreeMap<>();
        for (DataColumn column : ann.getDataColumnList()) {
            types.put(column.getFieldlableName(), column.getFieldType());
        }
        // java.sql.Types: VARCHAR 12, INTEGER 4, BIGINT -5, DOUBLE 8, TIMESTAMP 93, BOOLEAN 16
        assertEquals("{age=4, born=93, city=12, name=12, note=12, ok=16, score=8, seq=-5}", types.toString());
    }

    private static long count(CloudIndexClient client, String... fieldConditionValueAndOr) {
        // Arguments come in fours: field, condition, value, connector. Their count must be a
        // multiple of four, or the indexing below runs past the end of the array.
        String list = "";
        for (int i = 0; i < fieldConditionValueAndOr.length; i += 4) {
            list += (i > 0 ? "," : "") + "{'fieldName':'" + fieldConditionValueAndOr[i] + "','condition':'"
                    + fieldConditionValueAndOr[i + 1] + "','value':'" + fieldConditionValueAndOr[i + 2]
                    + "','andOr':'" + fieldConditionValueAndOr[i + 3] + "'}";
        }
        // Counts documents of type "doc" in the index named by es_index.
        return client.getDocCount(index.get("es_index"), "doc",
                new ElasticUtil().getQueryBuilder(JSON.parseArray("[" + list + "]", ESQueryBuilder.class)));
    }

    @Test
    public void eachConditionSelectsItsDocuments() throws Exception {
        CloudIndexClient client = new ElasticUtil().getICloudIndexClient(index);
        // The client is closed in finally even when an assertion fails.
        try {
            assertEquals(2, count(client, "city", "term", "Berlin", ""));
            assertEquals(2, count(client, "name", "prefix", "an", ""));
            assertEquals(1, count(client, "name", "wildcard", "ar", ""));
            // There are five documents in all: two in Berlin, three not in Berlin.
            assertEquals(3, count(client, "city", "mustNot", "Berlin", ""));
            // Two documents have no note and three do, which again totals five.
            assertEquals(2, count(client, "note", "null", "", ""));
            assertEquals(3, count(client, "note", "notnull", "", ""));
            // Berlin (ann, bob) or a name starting with d (dora) gives three.
            assertEquals(3, count(client, "city", "term", "Berlin", "or", "name", "prefix", "d", ""));
            assertEquals(1, count(client, "city", "term", "Berlin", "and", "note", "term", "y", ""));
            // With three conditions and two connectors, exactly one document matches.
            assertEquals(1, count(client, "name", "prefix", "an", "and", "city", "term", "Berlin", "or", "city", "term", "Bonn", ""));
        } finally {
            client.close();
        }
    }

    @Test
    public void aBracketGroupJoinsItsNeighbourByTheConnectorBetweenThem() throws Exception {
        Ignite ignite = TestCluster.client();
        // Brackets group the two city conditions, Berlin or Bonn. That group is joined by "and" to
        // age not 40, which leaves ann and dora. The key sencondBracket is used as spelled.
        WorkFlowParameter select = TestCluster.parameter("esselect", EsIndex.para(index, "'pageSize':'10','packageSize':'10','queryBuilderList':["
                + "{'firstBracket':'(','fieldName':'city','condition':'term','value':'Berlin','andOr':'or'},"
                + "{'fieldName':'city','condition':'term','value':'Bonn','sencondBracket':')','andOr':'and'},"
                + "{'fieldName':'age','condition':'mustNot','value':'40','andOr':''}]"));
        new ElasticSelectIgnite().actionCall(select);
        assertEquals("ann,dora", EsIndex.names(EsIndex.packages(ignite, select.getPluginCacheName())));
    }
}
