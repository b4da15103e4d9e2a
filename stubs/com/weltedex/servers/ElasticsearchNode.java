/*
 * Test server, not product code: starts one Elasticsearch 5.6 node (the servers script's
 * "elasticsearch") on 127.0.0.1, transport 9300 and http 9200, with the Netty 4 transport.
 * Arguments: the node's home folder and the cluster name.
 */
package com.weltedex.servers;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchNode extends Node {

    public ElasticsearchNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", args[0])
                .put("path.data", args[0] + "/data")
                .put("cluster.name", args[1])
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", 9300)
                .put("http.port", 9200)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        new ElasticsearchNode(settings).start();
        // the node's threads are daemon threads: keep the JVM up until it is stopped
        Thread.currentThread().join();
    }
}
