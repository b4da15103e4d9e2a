/*
 * Lists files in a cloud file store and hands the result on to later steps as one Ignite callable.
 * The callable reads the FileSet from "pluginPara", picks files under its path by filter type,
 * optionally keeps only new files using properties from FileFilterUtil, and passes the list to the
 * inherited fileDataPackage. It closes the cloud client and returns read, input and error counts.
 */
package com.weltedex.plugin.cloudfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.CloudFileIgniteUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 云文件读取类
 */

public class CloudReadFileIgnite  extends BaseCall {


    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CloudReadFileIgnite.class);

    /**
     * Passes the parameter to the inherited runTask and returns the same object.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        // Properties are read once while the task is built and captured by the callable along with
        // the doc type taken from them.
        Map<String, String> dbMap = FileFilterUtil.getProperties();
        //文档索引名称
        String es_docType = dbMap.get("dg_es_doctype");

        // Only one task is created, so the whole listing runs on a single node.
        igniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
            int readNum=0;
            int inputNum=0;
            int errorNum=0;
            int rejectNum=0;
            Map<String, String> fileInfoMap = new  HashMap();
            List list = Lists.newArrayList();
            String status ="1";
            // The FileSet is parsed inside the callable, so a malformed "pluginPara" fails when
            // the task runs, not when it is built.
            FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString() , FileSet.class);
            Map<String, String> fileSourceMap =  fileSet.getFileSourceMap();
            String dir = fileSet.getFilePath();
            String filterType = fileSet.getFilterType();
            String filterContent = fileSet.getFilterContent();
            //拆分过滤条件
            String[] filterArr = filterContent == null ? null : filterContent.split(",");
            // The client is created before the try, so an exception here leaves the callable
            // without returning a count map.
            ICloudFsClient cloudFsClient = (ICloudFsClient)DataSourceTool.init().getDataSource(fileSourceMap);
            try {
                CloudFileIgniteUtil cloudFileIgniteUtil = new CloudFileIgniteUtil(workFlowParameter);
                //根据过滤条件获取对应的文件和文件目录
                if("0".equals(filterType)){
                    //0.不过滤
                    list = cloudFileIgniteUtil.findFileAndDir(cloudFsClient, dir, null);
                }
                // A filter type other than "0", "1" or "2" leaves the list empty, and the task
                // reports zero files.
                if("1".equals(filterType)){
                    //1.正向过滤（只取）
                    list = cloudFileIgniteUtil.findFileAndDirForJustTake(cloudFsClient, dir, filterArr);
                }
                if("2".equals(filterType)){
                    //2.反向过滤（只排除）
                    list = cloudFileIgniteUtil.findFileAndDir(cloudFsClient, dir, filterArr);
                }
                // With increment flag "1" the listing is narrowed by FileFilterUtil.fileFilter,
                // which receives the properties and the doc type.
                if(fileSet.getIncrementFlag().equals("1")){
                    list = FileFilterUtil.fileFilter(list, workFlowParameter,  dbMap, es_docType);
                }

                // readNum is taken before packaging and inputNum after, so a failure inside
                // fileDataPackage leaves inputNum at 0 while readNum keeps the listing size.
                readNum = list.size();
                fileDataPackage(ignite, workFlowParameter, list, fileSet);
                inputNum = list.size();
            }catch (Exception e){ //捕获异常
                logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                // The error count is whatever the list held when the failure occurred: 0 if
                // listing itself failed, the full size if packaging failed.
                errorNum = list.size();
                status = "0";
                e.printStackTrace();
            }finally {
                try {
                    if (cloudFsClient != null) {
                        cloudFsClient.close();
                    }

                    logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                } catch (Exception e) {
                    logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
                // Returning from finally means the count map is returned even after an error, with
                // the output count fixed at 0.
                return  setLogMapOne(readNum, inputNum, 0, errorNum, rejectNum, status);
            }
        });

        return igniteTasks;
    }
}
