/*
 * Exercises ErrorDataDeal and ErrorDataDealUtil against the Elasticsearch cluster given by
 * ElasticUtil.getProperties(). Each replay test writes error records into the shared error index,
 * with ids built from its own run id. It then runs ErrorDataDeal with a target data source whose
 * index is that run id, and reads back the target rows and the records' isProcessor flags through
 * the CloudIndexClient. The TransportClient is used only to delete those records and the target
 * index after each test. The last two tests call the page split and failed-record removal of
 * ErrorDataDealUtil without touching the cluster.
 */
package com.weltedex.errorData;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.entity.dg.DgWorkflowErrordataLog;
import com.weltedex.plugin.utils.ElasticUtil;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ErrorDataDeal: the original rows of a run's error records (es_index, es_errordata_dg_doctype) are re-indexed
 * into the target index and the records marked processed; the page split and the dropping of failed records.
 */
public class ErrorDataDealTest {

    /**
     * Every test writes into this one index and type, so a test tells its own records apart by the
     * ids it collected, not by the index.
     */
    private static final String ERROR_INDEX = ConfigHelper.getValue("es_index");

    private static final String ERROR_TYPE = ConfigHelper.getValue("es_errordata_dg_doctype");

    /**
     * Opened once in open and closed in close, and shared by all tests of the class.
     */
    private static CloudIndexClient client;

    /**
     * A plain transport client built from the same cluster name, host and port. drop uses it for
     * bulk deletes and index checks.
     */
    private static TransportClient admin;

    /** this test's run id, also the name of its target index */
    private final String runId = "i12_" + System.nanoTime();

    /**
     * JUnit makes a new instance for each test, so this list starts empty and holds only the
     * current test's record ids. error fills it, and search(null) and drop read it.
     */
    private final List<String> ids = new ArrayList<>();

