/*
 * Lists, reads and copies entries of a cloud file store reached through an ICloudFsClient,
 * implementing the FileAbstractFactory operations for that source. The listing methods walk
 * folders depth first and turn each CloudFile into a FileInfo whose path is the parent path plus
 * the name, so callers get one flat list in which every folder appears ahead of its contents. Each
 * write method takes one such FileInfo, with the cloud client as input and a destination-specific
 * client as output: a folder entry creates a folder under targetDir, and a file entry copies its
 * content there under its name. A failure inside a write is printed, logged, reported through
 * ErrorDataLogUtil and then rethrown. The WorkFlowParameter given to the constructor supplies the
 * workflow code, run id and system for all of these messages.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.localfiletool.LocalFileUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.common.utils.StringUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.utils.ErrorDataLogUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.jcraft.jsch.ChannelSftp;
import com.tscloud.sdk.cloudfs.CloudFile;
import com.tscloud.sdk.cloudfs.FsClientFactory;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.tscloud.sdk.cloudfs.bigfile.BigFileConfig;
import com.tscloud.sdk.cloudindexdb.exception.InitException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;

/**
 * Cloud磁盘文件处理工具类（实现文件接口类）
 * 1、文件复制至本地文件夹。
 * 2、文件复制至Win远程共享目录。
 * 3、文件复制至Linux远程共享目录。
 * 4、文件复制大数据集群hdfs。
 * 5、文件复制至FTP。
 * 6、文件复制至云存储。
 */
public class CloudFileIgniteUtil extends FileAbstractFactory {
    /**
     * Shared by all instances; every log call below passes the workflow code, run id and system
     * read from workFlowParameter as extra arguments.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CloudFileIgniteUtil.class);
    /**
     * 当前流程参数配置
     */
    private WorkFlowParameter workFlowParameter = null;

    /**
     * The write methods read this parameter in every log line and error report, so they need a
     * non-null value; mkdirs, exists, readFile and the listing methods never touch it.
     */
    public CloudFileIgniteUtil(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
    }

