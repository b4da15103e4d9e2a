package com.weltedex.common.tool.sshtool;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SSH/SFTP工具 (JSch): password sessions and sftp channels; listings give FileInfo entries like
 * LocalFileUtils (fileDir = the listed folder as passed, filePath = fileDir + "/" + name).
 */
public class SSH2Utils {

    private static final SSH2Utils INSTANCE = new SSH2Utils();

    public static SSH2Utils getInstance() {
        return INSTANCE;
    }

    /**
     * 获取已连接的会话; throws JSchException when the host refuses the login. The host key is not checked.
     */
    public Session getJSchSession(String ip, int port, String user, String password) throws JSchException {
        // A new JSch per session, so no host-key or identity state is shared between sessions.
        Session session = new JSch().getSession(user, ip, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        // Timeout of 30000 ms for the TCP connect and login.
        session.connect(30000);
        return session;
    }

    /**
     * 打开sftp通道
     */
    public ChannelSftp getFtpConnect(Session session) throws JSchException {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(30000);
        return sftp;
    }

    public void colseJSchSession(Session session) {
        if (session != null) {
            // Disconnecting also closes every channel opened on this session.
            session.disconnect();
        }
    }

    /**
     * 读取文件; the caller closes the stream.
     */
    public InputStream getFile(ChannelSftp sftp, String remotePath) throws SftpException {
        // Bytes are read over the channel, so the channel must stay open until the stream is
        // drained.
        return sftp.get(remotePath);
    }

    /**
     * 递归列出目录及文件; extArr names suffixes to leave out (null keeps every file).
     */
    public List<FileInfo> getFileAndDirAll(ChannelSftp sftp, String dir, String[] extArr) throws SftpException {
        List<FileInfo> list = new ArrayList<>();
        listAll(sftp, dir, extArr, list, true);
        return list;
    }

    /**
     * 递归列出目录及文件, keeping only files whose name ends with one of extArr; folders are entries
     * at every level.
     */
    public List<FileInfo> getFileAndDirAllForJustTake(ChannelSftp sftp, String dir, String[] extArr) throws SftpException {
        List<FileInfo> list = new ArrayList<>();
        listAll(sftp, dir, extArr, list, false);
        return list;
    }

    /**
     * 递归创建目录 (mkdir -p)
     */
    public boolean createDir(String path, ChannelSftp sftp) throws SftpException {
        // Relative paths build from ".": "a/b" checks "./a", then "./a/b". "/a/b" checks "/a",
        // then "/a/b".
        String current = path.startsWith("/") ? "" : ".";
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                current = current + "/" + part;
                // stat also succeeds for a plain file, so a file at one level makes the mkdir of
                // the next level throw.
                if (!isDirOrFileExist(current, sftp)) {
                    sftp.mkdir(current);
                }
            }
        }
        // Always true; failures throw SftpException.
        return true;
    }

    public boolean isDirOrFileExist(String path, ChannelSftp sftp) {
        try {
            // Any SftpException, not only "no such file", counts as not there.
            sftp.stat(path);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    /**
     * 上传文件到targetDir (created when missing); the stream stays open for the caller.
     */
    public boolean upload(String targetDir, InputStream in, ChannelSftp sftp, String fileName) throws SftpException {
        createDir(targetDir, sftp);
        // put replaces an existing file by default.
        sftp.put(in, (targetDir + "/" + fileName).replace("//", "/"));
        return true;
    }

    /**
     * 下载文件到本地; remoteFilePath is the full path, so remoteDir (its folder) is not needed.
     */
    public boolean downloadFile(String remoteDir, String remoteFilePath, String localFilePath, ChannelSftp sftp) throws SftpException {
        sftp.get(remoteFilePath, localFilePath);
        return true;
    }

    private void listAll(ChannelSftp sftp, String dir, String[] extArr, List<FileInfo> list, boolean exclude) throws SftpException {
        // ls returns a raw Vector whose elements are LsEntry.
        for (Object one : sftp.ls(dir)) {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) one;
            String name = entry.getFilename();
            // ls lists "." and ".."; following them would recurse without end.
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            String path = (dir + "/" + name).replace("//", "/");
            if (entry.getAttrs().isDir()) {
                list.add(new FileInfo(name, path, dir, true));
                listAll(sftp, path, extArr, list, exclude);
            } else if (extArr == null || exclude != StringUtils.endsWithIgnoreCase(name, extArr)) {
                list.add(new FileInfo(name, path, dir, false));
            }
        }
    }
}
