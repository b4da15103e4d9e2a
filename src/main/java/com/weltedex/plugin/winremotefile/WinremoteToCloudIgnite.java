/*
 * Builds upload tasks that copy files from SMB shares into a cloud file system and record each
 * file copied. For each input key, the request entry's PluginCacheName names an Ignite cache,
 * BaseIgniteUtil splits its keys into packages, and each package gets one task. A task configures
 * a BigFileConfig and a cloud client, reads each FileDataPackage from the cache, and writes every
 * listed FileInfo to a target directory under the FileSet path. A record for each file written
 * goes into listJson. The records are then wrapped in a DBDataPackage and stored under a cache
 * name made from the run id. Counts and status are returned through setLogMapOne.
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
import com.tscloud.sdk.cloudfs.FsClientFactory;
import com.tscloud.sdk.cloudfs.ICloudFsClient;
import com.tscloud.sdk.cloudfs.bigfile.BigFileConfig;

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

public class WinremoteToCloudIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinremoteToCloudIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(final Ignite ignite, final IgniteCompute compute, final WorkFlowParameter workFlowParameter) throws Exception {

        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();

        // Parsed once on the calling side; every task captures the same FileSet.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);

        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        // fsHost and esHost both come from "file_es_ip", so the file system and the search index
        // use the same host; only the ports differ ("port" and "file_es_port").
        final String fsHost = fileSourceMap.get("file_es_ip");
        final String fsPort = fileSourceMap.get("port");
        final String esHost = fileSourceMap.get("file_es_ip");
        final String esport = fileSourceMap.get("file_es_port");
        final String esCluster = fileSourceMap.get("file_es_cluster");
        final String esIndex = fileSourceMap.get("file_es_index");
        final String esIndexType = fileSourceMap.get("file_es_docType");


        // Both util instances are created once and shared by every task this call builds.
        WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(workFlowParameter);
        final BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            // Each in-key's request entry must be a Map. If PluginCacheName is absent,
            // String.valueOf yields the cache name "null".
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue, fileSet);

            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }
            // A null or empty package list skips the key without creating a task, so the result
            // can be an empty collection.
            if (inValCacheKeyPackageList == null || inValCacheKeyPackageList.size() <= 0) continue;

            for (List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
                // One task per package; each task counts only the files in its own package.
                igniteUploadTask.add(() -> {
                    int readNum = 0;
                    int inputNum = 0;
                    int outputNum = 0;
                    int errorNum = 0;
                    int rejectNum = 0;
                    Map clientMap = new HashMap();
                    String status = "1";
                    ICloudFsClient iCloudFsClient = null;
                    WinRemoteFileUtils inWinRemoteFileUtils = null;
                    try {
                        // getOrCreateCache creates an empty cache if the name is unknown. In that
                        // case cache.get returns null, and the next call throws into the outer
                        // catch.
                        IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);

                        BigFileConfig config = new BigFileConfig();
                        config.setUseEs(true);
                        config.setEsClusterName(esCluster);// 集群名称
                        config.setEsIndex(esIndex);// index
                        config.setEsDocType(esIndexType);// 索引类型
                        config.setEsHosts(esHost + ":" + esport);// es 地址
                        // One replica and three shards are fixed here, not taken from the source
                        // map.
                        config.setReplicasNumber(1);// 副本数量
                        config.setShardsNumber(3);// 分片数
                        config.setHost(fsHost + ":" + fsPort);
                        // A new cloud client is made per task and closed in the finally block.
                        iCloudFsClient = FsClientFactory.getClient(3);
                        iCloudFsClient.setConfig(config);
                        List<String> listJson = new ArrayList<String>();
                        for (Object cacheKey : inValCacheKeyPackage) {
                            FileDataPackage fileDataPackage = cache.get(String.valueOf(cacheKey));
                            // A remote client is requested for every package from that package's
                            // own data source map, using this task's clientMap; only the last one
                            // stays referenced.
                            inWinRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileDataPackage.getDataSourceMap(),clientMap,"win");
                            String sourceDir = fileDataPackage.getFileDir();
                            List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                            if (fileInfoList != null && fileInfoList.size() > 0) {
                                for (FileInfo fileInfo : fileInfoList) {
                                    // The inner try lets one failed file add to errorNum while the
                                    // loop goes on with the next file.
                                    try {
                                        // The part of the file's smb:// directory after the
                                        // package's source directory; example: ".../etl/in/a/"
                                        // with source "in" gives "/a/".
                                        String sourceFilePath =  winRemoteFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                        // No normalising is done here: path "backup" and "/a/"
                                        // give "backup//a/", passed on as is.
                                        String targetDir = fileSet.getFilePath() + "/" + sourceFilePath;
                                        // readNum rises before the write, so a file that fails is
                                        // counted both as read and as an error.
                                        readNum++;
                                        winRemoteFileIgniteUtil.writeFileToCloudFile(inWinRemoteFileUtils, iCloudFsClient, fileInfo, targetDir);
                                        // A record is added only after the write returns, with the
                                        // file's path, name, node and current time.
                                        FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode(), workFlowParameter.getPluginName(), fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                        outputNum++;
                                    } catch (Exception e) {
                                        errorNum++;
                                        status = "0";
                                        logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // All records of this task become one package, even when listJson is
                        // empty.
                        DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                        String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                        // Every task sets the same cache name on the shared WorkFlowParameter,
                        // built from the run id and "_dg_file_increment", before putCacheValue
                        // stores its package.
                        workFlowParameter.setPluginCacheName(cacheName);
                        baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);

                    } catch (Exception e) {
                        // An exception outside the per-file loop counts as one error, and the
                        // task's remaining packages are skipped.
                        errorNum++;
                        status = "0";
                        logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                        e.printStackTrace();
                    } finally {
                        try {
                            if (iCloudFsClient != null) {
                                // Only the cloud client is closed; the remote utils reference is
                                // just cleared.
                                iCloudFsClient.close();
                            }
                            if (inWinRemoteFileUtils != null) {
                                inWinRemoteFileUtils = null;
                            }
                            logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                        } catch (Exception e) {
                            logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            logger.info("出错原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        }
                    }
                    // inputNum is never changed, so it is always reported as 0; output counts only
                    // files both written and recorded.
                    return setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                });
            }

        }

        return igniteUploadTask;
    }


}
