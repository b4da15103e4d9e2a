package com.weltedex.common.tool.winremotetool;

import java.io.InputStream;

/**
 * PLACEHOLDER until issue 5 (Connection tools II) lands: only the members the local, FTP and SFTP file
 * utils call, so that they compile; each throws. Issue 5's WinRemoteFileUtils replaces this file.
 */
public class WinRemoteFileUtils {

    public boolean smbMkDir(String smbUrl) {
        throw new UnsupportedOperationException("WinRemoteFileUtils comes with issue 5");
    }

    public boolean writeInputStreamToFile(InputStream in, String smbDirUrl, String fileName) {
        throw new UnsupportedOperationException("WinRemoteFileUtils comes with issue 5");
    }
}
