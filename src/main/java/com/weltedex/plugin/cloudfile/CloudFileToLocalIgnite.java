/*
 * Copies files listed in Ignite cache entries from a cloud file store to the local file system, as
 * a set of Ignite compute tasks. generateTask parses the plugin settings, splits each input's
 * cache keys into packages and builds one callable per package. Each callable handles its packages
 * in turn: it opens a cloud client from that package's data source settings, writes every listed
 * file under the configured target path, stores that package's record list of copied files in a
 * per-run cache and closes the client. The callable returns a count map totalled over its
 * packages.
 */
package com.weltedex.plugin.cloudfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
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
 * 云文件 to 本地 分布式
 */
public class CloudFileToLocalIgnite extends BaseCall {
    /**
     * Shared by every instance; each log call also passes the workflow code, run id and system
     * name.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CloudFileToLocalIgnite.class);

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
        // Gets one callable per cache-key package and is returned empty when no input yields
        // packages.
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<IgniteCallable<Map>>();
        //获取插件的设置参数
        FileSet fileSet = JSON.parseObject( workFlowParameter.getRequestMap().get("pluginPara").toString(),  FileSet.class);

        // Created once here and shared by every callable this method builds.
        CloudFileIgniteUtil cloudFileIgniteUtil = new CloudFileIgniteUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            String  inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // Each inner list is one package of cache keys and becomes one callable.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue,fileSet);
            if(inValCacheKeyPackageList!=null)
                logger.info(workFlowParameter.getPluginName()+"  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 "
                        ,workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size()>0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    igniteUploadTask.add(() -> {
                        // Stays null when the package has no keys, so such a task returns null
                        // instead of a count map.
                        Map logMap = null;
                        // The counters run across all packages of the task; inputNum and rejectNum
                        // are never changed and are reported as 0.
                        int readNum = 0, inputNum = 0, outputNum = 0, errorNum = 0, rejectNum = 0;
                        String status = "1";
                        IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                        for (String cacheKey : inValCacheKeyPackage) {
                            FileDataPackage fileDataPackage = cache.get(cacheKey);
                            // This line and the next run outside the try, so a missing cache entry
                            // (null package) or a failing client lookup throws out of the callable
                            // instead of being counted.
                            Map<String, String> inFileSourceMap = fileDataPackage.getDataSourceMap();
                            // A new client per package, taken from that package's own settings;
                            // the finally below closes it once the package is done.
                            ICloudFsClient cloudFsClient = (ICloudFsClient) DataSourceTool.init().getDataSource(inFileSourceMap);
                            try {
                                //通过数据源设置，获取云文件客户端
                                if (cloudFsClient == null) {
                                    cloudFsClient = (ICloudFsClient) DataSourceTool.init().getDataSource(inFileSourceMap);
                                }
                                String sourceDir = fileDataPackage.getFileDir();//数据源路径
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                // Holds records for this package only; they are stored only when
                                // the package lists at least one file.
                                List<String> listJson = new ArrayList<>();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {
                                            String sourceFilePath =getFileDirStr(sourceDir,fileInfo.getFileDir());
                                            String targetDir=fileSet.getFilePath() + "/" + sourceFilePath + "/";
                                            // One pass turns each "//" pair into "/"; e.g. target
                                            // path "/out", sourceDir "/data/in" and file dir
                                            // "/data/in/a" give "/out//a/" and then "/out/a/".
                                            targetDir = targetDir.replace("\\", "/").replace("//", "/");
                                            //读取文件
                                            readNum++;
                                            // readNum is raised before this call and outputNum
                                            // after it, so a failing file counts in readNum and
                                            // errorNum only; e.g. 4 files with 1 failure give read
                                            // 4, output 3, error 1.
                                            cloudFileIgniteUtil.writeFileToLocal(cloudFsClient,null,fileInfo,targetDir);
                                            outputNum++;
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode(),
                                                    workFlowParameter.getPluginName(),fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                        } catch (Exception e) {
                                            // A per-file failure is logged and counted, and the
                                            // loop moves on to the next file of the package.
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                    // Reached for any package with a non-empty file list, so a
                                    // package whose files all failed still stores an empty record
                                    // list.
                                    DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                                    String cacheName=workFlowParameter.getWfRunId()+ "_dg_file_increment";
                                    // Set on the shared workFlowParameter before putCacheValue is
                                    // called with it; the name depends only on the run id, so all
                                    // packages of this run use the same name.
                                    workFlowParameter.setPluginCacheName(cacheName);//cacheName设置为当前缓存key
                                    baseIgniteUtil.putCacheValue(ignite, workFlowParameter,dbDataPackage);
                                }
                            }catch (Exception e){
                                // Counts one error for the package on top of any per-file errors
                                // already counted for it.
                                errorNum++;
                                status = "0";
                                logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }finally {
                                try {
                                    // Closing happens once per package; a close failure is only
                                    // logged and does not change status.
                                    if (cloudFsClient != null)
                                        cloudFsClient.close();
                                    logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                } catch (Exception e) {
                                    logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                    logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                    e.printStackTrace();
                                }
                                // Rebuilt after every package from the running totals, so the map
                                // returned comes from the last package and covers all of them.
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


    /***
     *  通过文件路径截取子文件夹名称
     * @param sourceDir
     * @param fileDir
     * @return
     */
    private String getFileDirStr(String sourceDir,String fileDir){
        // Drops the first sourceDir.length() characters of fileDir and turns backslashes into
        // slashes, e.g. "/data/in" and "/data/in\b" give "/b". An equal-length fileDir gives "",
        // so the target becomes "/out//" and then "/out/". A shorter fileDir makes substring throw
        // StringIndexOutOfBoundsException.
        return fileDir.substring(sourceDir.length(),fileDir.length()).replace("\\","/").replace("//","/");
    }

}
