/*
 * Copies the files listed in Ignite cache entries from their source FTP servers to one target FTP
 * server, using a set of Ignite callables. generateTask parses the FileSet from the request's
 * pluginPara JSON. For each input key it gets that key's cache name and the groups of cache keys
 * for it, and adds one callable per group. Each callable opens a target client from the FileSet's
 * source map and copies every listed file under the FileSet's path. It then stores a record of the
 * copied files through BaseIgniteUtil, closes its clients and returns the counts built by
 * setLogMapOne.
 */
package com.weltedex.plugin.ftpfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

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

public class FtpToFtpIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FtpToFtpIgnite.class);

    /**
     * Hands the parameter to the inherited runTask and returns the same instance it received.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Only builds the callables and runs none of them: one per key group of every input key, in
     * input-key order. An input key whose group list is null or empty adds nothing, so the result
     * can be empty. fileSet and the two utility objects created here are captured and shared by
     * every callable built in this call.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute,WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),FileSet.class);
        FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

        for (String inKey : workFlowParameter.getInValueList()) {
            // The cache name is the PluginCacheName entry of the map stored under the input key.
            // If that entry is missing, String.valueOf turns it into the text "null", which is
            // then used as the cache name.
            String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite,inKeyValue,fileSet);//获取缓存数据
            if(inValCacheKeyPackageList!=null)
                logger.info(workFlowParameter.getPluginName()+"  "+"计划分为"+inValCacheKeyPackageList.size()+" "+"个任务执行 ",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // Counters and clients are locals of the lambda, so each task counts and
                    // connects on its own. inputNum and rejectNum are reported as 0.
                    igniteUploadTask.add(() -> {
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        Map logMap = null;
                        Map<String, Object> clientMap = new HashMap<>();
                        FtpFileUtils outFtpFileUtils = null;
                        FtpFileUtils inFtpFileUtils = null;
                        // Stays "1" only if no file copy and no setup step throws. Any caught
                        // exception sets it to "0".
                        String status = "1";
                        try {
                            // getOrCreateCache makes an empty cache when none has this name.
                            // cache.get then returns null and getDataSourceMap throws, which the
                            // outer catch counts as one error, ending the remaining keys.
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);

                            Map<String, String> outFtpMap = fileSet.getFileSourceMap();//获取目标ftp信息
                            // One target client per task, opened before any key is read. If it
                            // fails, nothing is copied.
                            outFtpFileUtils = ftpFileIgniteUtil.getFtpClient(outFtpMap, clientMap, "out");

                            List<String> listJson = new ArrayList<>();
                            for (String cacheKey : inValCacheKeyPackage) {
                                FileDataPackage fileDataPackage = cache.get(cacheKey);//获取缓存中的数据
                                Map<String, String> inFtpMap = fileDataPackage.getDataSourceMap();
                                // The source client is reassigned per cache key; every client
                                // kept in clientMap is closed in the finally block.
                                inFtpFileUtils = ftpFileIgniteUtil.getFtpClient(inFtpMap, clientMap, "in");
                                String sourceDir = fileDataPackage.getFileDir();//获取源文件根目录
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {
                                            String sourceFilePath = ftpFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                            String targetDir = fileSet.getFilePath()+ "/" +sourceFilePath + "/";
                                            // Example: path "/out" and relative dir "/a" give
                                            // "/out//a/", which becomes "/out/a/". The second
                                            // replace handles what is left of a triple slash:
                                            // "///" becomes "//", then "/".
                                            targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");
                                            // readNum rises before the copy and outputNum after
                                            // it. With 3 files of which 1 fails, the task reports
                                            // read 3, output 2, error 1 and status "0".
                                            readNum++;
                                            ftpFileIgniteUtil.writeFileToFTP(inFtpFileUtils, outFtpFileUtils, fileInfo, targetDir);
                                            outputNum++;
                                            // Only files whose copy returned get a record, and
                                            // both time arguments are taken after the copy.
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                                                    fileDataPackage.getNode(), workFlowParameter.getPluginName(),
                                                    fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                        } catch (Exception e) {
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Runs even when every file failed, then with an empty record list. It
                            // is skipped only when the outer catch fires.
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            // Set on the shared parameter object right before putCacheValue
                            // receives it. Every task sets the same value, e.g. run id R gives
                            // "R_dg_file_increment".
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);//缓存日志

                        } catch (Exception e) {
                            errorNum++;
                            status = "0";
                            logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            // A close failure is only logged, and status and counts stay as they
                            // were.
                            try {
                                if (outFtpFileUtils != null) {
                                    outFtpFileUtils.closeConnect();
                                }
                                // every FTP client of the task: its packages may come from several sources
                                for (Object client : clientMap.values()) {
                                    ((FtpFileUtils) client).closeConnect();
                                }
                                logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }

                        // Built after finally, so counts come back even when setup or closing
                        // failed.
                        logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                        return logMap;
                    });
                }
            }
        }
        return igniteUploadTask;
    }
}
