/*
 * Copies the files listed in Ignite cache entries from one remote host to another over SFTP, as a
 * batch of Ignite callables. generateTask parses the plugin parameters into a FileSet and resolves
 * each input key to a cache name. It asks BaseIgniteUtil to split that cache's keys into packages
 * and builds one callable per package. Each callable reads its FileDataPackage entries, opens a
 * source channel per entry and a single target channel, and writes every listed file under the
 * FileSet path while counting results. Each callable then stores the records of copied files in a
 * cache named from the run id.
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

public class LinuxToLinuxRemoteIgnite extends BaseCall {

    /**
     * Every log call passes the workflow code, run id and system, so each line can be tied to one
     * run.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LinuxToLinuxRemoteIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList<>();
        // The request map must hold "pluginPara". If it is absent, toString throws a
        // NullPointerException before any task is built.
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

            // A null list or an empty list adds no task for this input key. An empty list is still
            // logged above with a count of 0.
            if (inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The intersection cast makes the lambda serializable so Ignite can ship it to
                    // a node. Everything it captures travels with it: ignite, fileSet,
                    // workFlowParameter, baseIgniteUtil and inKeyValue.
                    igniteUploadTask.add((IgniteCallable & Serializable) () -> {
                        Map logMap = null;
                        int readNum = 0;
                        // inputNum and rejectNum are not changed anywhere in this callable, so
                        // they reach setLogMapOne as 0.
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        // Passed to every getSSHSession call. Its values are closed as Sessions in
                        // the finally block.
                        Map clientMap = new HashMap();
                        // Starts as "1" and becomes "0" at the first error. Nothing sets it back.
                        String status = "1";

                        Session jschSession_out = null;
                        ChannelSftp channelSftp_out = null;

                        Session jschSession_in = null;
                        ChannelSftp channelSftp_in = null;
                        try {
                            // getOrCreateCache makes an empty cache for an unknown name. cache.get
                            // then returns null, and the call on fileDataPackage throws. The outer
                            // catch counts one error and ends the whole package.
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            LinuxRemoteFileIgniteUtil linuxRemoteFileIgniteUtil = new LinuxRemoteFileIgniteUtil(workFlowParameter);

                            List<String> listJson = new ArrayList<>();
                            for (String cacheKey : inValCacheKeyPackage) {
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                //获取源输入连接
                                jschSession_in = linuxRemoteFileIgniteUtil.getSSHSession(fileDataPackage.getDataSourceMap(), clientMap, "in");
                                // the channel of the previous key is closed before the next one is opened
                                if (channelSftp_in != null) {
                                    channelSftp_in.disconnect();
                                }
                                // Opens a fresh channel for each cache key on that key's source
                                // session.
                                channelSftp_in = SSH2Utils.getInstance().getFtpConnect(jschSession_in);

                                String sourceDir = fileDataPackage.getFileDir();//源路径 遍历起始路径
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                // An entry with a null or empty file list still opens a source
                                // channel but copies nothing.
                                if (fileInfoList != null && fileInfoList.size() > 0) {
                                    for (FileInfo fileInfo : fileInfoList) {
                                        try {

                                            //获取输出目标连接: one channel for all files of the task
                                            if (channelSftp_out == null) {
                                                // The target is opened on the first file, so a
                                                // package without files never connects to it. If
                                                // connecting fails, the error is counted for that
                                                // file and the connection is tried again for the
                                                // next file.
                                                jschSession_out = linuxRemoteFileIgniteUtil.getSSHSession(fileSet.getFileSourceMap(), clientMap, "out");
                                                channelSftp_out = SSH2Utils.getInstance().getFtpConnect(jschSession_out);
                                            }


                                            // For example, sourceDir "/data/in" and fileDir
                                            // "/data/in/a/b" give "/a/b".
                                            String sourceFilePath = getFileDirStr(sourceDir, fileInfo.getFileDir());//获取源相对路径
                                            String targetDir  = fileSet.getFilePath() + "/" + sourceFilePath + "/";//获取输出路径
                                            // Two passes are needed because a single replace turns
                                            // "///" into "//". For example, with FilePath "/out/"
                                            // and relative path "/a", "/out///a/" becomes
                                            // "/out//a/" and then "/out/a/". With FilePath "/out",
                                            // one pass already gives "/out/a/".
                                            targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");

                                            // Counted before the write. A file that fails to write
                                            // therefore raises readNum and errorNum, but not
                                            // outputNum.
                                            readNum++;


                                            linuxRemoteFileIgniteUtil.writeFileToLinuxRemote(channelSftp_in,channelSftp_out,fileInfo,targetDir);

                                            outputNum++;

                                            // A record is added only after a successful write, so
                                            // listJson lists only copied files.
                                            FileFilterUtil.putList(listJson, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                                                    fileDataPackage.getNode(), workFlowParameter.getPluginName(), fileInfo.getFilePath(),
                                                    fileInfo.getFileName(), null, new Date().getTime(), new Date().getTime());

                                        } catch (Exception e) {
                                            // A per-file failure is logged and counted, and the
                                            // loop goes on with the next file.
                                            errorNum++;
                                            status = "0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem()); //错误日志
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // One package holds the records for every key of the task. It is
                            // stored once, after all keys are done.
                            DBDataPackage dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
							/*存放已处理文件记录到缓存*/
                            String cacheName = workFlowParameter.getWfRunId()+"_dg_file_increment";
                            // Sets the cache name on the shared workFlowParameter before
                            // putCacheValue. Every package of the same run uses the same name.
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite,workFlowParameter,dbDataPackage);

                        } catch (Exception e) {
                            // Reached on a failure outside the per-file catch. It stops the
                            // remaining keys of this package, and none of its records are stored.
                            errorNum++;
                            status = "0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem()); //错误日志
                            e.printStackTrace();
                        } finally {
                            // The channels held last are closed here, then every session of
                            // clientMap (one per source and one for the target).
                            try {
                                if (channelSftp_in != null) {
                                    channelSftp_in.disconnect();
                                }
                                if (channelSftp_out != null) {
                                    channelSftp_out.disconnect();
                                }
                                for (Object session : clientMap.values()) {
                                    // Each value is cast to Session. A failure here is caught just
                                    // below, so logMap is still built.
                                    SSH2Utils.getInstance().colseJSchSession((Session) session);
                                }
                                logger.info("关闭库连接",workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接",workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }

                            // Built in finally, so a log map is returned even after an error.
                            logMap = setLogMapOne(readNum,inputNum,outputNum,errorNum,rejectNum,status);
                            logger.info("任务执行完成：",workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        }
                        return logMap;
                    });
                }
            }
        }
        return igniteUploadTask;
    }


    private String getFileDirStr(String sourceDir, String fileDir){
        // Requires fileDir to be at least as long as sourceDir, otherwise substring throws. That
        // exception lands in the per-file catch. If fileDir equals sourceDir, the result is "",
        // and the target becomes the FilePath followed by "//", which the caller collapses.
        return fileDir.substring(sourceDir.length(),fileDir.length()).replace("\\","/").replace("//","/");
    }
}
