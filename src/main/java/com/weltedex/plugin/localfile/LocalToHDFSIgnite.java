/*
 * Turns the file packages held in Ignite caches into Ignite compute tasks that copy local files
 * into HDFS. generateTask reads a FileSet from the "pluginPara" request entry and takes the host
 * and port from its file source map. For each input key it asks BaseIgniteUtil to split that
 * cache's keys into packages, and each package becomes one serializable callable. A callable opens
 * its own HDFS file system and writes every file of its packages under the configured path. It
 * then stores one JSON record per written file as a DBDataPackage for the next node and returns a
 * counts map built by setLogMapOne.
 */
package com.weltedex.plugin.localfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.hdfs.HDFSUtils;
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

import org.apache.hadoop.fs.FileSystem;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * Builds one upload task per key package from the input caches and writes every listed file to
 * HDFS (hdfs://ip:port of the target map) under the configured target path.
 */
public class LocalToHDFSIgnite  extends BaseCall {

    /**
     * Shared by all task closures; every info and error call also passes the workflow code, run id
     * and using system.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LocalToHDFSIgnite.class);

    /**
     * Hands the parameter to BaseCall.runTask and returns the same object once runTask returns.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Only builds the tasks and does not run them. A missing "pluginPara" entry, or a missing map
     * for an input key, throws here before any task exists. A key whose package list is null or
     * empty adds no task, so the result can be empty.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        //用于返回的task集合
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList();
        //获取配置文件
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        //获取文件源配置
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        //用户名
        String username = fileSourceMap.get("userName");
        //密码
        String password = fileSourceMap.get("password");
        //ip
        String ip = fileSourceMap.get("ip");
        //端口
        String port = fileSourceMap.get("port");

        // One instance serves every task built in this call, and each closure captures it.
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

        //遍历输入参数
        for (String inKey : workFlowParameter.getInValueList()) {
            // String.valueOf turns a missing PluginCacheName into the text "null", which is then
            // used as a cache name.
            String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));

            // Each inner list holds the cache keys of one task; BaseIgniteUtil decides the split
            // from fileSet.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite,inKeyValue,fileSet);
            if(inValCacheKeyPackageList != null){
                logger.info(workFlowParameter.getPluginName() + "  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 ",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }
            //生成task
            if( inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0){
                for(List<String> inValCacheKeyPackage : inValCacheKeyPackageList){
                    // The intersection cast makes the lambda Serializable so Ignite can send it to
                    // another node.
                    igniteUploadTask.add((IgniteCallable<Map> & Serializable) () -> {
                        Map logMap = null;
                        int readNum = 0, outputNum = 0, errorNum = 0;
                        String status = "1";
                        FileSystem fileSystem = null;
                        // Each task builds its own LocalFileIgniteUtil and HDFS connection, so no
                        // connection is shared between tasks.
                        LocalFileIgniteUtil localFileIgniteUtil = new LocalFileIgniteUtil(workFlowParameter);
                        try {
                            // getOrCreateCache returns an empty cache for an unknown name;
                            // cache.get then returns null and the next getFileDir call throws into
                            // the catch.
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            // Integer.parseInt throws on a null or non-numeric port, so the task
                            // fails with status "0" while generateTask itself still succeeds.
                            fileSystem = HDFSUtils.getInstance().getFileSystem(ip, Integer.parseInt(port));
                            List<String> listJson = new ArrayList<String>();
                            for(String cacheKey : inValCacheKeyPackage){
                                //按缓存key获取文件包
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if(fileInfoList != null && fileInfoList.size() > 0){
                                    for(FileInfo fileInfo : fileInfoList ){
                                        //处理路径问题
                                        //源文件路径去掉源目录前缀
                                        String sourceFilePath = localFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                        // Joined with "/": filePath "/out" plus "x" gives
                                        // "/out/x", "/x" gives "/out//x".
                                        String targetDir = fileSet.getFilePath() + "/" + sourceFilePath;

                                        // readNum rises before the write and outputNum after it.
                                        // With three files where the second write throws, the
                                        // result is read 2, output 1, error 1, and the third file
                                        // is never tried.
                                        readNum++;
                                        localFileIgniteUtil.writeFileToHDFS(null, fileSystem,fileInfo, targetDir);
                                        outputNum++;

                                        // Records one entry per written file; the two timestamps
                                        // come from separate Date calls.
                                        FileFilterUtil.putList(listJson,workFlowParameter.getWfCode(),
                                                workFlowParameter.getWfRunId(),fileDataPackage.getNode(),workFlowParameter.getPluginName(),
                                                fileInfo.getFilePath(),fileInfo.getFileName(),null,new Date().getTime(),new Date().getTime());

                                    }
                                }
                            }
                            //设置下一结点使用的dbCacheName
                            DBDataPackage dbDataPackage  = FileFilterUtil.getDBDataPackage(listJson);
                            // Every task of a run uses this same name, and setPluginCacheName
                            // changes the parameter object that all closures share.
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            // Reached only when every file in every package was written, so a
                            // failed package stores nothing.
                            baseIgniteUtil.putCacheValue(ignite,workFlowParameter,dbDataPackage);
                        }catch (Exception e){
                            // There is a single catch around the whole package, so errorNum is at
                            // most 1.
                            errorNum++;
                            status = "0";
                            logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        }  finally {
                            try {
                                // Runs even when getFileSystem threw, in which case fileSystem is
                                // still null. A failure while closing is only logged and leaves
                                // status unchanged.
                                HDFSUtils.getInstance().closeFileSystem(fileSystem);
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }
                        // inputNum and rejectNum stay 0; a failed file ends the package and counts
                        // as one error.
                        logMap = setLogMapOne(readNum, 0, outputNum, errorNum, 0, status);
                        // logMap is assigned after the finally, so an error thrown from
                        // setLogMapOne would leave the task without a result.
                        return  logMap;
                    });
                }
            }
        }
        //返回任务集合
        return igniteUploadTask;
    }
}
