/*
 * Builds Ignite compute tasks that upload local files to an FTP server, keeping each file's
 * directory relative to its read directory under a configured target path. generateTask parses the
 * plugin settings into a FileSet, creates one FTPFileIgniteUtil that all tasks share, and asks
 * BaseIgniteUtil to split each input cache's keys into packages. Each package becomes one
 * serializable callable that opens its own FTP connection, uploads every listed file and records
 * an increment entry per successful upload. It then publishes those entries to a cache named from
 * the run id and returns per-task counts and a status as the log map from setLogMapOne.
 */
package com.weltedex.plugin.localfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.plugin.utils.file.LocalFileIgniteUtil;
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

public class LocalToFTPIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LocalToFTPIgnite.class);


    /**
     * Hands the parameter to the inherited runTask and returns the same object afterwards, so any
     * changes made during the run are visible to the caller.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Returns one callable per key package across all input caches; an input whose package list is
     * null or empty adds no tasks, so the result may be empty.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {

        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();

        // The plugin settings arrive as JSON under "pluginPara" and are parsed with fastjson; if
        // that entry is absent, toString on null throws before any task is built.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);

        // Created once here and captured by every callable, unlike LocalFileIgniteUtil, which each
        // task creates for itself.
        FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);

        //数据转换
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        //遍历输入值
        for (String inKey : workFlowParameter.getInValueList()) {
            //获取输入的缓存名
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // Each inner list is a group of cache keys that one task will process, so the outer
            // list's size is the number of tasks planned for this input.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  \u8ba1\u5212\u5206\u4e3a" + inValCacheKeyPackageList.size() + " \u4e2a\u4efb\u52a1\u6267\u884c ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                // Each package gets its own Serializable lambda so Ignite can send it to another
                // node along with the values it captures.
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    //任务生成
                    igniteUploadTask.add((IgniteCallable<Map> & Serializable) () -> {
                        //总读取条数 - 任务组 task
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        // A fresh map per task is passed to getFtpClient, so tasks do not share
                        // this map.
                        Map clientMap = new HashMap();

                        // Status starts as "1" and is set to "0" by any per-file or task-level
                        // failure, so one bad file marks the whole task as failed.
                        String status = "1";
                        //日志信息
                        Map logMap = null;
                        // The FTP client is obtained before the try block, so a failure here
                        // leaves the task without building a log map; a client that is obtained is
                        // closed in the finally block.
                        FtpFileUtils ftpFileUtils = ftpFileIgniteUtil.getFtpClient(fileSet.getFileSourceMap(), clientMap, "LocalToFTP");
                        LocalFileIgniteUtil localFileIgniteUtil = new LocalFileIgniteUtil(workFlowParameter);
                        try {
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            List<String> listJson = new ArrayList<>();
                            //缓存Cache 中信息
                            for (String cacheKey : inValCacheKeyPackage) {
                                // A key with no entry yields null and the next line throws; the
                                // outer catch then counts one error and skips publishing
                                // increments for this whole task.
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                String sourceDir = fileDataPackage.getFileDir();

                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {

                                    for (FileInfo fileInfo : fileInfoList) {
                                        // 保持原有目录结构：目标目录 + 去除读取目录后的相对路径
                                        try {
                                            //获取相对目录结构
                                            String sourceFilePath = ftpFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                            // The path ends with "/" and is collapsed by two "//"
                                            // passes. Example: "/out" plus "/" plus "/a/b" plus
                                            // "/" gives "/out//a/b/", which becomes "/out/a/b/".
                                            String targetDir = fileSet.getFilePath() + "/" + sourceFilePath + "/";
                                            targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");

                                            // readNum is counted before the upload and outputNum
                                            // after it, so a failed file appears in readNum and
                                            // errorNum but not in outputNum.
                                            readNum++;
                                            localFileIgniteUtil.writeFileToFTP(null, ftpFileUtils, fileInfo, targetDir);
                                            // Only after a successful write does the code reach
                                            // outputNum and the increment entry, because an
                                            // exception skips the rest of this try block.
                                            outputNum++;
                                            //文件增量写入
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(),
                                                    workFlowParameter.getWfRunId(),
                                                    fileDataPackage.getNode(),
                                                    workFlowParameter.getPluginName(),
                                                    fileInfo.getFilePath(),
                                                    fileInfo.getFileName(),
                                                    null,
                                                    new Date().getTime(),
                                                    new Date().getTime());

                                        } catch (Exception e) {
                                            // A per-file failure is logged and counted, but the
                                            // loop moves on to the next file instead of ending the
                                            // task.
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }

                            //转换文件增量，export 转换为 DB增量
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            //发布文件增量写入
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            // The fixed increment cache name is set on the shared parameter object
                            // just before putCacheValue, which receives that same object.
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
                        } catch (Exception e) {
                            // Reached when a cache entry is missing or when converting or
                            // publishing the increments fails; any counts gathered so far are
                            // still reported.
                            errorNum++;
                            logger.error(workFlowParameter.getPluginName() + " \u6267\u884c\u5931\u8d25\uff01 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.error(workFlowParameter.getPluginName() + " \u5931\u8d25\u539f\u56e0\uff01 " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            status = "0";
                            e.printStackTrace();
                        } finally {
                            try {
                                // The close is wrapped in its own try so a close failure is logged
                                // but does not stop the log map from being built.
                                if (ftpFileUtils != null) {
                                    ftpFileUtils.closeConnect();
                                }
                                logger.info("\u5173\u95ed\u5e93\u8fde\u63a5", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("\u5173\u95ed\u5e93\u8fde\u63a5", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("\u51fa\u9519\u539f\u56e0\uff1a" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                            // Built in finally so the task returns its five counts and status
                            // whether it succeeded or failed inside the try.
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
