/*
 * Stand-in for the TSCloud index client SDK (not served by any registry): the index administration part
 * of CloudIndexClient, handed on to the Elasticsearch 5.6 transport client.
 */
package com.tscloud.sdk.cloudindexdb;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;

public class CloudIndexManager {

    private final TransportClient client;

    CloudIndexManager(TransportClient client) {
        this.client = client;
    }

    /** the mapping source of index/type ("properties" → field → "type", "format"); null when there is none */
    public Map<String, Object> getMapping(String index, String type) throws IOException {
        MappingMetaData mapping = client.admin().indices().prepareGetMappings(index).setTypes(type).get()
                .getMappings().valuesIt().next().get(type);
        return mapping == null ? null : mapping.sourceAsMap();
    }
}
