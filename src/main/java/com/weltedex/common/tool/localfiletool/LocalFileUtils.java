package com.weltedex.common.tool.localfiletool;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 本地文件工具: listings give FileInfo entries whose fileDir is the listed folder as passed, and whose
 * name and fileName are both the entry's name.
 */
public class LocalFileUtils {

    /**
     * 创建目录(含父目录); true when the folder is there afterwards.
     */
    public static boolean mkdir(String dir) {
        File file = new File(dir);
        // isDirectory comes first because mkdirs returns false for a folder that already exists. A
        // plain file at this path gives false.
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * 读取文件; the caller closes the stream.
     */
    public static InputStream readFile(String path) throws IOException {
        return new FileInputStream(path);
    }

    /**
     * 递归列出目录及文件; extArr names suffixes to leave out (null keeps every file).
     */
    public static List<FileInfo> findFileAndDir(String dir, String[] extArr) {
        List<FileInfo> list = new ArrayList<>();
        listAll(dir, extArr, list, true);
        return list;
    }

    /**
     * 递归列出目录及文件, keeping only files whose name ends with one of extArr; folders are entries
     * at every level.
     */
    public static List<FileInfo> findFileAndDirForJustTake(String dir, String[] extArr) {
        List<FileInfo> list = new ArrayList<>();
        listAll(dir, extArr, list, false);
        return list;
    }

    /**
     * 拷贝文件到目标目录, creating the folder.
     */
    public static boolean copyFile(String srcPath, String targetDir, String fileName) throws IOException {
        // The mkdir result is not checked; a folder that could not be made surfaces as an
        // IOException from Files.copy.
        mkdir(targetDir);
        Files.copy(new File(srcPath).toPath(), new File(targetDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /**
     * 保存流到文件; the stream stays open for the caller.
     */
    public static boolean saveFile(InputStream in, String targetDir, String fileName) throws IOException {
        // targetDir is not created here. A missing folder makes Files.copy throw. An existing file
        // is replaced.
        Files.copy(in, new File(targetDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /**
     * 列出目录下一层的文件和目录 (for browsing), with date, size and format; extArr keeps only files
     * with those suffixes (null keeps all).
     */
    public static List<FileInfo> listFile(String dir, String[] extArr) {
        List<FileInfo> list = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        // null for a missing path, a plain file or an unreadable folder; the result is then an
        // empty list.
        if (files == null) {
            return list;
        }
        // One formatter for the whole loop. It is local, so it is not shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (File file : files) {
            // Folders are always listed. Files are kept only when their suffix is in extArr.
            if (file.isDirectory() || extArr == null || StringUtils.endsWithIgnoreCase(file.getName(), extArr)) {
                FileInfo info = addList(file, dir, list);
                // path and id are both the entry's own path. parentId is dir as passed.
                info.setPath(file.getPath());
                info.setId(file.getPath());
                info.setParentId(dir);
                info.setIsParent(file.isDirectory());
                info.setDate(format.format(new Date(file.lastModified())));
                info.setFileSize(String.valueOf(file.length()));
                // "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and a name with no dot gives
                // "".
                info.setFileFormat(file.isDirectory() || !file.getName().contains(".") ? ""
                        : file.getName().substring(file.getName().lastIndexOf('.') + 1));
            }
        }
        return list;
    }

    /**
     * exclude: extArr leaves files out; otherwise it takes them in. Folders are listed at every level.
     */
    private static void listAll(String dir, String[] extArr, List<FileInfo> list, boolean exclude) {
        File[] files = new File(dir).listFiles();
        // A folder that cannot be read adds nothing, and no error is raised.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addList(file, dir, list);
                listAll(file.getPath(), extArr, list, exclude);
            } else if (extArr == null || exclude != StringUtils.endsWithIgnoreCase(file.getName(), extArr)) {
                addList(file, dir, list);
            }
        }
    }

    private static FileInfo addList(File file, String dir, List<FileInfo> list) {
        FileInfo info = new FileInfo(file.getName(), file.getPath(), dir, file.isDirectory());
        list.add(info);
        return info;
    }
}
