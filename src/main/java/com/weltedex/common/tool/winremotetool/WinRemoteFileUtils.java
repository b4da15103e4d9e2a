/*
 * Works on files in an SMB share through jcifs, with one NTLM login per instance. Every URL passes
 * through normalize before an SmbFile is built, and dirUrl adds the trailing slash jcifs needs to
 * treat a path as a folder. The three listing methods all use listFiles and differ only in whether
 * extArr includes or excludes files and whether subfolders are walked. The static block changes
 * jcifs's global Config, so it holds for every jcifs user in the JVM.
 */
package com.weltedex.common.tool.winremotetool;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Windows 远程共享目录工具 (SMB, jcifs)。路径都是 smb://ip/共享目录/... 形式的 URL；
 * ip 可带端口 (ip:port)。
 */
public class WinRemoteFileUtils {

    static {
        // 只按 DNS 解析主机名，不发 NetBIOS 广播和名称查询
        Config.setProperty("jcifs.resolveOrder", "DNS");
        // With DFS off, paths are opened on the named server without DFS referrals.
        Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
    }

    private final NtlmPasswordAuthentication auth;

    private final String baseSharePath;

    public WinRemoteFileUtils(String ip, String userName, String password, String filepath) {
        this.auth = new NtlmPasswordAuthentication(null, userName, password);
        this.baseSharePath = normalize("smb://" + ip + "/" + filepath + "/");
    }

    /**
     * 共享目录的根路径，以 "/" 结尾
     */
    public String getBaseSharePath() {
        return baseSharePath;
    }

    /**
     * 递归创建目录，已存在也返回 true
     */
    public boolean smbMkDir(String smbUrl) throws IOException {
        SmbFile dir = smbFile(dirUrl(smbUrl));
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (SmbException e) {
                // 另一任务刚建好其中一级目录：已存在不算错，余下的各级再建
                if (e.getNtStatus() != SmbException.NT_STATUS_OBJECT_NAME_COLLISION) {
                    throw e;
                }
                // The retry checks exists() again, so a path that is now fully present returns
                // without another mkdirs.
                return smbMkDir(smbUrl);
            }
        }
        // False when the path exists as a file rather than a folder.
        return dir.isDirectory();
    }

    public boolean exists(String smbUrl) throws IOException {
        return smbFile(smbUrl).exists();
    }

    /**
     * 文件输入流，由调用者关闭
     */
    public InputStream readFileToInputStream(String smbUrl) throws IOException {
        return new SmbFileInputStream(smbFile(smbUrl));
    }

    /**
     * 整个文件读入内存后返回的输入流，不占用共享连接
     */
    public InputStream readFileToConvertInputStream(String smbUrl) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = readFileToInputStream(smbUrl)) {
            copy(in, out);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * 递归列出目录下的文件和子目录，extArr 中的后缀被排除 (null 不排除)
     */
    public List<FileInfo> getFileNameListAll(String smbDirUrl, String[] extArr) throws IOException {
        List<FileInfo> list = new ArrayList<>();
        listFiles(smbFile(dirUrl(smbDirUrl)), extArr, false, true, list);
        return list;
    }

    /**
     * 递归列出目录下的子目录和后缀在 extArr 中的文件 (null 全部)
     */
    public List<FileInfo> findFileAndDirAllForJustTake(String smbDirUrl, String[] extArr) throws IOException {
        List<FileInfo> list = new ArrayList<>();
        listFiles(smbFile(dirUrl(smbDirUrl)), extArr, true, true, list);
        return list;
    }

    /**
     * 只列一层：子目录和后缀在 exts 中的文件 (null 全部)
     */
    public List<FileInfo> getFileNameList(String smbDirUrl, String[] exts) throws IOException {
        List<FileInfo> list = new ArrayList<>();
        listFiles(smbFile(dirUrl(smbDirUrl)), exts, true, false, list);
        return list;
    }

    /**
     * 下载文件到本地目录，目录不存在时创建
     */
    public boolean downloadFileToLocal(String localDir, String localFileName, String remoteSmbPath) throws IOException {
        // The mkdirs result is not checked; if the folder is still missing, FileOutputStream
        // throws.
        new File(localDir).mkdirs();
        // Resources close in reverse order: the local file first, then the share stream.
        try (InputStream in = readFileToInputStream(remoteSmbPath);
             OutputStream out = new FileOutputStream(new File(localDir, localFileName))) {
            copy(in, out);
        }
        return true;
    }

    /**
     * 把输入流写成共享目录下的文件，目录不存在时创建
     */
    public boolean writeInputStreamToFile(InputStream in, String smbDirUrl, String fileName) throws IOException {
        smbMkDir(smbDirUrl);
        // dirUrl supplies the slash before fileName, and smbFile then collapses any doubled slash.
        try (OutputStream out = new SmbFileOutputStream(smbFile(dirUrl(smbDirUrl) + fileName))) {
            copy(in, out);
        }
        return true;
    }

    public boolean writeByteArrayToFile(byte[] data, String smbDir, String fileName) throws IOException {
        return writeInputStreamToFile(new ByteArrayInputStream(data), smbDir, fileName);
    }

    private void listFiles(SmbFile dir, String[] extArr, boolean include, boolean recursive, List<FileInfo> list) throws IOException {
        for (SmbFile file : dir.listFiles()) {
            boolean isDir = file.isDirectory();
            // jcifs names folders with a trailing slash, e.g. "in/", which is cut to "in".
            String name = isDir ? file.getName().substring(0, file.getName().length() - 1) : file.getName();
            // Folders always pass. A file is kept only when its suffix match equals include; e.g.
            // extArr {".tmp"} with include false drops a.tmp and keeps a.csv.
            if (!isDir && extArr != null && StringUtils.endsWithIgnoreCase(name, extArr) != include) {
                continue;
            }
            FileInfo fileInfo = new FileInfo(name, file.getPath(), dir.getPath(), isDir);
            fileInfo.setFileSize(String.valueOf(file.length()));
            list.add(fileInfo);
            if (isDir && recursive) {
                listFiles(file, extArr, include, true, list);
            }
        }
    }

    private SmbFile smbFile(String smbUrl) throws IOException {
        return new SmbFile(normalize(smbUrl), auth);
    }

    private static String dirUrl(String smbUrl) {
        return smbUrl.endsWith("/") ? smbUrl : smbUrl + "/";
    }

    /**
     * 统一为 "/" 并去掉重复的 "/"
     */
    private static String normalize(String smbUrl) {
        // The scheme is stripped before collapsing so that its own "//" is not reduced, then added
        // back once.
        return "smb://" + smbUrl.replace("smb://", "").replace("\\", "/").replaceAll("/{2,}", "/");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read gives -1, leaving both streams open for the caller.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
