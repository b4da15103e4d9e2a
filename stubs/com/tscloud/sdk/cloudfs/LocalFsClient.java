/*
 * Stand-in for the TSCloud cloud file store SDK (not served by any registry): a store kept on the local
 * disk of the node, under the folder named by the setting cloudfs.root of configs/config.properties.
 * Store path /a/b.txt is the file <cloudfs.root>/a/b.txt.
 */
package com.tscloud.sdk.cloudfs;

import com.tscloud.sdk.cloudfs.bigfile.BigFileConfig;
import com.tscloud.sdk.cloudfs.smallfile.SmallFileConfig;
import com.tscloud.sdk.cloudindexdb.exception.InitException;
import com.weltedex.common.framework.config.ConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class LocalFsClient implements ICloudFsClient {

    private File root;

    @Override
    public void setConfig(BigFileConfig config) throws InitException {
        init();
    }

    @Override
    public void setConfig(SmallFileConfig config) throws InitException {
        init();
    }

    private void init() throws InitException {
        String dir = ConfigHelper.getValue("cloudfs.root");
        if (dir == null) {
            throw new InitException("cloudfs.root is not set");
        }
        root = new File(dir).getAbsoluteFile();
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new InitException("cannot create " + root);
        }
    }

    @Override
    public List<CloudFile> listFileAndDir(String dir) throws IOException {
        List<CloudFile> list = new ArrayList<>();
        File[] files = file(dir).listFiles();
        if (files != null) {
            String parent = storePath(file(dir));
            for (File f : files) {
                list.add(new CloudFile(storePath(f), f.getName(), parent, f.isFile(), f.length(), new Date(f.lastModified())));
            }
        }
        return list;
    }

    @Override
    public InputStream getInputStream(String path) throws IOException {
        return new FileInputStream(file(path));
    }

    @Override
    public String mkDirs(String dir) throws IOException {
        File f = file(dir);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return storePath(f);
    }

    @Override
    public boolean exist(String path) {
        return file(path).exists();
    }

    @Override
    public boolean deleteFile(String path) {
        return file(path).delete();
    }

    @Override
    public void saveFileWithDir(InputStream in, String path) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void saveFile(InputStream in, String fileName, String dir) throws IOException {
        saveFileWithDir(in, dir + "/" + fileName);
    }

    @Override
    public void fetchFile(String remotePath, String localPath) throws IOException {
        Files.copy(file(remotePath).toPath(), new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void close() {
    }

    private File file(String path) {
        return new File(root, path);
    }

    /** the store path of a file under root: "/" for root itself */
    private String storePath(File f) {
        String path = root.toPath().relativize(f.toPath().normalize()).toString().replace(File.separatorChar, '/');
        return "/" + path;
    }
}
