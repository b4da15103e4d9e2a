/*
 * Fetches files over SFTP from the host named in each cache entry and passes each one to
 * writeFileToLocal with a target directory under the FileSet path, as a batch of Ignite callables.
 * Splitting works as in the remote variant: one callable per key package from BaseIgniteUtil.
 * Inside a callable, one SFTP channel is opened for the first cache key and reused for all later
 * keys. Copied-file records are stored per cache key, and running counts feed the log map after
 * each key. The channel and the session are closed after the loop, not in a finally block.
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

public class LinuxToLocalIgnite extends BaseCall {

    /**
     * Every log call passes the workflow code, run id and system, so each line can be tied to one
     * run.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LinuxToLocalIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }


    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

        for (String inKey : workFlowParameter.getInValueList()) {
            /**获取输入缓存名称*/
            String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            /**获取输入缓存名称数据的key值集合*/
            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite, inKeyValue, fileSet);

            if(inValCacheKeyPackageList != null){
                logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() + " 个任务执行 ",
                        workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }

            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The lambda is made serializable for Ignite, and everything it captures,
                    // including fileSet and workFlowParameter, is shipped with it.
                    igniteUploadTask.add((IgniteCallable & Serializable) () -> {
                        Map logMap = null;
                        int readNum = 0;
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        Map clientMap = new HashMap();
                        String status = "1";
                        // Created outside any try, so a failure here or in getOrCreateCache
                        // propagates out of the callable.
                        LinuxRemoteFileIgniteUtil linuxRemoteFileIgniteUtil = new LinuxRemoteFileIgniteUtil(workFlowParameter);
                        IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                        Session jschSession = null;
                        ChannelSftp sftp = null;
                        for (String cacheKey : inValCacheKeyPackage) {
                            FileDataPackage fileDataPackage = cache.get(cacheKey);
                            // The session is looked up through clientMap, so later cache keys reuse
                            // it. getSSHSession sits outside the try, so its exceptions leave the
                            // task.
                            jschSession = linuxRemoteFileIgniteUtil.getSSHSession(fileDataPackage.getDataSourceMap(), clientMap, "LinuxToLocal");
                            try {
                                // One channel is opened for the first cache key and kept for the
                                // later ones; both are closed after the last key.
                                if (sftp == null) {
                                    sftp = SSH2Utils.getInstance().getFtpConnect(jschSession);
                                }

                                String sourceDir = fileDataPackage.getFileDir();//源路径 遍历起始路径
                                // A fresh list per cache key, so each key's records go to the
                                // cache in their own putCacheValue call.
                                List<String> listJson = new ArrayList<>();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {
                                            String sourceFilePath = getFileDirStr(sourceDir, fileInfo.getFileDir());//获取源相对路径
                                            String targetDir  = fileSet.getFilePath() + "/" + sourceFilePath + "/";//获取输出路径
                                            // Only one pass: "/out" + "/" + "/a/b" + "/" gives
                                            // "/out//a/b/", which becomes "/out/a/b/".
                                            targetDir = targetDir.replace("\\", "/").replace("//", "/");

                                            // Counted before the write, so a failed file counts as
                                            // read and as an error, but not as output.
                                            readNum++;

                                            // The second argument is always null here. Only the
                                            // channel, the file and the target directory are
                                            // given.
                                            linuxRemoteFileIgniteUtil.writeFileToLocal(sftp,null,fileInfo,targetDir);

                                            outputNum++;

                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                                                    fileDataPackage.getNode(), workFlowParameter.getPluginName(), fileInfo.getFilePath(),
                                                    fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());

                                        } catch (Exception e) {
                                            // A per-file failure is counted and logged, and the
                                            // next file is still processed.
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem()); //错误日志
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
							/*存放已处理文件记录到缓存*/
                                String cacheName = workFlowParameter.getWfRunId()+"_dg_file_increment";
                                workFlowParameter.setPluginCacheName(cacheName);
                                // Stores this key's records under the run's cache name, set on the
                                // shared workFlowParameter just above.
                                baseIgniteUtil.putCacheValue(ignite,workFlowParameter,dbDataPackage);

                            } catch (Exception e) {
                                // A failure outside the per-file catch skips only this key's
                                // records. The loop goes on with the next cache key.
                                errorNum++;
                                status = "0";
                                logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem()); //错误日志
                                e.printStackTrace();
                            } finally {
                                // Rebuilt after every key from running totals, so the last map
                                // covers all keys. With an empty key package the loop never runs,
                                // and null is returned.
                                logMap = setLogMapOne(readNum,inputNum,outputNum,errorNum,rejectNum,status);
                            }
                        }
                        // Runs only when the loop completes. It acts on the channel and the
                        // session left from the last key.
                        try {
                            if (sftp != null) {
                                sftp.disconnect();
                                sftp = null;
                                // The session is closed through SSH2Utils here, and disconnect is
                                // called on it again just below, because the reference is still
                                // set.
                                SSH2Utils.getInstance().colseJSchSession(jschSession);
                            }
                            if (jschSession != null) {
                                jschSession.disconnect();
                                jschSession = null;
                            }
                            logger.info("关闭库连接",workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        } catch (Exception e) {
                            logger.error("关闭库连接",workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.info("出错原因：" + e.getMessage(),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        }
                        return logMap;
                    });
                }
            }
        }
        return igniteUploadTask;
    }

    private String getFileDirStr(String sourceDir, String fileDir){
        return fileDir.substring(sourceDir.length(),fileDir.length()).replace("\\","/").replace("//","/");
    }

}
