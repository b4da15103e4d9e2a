/*
 * Copies files from a cloud file store to a Windows SMB share as a set of Ignite callables, one
 * per group of cache keys. generateTask reads the FileSet from the "pluginPara" request entry and
 * asks BaseIgniteUtil to split each input cache's keys into groups. Each callable reads the
 * FileDataPackage entries for its keys, writes every listed file under the share's base path plus
 * the FileSet path, and records each copied file in a list. It then stores that list as a
 * DBDataPackage in the run's "_dg_file_increment" cache and returns its read, output and error
 * counts.
 */
package com.weltedex.plugin.cloudfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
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
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class CloudFileToWinRemoteIgnite extends  BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CloudFileToWinRemoteIgnite.class);

    /**
     * Hands the parameter to the inherited runTask and returns the same object, so any changes the
     * tasks make to it reach the caller.
     */
    @Override
    public   WorkFlowParameter  actionCall(WorkFlowParameter workFlowParameter) throws  Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Builds the callables without running them; an input key whose cache yields no key groups
     * (null or empty) adds no task, so the result can be empty.
     */
    @Override
    public  Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter)throws Exception  {

        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        // The FileSet supplies the SMB data source settings and the target subfolder, and is
        // shared by every callable built here.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            // Each input key names a request entry whose "PluginCacheName" value is the Ignite
            // cache holding the FileDataPackage objects to copy.
            Map inKeyInfo = (Map) workFlowParameter.getRequestMap().get(inKey);
            String inKeyValue  = String.valueOf(inKeyInfo.get("PluginCacheName"));
            // Each inner list becomes one callable, so the outer list's size is the task count
            // logged below.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if(inValCacheKeyPackageList != null){
                logger.info(workFlowParameter.getPluginName() + "  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            //上面拿出来的缓存Key列表
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {

                //执行任务的计划列表
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {

                    // The intersection cast with Serializable lets Ignite serialize the lambda;
                    // the captured variables travel with it.
                    IgniteCallable<Map> igniteCallable = (IgniteCallable<Map> & Serializable) () -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum =0;
                        String status = "1";

                        WinRemoteFileUtils winRemoteFileUtils = null;
                        ICloudFsClient cloudFsClient = null;
                        CloudFileIgniteUtil cloudFileIgniteUtil = new CloudFileIgniteUtil(workFlowParameter);
                        try {

                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            //构建远端smb
                            winRemoteFileUtils = (WinRemoteFileUtils)DataSourceTool.init().getDataSource(fileSourceMap);
                            // Collects one record per copied file; a file that fails is not added.
                            List<String> listJson = new ArrayList<>();
                            //获取这个任务需要执行的缓存列表
                            for (String cacheKey : inValCacheKeyPackage) {
                                //获得 inValCacheKeyPackage 这个计划需要执行的 任务列表
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                // The cloud client is opened once per callable from the first
                                // package's data source map and reused for every later key in the
                                // same group.
                                if(cloudFsClient == null){

                                    cloudFsClient = (ICloudFsClient)DataSourceTool.init().getDataSource(fileDataPackage.getDataSourceMap());
                                }
                                //源路径
                                String sourceDir = fileDataPackage.getFileDir();
                                //获取这个任务下的 文件列表
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if(fileInfoList != null && fileInfoList.size() > 0) {

                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {

                                            //目标路径
                                            String sourceFilePath = getFileDirStr(sourceDir , fileInfo.getFileDir());
                                            // The relative part of the file's folder is appended
                                            // under the share base path and the FileSet path.
                                            String targetDir = winRemoteFileUtils.getBaseSharePath() + "/" + fileSet.getFilePath() + "/" + sourceFilePath ;
                                            targetDir = targetDir.replace("smb://","").replace("\\","/").replace("//","/").replace("//","/");
                                            targetDir = "smb://" + targetDir;
                                            // readNum counts attempts before the write and
                                            // outputNum counts successes after it, so their
                                            // difference equals the per-file errors.
                                            readNum = readNum + 1;
                                            cloudFileIgniteUtil.writeFileToWinRemote(cloudFsClient , winRemoteFileUtils ,  fileInfo, targetDir);
                                            outputNum = outputNum + 1;

                                            // Both timestamps come from separate Date calls made
                                            // while the record is added.
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode()
                                                    , workFlowParameter.getPluginName(), fileInfo.getFilePath(),
                                                    fileInfo.getFileName(), null,  new Date().getTime(),  new Date().getTime());

                                        }catch (Exception e){
                                            // A failed file is counted and logged, and the loop
                                            // moves on to the next file.
                                            errorNum = errorNum + 1;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                            //根据该任务产生的增量文件，生成最新的增量包写入缓存
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            // Every callable of the run writes to this same run-scoped cache name,
                            // set on the shared parameter object that putCacheValue then reads.
                            String cacheName = workFlowParameter.getWfRunId()+"_dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite , workFlowParameter, dbDataPackage);
                        } catch (Exception e2) {
                            // A failure outside the per-file loop (cache access, data source
                            // setup) counts as a single error however many files were left.
                            errorNum = errorNum + 1;
                            status = "0";
                            logger.error(e2.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e2.printStackTrace();
                        }finally {
                            try {
                                // The SMB helper reference is only dropped here; the cloud client
                                // is the one that gets closed.
                                if(winRemoteFileUtils != null) {
                                    winRemoteFileUtils = null;
                                }
                                if (cloudFsClient != null) {
                                    cloudFsClient.close();
                                }

                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }

                            // Built in finally, so the counts are returned even after a failure;
                            // inputNum and rejectNum stay 0 in this task.
                            logMap =setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                        }
                        return logMap;
                    };
                    igniteUploadTask.add(igniteCallable);
                }
            }
        }
        return  igniteUploadTask;
    }

    /**
     * Drops the first sourceDir.length() characters of fileDir without checking that they match,
     * then turns backslashes into slashes; e.g. "/data" and "/data\sub" give "/sub". A fileDir
     * shorter than sourceDir throws StringIndexOutOfBoundsException.
     */
    private String getFileDirStr(String sourceDir , String fileDir){
        return  fileDir.substring(sourceDir.length(),fileDir.length()).replace("\\","/").replace("//","/");
    }

}
