/*
 * Stand-in for the TSCloud cloud file store SDK (not served by any registry): settings of the big-file
 * client, with the store's address host:port.
 */
package com.tscloud.sdk.cloudfs.bigfile;

import com.tscloud.sdk.cloudfs.FsConfig;

public class BigFileConfig extends FsConfig {

    private String host;

    public void setHost(String host) {
        this.host = host;
    }
}
