/*
 * Stand-in for the TSCloud cloud file store SDK (not served by any registry): the settings both client
 * kinds take. The metadata index (ES) settings are kept only; the local store does not use them.
 */
package com.tscloud.sdk.cloudfs;

public abstract class FsConfig {

    private boolean useEs;
    private String esHosts;
    private String esClusterName;
    private String esIndex;
    private String esDocType;
    private int replicasNumber;
    private int shardsNumber;

    public void setUseEs(boolean useEs) {
        this.useEs = useEs;
    }

    public void setEsHosts(String esHosts) {
        this.esHosts = esHosts;
    }

    public void setEsClusterName(String esClusterName) {
        this.esClusterName = esClusterName;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public void setEsDocType(String esDocType) {
        this.esDocType = esDocType;
    }

    public void setReplicasNumber(int replicasNumber) {
        this.replicasNumber = replicasNumber;
    }

    public void setShardsNumber(int shardsNumber) {
        this.shardsNumber = shardsNumber;
    }
}
