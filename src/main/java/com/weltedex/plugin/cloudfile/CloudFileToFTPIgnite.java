/*
 * Builds Ignite callables that copy the files listed in upstream cache packages from a cloud file
 * system to an FTP server and record which files arrived. generateTask reads the FileSet settings,
 * then for each input key asks BaseIgniteUtil for the cache keys already split into packages, and
 * adds one callable per package. Each callable reads its FileDataPackage entries from the Ignite
 * cache and uploads every listed file through CloudFileIgniteUtil to a path under the configured
 * FTP root. It then stores the list of uploaded files as a DBDataPackage in a per-run increment
 * cache, closes its connections in finally and returns its counts with a status. actionCall passes
 * the parameter to the inherited runTask and returns it.
 */
package com.weltedex.plugin.cloudfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.CloudFileIgniteUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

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

public class CloudFileToFTPIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CloudFileToFTPIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {

        super.runTask(workFlowParameter);

        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception{
        Collection<IgniteCallable<Map>> igniteUploadTask =new ArrayList<>();
        FileSet fileSet  = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),FileSet.class);
        BaseIgniteUtil baseIgniteUtil =new BaseIgniteUtil(workFlowParameter);
        FTPFileIgniteUtil ftpFileIgniteUtil =new FTPFileIgniteUtil(workFlowParameter);
        // Each input key names a request-map entry whose PluginCacheName is the Ignite cache
        // holding the upstream file packages; tasks from all input keys go into one collection.
        for (String inKey : workFlowParameter.getInValueList()) {
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey))
                    .get("PluginCacheName"));
            //获取缓存数据
            List<List<String>>  inValCacheKeyPackageList =baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue,fileSet);
            // The plan is logged even when it holds zero packages, but tasks are only added for a
            // non-empty list.
            if(inValCacheKeyPackageList !=null){
                logger.info(workFlowParameter.getPluginName()+ "  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 " ,
                        workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            if(inValCacheKeyPackageList !=null && inValCacheKeyPackageList.size()>0){
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // One callable per package of cache keys; counters, clients and status are
                    // local to each run, so tasks do not share them.
                    igniteUploadTask.add((IgniteCallable<Map> & Serializable)() -> {
                        int readNum = 0;       //读取数
                        int inputNum =0;       //写入数
                        int outputNum =0;      //输出数
                        int errorNum =0;        //错误数
                        int rejectNum =0;       //拒绝数
                        Map logMap=null;           //返回值
                        Map clientMap =new HashMap();
                        FtpFileUtils ftpFileUtils =null;
                        ICloudFsClient cloudFsClient =null;
                        String status ="1";

                        CloudFileIgniteUtil cloudFileIgniteUtil =new CloudFileIgniteUtil(workFlowParameter);

                        try {
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);

                            // The FTP connection is opened once per task as the write side. If
                            // this or the cache lookup throws, the outer catch counts one error
                            // and no file of this package is tried.
                            ftpFileUtils =ftpFileIgniteUtil.getFtpClient(fileSet.getFileSourceMap(),clientMap,"out");

                            List<String> listJson =new ArrayList<>();

                            for (String cacheKey : inValCacheKeyPackage) {
                                FileDataPackage fileDataPackage = cache.get(cacheKey);


                                // The cloud client is built from the first package's data source
                                // map and reused for every later key in this task. A missing cache
                                // entry leaves fileDataPackage null and ends the task through the
                                // outer catch.
                                if(cloudFsClient ==null){
                                    cloudFsClient =  (ICloudFsClient) DataSourceTool.init().getDataSource(fileDataPackage.getDataSourceMap());
                                }

                                //获取文件夹路径
                                String sourceDir =fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if(fileInfoList !=null && fileInfoList.size()>0){
                                    for (FileInfo fileInfo : fileInfoList) {
                                        String sourceFilePath ="";
                                        // A failed file counts one error and sets status to 0, but
                                        // the loop goes on with the next file; only files that
                                        // uploaded are counted as output and added to listJson.
                                        try {
                                            sourceFilePath = ftpFileIgniteUtil.getFileDirStr(sourceDir,fileInfo.getFileDir());
                                            // The target is the FTP root plus the file's directory
                                            // relative to the package directory. Two "//" passes
                                            // are needed because one pass leaves a double slash
                                            // out of three: root "/out/" and relative "/a" give
                                            // "/out///a/", then "/out//a/", then "/out/a/".
                                            String targetDir =fileSet.getFilePath()+ "/" +sourceFilePath+"/";
                                            //当前文件路径
                                            targetDir =targetDir.replace("\\","/").replace("//","/").replace("//","/");
                                            //读取计数
                                            readNum++;
                                            //上传文件
                                            cloudFileIgniteUtil.writeFileToFTP(cloudFsClient,ftpFileUtils, fileInfo,targetDir);
                                            //输出计数
                                            outputNum++;
                                            //记录当前真实存在的文件
                                            FileFilterUtil.putList(listJson,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),
                                                    fileDataPackage.getNode(),workFlowParameter.getPluginName(),fileInfo.getFilePath(),fileInfo.getFileName(),
                                                    null,new Date().getTime(),new Date().getTime());

                                        }catch (Exception e){
                                            errorNum++;
                                            status="0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }

                                    }

                                }

                            }
                            //讲当前写入正确的数据写入到执行成功的数据
                            DBDataPackage dbDataPackage =FileFilterUtil.getDBDataPackage(listJson);
                            //将任务缓存到缓存
                            String cacheName =workFlowParameter.getWfRunId() + "_dg_file_increment";
                            //更新当前缓存名
                            workFlowParameter.setPluginCacheName(cacheName);
                            // The increment cache name, run id plus _dg_file_increment, is set on
                            // the parameter just before putCacheValue, which receives that same
                            // parameter and the package built from the uploaded files. This step
                            // is skipped when the outer try fails earlier.
                            baseIgniteUtil.putCacheValue(ignite,workFlowParameter ,dbDataPackage);

                        } catch (Exception e) {
                            errorNum++;
                            status="0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            // Closing failures are only logged; they change neither the counts nor
                            // the status already gathered.
                            try {
                                if(ftpFileUtils !=null){
                                    ftpFileUtils.closeConnect();
                                }
                                if(cloudFsClient !=null ){
                                   cloudFsClient.close();
                                }
                                logger.info("关闭库连接", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

                            } catch (Exception e) {
                                logger.error("关闭库连接",workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因："+e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }

                        // Built after cleanup, so the map carries every counted file even when
                        // closing failed; status stays 1 only if no file and no setup step threw.
                        logMap=setLogMapOne(readNum,inputNum,outputNum,errorNum,rejectNum,status);
                        return logMap;
                    });
                }

            }

        }

        return igniteUploadTask;

    }


    /**
     * Strips sourceDir from the front of fileDir by length alone, without checking that it is a
     * prefix, then turns backslashes into slashes. For example "/data" and "/data\x\y" give
     * "/x/y". A fileDir shorter than sourceDir makes substring throw.
     */
    private String  getFileDirStr(String sourceDir,String fileDir ){
        return fileDir.substring(sourceDir.length(),fileDir.length()).replace("\\","/").replace("//","/");
    }

}