    /**
     * 创建文件目录
     *
     * @return 操作成功或失败
     */
    @Override
    public boolean mkdirs(Object client, String folderPath) throws Exception {
        // Success is judged only by the id string that mkDirs returns: a value
        // StringUtils.isNotBlank accepts gives true, anything else gives false without an
        // exception.
        boolean flag = false;
        try {
            ICloudFsClient cloudFsClient = (ICloudFsClient) client;
            String id = cloudFsClient.mkDirs(folderPath);
            if (StringUtils.isNotBlank(id)) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            // Failures are printed and rethrown unchanged, so the caller still sees the original
            // exception type.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 判断文件目录是否存在
     *
     * @return 判断结果
     */
    @Override
    public boolean exists(Object client, String dir) throws Exception {
        // Existence is inferred from a listing of dir: at least one child gives true, so a folder
        // with no children also gives false.
        boolean flag = false;
        try {
            ICloudFsClient cloudFsClient = (ICloudFsClient) client;
            List<CloudFile> list = cloudFsClient.listFileAndDir(dir);
            if (list.size() > 0) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 读取云存储文件
     *
     * @param filePath 指定文件路劲
     * @return 返回文件流
     */
    @Override
    public InputStream readFile(Object client, String filePath) throws Exception {
        // The stream is handed back open; the write methods in this class close it in their
        // finally blocks once the upload has returned or failed.
        ICloudFsClient cloudFsClient = (ICloudFsClient) client;
        InputStream inputStream = null;
        try {
            inputStream = cloudFsClient.getInputStream(filePath);
            return inputStream;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 列出文件夹内所有文件
     *
     * @param cloudFileDir 文件路径
     * @param extArr       参数
     * @return 返回文件绝对路径
     * @throws Exception 处理异常
     */
    @Override
    public List<FileInfo> findFileAndDir(Object client, String cloudFileDir, String[] extArr) throws Exception {
        // Failures while listing cloudFileDir itself are rethrown, while failures in deeper
        // folders are caught and printed inside listChildFiles, so a partial list can still come
        // back from here.
        ICloudFsClient cloudFsClient = (ICloudFsClient) client;
        List<FileInfo> listFileInfo = new ArrayList<>();
        try {
            List<CloudFile> list = cloudFsClient.listFileAndDir(cloudFileDir);
            for (CloudFile file : list) {
                //是目录
                if (!file.getFile()) {
                    //文件夹路径
                    String dir_ = cloudFileDir + "/" + file.getName();
                    // Two replace passes collapse runs of up to four slashes, for example "////"
                    // becomes "//" and then "/"; "/a/" plus "/" plus "b" gives "/a//b" and then
                    // "/a/b".
                    dir_ = dir_.replace("//", "/").replace("//", "/");
                    // The folder entry goes into the list before its contents, with cloudFileDir
                    // as its parent, which keeps every folder ahead of the files under it.
                    addList(file, cloudFileDir, listFileInfo);
                    listChildFiles(cloudFsClient, dir_, listFileInfo, extArr);
                } else {//是文件
                    // A null extArr keeps every file; an empty array also keeps every file,
                    // because isIgnore returns false for it.
                    if (extArr != null) {
                        if (!isIgnore(file.getName(), extArr)) {
                            addList(file, cloudFileDir, listFileInfo);
                        }
                    } else {
                        addList(file, cloudFileDir, listFileInfo);
                    }
                }
            }
            return listFileInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 列出文件夹内所有文件
     *
     * @param cloudFileDir 文件路径
     * @param extArr       参数
     * @return 返回文件绝对路径
     */
    @Override
    public List<FileInfo> findFileAndDirForJustTake(Object client, String cloudFileDir, String[] extArr) {
        // Walks the same way as findFileAndDir, but extArr works as a list of wanted endings, and
        // any Exception, including one while listing cloudFileDir, is printed and ends the walk,
        // so an empty or partial list is returned instead of an error.
        ICloudFsClient cloudFsClient = (ICloudFsClient) client;
        List<FileInfo> listFileInfo = new ArrayList<>();
        try {
            List<CloudFile> list = cloudFsClient.listFileAndDir(cloudFileDir);
            for (CloudFile file : list) {
                if (!file.getFile()) {//是目录
                    //文件夹路径
                    String dir_ = cloudFileDir + "/" + file.getName();
                    dir_ = dir_.replace("//", "/").replace("//", "/");
                    addList(file, cloudFileDir, listFileInfo);
                    listChildFilesForJustTake(cloudFsClient, dir_, listFileInfo, extArr);
                } else {//是文件
                    if (extArr != null) {
                        // Here a match keeps the file: with extArr {"csv"}, "a.CSV" is added and
                        // "b.txt" is skipped, while folders are always added; an empty, non-null
                        // array keeps no files, since isIgnore returns false for it.
                        if (isIgnore(file.getName(), extArr)) {
                            addList(file, cloudFileDir, listFileInfo);
                        }
                    } else {
                        addList(file, cloudFileDir, listFileInfo);
                    }
                }
            }
        } catch (Exception e) {
            // No Exception escapes, so whatever was gathered before the failure is what the caller
            // receives.
            e.printStackTrace();
        }
        return listFileInfo;
    }

    /**
     * 文件复制至本地文件夹
     *
     * @param inclient   输入类型的客户端
     * @param outclient  输出类型的客户端
     * @param fileInfo   对象文件信息
     * @param targetDir  截取之后的文件名和路径
     * @return 写入文件结果
     */
    @Override
    public boolean writeFileToLocal(Object inclient, Object outclient, FileInfo fileInfo, String targetDir) throws Exception {
        try {
            // The target is targetDir plus "/" plus the entry name, used as the download
            // destination for a file and as the folder to create for a folder entry.
            String path_ = targetDir + "/" + fileInfo.getFileName();
            ICloudFsClient cloudFsClient = (ICloudFsClient) inclient;
            if (!fileInfo.isDir()) {//是文件
                // targetDir is created first so fetchFile has an existing parent folder to write
                // into.
                LocalFileUtils.mkdir(targetDir);
                cloudFsClient.fetchFile(fileInfo.getFilePath(), path_);//下载文件到本地
                // This log line reads workFlowParameter, so a null parameter fails here after the
                // download and goes through the error path below.
                logger.info("upload file [" + fileInfo.getFileName() + "] to writeFileToLocal succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            } else {
                LocalFileUtils.mkdir(path_);//创建当前目录
                logger.info("mkdir [" + fileInfo.getFileName() + "] to writeFileToLocal succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        } catch (Exception e) {
            // Reporting runs in its own try so that a failure while sending the error data is only
            // logged and cannot replace the original exception rethrown below.
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                // The memo joins the failing path with the workflow code and run id, appended one
                // after another without separators.
                errorMemo.append(fileInfo.getFilePath() + "：云存储文件写入本地文件操作失败！");
                errorMemo.append("流程运行编号：" + workFlowParameter.getWfCode()).append("流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("云存储文件写入本地文件操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                // sendErrorData receives the failing path, the memo and the original exception,
                // together with the system from workFlowParameter.
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());

            } catch (Exception expn) {
                // Reached only when reporting itself fails; the path is logged with the workflow
                // context and the original exception is still rethrown.
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                expn.printStackTrace();
            }
            // The original failure is rethrown after reporting, so this method returns true only
            // when no exception occurred.
            throw e;
        }
        return true;
    }

    /**
     * 文件复制至FTP
     *
     * @param inclient   输入类型的客户端
     * @param outclient  输出类型的客户端
     * @param fileInfo   对象文件信息
     * @param targetDir  截取之后的文件名和路径
     * @return 写入文件结果
     */
    @Override
    public boolean writeFileToFTP(Object inclient, Object outclient, FileInfo fileInfo, String targetDir) throws Exception {
        // flag carries the result from FtpFileUtils, so false can come back without any exception.
        boolean flag = false;
        InputStream in = null;
        try {
            ICloudFsClient cloudFsClient = (ICloudFsClient) inclient;
            FtpFileUtils client = (FtpFileUtils) outclient;
            String name = fileInfo.getFileName();
            if (!fileInfo.isDir()) {//是文件
                in = readFile(cloudFsClient, fileInfo.getFilePath());
                // The content is streamed from the cloud store straight into uploadFile under the
                // original name, with no local copy.
                flag = client.uploadFile(in, targetDir, name);
                logger.info("upload file [" + fileInfo.getFileName() + "] to writeFileToFTP succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            } else {
                // The folder path is joined with File.separator, so the separator follows the
                // platform running this code, for example a backslash on Windows.
                targetDir += File.separator + name;
                flag = client.mkdirs(targetDir);//ftp创建当前目录
                logger.info("mkdir [" + fileInfo.getFileName() + "] to writeFileToFTP succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + "：云存储文件写入FTP服务器操作失败！");
                errorMemo.append("流程运行编号：" + workFlowParameter.getWfCode()).append("流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("云存储文件写入FTP服务器操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception expn) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                expn.printStackTrace();
            }
            throw e;
        } finally {
            // Closing runs whether the upload worked or failed, and a close error is only printed,
            // so it cannot hide the result or the exception being rethrown.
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

    /**
     * 文件复制至Win远程共享目录
     *
     * @param inclient   输入类型的客户端
     * @param outclient  输出类型的客户端
     * @param fileInfo   对象文件信息
     * @param targetDir  截取之后的文件名和路径
     * @return 写入文件结果
     */
    @Override
    public boolean writeFileToWinRemote(Object inclient, Object outclient, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        InputStream inputStream = null;
        try {
            ICloudFsClient cloudFsClient = (ICloudFsClient) inclient;
            WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) outclient;
            if (!fileInfo.isDir()) {//是文件
                // writeInputStreamToFile receives the open stream plus the target folder and the
                // file name, and its result becomes the returned flag.
                inputStream = readFile(cloudFsClient, fileInfo.getFilePath());
                flag = winRemoteFileUtils.writeInputStreamToFile(inputStream, targetDir, fileInfo.getFileName());
                logger.info("upload file [" + fileInfo.getFileName() + "] to WinRemote succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            } else {
                // The new share folder is targetDir plus "/" plus the name, with no slash
                // collapsing at this step.
                targetDir = targetDir + "/" + fileInfo.getFileName();
                winRemoteFileUtils.smbMkDir(targetDir);//win远程创建当前目录
                logger.info("mkdir [" + fileInfo.getFileName() + "] to WinRemote succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + "：云存储文件写入Win远程共享目录操作失败！");
                errorMemo.append("流程运行编号：" + workFlowParameter.getWfCode()).append("流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("云存储文件写入Win远程共享目录操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception expn) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                expn.printStackTrace();
            }
            throw e;
        } finally {
            // As in the FTP copy, the cloud stream is closed after the write, and close errors are
            // only printed.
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

    /**
     * 文件复制至Linux远程共享目录
     *
     * @param inclient   输入类型的客户端
     * @param outclient  输出类型的客户端
     * @param fileInfo   对象文件信息
     * @param targetDir  截取之后的文件名和路径
     * @return 写入文件结果
     */
    @Override
    public boolean writeFileToLinuxRemote(Object inclient, Object outclient, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        // The cast happens before the try, so an outclient that is not a ChannelSftp throws
        // ClassCastException without the error reporting below.
        ChannelSftp sftp = (ChannelSftp) outclient;
        InputStream in = null;
        try {
            ICloudFsClient cloudFsClient = (ICloudFsClient) inclient;
            if (!fileInfo.isDir()) {//是文件
                in = readFile(cloudFsClient, fileInfo.getFilePath());
                // SSH2Utils is used through its shared getInstance object with the caller's sftp
                // channel, which this method leaves open.
                flag = SSH2Utils.getInstance().upload(targetDir, in, sftp, fileInfo.getFileName());
                logger.info("upload file [" + fileInfo.getFileName() + "] to writeFileToLinuxRemote succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            } else {
                targetDir = targetDir + "/" + fileInfo.getFileName();
                // One replace pass turns a doubled slash into one, for example "/data/" plus "/"
                // plus "sub" gives "/data//sub" and then "/data/sub".
                targetDir = targetDir.replace("//", "/");
                // flag takes createDir's result, so a folder entry can return false without an
                // exception.
                flag = SSH2Utils.getInstance().createDir(targetDir, sftp);//远程创建当前目录
                logger.info("mkdir [" + fileInfo.getFileName() + "] to writeFileToLinuxRemote succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }

        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + "：云存储文件写入Linux远程共享目录操作失败！");
                errorMemo.append("流程运行编号：" + workFlowParameter.getWfCode()).append("流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("云存储文件写入Linux远程共享目录操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception expn) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                expn.printStackTrace();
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

    /**
     * 文件复制大数据集群hdfs
     *
     * @param inclient   输入类型的客户端
     * @param outclient  输出类型的客户端
     * @param fileInfo   对象文件信息
     * @param targetDir  截取之后的文件名和路径
     * @return 写入文件结果
     */
    @Override
    public boolean writeFileToHDFS(Object inclient, Object outclient, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        // As with the sftp channel, the FileSystem is cast before the try and stays open here;
        // only the cloud stream is closed by this method.
        FileSystem fs = (FileSystem) outclient;
        InputStream inputStream = null;
        try {
            ICloudFsClient cloudFsClient = (ICloudFsClient) inclient;
            if (!fileInfo.isDir()) {//是文件
                inputStream = readFile(cloudFsClient, fileInfo.getFilePath());
                // uploadFileToHDFS receives the stream plus destination folder and name, and its
                // boolean becomes the result.
                flag = HDFSUtils.getInstance().uploadFileToHDFS(fs, inputStream, targetDir, fileInfo.getFileName());
                logger.info("upload file [" + fileInfo.getFileName() + "] to writeFileToHDFS succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            } else {
                // The folder path uses File.separator, and no success line is logged for a folder
                // at this destination.
                targetDir = targetDir + File.separator + fileInfo.getFileName();
                flag = HDFSUtils.getInstance().mkdirs(fs, targetDir);//远程创建当前目录
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + "：云存储文件写入Hadoop Hdfs 操作失败！");
                errorMemo.append("流程运行编号：" + workFlowParameter.getWfCode()).append("流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("云存储文件写入Hadoop Hdfs操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());

            } catch (Exception expn) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                expn.printStackTrace();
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

    /**
     * 文件复制至云存储
     *
     * @param inclient   输入类型的客户端
     * @param outclient  输出类型的客户端
     * @param fileInfo   对象文件信息
     * @param targetDir  截取之后的文件名和路径
     * @return 写入文件结果
     */
    @Override
    public boolean writeFileToCloudFile(Object inclient, Object outclient, FileInfo fileInfo, String targetDir) throws Exception {
        boolean flag = false;
        // The output client is cast before the try, so a wrong type throws before any error
        // reporting.
        ICloudFsClient client = (ICloudFsClient) outclient;
        InputStream inputStream = null;
        try {
            ICloudFsClient cloudFsClient = (ICloudFsClient) inclient;
            if (!fileInfo.isDir()) {//是文件
                inputStream = readFile(cloudFsClient, fileInfo.getFilePath());
                // Whitespace is stripped from the folder and from the file name, so "/in box/"
                // with "my file.csv" becomes "/inbox/" and "myfile.csv"; the stored name can
                // differ from fileInfo.getFileName().
                targetDir = targetDir.replaceAll("\\s*", "");
                String filename = fileInfo.getFileName();
                filename = filename.replaceAll("\\s*", "");
                // Slash collapsing runs after whitespace removal, so "/a /" plus a doubled slash
                // still ends up as a single slash after the spaces are gone.
                targetDir = targetDir.replace("//", "/");
                // The target folder is created before saveFile so the upload has a parent to write
                // into; the id that mkDirs returns is not checked.
                client.mkDirs(targetDir);//创建文件夹
                // saveFile takes the stream, the cleaned name and the cleaned folder in that
                // order; flag becomes true only after it returns.
                client.saveFile(inputStream, filename, targetDir);//文件保存
                logger.info("upload file [" + fileInfo.getFileName() + "] to writeFileToCloudFile succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                flag = true;
            } else {
                // The name is appended before whitespace removal, so spaces in both parts are
                // dropped, for example "/out" plus "/" plus "new dir" gives "/out/newdir".
                targetDir = targetDir + "/" + fileInfo.getFileName();
                targetDir = targetDir.replaceAll("\\s*", "");
                targetDir = targetDir.replace("//", "/");
                client.mkDirs(targetDir);//创建文件夹
                logger.info("mkdir [" + fileInfo.getFileName() + "] to writeFileToCloudFile succeed", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                flag = true;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                StringBuffer errorMemo = new StringBuffer();
                errorMemo.append(fileInfo.getFilePath() + "：云存储文件写入云存储操作失败！");
                errorMemo.append("流程运行编号：" + workFlowParameter.getWfCode()).append("流程运行ID：" + workFlowParameter.getWfRunId());
                logger.error("云存储文件写入云存储操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
            } catch (Exception expn) {
                logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                expn.printStackTrace();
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

    /**
     * 判断文件是否被忽略
     *
     * @param fileName 指定文件路径
     * @param types    被忽略的文件类型
     * @return 返回判断文件类型
     */
    private static boolean isIgnore(String fileName, String[] types) {
        // Returns true at the first entry that fileName ends with, comparing both in lower case;
        // null or empty types give false at once.
        boolean flag = false;
        if (types == null || types.length == 0) {
            return flag;
        }
        for (String type : types) {
            // Entries match as plain endings with no dot check: "Data.XLSX" with {"csv", "xlsx"}
            // matches on the second entry, and "abccsv" also matches "csv".
            flag = fileName.toLowerCase().endsWith(type.toLowerCase());
            if (flag) {
                break;
            }
        }
        return flag;
    }

    /**
     * 初始化fileinfo实体
     *
     * @param file 指定文件路径
     * @param Path 指定文件目录
     * @param list 存储文件列表
     */
    private void addList(CloudFile file, String Path, List list) {
        // Builds one FileInfo: the name from the CloudFile, isDir as the inverse of getFile,
        // fileDir as the parent path exactly as given, and filePath as parent plus "/" plus name.
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileName(file.getName());
        fileInfo.setDir(!file.getFile());
        String dir_ = Path + "/" + file.getName();
        // Only one replace pass is made, so "/data/" with "x.csv" gives "/data//x.csv" and then
        // "/data/x.csv", while fileDir keeps "/data/" with its trailing slash.
        dir_ = dir_.replace("//", "/");
        fileInfo.setFilePath(dir_);
        fileInfo.setFileDir(Path);
        list.add(fileInfo);
    }

    /**
     * 获取指定文件夹下的文件
     *
     * @param cloudFsClient cloud的具体类型
     * @param strpath       指定路径
     * @param list          返回文件列表
     * @param extArr        被忽略的文件类型
     * @throws IOException 处理异常
     */
    public void listChildFiles(ICloudFsClient cloudFsClient, String strpath, List<FileInfo> list, String[] extArr)
            throws IOException {
        // Continues the depth-first walk with the caller's list, adding each folder before
        // recursing into it and leaving out files whose name ends with an extArr entry.
        try {
            List<CloudFile> list_ = cloudFsClient.listFileAndDir(strpath);
            for (CloudFile file : list_) {
                if (!file.getFile()) {//是目录
                    //文件夹路径
                    String dir_ = strpath + "/" + file.getName();
                    // Only one replace pass is made at this depth, so a run of three or more
                    // slashes is shortened but not fully collapsed.
                    dir_ = dir_.replace("//", "/");
                    addList(file, strpath, list);
                    listChildFiles(cloudFsClient, dir_, list, extArr);
                } else {//是文件
                    if (extArr != null) {
                        if (!isIgnore(file.getName(), extArr)) {
                            addList(file, strpath, list);
                        }
                    } else {
                        addList(file, strpath, list);
                    }
                }
            }
        } catch (Exception e) {
            // A failure while listing or walking this folder is printed and ends the loop for it;
            // entries added so far stay, and the parent's loop goes on with the next sibling
            // because this call returns normally.
            e.printStackTrace();
        }
    }

    /**
     * 获取指定文件夹下的文件
     *
     * @param cloudFsClient cloud的具体类型
     * @param strpath       指定路径
     * @param list          返回文件列表
     * @param extArr        支持的文件类型
     * @throws IOException 处理异常
     */
    public void listChildFilesForJustTake(ICloudFsClient cloudFsClient, String strpath, List<FileInfo> list, String[] extArr)
            throws IOException {
        // Recursive step for findFileAndDirForJustTake that writes into the caller's list; files
        // are kept only on an extArr match, and failures stop at its own catch.
        try {
            List<CloudFile> list_ = cloudFsClient.listFileAndDir(strpath);
            for (CloudFile file : list_) {
                if (!file.getFile()) {//是目录
                    //文件夹路径
                    String dir_ = strpath + "/" + file.getName();
                    dir_ = dir_.replace("//", "/");
                    // Subdirectories are added and walked, and files are added when a name ends
                    // with one of the entries of extArr, or all of them with a null extArr, as at
                    // the first level.
                    addList(file, strpath, list);
                    listChildFilesForJustTake(cloudFsClient, dir_, list, extArr);
                } else {//是文件
                    if (extArr != null) {
                        if (isIgnore(file.getName(), extArr)) {
                            addList(file, strpath, list);
                        }
                    } else {
                        addList(file, strpath, list);
                    }
                }
            }
        } catch (Exception e) {
            // As in listChildFiles, an error here ends only this folder's loop, and the parent's
            // walk continues with its remaining entries.
            e.printStackTrace();
        }
    }

    /**
     * Manual run that builds a client with getBigFsClient and prints the path of every entry the
     * just-take listing returns; if the client is null, the listing catches the resulting
     * exception and nothing is printed.
     */
    public static void main(String[] arr) {
        ICloudFsClient client = getBigFsClient();
        // A null parameter is enough here because the listing methods never read
        // workFlowParameter.
        CloudFileIgniteUtil cloudFileIgniteUtil = new CloudFileIgniteUtil(null);
        // The wanted endings have no leading dot and are matched as plain name suffixes by
        // isIgnore.
        String[] extArr = {"xls", "xlsx", "zip", "csv"};
        List<FileInfo> list = cloudFileIgniteUtil.findFileAndDirForJustTake(client, "/dp06", extArr);
        for (FileInfo fileInfo : list) {
            System.out.println(fileInfo.getFilePath());
        }
    }

    /**
     * Fills a BigFileConfig with the Es cluster, index, document type and hosts, one replica and
     * three shards, and the file service host, then gets a client from FsClientFactory and applies
     * the config.
     */
    public static ICloudFsClient getBigFsClient() {
        BigFileConfig config = new BigFileConfig();
        String esHost = "192.168.10.63:9300";
        String esCluster = "truecloud_es";
        String esIndex = "fs";
        String esIndexType = "bigfile";
        String fsHost = "192.168.10.63:19998";
        config.setUseEs(true);
        config.setEsClusterName(esCluster);
        config.setEsIndex(esIndex);
        config.setEsDocType(esIndexType);
        config.setEsHosts(esHost);
        config.setReplicasNumber(1);
        config.setShardsNumber(3);
        config.setHost(fsHost);
        ICloudFsClient client = null;
        try {
            // When getClient or setConfig throws InitException the message goes to standard error
            // and null is returned, so callers must expect a null client.
            client = FsClientFactory.getClient(3);
            client.setConfig(config);
        } catch (InitException ex) {
            System.err.println("初始化客户端出错,错误信息:" + ex.getMessage());
        }
        return client;
    }
}
