/*
 * Stand-in for the TSCloud cloud file store SDK (not served by any registry): one entry of a folder
 * listing. The id is the entry's path in the store.
 */
package com.tscloud.sdk.cloudfs;

import java.util.Date;

public class CloudFile {

    private final String path;
    private final String name;
    private final String parent;
    private final boolean file;
    private final long length;
    private final Date date;

    CloudFile(String path, String name, String parent, boolean file, long length, Date date) {
        this.path = path;
        this.name = name;
        this.parent = parent;
        this.file = file;
        this.length = length;
        this.date = date;
    }

    public String getId() {
        return path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    /** true for a file, false for a folder */
    public Boolean getFile() {
        return file;
    }

    public long getLength() {
        return length;
    }

    public Date getDate() {
        return date;
    }
}
