/*
 * Turns each batch of cached Windows-remote file listings into an Ignite task that copies those
 * files over SFTP to a Linux host. actionCall hands the workflow parameter to the inherited
 * runTask. generateTask reads the host credentials and target root from the pluginPara JSON, has
 * BaseIgniteUtil split each input cache's keys into batches, and adds one serializable callable
 * per batch. Each callable opens one SSH session for its whole batch and walks every
 * FileDataPackage and FileInfo in it, writing each file under the target root. It collects one
 * record per copied file, stores them as a DBDataPackage in a cache named after the run, and
 * returns a count map from setLogMapOne.
 */
package com.weltedex.plugin.winremotefile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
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
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 将 Windows 文件上传到 Linux 远程
 */
public class WinremoteToLinuxIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinremoteToLinuxIgnite.class);

    /**
     * Delegates to the inherited runTask and returns the same parameter object it was given.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Only builds the callables and does not run them; the compute argument is not used. The
     * result is empty when no input key yields a non-empty batch list.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        // pluginPara must be present in the request map; its toString() is parsed as JSON into a
        // FileSet, which supplies the SSH credentials below and the target root used for every
        // file.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        String username = fileSourceMap.get("userName");
        String password = fileSourceMap.get("password");
        String ip = fileSourceMap.get("ip");
        // port stays a string here and is parsed inside each task, so a non-numeric port makes
        // each task fail at run time through its outer catch instead of failing task generation.
        String port = fileSourceMap.get("port");
        WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        /**
         * 输入数据key
         */
        for (String inKey : workFlowParameter.getInValueList()) {
            // Each input key names a request-map entry that must itself be a Map; its
            // PluginCacheName is the Ignite cache holding the FileDataPackages. If that entry
            // lacks the key, String.valueOf yields the literal "null" as the cache name.
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            /**
             * 根据最大批次，分成 N 个task
             */
            List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                /**
                 * 后端计算，写入数据到目标
                 */
                for (List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The intersection cast makes the lambda serializable so Ignite can ship it to
                    // a compute node, together with everything it captures: ignite, fileSet, the
                    // credentials, both util objects, workFlowParameter and this batch of keys.
                    igniteUploadTask.add((IgniteCallable & Serializable) () -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        Session jschSession = null;
                        ChannelSftp sftp = null;
                        // The same clientMap is passed to getWinRemoteClient for every package in
                        // this batch.
                        Map clientMap = new HashMap<>();
                        // "1" means no exception was caught; any caught exception sets it to "0"
                        // for the whole task.
                        String status = "1";
                        WinRemoteFileUtils inWinRemoteFileUtils = null;
                        try {
                            /**
                             * 执行计算任务
                             */
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            /**
                             * 连接目标 Linux 服务器
                             */
                            jschSession = SSH2Utils.getInstance().getJSchSession(ip, Integer.parseInt(port), username, password);
                            sftp = SSH2Utils.getInstance().getFtpConnect(jschSession);
                            // Records accumulate across all packages of the batch and are written
                            // to the result cache once, after the loop. An exception outside the
                            // per-file try skips the remaining packages and that write.
                            List<String> listJson = new ArrayList<String>();
                            for (Object cacheKey : inValCacheKeyPackage) {
                                /**
                                 * 列表为一个FileDataPackage
                                 */
                                FileDataPackage fileDataPackage = cache.get(String.valueOf(cacheKey));
                                inWinRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileDataPackage.getDataSourceMap(), clientMap, "win");
                                /**
                                 * 源文件目录
                                 */
                                String sourceDir = fileDataPackage.getFileDir();
                                /**
                                 * 获取文件
                                 */
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                /**
                                 * 遍历文件写入到目标
                                 */
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        // This inner try isolates one file: a failed write adds to
                                        // errorNum and sets status to "0", but the loop goes on
                                        // with the next file.
                                        try {
                                            /**
                                             * 跳过自动生成的缩略图文件
                                             */
                                            if (!"Thumbs.db".equals(fileInfo.getFileName())) {

                                                String sourceFilePath = winRemoteFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                                String targetDir = fileSet.getFilePath() + "/" + sourceFilePath + "/";
                                                /**
                                                 * 统一为/并去掉重复的/
                                                 */
                                                targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");
                                                // readNum counts a file before its write and
                                                // outputNum after it, so a failed write shows as
                                                // read but not output; skipped Thumbs.db files count
                                                // in neither.
                                                readNum++;
                                                winRemoteFileIgniteUtil.writeFileToLinuxRemote(inWinRemoteFileUtils, sftp, fileInfo, targetDir);
                                                // This runs only after writeFileToLinuxRemote
                                                // returned without throwing, so a record exists only
                                                // for a file that was written; both timestamps are
                                                // taken at that point.
                                                FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode(), workFlowParameter.getPluginName(), fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                                outputNum++;
                                            }

                                        } catch (Exception e) {
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            // Example: run id R1 gives the cache name R1_dg_file_increment. It is
                            // set on the parameter object just before that object is passed to
                            // putCacheValue with the records.
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
                        } catch (Exception e) {
                            errorNum++;
                            status = "0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            /**
                             * 关闭连接
                             */
                            try {
                                // sftp is still null if the session or channel could not be
                                // opened; the channel is disconnected before the session is
                                // closed.
                                if (sftp != null) {
                                    sftp.disconnect();
                                }
                                SSH2Utils.getInstance().colseJSchSession(jschSession);
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                            // logMap is built in finally, so a count map is returned even when the
                            // task failed; caught exceptions are logged and not rethrown.
                            logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                        }
                        return logMap;
                    });
                }
            }
        }

        return igniteUploadTask;
    }
}
