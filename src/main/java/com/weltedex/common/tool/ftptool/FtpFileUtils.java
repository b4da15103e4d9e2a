package com.weltedex.common.tool.ftptool;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP文件工具: one logged-in connection (commons-net FTPClient), binary transfers; ftpMode "1" is passive
 * mode, anything else active. Listings give FileInfo entries like LocalFileUtils (fileDir = the listed
 * folder as passed).
 */
public class FtpFileUtils {

    private FTPClient ftpClient = new FTPClient();

    /** 登录后的工作目录, where relative paths start */
    private String homeDir;

    /**
     * 连接并登录; throws IOException when the server refuses the connection or the login.
     */
    public FtpFileUtils(String userName, String password, String ip, String port, String ftpMode) throws IOException {
        // Set before connecting, so the first commands and replies are read as UTF-8.
        ftpClient.setControlEncoding("UTF-8");
        ftpClient.connect(ip, Integer.parseInt(port));
        // connect() does not throw on a negative greeting, so the reply code is checked before the
        // login.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(userName, password)) {
            String reply = ftpClient.getReplyString();
            // Disconnect before throwing, so a refused connection does not leave the socket open.
            ftpClient.disconnect();
            throw new IOException("FTP登录失败: " + ip + ":" + port + " " + reply);
        }
        // 服务器不支持UTF8时用GBK
        if (!FTPReply.isPositiveCompletion(ftpClient.sendCommand("OPTS UTF8", "ON"))) {
            ftpClient.setControlEncoding("GBK");
        }
        // A stalled data transfer fails after two minutes instead of hanging.
        ftpClient.setDataTimeout(Duration.ofMinutes(2));
        // Binary keeps file bytes unchanged. ASCII mode would rewrite line endings.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        if ("1".equals(ftpMode)) {
            // Must come after connect, because connect resets the client to active mode.
            ftpClient.enterLocalPassiveMode();
        }
        // Taken after login; mkdirs and isDirExist always change back here.
        homeDir = ftpClient.printWorkingDirectory();
    }

    /**
     * 递归创建目录; true when the folder is there afterwards.
     */
    public boolean mkdirs(String dir) throws IOException {
        try {
            String path = dir.replace("\\", "/");
            if (path.startsWith("/")) {
                // A leading "/" starts from the root. Otherwise parts are relative to the current
                // folder.
                ftpClient.changeWorkingDirectory("/");
            }
            for (String part : path.split("/")) {
                // Empty parts from "a//b" or a leading "/" are skipped. Success is judged by
                // whether the cd works afterwards, not by makeDirectory, so a folder made by
                // someone else in between still counts.
                if (!part.isEmpty() && !ftpClient.changeWorkingDirectory(part)) {
                    ftpClient.makeDirectory(part);
                    if (!ftpClient.changeWorkingDirectory(part)) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            // Runs on every exit, including failure, so later relative paths still start at
            // homeDir.
            ftpClient.changeWorkingDirectory(homeDir);
        }
    }

    public boolean isDirExist(String dir) throws IOException {
        try {
            // Tested by changing into it, so a plain file gives false.
            return ftpClient.changeWorkingDirectory(dir);
        } finally {
            ftpClient.changeWorkingDirectory(homeDir);
        }
    }

    /**
     * 读取文件; the caller drains and closes the stream, then calls completePendingCommand().
     */
    public InputStream readFile(String remotePath) throws IOException {
        // Returns null when the server refuses the transfer. After a non-null stream, the control
        // connection stays busy until completePendingCommand.
        InputStream in = ftpClient.retrieveFileStream(remotePath);
        if (in == null) {
            throw new IOException("FTP读取文件失败: " + remotePath + " " + ftpClient.getReplyString());
        }
        return in;
    }

    public boolean completePendingCommand() throws IOException {
        return ftpClient.completePendingCommand();
    }

    /**
     * 上传文件到dir (created when missing); the stream stays open for the caller.
     */
    public boolean uploadFile(InputStream in, String dir, String fileName) throws IOException {
        mkdirs(dir);
        // "a\\b" plus "x" gives "a/b/x", and "a/" plus "x" gives "a/x". The mkdirs result is not
        // checked; a folder that could not be made shows up as false from storeFile.
        return ftpClient.storeFile((dir.replace("\\", "/") + "/" + fileName).replace("//", "/"), in);
    }

    /**
     * 递归列出目录及文件; extArr names suffixes to leave out (null keeps every file).
     */
    public List<FileInfo> listFileAndDirAll(String dir, String[] extArr) throws IOException {
        List<FileInfo> list = new ArrayList<>();
        listAll(dir, extArr, list, true);
        return list;
    }

    /**
     * 递归列出目录及文件, keeping only files whose name ends with one of extArr; folders are entries
     * at every level.
     */
    public List<FileInfo> listFileAndDirAllForJustTake(String dir, String[] extArr) throws IOException {
        List<FileInfo> list = new ArrayList<>();
        listAll(dir, extArr, list, false);
        return list;
    }

    /**
     * 退出并断开连接
     */
    public void closeConnect() throws IOException {
        if (ftpClient.isConnected()) {
            try {
                // Disconnects even when logout fails.
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }

    private void listAll(String dir, String[] extArr, List<FileInfo> list, boolean exclude) throws IOException {
        for (FTPFile file : ftpClient.listFiles(dir)) {
            String name = file.getName();
            // Skipping these entries keeps the recursion from walking back into the same or parent
            // folder.
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            String path = (dir + "/" + name).replace("//", "/");
            if (file.isDirectory()) {
                list.add(new FileInfo(name, path, dir, true));
                listAll(path, extArr, list, exclude);
            } else if (extArr == null || exclude != StringUtils.endsWithIgnoreCase(name, extArr)) {
                list.add(new FileInfo(name, path, dir, false));
            }
        }
    }
}
