/*
 * Copies files listed in Ignite cache entries from a cloud file store to a remote Linux host over
 * SFTP, as a set of Ignite compute tasks. generateTask reads the plugin settings and, for each
 * input key, splits that input's cache keys into packages, building one callable per package. Each
 * callable opens one SSH session from the target data source settings and one cloud client from
 * its first package's source settings. It writes every listed file under the configured target
 * path, stores one record list of copied files in a per-run cache and returns a count map.
 */
package com.weltedex.plugin.cloudfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.CloudFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 云文件 to Linux远程服务器 分布式
 */
public class CloudFileToLinuxRemoteIgnite extends BaseCall {
    /**
     * Shared by every instance; each log call also passes the workflow code, run id and system
     * name.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CloudFileToLinuxRemoteIgnite.class);

    /**
     * 执行任务数据迁移操作
     *
     * @param workFlowParameter
     * @throws Exception
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        // Delegates to the base class runner and returns the same parameter object it was given.
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * 按输入缓存分包生成分布式任务
     *
     * @param ignite
     * @param compute
     * @param workFlowParameter
     * @return
     * @throws Exception
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        // Gets one callable per cache-key package; when no input yields packages it is returned
        // empty.
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<IgniteCallable<Map>>();
        //获取插件的设置参数
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        // Connection settings for the SFTP target; every callable captures this same map and opens
        // its own session from it.
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();

        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            // The input entry is read as a map, and its PluginCacheName value names the Ignite
            // cache holding the FileDataPackage entries; String.valueOf turns a missing value into
            // the text "null".
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // Each inner list becomes one callable, so the outer list size is the number of tasks
            // planned for this input.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null)
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 "
                        , workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    igniteUploadTask.add(() -> {
                        Map logMap = null;
                        // inputNum and rejectNum are never changed here and are reported as 0.
                        int readNum = 0, inputNum = 0, outputNum = 0, errorNum = 0, rejectNum = 0;
                        Session jschSession = null;
                        ChannelSftp channelSftp = null;
                        ICloudFsClient cloudFsClient = null;
                        // Starts as "1" and becomes "0" on the first failure of any kind; nothing
                        // sets it back.
                        String status = "1";
                        // Created inside the callable, so each task works with its own instance.
                        CloudFileIgniteUtil cloudFileIgniteUtil = new CloudFileIgniteUtil(workFlowParameter);
                        try {
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            //通过数据源设置，获取session连接
                            jschSession = (Session) DataSourceTool.init().getDataSource(fileSourceMap);
                            if (jschSession != null) {
                                // A failure here or in the session lookup goes to the outer catch,
                                // which counts one error for the whole task.
                                channelSftp = SSH2Utils.getInstance().getFtpConnect(jschSession);
                                // Collects one record per copied file across all packages of this
                                // task; it is written to the cache once, after the loop.
                                List<String> listJson = new ArrayList<>();
                                for (String cacheKey : inValCacheKeyPackage) {
                                    FileDataPackage fileDataPackage = cache.get(cacheKey);
                                    // The client comes from the first package's data source
                                    // settings and is reused for the rest of the task. If the
                                    // cache has no entry for a key, fileDataPackage is null and
                                    // this line throws, ending the task through the outer catch.
                                    if (cloudFsClient == null) {
                                        cloudFsClient = (ICloudFsClient) DataSourceTool.init().getDataSource(fileDataPackage.getDataSourceMap());
                                    }
                                    String sourceDir = fileDataPackage.getFileDir();//数据源路径
                                    List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                    if (fileInfoList != null && fileInfoList.size() > 0) {
                                        for (FileInfo fileInfo : fileInfoList) {
                                            try {
                                                // Example: sourceDir "/data/in" and file dir
                                                // "/data/in\a\b" give "/a/b"; with target path
                                                // "/out" the next line builds "/out//a/b/", which
                                                // the replaces turn into "/out/a/b/".
                                                String sourceFilePath = getFileDirStr(sourceDir, fileInfo.getFileDir());
                                                String targetDir = fileSet.getFilePath() + "/" + sourceFilePath + "/";
                                                // One "//" pass turns "///" into "//", so a second
                                                // pass is applied; e.g. target path "/out/" and sub
                                                // path "/a" give "/out///a/", then "/out//a/", then
                                                // "/out/a/".
                                                targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");
                                                //读取文件
                                                readNum++;
                                                // readNum is raised before this call and outputNum
                                                // after it, so a failed write counts in readNum and
                                                // errorNum only; e.g. 5 files with 2 failures give
                                                // read 5, output 3, error 2.
                                                cloudFileIgniteUtil.writeFileToLinuxRemote(cloudFsClient, channelSftp, fileInfo, targetDir);
                                                outputNum++;
                                                FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode(), workFlowParameter.getPluginName(),
                                                        fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                            } catch (Exception e) {
                                                // A per-file failure is logged and counted, and the
                                                // loop goes on with the next file.
                                                errorNum++;
                                                status = "0";
                                                logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // Runs even when no file was copied, so an empty record list is
                                // still stored.
                                DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                                String cacheName=workFlowParameter.getWfRunId()+ "_dg_file_increment";
                                // Set on the shared workFlowParameter before putCacheValue is
                                // called with it; the name depends only on the run id, so every
                                // task of this run uses the same name.
                                workFlowParameter.setPluginCacheName(cacheName);//cacheName设置为当前缓存key
                                baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
                            } else {
                                // no session (the login failed): nothing is copied
                                errorNum++;
                                status = "0";
                            }
                        } catch (Exception e) {
                            errorNum++;
                            status = "0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            // The channel is closed before its session, then the cloud client; an
                            // exception from any close skips the ones after it and is only logged,
                            // leaving counters and status unchanged.
                            try {
                                if (channelSftp != null)
                                    channelSftp.disconnect();
                                if (jschSession != null)
                                    jschSession.disconnect();
                                if (cloudFsClient != null)
                                    cloudFsClient.close();
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                            // Built in finally, so a count map is returned even after the outer
                            // catch has run.
                            logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                            logger.info("任务执行完成：", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        }
                        return logMap;
                    });
                }
            }
        }
        return igniteUploadTask;
    }


    /***
     *  通过文件路径截取子文件夹名称
     * @param sourceDir
     * @param fileDir
     * @return
     */
    private String getFileDirStr(String sourceDir, String fileDir) {
        // Drops the first sourceDir.length() characters of fileDir and normalizes separators, e.g.
        // "/data/in" and "/data/in\x\y" give "/x/y"; a fileDir shorter than sourceDir makes
        // substring throw StringIndexOutOfBoundsException.
        return fileDir.substring(sourceDir.length(), fileDir.length()).replace("\\", "/").replace("//", "/");
    }

}