    @BeforeClass
    public static void open() throws Exception {
        Map<String, String> es = ElasticUtil.getProperties();
        client = new ErrorDataDealUtil().getICloudIndexClient(es);
        // The port is read with Integer.parseInt, so a missing or non-numeric port fails the whole
        // class before any test runs.
        admin = new PreBuiltTransportClient(Settings.builder().put("cluster.name", es.get("es_cluster")).build())
                .addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(es.get("ip")), Integer.parseInt(es.get("port"))));
    }

    @AfterClass
    public static void close() {
        client.close();
        admin.close();
    }

    /** Indexes an error record of this run (id runId_n) whose original row is {"name": name}. */
    private void error(int n, String name, String isProcessor) {
        String id = runId + "_" + n;
        ids.add(id);
        // The record starts with the given isProcessor. The tests treat "0" as waiting to be
        // replayed and "1" as already handled.
        Map<String, Object> doc = JSON.parseObject("{'workflow_code':'i12_wf','isProcessor':'" + isProcessor + "'}");
        doc.put("_index_id", id);
        doc.put("id", id);
        doc.put("workflow_run_id", runId);
        // errorData is stored as a JSON string, not a nested object. For name "ann" it holds name
        // "ann" and original_data {"name":"ann"}, which is the row the replay writes to the
        // target.
        doc.put("errorData", JSON.toJSONString(JSON.parseObject("{'name':'" + name + "','original_data':{'name':'" + name + "'}}")));
        List<Map<String, Object>> docs = new ArrayList<>();
        docs.add(doc);
        // search(null) later finds these records with an ids query on the collected ids, so the
        // test relies on _index_id becoming the document id.
        client.bulkIndex(ERROR_INDEX, ERROR_TYPE, docs, true);
    }

    private Map<String, String> target() {
        Map<String, String> target = ElasticUtil.getProperties();
        // The target index is named after the run id, so every test replays into its own index,
        // which drop deletes.
        target.put("es_index", runId);
        target.put("es_doctype", "doc");
        return target;
    }

    /** the target's rows, or with index null this test's error records */
    private List<Map<String, Object>> search(String index) {
        // Both searches read at most 100 hits from offset 0, which is enough for the three records
        // a test writes at most.
        return index != null ? client.searchByQuery(index, "doc", null, 0, 100, null) : client.searchByQuery(ERROR_INDEX,
                ERROR_TYPE, QueryBuilders.idsQuery().addIds(ids.toArray(new String[0])), 0, 100, null);
    }

    /** the names of the target's rows, sorted */
    private String names() {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : search(runId)) {
            names.add(String.valueOf(row.get("name")));
        }
        // Sorting in natural order makes the joined names independent of the order in which hits
        // come back.
        names.sort(null);
        return String.join(",", names);
    }

    /** record number → isProcessor of this run's error records */
    private String states() {
        Map<String, Object> states = new TreeMap<>();
        for (Map<String, Object> doc : search(null)) {
            // The key is the id with "runId_" cut off, so runId_2 becomes "2". The TreeMap orders
            // the keys, giving a stable string such as "{1=1, 2=0}".
            states.put(String.valueOf(doc.get("id")).substring(runId.length() + 1), doc.get("isProcessor"));
        }
        return states.toString();
    }

    private ErrorDataDealParameters parameters(String type, Object list) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", type);
        parameters.put("list", list);
        parameters.put("dataSource", target());
        // Going through JSON lets fastjson fill ErrorDataDealParameters the way a JSON request
        // would. list may be an array of run filters (byBatch) or of error records (byDataBean).
        return JSON.parseObject(JSON.toJSONString(parameters), ErrorDataDealParameters.class);
    }

    /** Deletes this test's error records and its target index. */
    @After
    public void drop() {
        // The bulk is built only when records were written. The existence check comes first
        // because a test such as anotherTypeReturnsFalse never creates the target index.
        if (!ids.isEmpty()) {
            BulkRequestBuilder bulk = admin.prepareBulk();
            for (String id : ids) {
                bulk.add(admin.prepareDelete(ERROR_INDEX, ERROR_TYPE, id));
            }
            bulk.get();
        }
        if (admin.admin().indices().prepareExists(runId).get().isExists()) {
            admin.admin().indices().prepareDelete(runId).get();
        }
    }

    @Test
    public void byBatchReplaysEveryUnprocessedRecordOfTheRunOnce() throws Exception {
        error(1, "ann", "0");
        error(2, "bob", "0");
        error(3, "carl", "1");
        TestCluster.client();
        ErrorDataDealParameters batch = parameters("byBatch", JSON.parse("[{'workflow_code':'i12_wf','workflow_run_id':'" + runId + "'}]"));
        assertTrue(new ErrorDataDeal().actionCall(batch));
        // Only ann and bob, both "0", reach the target. carl was already "1" and is skipped, yet
        // afterwards all three records read "1".
        assertEquals("ann,bob", names());
        assertEquals("{1=1, 2=1, 3=1}", states());

        // Overwrites target row runId_1 with name ann2. The second batch still leaves "ann2,bob",
        // so records already marked "1" are not replayed again.
        client.bulkIndex(runId, "doc", JSON.parseObject("[{'_index_id':'" + runId + "_1','name':'ann2'}]", List.class), true);
        assertTrue(new ErrorDataDeal().actionCall(batch));
        assertEquals("ann2,bob", names());
    }

    @Test
    public void byBatchFailsWhereTheRecordsCannotBeReplayed() throws Exception {
        error(1, "ann", "0");
        TestCluster.client();
        ErrorDataDealParameters batch = parameters("byBatch", JSON.parse("[{'workflow_code':'i12_wf','workflow_run_id':'" + runId + "'}]"));
        // Without es_doctype the replay must throw, and the record must then still read "0": a
        // failed replay leaves its records unmarked.
        batch.getDataSource().remove("es_doctype");
        try {
            new ErrorDataDeal().actionCall(batch);
            fail("a replay into no document type was reported done");
        } catch (Exception expected) {
        }
        assertEquals("{1=0}", states());
    }

    @Test
    public void byDataBeanReplaysOnlyTheGivenRecords() throws Exception {
        error(1, "ann", "0");
        error(2, "bob", "0");
        error(3, "carl", "0");
        List<Map<String, Object>> given = search(null);
        // Record 2 is left out of the given list, so only records 1 and 3 are replayed and marked,
        // while 2 stays "0".
        given.removeIf(doc -> doc.get("id").equals(runId + "_2"));
        TestCluster.client();
        assertTrue(new ErrorDataDeal().actionCall(parameters("byDataBean", given)));
        assertEquals("ann,carl", names());
        assertEquals("{1=1, 2=0, 3=1}", states());
    }

    @Test
    public void anotherTypeReturnsFalse() throws Exception {
        // "byRun" is neither byBatch nor byDataBean, and it yields false even with a null list and
        // no records written.
        assertFalse(new ErrorDataDeal().actionCall(parameters("byRun", null)));
    }

    @Test
    public void pagesOfTheGivenSizeCoverEveryRow() {
        // 25000 rows in pages of 10000 give starts 0, 10000 and 20000. The last page still reports
        // size 10000 though only 5000 rows remain. A total of 0 gives no pages.
        List<Page> pages = new ErrorDataDealUtil().generatorPageSQLList(10000, 25000);
        assertEquals(3, pages.size());
        assertEquals(20000, pages.get(2).getStartRowNum());
        assertEquals(10000, pages.get(2).getPageSize());
        assertEquals(0, new ErrorDataDealUtil().generatorPageSQLList(10000, 0).size());
    }

    @Test
    public void removeFailObjectDropsTheRecordsWhoseIndexingFailed() {
        List<Map<String, Object>> records = JSON.parseObject("[{'_index_id':'a'},{'_index_id':'b'},{'_index_id':'c'}]", List.class);
        Map<Integer, Boolean> result = new HashMap<>();
        result.put(0, true);
        result.put(1, false);
        result.put(2, true);
        // result maps each position in records to success. Position 1 is false, so "b" is removed
        // from the list in place and "a" and "c" keep their order.
        new ErrorDataDealUtil().removeFailObject(result, records);
        assertEquals("[{\"_index_id\":\"a\"},{\"_index_id\":\"c\"}]", JSON.toJSONString(records));
    }
}
