/*
 * Copies the files listed in Ignite cache entries from their source FTP servers into an HDFS file
 * system, using Ignite callables. generateTask reads the FileSet from pluginPara and the
 * connection fields from its source map once. For each input key it fetches the key groups for
 * that key's cache and adds one callable per group. Each callable opens one FileSystem for ip and
 * port and copies every listed file below the FileSet's path. It then records the copied files,
 * stores those records through BaseIgniteUtil, closes the FileSystem and FTP clients and returns
 * the counts from setLogMapOne.
 */
package com.weltedex.plugin.ftpfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.hdfs.HDFSUtils;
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

import org.apache.hadoop.fs.FileSystem;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * Copies cached file lists from source FTP to HDFS (hdfs://ip:port of FileSet's map), one compute task
 * per group of cache keys.
 */
public class FtpToHDFSIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FtpToHDFSIgnite.class);


    /**
     * Hands the parameter to the inherited runTask and returns the same instance it received.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * Only builds callables, one per key group of every input key. Input keys with a null or empty
     * group list add none. A pluginPara that fails to parse, or a null source map, throws out of
     * this method before any callable exists.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute,WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);//解析json串
        // The target connection settings come from the keys ip and port, read once and captured
        // by every task.
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();//获取HDFS信息
        String username = fileSourceMap.get("userName");
        String password = fileSourceMap.get("password");
        String ip = fileSourceMap.get("ip");
        String port = fileSourceMap.get("port");
        FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        for (String inKey : workFlowParameter.getInValueList()) {
            // The cache name is the PluginCacheName entry of the map under the input key. A
            // missing entry becomes the text "null" through String.valueOf.
            String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // Groups hold keys as Objects, turned into strings with String.valueOf before the
            // lookup, so a key 7 is read as "7".
            List<List<Object>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyPackage(ignite,inKeyValue,fileSet);//获取缓存数据
            if(inValCacheKeyPackageList!=null)
                logger.info(workFlowParameter.getPluginName()+"  "+"计划分为"+inValCacheKeyPackageList.size()+" "+"个任务执行 ",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<Object> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // All counters, the FileSystem and the clients are locals of the lambda, so
                    // tasks do not share connections or counts. inputNum and rejectNum are
                    // reported as 0.
                    igniteUploadTask.add(() -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;

                        FileSystem fileSystem = null;
                        FtpFileUtils inFtpFileUtils = null;
                        Map<String, Object> clientMap = new HashMap<>();

                        // Becomes "0" as soon as any file copy or setup step throws.
                        String status="1";
                        try {
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            // Opened inside the try. A port that is null or not a number makes
                            // Integer.parseInt throw, so the task copies nothing and reports one
                            // error with status "0".
                            fileSystem = HDFSUtils.getInstance().getFileSystem(ip, Integer.parseInt(port));
                            List<String> listJson = new ArrayList<>();
                            for (Object cacheKey : inValCacheKeyPackage) {
                                // If the cache holds no entry for the key, get returns null and
                                // the next call throws. The outer catch then ends the remaining
                                // keys of this task.
                                FileDataPackage fileDataPackage = cache.get(String.valueOf(cacheKey));//获取缓存中的数据
                                //获取ftp客户端
                                Map<String, String> inftpMap = fileDataPackage.getDataSourceMap();
                                // The source client is replaced per key; every client kept in
                                // clientMap is closed in finally.
                                inFtpFileUtils = ftpFileIgniteUtil.getFtpClient(inftpMap, clientMap,"in");
                                String sourceDir = fileDataPackage.getFileDir();//获取源文件根目录
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();//获取待下载的文件列表
                                String sourceFilePath = "";
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        // Failures of a single file are caught here, so the other
                                        // files and keys of the task still run.
                                        try {
                                            // Cuts the leading sourceDir off the file's
                                            // directory. For example "/root/a" with "/root"
                                            // gives "/a".
                                            sourceFilePath=ftpFileIgniteUtil.getFileDirStr(sourceDir,fileInfo.getFileDir());//去除ftp路劲根目录
                                            // Joined with "/": "/a" gives "/hdfs//a", a relative
                                            // "a" (source folder ending in "/") "/hdfs/a".
                                            String targetDir =fileSet.getFilePath()+ "/" + sourceFilePath;
                                            // readNum rises before the copy and outputNum after
                                            // it. 4 files with 1 failure give read 4, output 3,
                                            // error 1 and status "0".
                                            readNum++;
                                            ftpFileIgniteUtil.writeFileToHDFS(inFtpFileUtils,fileSystem, fileInfo, targetDir);
                                            outputNum++;
                                            // A record is added only after writeFileToHDFS
                                            // returns, so failed files leave none. Both times are
                                            // taken at that point.
                                            FileFilterUtil.putList(listJson,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),
                                                    fileDataPackage.getNode(),workFlowParameter.getPluginName(),
                                                    fileInfo.getFilePath(),fileInfo.getFileName(),null,new Date().getTime(),new Date().getTime());
                                        } catch (Exception e) {
                                            errorNum++;
                                            status="0";
                                            logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Reached even if every file failed, with an empty list. An exception
                            // caught by the outer catch skips it.
                            DBDataPackage dbDataPackage= FileFilterUtil.getDBDataPackage(listJson);
                            String cacheName=workFlowParameter.getWfRunId()+"_dg_file_increment";
                            // Set on the shared parameter right before putCacheValue receives it.
                            // Each task writes the same name, e.g. run id R gives
                            // "R_dg_file_increment".
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite,workFlowParameter,dbDataPackage);//缓存日志
                        } catch (Exception e) {
                            errorNum++;
                            status="0";
                            logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        } finally {
                            try {
                                // Closed before the FTP clients inside the same try. A close
                                // failure is only logged and leaves status and counts unchanged.
                                HDFSUtils.getInstance().closeFileSystem(fileSystem);
                                // every FTP client of the task: its packages may come from several sources
                                for (Object client : clientMap.values()) {
                                    ((FtpFileUtils) client).closeConnect();
                                }
                                logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                logger.info("出错原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }
                        // Built after finally, so the counts are returned whether setup, copying
                        // or closing failed.
                        logMap=setLogMapOne(readNum,inputNum,outputNum,errorNum,rejectNum,status);
                        return logMap;
                    });
                }

            }
        }
        return igniteUploadTask;
    }
}
