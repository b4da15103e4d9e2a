/*
 * Builds Ignite compute tasks that copy files listed in cached FileDataPackage entries to a
 * Windows share over SMB. generateTask reads the share's address, login and target path from the
 * pluginPara JSON, then for each input variable has BaseIgniteUtil split that variable's cache
 * keys into groups and makes one callable per group. Each callable opens its own
 * WinRemoteFileUtils and writes every file under the share, keeping the file's folder relative to
 * the package's source directory. It records a row per written file and stores those rows in a
 * cache named after the run id. The counters gathered on the way become the task's log map.
 */
package com.weltedex.plugin.localfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.LocalFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class LocalToWinRemoteIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LocalToWinRemoteIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        // A missing pluginPara entry throws on toString before any task is built.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        // The keys are read exactly as spelled, with "userName" having a capital N and "filepath"
        // all lower case.
        String ip = fileSourceMap.get("ip");
        String username = fileSourceMap.get("userName");
        String password = fileSourceMap.get("password");
        String filePath = fileSourceMap.get("filepath");
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            // The request map entry for each input variable holds the name of the Ignite cache
            // that stores its packages; a missing PluginCacheName becomes the text "null" instead
            // of failing.
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // Each inner list is one group of cache keys and becomes one callable; a null or empty
            // result builds no task for this variable.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The intersection cast makes the lambda serializable so Ignite can send it to
                    // the node that runs it, together with everything it captures.
                    igniteUploadTask.add((IgniteCallable & Serializable) () -> {
                        Map logMap = null;
                        // readNum counts attempted writes, outputNum counts successful ones and
                        // errorNum counts failures, while inputNum and rejectNum stay 0. For
                        // example, five files with one failed write give 5, 4 and 1, and status
                        // becomes "0".
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        String status = "1";
                        WinRemoteFileUtils winRemoteFileUtils = null;
                        LocalFileIgniteUtil localFileIgniteUtil = new LocalFileIgniteUtil(workFlowParameter);
                        try {
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            //获取远程win连接
                            winRemoteFileUtils = new WinRemoteFileUtils(ip, username, password, filePath);
                            int count = 0;
                            List<String> listJson = new ArrayList<>();
                            for (String cacheKey : inValCacheKeyPackage) {
                                // A key missing from the cache leaves fileDataPackage null and the
                                // next line throws. The outer catch then ends the whole group: no
                                // further files are written and no rows are stored.
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        //数据来源指定目录读取取文件
                                        try {
                                            // fileInfo's folder with the package's source
                                            // directory stripped, e.g. source "D:\data" and file
                                            // folder "D:\data\a\b" give "/a/b".
                                            String sourceFilePath = getFileDirStr(sourceDir, fileInfo.getFileDir());
                                            String targetDir = winRemoteFileUtils.getBaseSharePath() + "/" + fileSet.getFilePath() + "/" +sourceFilePath;

                                            targetDir = targetDir.replace("smb://", "")
                                                    .replace("\\", "/")
                                                    .replace("//", "/")
                                                    .replace("//", "/");
                                            targetDir = "smb://" + targetDir;
                                            // This is counted only after the target path is built,
                                            // so a file whose path fails to build counts as an
                                            // error without counting as read.
                                            readNum++;
                                            // Failures here are caught per file, so the rest of
                                            // the group still runs.
                                            localFileIgniteUtil.writeFileToWinRemote(null, winRemoteFileUtils, fileInfo, targetDir);
                                            outputNum++;
                                            // A row is added only after a successful write; the
                                            // two timestamps come from separate Date calls.
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                                                    fileDataPackage.getNode(), workFlowParameter.getPluginName(),
                                                    fileInfo.getFilePath(), fileInfo.getFileName(), null, (new Date()).getTime(), (new Date()).getTime());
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
                            // All tasks of a run store their rows under the same name, the run id
                            // followed by "_dg_file_increment", which is set on the parameter just
                            // before putCacheValue receives it.
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
                        } catch (Exception e) {
                            // A failure outside the per-file catch adds one error, however many
                            // files were left.
                            errorNum++;
                            logger.error("插件名称：" + workFlowParameter.getPluginName() + " 执行失败！ ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.error("插件名称：" + workFlowParameter.getPluginName() + " 失败原因！ " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            status = "0";
                            e.printStackTrace();
                        } finally {
                            if (winRemoteFileUtils != null) {
                                winRemoteFileUtils = null;
                            }
                            // The log map is built in finally, so success and failure both return
                            // counts.
                            logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                        }
                        return logMap;
                    });
                }
            }
        }
        return igniteUploadTask;
    }

    /**
     * Expects fileDir to start with sourceDir; a shorter fileDir makes substring throw, which the
     * caller catches as that file's error.
     */
    private String getFileDirStr(String sourceDir, String fileDir) {
        return fileDir.substring(sourceDir.length(), fileDir.length()).replace("\\", "/").replace("//", "/");
    }
}
