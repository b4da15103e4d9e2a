/*
 * Copies files listed in Ignite cache entries from remote Linux hosts over SFTP to an FTP server,
 * as a set of Ignite callables. generateTask parses the FileSet from the request's "pluginPara"
 * JSON, then for each input cache asks BaseIgniteUtil to split its keys into groups and wraps each
 * group in one callable. A callable opens one FTP client and an SFTP channel per cache key,
 * uploads every listed file under the FileSet's target path, and stores a record of each upload as
 * a DBDataPackage under the run's "_dg_file_increment" cache name. Counters and a status flag are
 * returned as the task's log map.
 */
package com.weltedex.plugin.linuxfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.plugin.utils.file.LinuxRemoteFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * Linux 采集文件到FTP
 */
public class LinuxToFTPIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LinuxToFTPIgnite.class);

    /**
     * Hands the parameter to the inherited runTask and returns the same instance rather than a new
     * one.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Only builds the callables and runs none of them; an input whose key grouping is null or
     * empty adds no task, so the result may be empty. The settings, helpers and Ignite instance
     * are captured by every callable.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        //同步linux 到ftp 服务器
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        // One FTP helper is created here and shared by all callables; each task still asks it for
        // its own client.
        FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            // The input's request-map entry must be a Map; its "PluginCacheName" value names the
            // cache of FileDataPackage entries, and String.valueOf turns a missing value into the
            // text "null".
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // One callable is built per returned group, so three groups give three tasks.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ",
                        workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    IgniteCallable<Map> task = () -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        Map clientMap = new HashMap();
                        // Stays "1" unless a catch below sets it to "0"; it never goes back.
                        String status = "1";
                        //从远程linux获取文件工具类
                        LinuxRemoteFileIgniteUtil linuxRemoteFileIgniteUtil = new LinuxRemoteFileIgniteUtil(workFlowParameter);
                        ChannelSftp sftp = null;
                        Session jschSession = null;
                        // Opened before the try, so a failure to connect to FTP escapes the
                        // callable instead of being counted in errorNum; once opened, the finally
                        // block closes it.
                        FtpFileUtils ftpFileUtils = ftpFileIgniteUtil.getFtpClient(fileSet.getFileSourceMap(), clientMap, "LinuxToFTP");
                        try {
                            //获取缓存中的文件列表值
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            List listJson = new ArrayList();
                            for (String cacheKey : inValCacheKeyPackage) {
                                // A key absent from the cache gives null, and the next dereference
                                // throws into the outer catch, which skips the rest of the group.
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                //源linux 文件
                                jschSession = linuxRemoteFileIgniteUtil.getSSHSession(fileDataPackage.getDataSourceMap(), clientMap, "LinuxToFTP");
                                // the channel of the previous key is closed before the next one is opened
                                if (sftp != null) {
                                    sftp.disconnect();
                                }
                                // Each key gets its session from its own dataSourceMap, so keys in
                                // one group may point at different sources.
                                sftp = SSH2Utils.getInstance().getFtpConnect(jschSession);
                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {
                                            String sourceFilePath = ftpFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                            String targetDir = fileSet.getFilePath() + "/" + sourceFilePath + "/";
                                            // Backslashes become slashes, then two passes of
                                            // replacing "//" collapse runs of up to four slashes:
                                            // "/data/" + "/" + "/a/b" + "/" gives "/data///a/b/",
                                            // then "/data//a/b/", then "/data/a/b/".
                                            targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");
                                            //增加读取条数
                                            readNum++;
                                            //上传到FTP 服务器上
                                            linuxRemoteFileIgniteUtil.writeFileToFTP(sftp, ftpFileUtils, fileInfo, targetDir);
                                            //写入逻辑成功
                                            ++outputNum;
                                            // Reached only when the upload did not throw; both
                                            // timestamps are the current time.
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode(), workFlowParameter.getPluginName(), fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                        } catch (Exception e) {
                                            // A failed file is counted and logged, and the loop
                                            // continues with the next file of the same key.
                                            ++errorNum;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Runs even when nothing was uploaded, so an empty record list is
                            // still packaged and stored.
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            // The name depends only on the run id, e.g. run "R1" gives
                            // "R1_dg_file_increment", so every task of the run sets the same value
                            // on the shared parameter before putCacheValue receives it.
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
                        } catch (Exception e) {
                            // Covers failures outside the per-file loop, such as reading the
                            // cache, opening SSH or storing the result; one error is added and
                            // earlier counts are kept.
                            ++errorNum;
                            status = "0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            // Closing errors are only logged; they do not change status or the
                            // counters.
                            try {
                                if (ftpFileUtils != null)
                                    ftpFileUtils.closeConnect();
                                if (sftp != null) {
                                    sftp.disconnect();
                                    SSH2Utils.getInstance().colseJSchSession(jschSession);
                                }
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }
                        // Built after cleanup from the counters gathered in the try and its
                        // catches.
                        logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                        return logMap;
                    };
                    igniteUploadTask.add(task);
                }
            }
        }

        return igniteUploadTask;
    }
}
