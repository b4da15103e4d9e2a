/*
 * Turns each batch of cached Windows-remote file listings into an Ignite task that copies the
 * files into a local directory tree. actionCall passes the workflow parameter to the inherited
 * runTask. generateTask reads the target root from the pluginPara JSON, has BaseIgniteUtil split
 * each input cache's keys into batches, and adds one serializable callable per batch. Unlike
 * WinremoteToLinuxIgnite, each callable handles its packages one at a time. Each package gets its
 * own try block, its own record list and its own write to the run's result cache, while the
 * counters and status run across the whole batch.
 */
package com.weltedex.plugin.winremotefile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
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
 * 将 Windows 远程文件写入到本地
 */
public class WinremoteToLocalIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinremoteToLocalIgnite.class);

    /**
     * Delegates to the inherited runTask and returns the parameter object it was given.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Builds the callables without running them; the compute argument is not used. An input key
     * whose batch list is null or empty adds no task.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        // pluginPara must exist in the request map; the FileSet parsed from it supplies only the
        // local target root here.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        /**
         * 输入数据key
         */
        for (String inKey : workFlowParameter.getInValueList()) {
            // The request-map entry for each input key must be a Map. Its PluginCacheName names
            // the cache holding the FileDataPackages, and a missing value becomes the string
            // "null".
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
                    // The intersection cast makes the lambda serializable for shipping to a
                    // compute node, along with every value it captures, including this batch of
                    // keys.
                    igniteUploadTask.add((IgniteCallable & Serializable) () -> {
                        // logMap is only set in the per-package finally, so it stays null, and is
                        // returned as null, when the batch holds no keys.
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        // One clientMap is shared by every getWinRemoteClient call in this batch.
                        Map clientMap = new HashMap<>();
                        String status = "1";
                        WinRemoteFileUtils inWinRemoteFileUtils = null;
                        /**
                         * 执行计算任务
                         */
                        IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                        for (Object cacheKey : inValCacheKeyPackage) {
                            /**
                             * 列表为一个FileDataPackage
                             */
                            FileDataPackage fileDataPackage = cache.get(String.valueOf(cacheKey));
                            // The try wraps one package: a failure here, such as a null package
                            // from cache.get, counts one error and moves on to the next key.
                            try {
                                inWinRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileDataPackage.getDataSourceMap(), clientMap, "in");
                                /**
                                 * 源文件目录
                                 */
                                String sourceDir = fileDataPackage.getFileDir();
                                // A fresh record list per package means each result write holds
                                // only that package's files.
                                List<String> listJson = new ArrayList<String>();
                                /**
                                 * 获取文件
                                 */
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                /**
                                 * 遍历文件写入到目标
                                 */
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        // This inner try isolates one file, so a failed copy
                                        // counts as an error without stopping the package.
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
                                                // readNum is counted before the write and outputNum
                                                // after it, so a failed write counts as read but not
                                                // output; Thumbs.db counts in neither.
                                                readNum++;
                                                // There is no SFTP channel in this class, so null is
                                                // passed in that argument.
                                                winRemoteFileIgniteUtil.writeFileToLocal(inWinRemoteFileUtils, null, fileInfo, targetDir);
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
                                // The result package is written once per source package, not once
                                // per task, with the records of that package only.
                                DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                                String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                                workFlowParameter.setPluginCacheName(cacheName);
                                // For run id R1 the result cache name is R1_dg_file_increment, set
                                // on the parameter object just before that object is passed to
                                // putCacheValue.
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
                                    // Only the local reference is cleared; the next package gets
                                    // its client again from getWinRemoteClient with the same
                                    // clientMap.
                                    if (inWinRemoteFileUtils != null) {
                                        inWinRemoteFileUtils = null;
                                    }
                                    logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                } catch (Exception e) {
                                    logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                    logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                    e.printStackTrace();
                                }
                                // Counters are not reset between packages, so each rebuilt logMap
                                // holds running totals. The one returned covers the whole batch up
                                // to the last package processed.
                                logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                            }
                        }
                        return logMap;
                    });
                }
            }
        }
        return igniteUploadTask;
    }
}
