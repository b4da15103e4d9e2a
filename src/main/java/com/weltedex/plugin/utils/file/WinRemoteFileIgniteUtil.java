/*
 * Copies files and directories from a Windows remote share, reached through WinRemoteFileUtils, to
 * local disk, FTP, another share, SFTP, HDFS or a cloud file system client, and offers lookup and
 * read helpers over the same share. Each write method casts the input client to WinRemoteFileUtils
 * and branches on fileInfo.isDir(): a file is read into a stream and uploaded under targetDir with
 * its own name, while a directory entry becomes a new directory named after it under targetDir.
 * Failures are logged, reported through ErrorDataLogUtil and then rethrown. The WorkFlowParameter
 * passed at construction tags every log line and error report. getWinRemoteClient builds or reuses
 * share clients, and getFileDirStr turns a source path into a path relative to its source
 * directory.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.utils.ErrorDataLogUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.jcraft.jsch.ChannelSftp;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;

/**
 * Description: window远程共享目录实现类
 */
public class WinRemoteFileIgniteUtil extends FileAbstractFactory {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinRemoteFileIgniteUtil.class);
    /**
     * Supplies the workflow code, run ID and use-system values passed to every logger.error and
     * error-report call, so it must be non-null before any catch block runs.
     */
    private WorkFlowParameter workFlowParameter = null;

    public WinRemoteFileIgniteUtil(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
    }

    @Override
    public boolean mkdirs(Object clinet, String folderPath) throws Exception {
        boolean flag = false;
        WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) clinet;
        try {
            flag = winRemoteFileUtils.smbMkDir(folderPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    @Override
    public boolean exists(Object clinet, String dir) throws Exception {
        boolean flag = false;
        WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) clinet;
        try {
            flag = winRemoteFileUtils.exists(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    @Override
    public InputStream readFile(Object clinet, String filePath) throws Exception {
        InputStream inputStream = null;
        WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) clinet;
        try {
            inputStream = winRemoteFileUtils.readFileToInputStream(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("发生错误："+String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        return inputStream;
    }

    /**
     * Uses the share client's convert-read method rather than the plain read. writeFileToFTP is
     * the one caller here. On failure it prints, logs and returns null, just as readFile does.
     */
    public InputStream readFileToConvertInputStream(Object clinet, String filePath) throws Exception {
        InputStream inputStream = null;
        WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) clinet;
        try {
            inputStream = winRemoteFileUtils.readFileToConvertInputStream(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("发生错误："+String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        return inputStream;
    }

    @Override
    public List<FileInfo> findFileAndDir(Object clinet, String fileDir, String[] extArr) throws Exception {
        WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) clinet;
        try {
            return winRemoteFileUtils.getFileNameListAll(fileDir, extArr);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("发生错误："+String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            return null;
        }
    }

    @Override
    public List<FileInfo> findFileAndDirForJustTake(Object clinet, String fileDir, String[] extArr) throws Exception {
        WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) clinet;
        try {
            return winRemoteFileUtils.findFileAndDirAllForJustTake(fileDir,extArr);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("发生错误："+String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            return null;
        }
    }

    @Override
    public boolean writeFileToLocal(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        WinRemoteFileUtils winRemoteFileUtils = null;
        try {
            winRemoteFileUtils = (WinRemoteFileUtils) inClinet;
            String localFileName = fileInfo.getFileName();
            String remoteFileName = fileInfo.getFilePath();
            if (!fileInfo.isDir()) {
                flag = winRemoteFileUtils.downloadFileToLocal(targetDir, localFileName, remoteFileName);
            } else {
                // Joins with "/" regardless of platform, so with targetDir "/tmp/out" and
                // directory "logs" the folder created is "/tmp/out/logs".
                targetDir = targetDir + "/" + localFileName;
                LocalFileIgniteUtil localFileIgniteUtil = new LocalFileIgniteUtil(workFlowParameter);
                // LocalFileIgniteUtil is given a null client, so its mkdirs works on the local
                // path alone.
                flag = localFileIgniteUtil.mkdirs(null, targetDir);
            }
        } catch (Exception e) {
            // Reporting runs inside its own try so that a failure while sending the error data is
            // only logged. The original exception e is still rethrown after that.
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + ": Win远程共享目录写入本地文件操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("Win远程共享目录写入本地文件操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
            // Rethrowing lets the caller see the real transfer failure, even after the error has
            // already been logged and reported.
            throw e;
        } finally {
            if (winRemoteFileUtils != null) {
                winRemoteFileUtils = null;
            }
        }
        return flag;
    }

    @Override
    public boolean writeFileToFTP(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        InputStream inputStream = null;
        try {
            WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) inClinet;
            FtpFileUtils ftpFileUtils = (FtpFileUtils) outClinet;
            if (!fileInfo.isDir()) {
                inputStream = readFileToConvertInputStream(winRemoteFileUtils, fileInfo.getFilePath());
                // The stream opened above is closed in the finally block whether or not the upload
                // succeeds.
                flag = ftpFileUtils.uploadFile(inputStream, targetDir, fileInfo.getFileName());
            } else {
                // A directory entry is created under targetDir with its own name.
                targetDir = targetDir + File.separator + fileInfo.getFileName();
                flag = ftpFileUtils.mkdirs(targetDir);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + ": Win远程共享目录写入Ftp文件服务器操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("Win远程共享目录写入Ftp文件服务器操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
            // As in the other write methods, the exception is rethrown once the report attempt is
            // done.
            throw e;
        } finally {
            // The stream is closed here rather than by the upload call, and a failure to close is
            // only printed so that it never hides the result or the exception.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    @Override
    public boolean writeFileToWinRemote(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        InputStream inputStream = null;
        try {
            WinRemoteFileUtils inWinRemoteFileUtils = (WinRemoteFileUtils) inClinet;
            WinRemoteFileUtils outWinRemoteFileUtils = (WinRemoteFileUtils) outClinet;
            String fileName = fileInfo.getFileName();
            if (!fileInfo.isDir()) {
                inputStream = readFile(inWinRemoteFileUtils, fileInfo.getFilePath());
                flag = outWinRemoteFileUtils.writeInputStreamToFile(inputStream, targetDir, fileName);
            } else {
                // No separator is inserted, so targetDir must already end with one: "\\out\\" plus
                // "logs" gives "\\out\\logs", while "\\out" gives "\\outlogs".
                targetDir = targetDir + fileName;
                // Directories on the target share are created through smbMkDir, the same call that
                // mkdirs uses.
                flag = outWinRemoteFileUtils.smbMkDir(targetDir);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + ": Win远程共享目录写入Win远程共享目录 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("Win远程共享目录写入Win远程共享目录操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    @Override
    public boolean writeFileToLinuxRemote(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        InputStream in = null;
        try {
            WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) inClinet;
            ChannelSftp sftp = (ChannelSftp) outClinet;
            String fileName = fileInfo.getFileName();
            if (!fileInfo.isDir()) {
                in = readFile(winRemoteFileUtils, fileInfo.getFilePath());
                flag = SSH2Utils.getInstance().upload(targetDir, in, sftp, fileName);
            } else {
                // A remote path is always joined with "/", so targetDir "/data" and directory "in"
                // give "/data/in".
                targetDir = targetDir + "/" + fileName;
                flag = SSH2Utils.getInstance().createDir(targetDir, sftp);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + ": Win远程共享目录写入Linux远程共享目录 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("Win远程共享目录写入Linux远程共享目录操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    @Override
    public boolean writeFileToHDFS(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        InputStream inputStream = null;
        try {
            WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) inClinet;
            FileSystem fs = (FileSystem) outClinet;
            String fileName = fileInfo.getFileName();
            if (!fileInfo.isDir()) {
                inputStream = readFile(winRemoteFileUtils, fileInfo.getFilePath());
                flag = HDFSUtils.getInstance().uploadFileToHDFS(fs,inputStream, targetDir, fileName);
            } else {
                // File.separator is used here, so the joined path depends on the platform this
                // code runs on: "/" on Unix-like hosts, "\" on Windows.
                targetDir = targetDir + File.separator + fileName;
                flag = HDFSUtils.getInstance().mkdirs(fs,targetDir);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + ": Win远程共享目录写入Hadoop Hdfs 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("Win远程共享目录写入Hadoop Hdfs操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    @Override
    public boolean writeFileToCloudFile(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) inClinet;
        ICloudFsClient client = (ICloudFsClient) outClinet;
        String fileName = fileInfo.getFileName();
        String path = targetDir + "/" + fileName;
        // Collapses the doubled slash produced when targetDir already ends with "/": "/data/" plus
        // "a.txt" gives "/data//a.txt", which becomes "/data/a.txt".
        path = path.replace("//", "/");
        InputStream inputStream = null;
        try {
            if (!fileInfo.isDir()) {
                inputStream = readFile(winRemoteFileUtils, fileInfo.getFilePath());
                // A source that cannot be read leaves an existing object at the target path as it is.
                if (inputStream == null) {
                    throw new IOException(fileInfo.getFilePath() + " cannot be read");
                }
                // Deleting first lets saveFileWithDir write into a free path, so a repeated run
                // overwrites the earlier copy.
                if (client.exist(path)) {
                    client.deleteFile(path);
                }
                client.saveFileWithDir(inputStream, path);
                flag = true;
            } else {
                // Only one trailing slash is removed: with targetDir "/data" and a directory entry
                // named "logs/", the path "/data/logs/" becomes "/data/logs".
                path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                client.mkDirs(path);
                flag = true;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + ": Win远程共享目录写入云存储 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("Win远程共享目录写入云存储 "+" 操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Returns null unless ip, userName, password and filepath are all present in fileSourceMap.
     * When clientMap is non-null, clients are cached under the string
     * ip+username+password+filePath+buildType, so equal settings with the same buildType share one
     * client, while a different buildType gets its own client.
     */
    public WinRemoteFileUtils getWinRemoteClient(Map<String, String> fileSourceMap, Map clientMap, String buildType) throws Exception {
        WinRemoteFileUtils winRemoteFileUtils = null;
        String ip = fileSourceMap.get("ip");
        String username = fileSourceMap.get("userName");
        String password = fileSourceMap.get("password");
        String filePath = fileSourceMap.get("filepath");
        if (null != ip && null != username && null != password && null != filePath) {
            // With a null clientMap nothing is cached, and each call builds a fresh client.
            if (null != clientMap) {
                winRemoteFileUtils = (WinRemoteFileUtils) clientMap.get(ip + username + password + filePath + buildType);
            }
            if (null == winRemoteFileUtils) {
                winRemoteFileUtils = new WinRemoteFileUtils(ip, username, password, filePath);
                if (null != clientMap) {
                    // The key is rebuilt the same way as in the lookup above, so a later call with
                    // the same settings finds this client.
                    clientMap.put(ip + username + password + filePath + buildType, winRemoteFileUtils);
                }
            }
        }
        return winRemoteFileUtils;
    }

    public String getFileDirStr(String sourceDir, String filePath) {
        // Takes everything after the first match of sourceDir, turns backslashes into "/" and
        // collapses "//" into "/". With sourceDir "in" and filePath "share\in\a\b.txt" the match
        // is at index 6, so the cut starts at 8, "\a\b.txt" remains and "/a/b.txt" is returned. If
        // sourceDir does not occur, indexOf gives -1 and the cut starts at sourceDir.length() - 1.
        return filePath.substring(filePath.indexOf(sourceDir) + sourceDir.length()).replace("\\", "/").replace("//", "/");
    }

}
