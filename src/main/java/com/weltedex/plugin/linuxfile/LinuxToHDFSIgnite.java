/*
 * Copies files listed in Ignite cache entries from a remote Linux host over SFTP into HDFS, as a
 * set of Ignite callables. generateTask parses the FileSet from the request's "pluginPara" JSON,
 * reads the HDFS address from its fileSourceMap, and turns each key group of each input cache into
 * one callable. A callable opens an HDFS FileSystem and one SFTP channel, writes every listed file
 * under the FileSet's target path, and stores a record of each written file as a DBDataPackage
 * under the run's "_dg_file_increment" cache name. It then closes both connections and returns
 * counters and a status as its log map.
 */
package com.weltedex.plugin.linuxfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.hdfs.HDFSUtils;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * Linux 采集文件
 */
public class LinuxToHDFSIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LinuxToHDFSIgnite.class);

    /**
     * Delegates to the inherited runTask and returns the same parameter instance.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Only builds the callables and runs none of them; inputs whose key grouping is null or empty
     * add no task, so the result may be empty.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        //同步linux 到HDFS
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        // Here fileSourceMap describes the HDFS target, while each cache entry's dataSourceMap
        // describes the Linux source.
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        //获取HDFS 信息 (hdfs://ip:port)
        String username = fileSourceMap.get("userName");
        String password = fileSourceMap.get("password");
        String ip = fileSourceMap.get("ip");
        // A null or non-numeric port makes Integer.parseInt throw inside each task's try, so every
        // task then reports status "0" with one error.
        String port = fileSourceMap.get("port");
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            // The input's request-map entry must be a Map; its "PluginCacheName" value names the
            // cache of FileDataPackage entries, and a missing value becomes the text "null".
            String inKeyValue = String.valueOf(((Map) workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // One callable is built per returned group of cache keys.
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);
            if (inValCacheKeyPackageList != null) {
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ",
                        workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    IgniteCallable<Map> task = () -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        Map clientMap = new HashMap();
                        // Stays "1" unless a catch below sets it to "0".
                        String status = "1";
                        FileSystem fileSystem = null;
                        ChannelSftp sftp = null;
                        //从远程linux获取文件工具类
                        LinuxRemoteFileIgniteUtil linuxRemoteFileIgniteUtil = new LinuxRemoteFileIgniteUtil(workFlowParameter);

                        try {
                            //获取缓存中的文件列表值
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            // HDFS settings are read once, in generateTask, and captured by every
                            // task; each task opens its own FileSystem inside try, so a failed
                            // connection is counted as an error.
                            fileSystem = HDFSUtils.getInstance().getFileSystem(ip, Integer.parseInt(port));
                            // Holds one record per successfully written file across every key in
                            // the group.
                            List listJson = new ArrayList();
                            for (String cacheKey : inValCacheKeyPackage) {
                                // A key absent from the cache gives null, and the next dereference
                                // throws into the outer catch, ending the group.
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                //源linux 文件
                                if (sftp == null) {
                                    sftp = SSH2Utils.getInstance().getFtpConnect(linuxRemoteFileIgniteUtil.getSSHSession(fileDataPackage.getDataSourceMap(), clientMap, "in"));
                                }
                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {
                                            // Cuts the leading source directory off the file's
                                            // directory to get the relative part.
                                            String sourceFilePath = linuxRemoteFileIgniteUtil.getFileDirStr(sourceDir, fileInfo.getFileDir());
                                            // Joined with "/": "/backup" and "a/b" give
                                            // "/backup/a/b", "/a/b" gives "/backup//a/b".
                                            String targetDir = fileSet.getFilePath() + "/" + sourceFilePath;
                                            //增加读取条数
                                            readNum++;
                                            //上传到HDFS
                                            linuxRemoteFileIgniteUtil.writeFileToHDFS(sftp, fileSystem, fileInfo, targetDir);
                                            //写入逻辑成功
                                            ++outputNum;
                                            // Reached only when the write did not throw; both
                                            // timestamps are the current time.
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), fileDataPackage.getNode(), workFlowParameter.getPluginName(), fileInfo.getFilePath(), fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());
                                        } catch (Exception e) {
                                            // A failed file is counted and logged and the loop
                                            // continues with the next file; readNum was already
                                            // incremented if the failure came from the write
                                            // itself.
                                            ++errorNum;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Runs even when nothing was written, so an empty record list is still
                            // packaged and stored.
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            // The name depends only on the run id, e.g. run "R1" gives
                            // "R1_dg_file_increment", so every task of the run targets the same
                            // name.
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            // Set on the shared parameter just before putCacheValue, which
                            // receives that parameter along with the package.
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite, workFlowParameter, dbDataPackage);
                        } catch (Exception e) {
                            // Covers failures outside the per-file loop, such as a bad port, the
                            // HDFS or SSH connection, a missing cache entry or the final store;
                            // one error is added and earlier counts are kept.
                            ++errorNum;
                            status = "0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            try {
                                // Called even when the FileSystem was never opened, in which case
                                // it receives null.
                                HDFSUtils.getInstance().closeFileSystem(fileSystem);
                                if (sftp != null) {
                                    sftp.disconnect();
                                    // The session is taken from the channel itself, since no
                                    // separate session variable is kept.
                                    SSH2Utils.getInstance().colseJSchSession(sftp.getSession());
                                }
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }
                        // Built after cleanup from the counters gathered in the try and its
                        // catches.
                        logMap = setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
                        return logMap;
                    };
                    igniteUploadTask.add(task);
                }
            }
        }

        return igniteUploadTask;
    }
}
