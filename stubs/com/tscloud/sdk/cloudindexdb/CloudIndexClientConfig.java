/*
 * Stand-in for the TSCloud index client SDK (not served by any registry): the settings of CloudIndexClient,
 * an Elasticsearch 5.x cluster reached through its transport port.
 */
package com.tscloud.sdk.cloudindexdb;

import java.util.List;

import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class CloudIndexClientConfig {

    private String clusterName;
    private boolean transportSniff;
    private List<InetSocketTransportAddress> hosts;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public boolean isTransportSniff() {
        return transportSniff;
    }

    public void setTransportSniff(boolean transportSniff) {
        this.transportSniff = transportSniff;
    }

    public List<InetSocketTransportAddress> getHosts() {
        return hosts;
    }

    public void setHosts(List<InetSocketTransportAddress> hosts) {
        this.hosts = hosts;
    }
}
