/*
 * Copies files from remote Linux hosts to a cloud file store through Ignite tasks, one task per
 * package of cache keys. generateTask parses the FileSet and the store and Elasticsearch settings
 * on the calling side. For each input key it asks BaseIgniteUtil for package lists and adds one
 * serializable callable per package. Each callable reads FileDataPackage entries from the named
 * cache, opens SSH and SFTP per entry, and writes every listed file through
 * LinuxRemoteFileIgniteUtil. It records successful files as a DBDataPackage in a per-run cache and
 * closes its clients before returning counts through setLogMapOne.
 */
package com.weltedex.plugin.linuxfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.LinuxRemoteFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.FsClientFactory;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.tscloud.sdk.cloudfs.bigfile.BigFileConfig;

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

public class LinuxToCloudFileIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LinuxToCloudFileIgnite.class);

    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        // Parsed once here; the lambdas capture this FileSet and the strings below, so every task
        // of the run uses the same target path and store settings.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        Map<String,String> fileSourceMap = fileSet.getFileSourceMap();
        String fsHost = fileSourceMap.get("file_es_ip");
        String fsPort = fileSourceMap.get("port");
        String esHost = fileSourceMap.get("file_es_ip");
        String esport = fileSourceMap.get("file_es_port");
        String esCluster = fileSourceMap.get("file_es_cluster");
        String esIndex = fileSourceMap.get("file_es_index");
        String esIndexType = fileSourceMap.get("file_es_docType");

        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        // Each input key names a request entry whose PluginCacheName value is the Ignite cache
        // holding that step's FileDataPackage entries.
        for (String inKey : workFlowParameter.getInValueList()) {
            Map<String, Object> inKeyMap = (Map<String, Object>) workFlowParameter.getRequestMap().get(inKey);
            String inKeyValue = String.valueOf(inKeyMap.get("PluginCacheName"));
            // Each inner list is one package of cache keys, e.g. three packages give three tasks;
            // a null or empty result adds no task for this key.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                        workFlowParameter.getUseSystem());
            }
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The Serializable intersection cast lets Ignite send the callable to a node;
                    // inKeyValue and inValCacheKeyPackage are captured per iteration, so each task
                    // sees its own package.
                    igniteUploadTask.add((IgniteCallable & Serializable) () -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        // One map is passed to every getSSHSession call in this task, so all cache
                        // keys of the package share it.
                        Map clientMap = new HashMap();
                        //状态是否正确,1是正确,0是异常
                        String status = "1";
                        ICloudFsClient cloudFsClient = null;
                        LinuxRemoteFileIgniteUtil linuxRemoteFileIgniteUtil = new LinuxRemoteFileIgniteUtil(workFlowParameter);
                        ChannelSftp sftp = null;
                        Session jschSession = null;
                        try {
                            // getOrCreateCache creates an empty cache if the name is unknown;
                            // cache.get then returns null and the first getDataSourceMap call
                            // throws into the outer catch.
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            BigFileConfig config = new BigFileConfig();
                            config.setUseEs(true);
                            config.setEsClusterName(esCluster);
                            config.setEsIndex(esIndex);
                            config.setEsDocType(esIndexType);
                            config.setEsHosts(esHost + ":" + esport);
                            config.setReplicasNumber(1);
                            config.setShardsNumber(3);
                            config.setHost(fsHost + ":" + fsPort);
                            cloudFsClient = FsClientFactory.getClient(3);
                            cloudFsClient.setConfig(config);
                            // Collects one record per successfully written file across all keys of
                            // this package, stored together after the loop.
                            List<String> listJson = new ArrayList<>();
                            for (String cacheKey : inValCacheKeyPackage) {
                                // 循环获取分配的任务包
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                // The session comes from clientMap and an SFTP channel is opened
                                // for every cache key; the last pair is closed in finally.
                                jschSession = linuxRemoteFileIgniteUtil.getSSHSession(fileDataPackage.getDataSourceMap(), clientMap, "in");
                                // the channel of the previous key is closed before the next one is opened
                                if (sftp != null) {
                                    sftp.disconnect();
                                }
                                sftp  = SSH2Utils.getInstance().getFtpConnect(jschSession);
                                // 获取该文件所在的文件夹
                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                // A package with no file list opens its channel but writes nothing
                                // and adds no record.
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        // The per-file catch lets the remaining files continue
                                        // after one fails.
                                        try {
                                            // This removes the package's base directory from the
                                            // file's directory to keep the relative subpath. For
                                            // example, with base /data and file dir /data/a/b, the
                                            // suffix is /a/b and the target is filePath + "//a/b".
                                            String sourceFilePath = linuxRemoteFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                            String targetDir =fileSet.getFilePath() + "/" + sourceFilePath;
                                            // readNum counts before the write and outputNum after
                                            // it, so five files with one failed write give readNum
                                            // 5, outputNum 4 and errorNum 1.
                                            readNum ++;
                                            linuxRemoteFileIgniteUtil.writeFileToCloudFile(sftp , cloudFsClient , fileInfo , targetDir);
                                            outputNum ++;
                                            // Only reached after a successful write, so listJson
                                            // lists exactly the files counted in outputNum.
                                            FileFilterUtil.putList(listJson , workFlowParameter.getWfCode() ,
                                                    workFlowParameter.getWfRunId() ,fileDataPackage.getNode(), workFlowParameter.getPluginName() , fileInfo.getFilePath() ,
                                                    fileInfo.getFileName() ,  null  ,  new Date().getTime() , new Date().getTime());
                                        }catch (Exception e){
                                            errorNum ++;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // The cache name is set on workFlowParameter before it is passed to
                            // putCacheValue, so the records go under runId + "_dg_file_increment".
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            String cacheName =  workFlowParameter.getWfRunId()+"_dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite , workFlowParameter , dbDataPackage);
                        }catch (Exception e){
                            // A failure outside the per-file loop adds one error however many
                            // files were left, and the collected records are not stored.
                            errorNum ++;
                            status = "0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        }finally {
                            // The cloud client is closed first, then the last SFTP channel and its
                            // session; a failure here is only logged and the counts are still
                            // returned.
                            try{
                                if(cloudFsClient!=null) {
                                    cloudFsClient.close();
                                }
                                if (sftp != null) {
                                    sftp.disconnect();
                                    SSH2Utils.getInstance().colseJSchSession(jschSession);
                                }
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            }catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因："+e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }
                        // inputNum is not changed in this task, so it is reported as 0.
                        logMap = setLogMapOne(readNum , inputNum , outputNum , errorNum , rejectNum , status);
                        return logMap;
                    });
                }
            }
        }
        return igniteUploadTask;
    }
}
