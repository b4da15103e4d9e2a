/*
 * Stand-in for the TSCloud cloud file store SDK (not served by any registry): gives the big-file (3) or
 * small-file (5) client. Both keep their files on the local disk (LocalFsClient).
 */
package com.tscloud.sdk.cloudfs;

import com.tscloud.sdk.cloudindexdb.exception.InitException;

public class FsClientFactory {

    public static ICloudFsClient getClient(int type) throws InitException {
        if (type != 3 && type != 5) {
            throw new InitException("unknown cloud file client type: " + type);
        }
        return new LocalFsClient();
    }
}
