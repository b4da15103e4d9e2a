/*
 * Copies files listed in Ignite cache entries from Linux hosts over SFTP to a Windows SMB share,
 * as a set of Ignite callables. generateTask parses the FileSet settings from the request's
 * pluginPara JSON. For each input key it looks up that input's cache name and has BaseIgniteUtil
 * split its cache keys into packages, creating one callable per package. Each callable opens one
 * Windows client, then for every cache key in its package opens an SSH session and SFTP channel
 * for that entry's source and writes each listed file under the share path. Paths of written files
 * are gathered into one DBDataPackage, stored in the cache named after the run id plus
 * _dg_file_increment for the next plugin, and the callable returns a log map of its counts and
 * status.
 */
package com.weltedex.plugin.linuxfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.LinuxRemoteFileIgniteUtil;
import com.weltedex.plugin.utils.file.WinRemoteFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * linux 到 win远程共享文件夹
 *
 */
public class LinuxToWinRemoteIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LinuxToWinRemoteIgnite.class);

    /**
     * 执行任务 单机
     *
     * @param parameter
     * @return
     * @throws Exception
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter parameter) throws Exception {
        // Runs through the inherited runTask and hands back the same parameter object it was
        // given.
        super.runTask(parameter);
        return parameter;
    }

    /**
     * 产生任务
     *
     * @return
     * @throws Exception
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter parameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        // The FileSet is parsed once here and captured by every callable, so all tasks share the
        // same target filePath and Windows source map.
        FileSet fileSet = JSON.parseObject(parameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(parameter);
        WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(parameter);

        // 处理输入
        for (String inKey : parameter.getInValueList()) {
            // Each input key names a request map entry whose PluginCacheName value is the Ignite
            // cache holding that input's FileDataPackages; String.valueOf turns a missing
            // PluginCacheName into the text null rather than throwing.
            String inKeyValue = String.valueOf(((Map) parameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // 根据执行任务数，获取输入
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(parameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
            }
            // A null or empty package list adds no tasks for this input, so the returned
            // collection can be empty.
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {

                //循环指定要处理的任务数
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The intersection cast makes the lambda serializable so Ignite can send it to
                    // another node; it captures ignite, parameter, fileSet, the two utils and this
                    // package of cache keys.
                    igniteUploadTask.add((IgniteCallable & Serializable) () -> {

                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        Map clientMap = new HashMap();
                        WinRemoteFileUtils winRemoteFileUtils = null;
                        // Status starts as 1 and drops to 0 on the first failure of any file or of
                        // the task setup; nothing sets it back to 1.
                        String status = "1";

                        LinuxRemoteFileIgniteUtil linuxRemoteFileIgniteUtil = new LinuxRemoteFileIgniteUtil(parameter);
                        // 获取ssh登录信息
                        ChannelSftp sftp = null;
                        Session jschSession = null;
                        try {
                            //得到指定的缓存对象
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            // One Windows client serves every file in this package, and the same
                            // clientMap is passed to this call and to each SSH session call.
                            winRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileSet.getFileSourceMap(), clientMap, "win");
                            List<String> listJson = new ArrayList<>();
                            for (String cacheKey : inValCacheKeyPackage) {
                                // A key missing from the cache yields null, and the next line then
                                // throws into the outer catch, ending this task without storing
                                // its output package.
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                //获取sshSession连接
                                jschSession = linuxRemoteFileIgniteUtil.getSSHSession(fileDataPackage.getDataSourceMap(), clientMap, "in");
                                // 返回SFTP通道
                                // the channel of the previous key is closed before the next one is opened
                                if (sftp != null) {
                                    sftp.disconnect();
                                }
                                sftp = SSH2Utils.getInstance().getFtpConnect(jschSession);

                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {
                                            //因为文件目录通配的缘故，所以文件移动之后的目录需要进行重新计算,分为：输入源目录和输出源目录
                                            // 获取文件目录字符串
                                            String sourceFilePath = getFileDirStr(sourceDir, fileInfo.getFileDir());
                                            //winTargetPath = smb://host\\share -> //host/share
                                            String targetDir = winRemoteFileUtils.getBaseSharePath() + "/" + fileSet.getFilePath() + "/" + sourceFilePath;
                                            targetDir = targetDir.replace("smb://", "").replace("\\","/").replace("//","/").replace("//","/");
                                            targetDir = "smb://" + targetDir;
                                            // readNum counts before the write and outputNum after
                                            // it, so a failed file is counted as read and as an
                                            // error but not as output.
                                            readNum++;
                                            linuxRemoteFileIgniteUtil.writeFileToWinRemote(sftp, winRemoteFileUtils, fileInfo, targetDir);
                                            outputNum++;
                                            //保存一个包含指定信息的主动对象，等待后续输出
                                            FileFilterUtil.putList(listJson, parameter.getWfCode(), parameter.getWfRunId(), fileDataPackage.getNode(),
                                                    parameter.getPluginName(), fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());

                                        } catch (Exception e) {
                                            // Catching per file lets the remaining files and cache
                                            // keys go on after one failure.
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(), parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Only files whose write succeeded reach listJson, because putList
                            // runs after writeFileToWinRemote returns.
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            String cacheName = parameter.getWfRunId() + "_dg_file_increment";
                            //输出到下一个插件
                            parameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, parameter, dbDataPackage);
                        } catch (Exception e) {
                            // A failure outside the per-file loop skips building and storing the
                            // output package for this task.
                            errorNum++;
                            status = "0";
                            logger.error(e.getMessage(), parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            //关闭客户端
                            try {
                                if (winRemoteFileUtils != null) {
                                    winRemoteFileUtils = null;
                                }
                                // Only the last SFTP channel and the last SSH session are closed
                                // here; earlier channels were disconnected inside the loop.
                                if (sftp != null) {
                                    sftp.disconnect();
                                    SSH2Utils.getInstance().colseJSchSession(jschSession);
                                }
                                logger.info("关闭库连接", parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }
                        // inputNum and rejectNum are never changed by this task, so they are
                        // reported as 0.
                        logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                        return logMap;

                    });
                }
            }
        }

        return igniteUploadTask;
    }

    /**
     * 获取文件目录 相对路径
     *
     * @param sourceDir
     * @param fileDir
     * @return
     */
    private String getFileDirStr(String sourceDir, String fileDir) {
        // The relative part is cut off by length, so fileDir must start with sourceDir. Example:
        // sourceDir /data/in and fileDir /data/in/x/y give /x/y. A fileDir shorter than sourceDir
        // throws StringIndexOutOfBoundsException.
        return fileDir.substring(sourceDir.length(), fileDir.length()).replace("\\", "/").replace("//", "/");
    }


    /**
     * 根据ssh账号密码获取ssh会话
     *
     * @param fileDataPackage
     * @return
     * @throws Exception
     */
    private Session getSSHSession(FileDataPackage fileDataPackage) throws Exception {

        Map<String, String> inFileSourceMap = fileDataPackage.getDataSourceMap();
        String username = inFileSourceMap.get("userName");
        String password = inFileSourceMap.get("password");
        String ip = inFileSourceMap.get("ip");
        // The port is kept as a string in the source map; Integer.valueOf below throws
        // NumberFormatException if it is missing or not numeric.
        String port = inFileSourceMap.get("port");
        // 连接SSH
        return SSH2Utils.getInstance().getJSchSession(ip, Integer.valueOf(port), username, password);
    }

}
