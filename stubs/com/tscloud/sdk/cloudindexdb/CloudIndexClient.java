/*
 * Stand-in for the TSCloud index client SDK (not served by any registry): documents of an Elasticsearch
 * 5.x cluster, each call handed on to the 5.6 transport client (PreBuiltTransportClient). In the bulk
 * calls the entry "_index_id" of a document map is the document id and is not stored in the source.
 */
package com.tscloud.sdk.cloudindexdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class CloudIndexClient {

    private static final TimeValue SCROLL = TimeValue.timeValueMinutes(1);

    private final TransportClient client;

    private boolean closed;

    public CloudIndexClient(CloudIndexClientConfig config) {
        Settings settings = Settings.builder()
                .put("cluster.name", config.getClusterName())
                .put("client.transport.sniff", config.isTransportSniff())
                .build();
        client = new PreBuiltTransportClient(settings);
        for (InetSocketTransportAddress address : config.getHosts()) {
            client.addTransportAddress(address);
        }
    }

    public CloudIndexManager getManager() {
        return new CloudIndexManager(client);
    }

    public long getDocCount(String index, String type) {
        return getDocCount(index, type, null);
    }

    public long getDocCount(String index, String type, QueryBuilder query) {
        return search(index, type, query).setSize(0).get().getHits().getTotalHits();
    }

    /** the sources of the hits from..from+size */
    public List<Map<String, Object>> searchByQuery(String index, String type, QueryBuilder query, int from, int size,
                                                   SortBuilder[] sorts) {
        SearchRequestBuilder search = sorted(search(index, type, query), sorts).setFrom(from).setSize(size);
        return sources(search.get(), new ArrayList<>());
    }

    /** the sources of all hits, read by scrolling */
    public List<Map<String, Object>> searchByQuery(String index, String type, QueryBuilder query, SortBuilder[] sorts) {
        List<Map<String, Object>> list = new ArrayList<>();
        SearchResponse response = sorted(search(index, type, query), sorts).setScroll(SCROLL).setSize(1000).get();
        while (response.getHits().getHits().length > 0) {
            sources(response, list);
            response = client.prepareSearchScroll(response.getScrollId()).setScroll(SCROLL).get();
        }
        client.prepareClearScroll().addScrollId(response.getScrollId()).get();
        return list;
    }

    /** the aggregations by name; a null query aggregates all documents */
    public Map<String, Aggregation> aggregate(String index, String type, QueryBuilder query, AggregationBuilder[] aggs) {
        SearchRequestBuilder search = search(index, type, query).setSize(0);
        for (AggregationBuilder agg : aggs) {
            search.addAggregation(agg);
        }
        return search.get().getAggregations().asMap();
    }

    public boolean saveDoc(String index, String type, String id, Map<String, Object> source, boolean refresh) {
        return client.prepareIndex(index, type, id).setSource(source).setRefreshPolicy(refresh(refresh)).get()
                .getId() != null;
    }

    /** indexes (replaces) the documents; result: position → success */
    public Map<Integer, Boolean> bulkIndex(String index, String type, List<Map<String, Object>> docs, boolean refresh) {
        BulkRequestBuilder bulk = client.prepareBulk();
        for (Map<String, Object> doc : docs) {
            bulk.add(client.prepareIndex(index, type, id(doc)).setSource(source(doc)));
        }
        return bulk(bulk, refresh);
    }

    /** updates the given fields of existing documents; result: position → success */
    public Map<Integer, Boolean> bulkUpdate(String index, String type, List<Map<String, Object>> docs, boolean refresh) {
        BulkRequestBuilder bulk = client.prepareBulk();
        for (Map<String, Object> doc : docs) {
            bulk.add(client.prepareUpdate(index, type, id(doc)).setDoc(source(doc)));
        }
        return bulk(bulk, refresh);
    }

    /** updates the documents, creating those that don't exist; result: position → success */
    public Map<Integer, Boolean> bulkUpsert(String index, String type, List<Map<String, Object>> docs, boolean refresh) {
        BulkRequestBuilder bulk = client.prepareBulk();
        for (Map<String, Object> doc : docs) {
            bulk.add(client.prepareUpdate(index, type, id(doc)).setDoc(source(doc)).setDocAsUpsert(true));
        }
        return bulk(bulk, refresh);
    }

    /** may be called more than once */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            client.close();
        }
    }

    private SearchRequestBuilder search(String index, String type, QueryBuilder query) {
        return client.prepareSearch(index).setTypes(type).setQuery(query == null ? QueryBuilders.matchAllQuery() : query);
    }

    private static SearchRequestBuilder sorted(SearchRequestBuilder search, SortBuilder[] sorts) {
        if (sorts != null) {
            for (SortBuilder sort : sorts) {
                search.addSort(sort);
            }
        }
        return search;
    }

    private static List<Map<String, Object>> sources(SearchResponse response, List<Map<String, Object>> list) {
        for (SearchHit hit : response.getHits().getHits()) {
            list.add(hit.getSource());
        }
        return list;
    }

    private Map<Integer, Boolean> bulk(BulkRequestBuilder bulk, boolean refresh) {
        Map<Integer, Boolean> result = new HashMap<>();
        if (bulk.numberOfActions() == 0) {
            return result;
        }
        for (BulkItemResponse item : bulk.setRefreshPolicy(refresh(refresh)).get().getItems()) {
            result.put(item.getItemId(), !item.isFailed());
        }
        return result;
    }

    private static RefreshPolicy refresh(boolean refresh) {
        return refresh ? RefreshPolicy.IMMEDIATE : RefreshPolicy.NONE;
    }

    private static String id(Map<String, Object> doc) {
        Object id = doc.get("_index_id");
        return id == null ? null : String.valueOf(id);
    }

    private static Map<String, Object> source(Map<String, Object> doc) {
        Map<String, Object> source = new HashMap<>(doc);
        source.remove("_index_id");
        return source;
    }
}
