/*
 * Tests ElasticInsertIginite indexing an upstream cache into a new Elasticsearch index, then
 * fetching documents by id through the CloudIndexClient from ElasticUtil. The field map renames
 * age to years, makes code the document id and sends born as a date. The finally block closes the
 * client and drops the index whether or not the assertions pass.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.plugin.input.EsIndex;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.util.Map;
import java.util.TreeMap;

import org.apache.ignite.Ignite;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * ElasticInsertIginite (ElasticUtil.excuteUpsert): upstream rows are indexed under the mapped names and types,
 * the primary key field as the document id.
 */
public class ElasticInsertIginiteTest {

    @Test
    public void upstreamRowsAreIndexedWithTheKeyAsId() throws Exception {
        Ignite ignite = TestCluster.client();
        // born is in epoch millis; an age of '7.0' shows that decimal-looking text is stored in an
        // integer field.
        String in = Upstream.put(ignite, "code:12,age:4,born:93",
                "{'code':'k1','age':'31','born':'631249445000'}", "{'code':'k2','age':'7.0','born':'0'}");
        Map<String, String> index = ElasticUtil.getProperties();
        // A nanoTime suffix gives each run its own index name.
        index.put("es_index", "i7_" + System.nanoTime());
        index.put("es_doctype", "doc");
        WorkFlowParameter insert = Upstream.step("esinsert", "{'dataSourceMap':{'db_ip':'" + index.get("ip") + "','db_port':'"
                + index.get("port") + "','es_cluster':'" + index.get("es_cluster") + "','es_index':'" + index.get("es_index")
                + "'},'docType':'doc','isKill':'1','fieldMapList':["
                + "{'sourceName':'code','destName':'id','destTypeName':'keyword','pkFlag':true},"
                + "{'sourceName':'age','destName':'years','destTypeName':'integer'},"
                + "{'sourceName':'born','destName':'born','destTypeName':'date'}]}", "in1", in);
        new ElasticInsertIginite().actionCall(insert);
        assertEquals(2, insert.getResponseMap().get("outPutDataNum"));
        assertEquals("1", insert.getResponseMap().get("status"));

        CloudIndexClient client = new ElasticUtil().getICloudIndexClient(index);
        try {
            Map<String, Object> k1 = client.searchByQuery(index.get("es_index"), "doc", QueryBuilders.idsQuery().addIds("k1"), 0, 1, null).get(0);
            // A TreeMap sorts the keys so the JSON text is fixed; 631249445000 ms is
            // 1990-01-02T03:04:05Z, and years holds the number 31, not text.
            assertEquals("{\"born\":\"1990-01-02T03:04:05.000Z\",\"id\":\"k1\",\"years\":31}", JSON.toJSONString(new TreeMap<>(k1)));
            // '7.0' is stored in the integer field as 7.
            assertEquals(7, client.searchByQuery(index.get("es_index"), "doc", QueryBuilders.idsQuery().addIds("k2"), 0, 1, null).get(0).get("years"));
        } finally {
            client.close();
            EsIndex.drop(index);
        }
    }
}
