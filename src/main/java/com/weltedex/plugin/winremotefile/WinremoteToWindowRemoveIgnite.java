/*
 * Copies files listed in cached FileDataPackage entries to an SMB target share, one Ignite
 * callable per batch of cache keys. generateTask reads the FileSet from the request, finds each
 * input's upstream cache and lets BaseIgniteUtil batch its keys. Inside a task each package is
 * opened with its own input client, each file except Thumbs.db is written under the target share,
 * and a record per written file is collected. The records are stored in one DBDataPackage at the
 * end, and counters plus a status string are returned as the task's result map.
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

public class WinremoteToWindowRemoveIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinremoteToWindowRemoveIgnite.class);
    /**
     * Delegates the whole run to BaseCall.runTask and returns the same parameter object.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Only builds the tasks; nothing is copied here. An input whose batch list is null or empty
     * adds no task, so the returned collection can be empty.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception{
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        String ip = fileSourceMap.get("ip");
        WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for(String inKey : workFlowParameter.getInValueList()){
            // Each input's request map entry carries PluginCacheName, the Ignite cache holding the
            // upstream packages; the same name is reopened inside each task.
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            // The plan size is logged for any non-null list, even an empty one, but tasks are only
            // created for a non-empty list.
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    igniteUploadTask.add((IgniteCallable<Map> & Serializable) () -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        Map clientMap = new HashMap<>();
                        // Status starts as "1" and turns "0" once any file or the task as a whole
                        // fails; it is never set back.
                        String status = "1";
                        WinRemoteFileUtils outWinRemoteFileUtils = null;
                        WinRemoteFileUtils inWinRemoteFileUtils = null;
                        try {
                            // Packages are read by key only, so each batch key must exist in this
                            // cache as a FileDataPackage.
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            // One output client per task, built from the target share settings in
                            // fileSet.
                            outWinRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileSet.getFileSourceMap(), clientMap, "out");

                            List<String> listJson = new ArrayList<String>();
                            //计划已经在对应 由主机处理完毕key
                            for (Object cacheKey : inValCacheKeyPackage) {
                                //处理数据包
                                FileDataPackage fileDataPackage = cache.get(String.valueOf(cacheKey));
                                inWinRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileDataPackage.getDataSourceMap(), clientMap, "in");

                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {
                                            // Files named Thumbs.db are skipped without touching
                                            // any counter or record.
                                            if ("Thumbs.db".equals(fileInfo.getFileName())) {

                                            } else {
                                                //源文件目录 + 处理完的文件目录 = 目标文件目录
                                                String sourceFilePath = winRemoteFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                                // The target keeps the source's relative layout:
                                                // base share path, then the configured sub path,
                                                // then the file's directory relative to the package
                                                // directory as returned by getFileDirStr.
                                                String targetDir = outWinRemoteFileUtils.getBaseSharePath() + "/" + fileSet.getFilePath() + "/" + sourceFilePath;
                                                targetDir = targetDir.replace("smb://", "").replace("\\", "/").replace("//", "/").replace("//", "/");
                                                targetDir = "smb://" + targetDir;
                                                //将文件数据写入输出目录
                                                readNum++;
                                                winRemoteFileIgniteUtil.writeFileToWinRemote(inWinRemoteFileUtils, outWinRemoteFileUtils, fileInfo, targetDir);
                                                // A record line with run ids, node, plugin name,
                                                // file path, file name and two current timestamps is
                                                // added only after writeFileToWinRemote returns
                                                // without throwing.
                                                FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode(), workFlowParameter.getPluginName(),
                                                        fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                                outputNum++;
                                            }
                                        } catch (Exception e) {
                                            // A per-file failure is counted and logged, and the
                                            // loop moves on to the next file.
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // All records of the batch go into one DBDataPackage, stored once
                            // after every package of the batch has been handled.
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            String cacheName = workFlowParameter.getWfRunId() + "_" + "dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
                        } catch (Exception e) {
                            // Failures outside the per-file try, such as reading the cache,
                            // building a client or storing the records, end the batch early;
                            // counts gathered so far are kept and errorNum rises by one.
                            errorNum++;
                            status = "0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inWinRemoteFileUtils != null) {
                                    inWinRemoteFileUtils = null;
                                }
                                if (outWinRemoteFileUtils != null) {
                                    outWinRemoteFileUtils = null;
                                }
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                            // The counters and status become the returned map inside finally, so a
                            // map is returned even after the outer catch ran.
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
