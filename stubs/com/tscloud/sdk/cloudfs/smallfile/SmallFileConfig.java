/*
 * Stand-in for the TSCloud cloud file store SDK (not served by any registry): settings of the small-file
 * client, with its name server's address ip:port.
 */
package com.tscloud.sdk.cloudfs.smallfile;

import com.tscloud.sdk.cloudfs.FsConfig;

public class SmallFileConfig extends FsConfig {

    private String nsip;

    public void setNsip(String nsip) {
        this.nsip = nsip;
    }
}
