/*
 * Lists files on a remote Linux host over SFTP and passes them on as Ignite data, in one Ignite
 * task. generateTask reads the property map and document type on the calling side. It then builds
 * one serializable callable that parses the FileSet from the request's pluginPara, opens an SSH
 * session and SFTP channel, and lists the directory by filter type. Unless filtered out as already
 * seen, the listed files go to fileDataPackage. The callable disconnects what it opened in a
 * finally block and reports its counts and status through setLogMapOne.
 */
package com.weltedex.plugin.linuxfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class LinuxReadFileIgnite extends BaseCall {

  private static LoggerAdapter logger = LoggerAdapterFacory
          .getLoggerAdapter(LinuxReadFileIgnite.class);

    public WorkFlowParameter actionCall(final WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter)throws Exception{
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        // Read once here and captured by the lambda, so the task body reuses these values rather
        // than loading the properties again.
        Map<String,String> dbMap = FileFilterUtil.getProperties();
        String es_docType = dbMap.get("dg_es_doctype");
        // The intersection cast makes the lambda Serializable, which Ignite needs in order to ship
        // the callable to a node; everything it captures must also serialize.
        igniteTasks.add((IgniteCallable & Serializable)()->{
            int readNum=0;
            int inputNum=0;
            int errorNum=0;
            int rejectNum=0;
            //状态是否正确,1是正确,0是异常
            String status="1";
            // A missing pluginPara entry makes toString throw before the try block, so that
            // failure escapes the task instead of being counted.
            FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
            Map<String,String> fileSourceMap = fileSet.getFileSourceMap();
            String username = fileSourceMap.get("userName");
            String password = fileSourceMap.get("password");
            String ip = fileSourceMap.get("ip");
            String port = fileSourceMap.get("port");
            String dir = fileSet.getFilePath();
            List list = Lists.newArrayList();
            ChannelSftp sftp = null;
            Session jschSession = null;
            try{
                // Integer.valueOf throws NumberFormatException on a null or non-numeric port; the
                // catch below turns that into status "0" with errorNum 0, since the list is still
                // empty.
                jschSession = SSH2Utils.getInstance().getJSchSession(ip,Integer.valueOf(port), username, password);
                sftp = SSH2Utils.getInstance().getFtpConnect(jschSession);
                String filterType = fileSet.getFilterType();
                String filterContent = fileSet.getFilterContent();
                // No filter content gives no array; filter type "0" does not use it.
                String[] filterArr = filterContent == null ? null : filterContent.split(",");
                // Only "0", "1" and "2" assign the list; any other filter type leaves the empty
                // list, so readNum and inputNum end as 0 with status "1".
                if("0".equals(filterType)){
                    list = SSH2Utils.getInstance().getFileAndDirAll(sftp,dir,null);
                }
                if("1".equals(filterType)){
                    list = SSH2Utils.getInstance().getFileAndDirAllForJustTake(sftp,dir,filterArr);

                }
                if("2".equals(filterType)){
                    list = SSH2Utils.getInstance().getFileAndDirAll(sftp,dir,filterArr);
                }
                // When the increment flag is "1", the listing is reduced by FileFilterUtil before
                // counting, so readNum reflects only files that pass that filter.
                if(fileSet.getIncrementFlag().equals("1")){
                    list =FileFilterUtil.fileFilter(list , workFlowParameter , dbMap , es_docType);
                }

                // readNum and inputNum come from the same list, taken before and after packaging;
                // inputNum is only reached if fileDataPackage does not throw.
                readNum = list.size();
                fileDataPackage(ignite , workFlowParameter , list , fileSet);
                inputNum = list.size();
            } catch (Exception e) {
                // On failure the whole current listing is counted as errors, e.g. 12 listed files
                // and a packaging failure give errorNum 12, readNum 12 and inputNum 0.
                errorNum = list.size();
                status = "0";
                logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e.printStackTrace();
            }finally{
                // The channel is disconnected before its session; a failure while closing is only
                // logged and does not change the returned counts.
                try{
                    if(sftp!=null) {
                        sftp.disconnect();
                    }
                    if(jschSession!=null) {
                        jschSession.disconnect();
                    }
                    logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                }catch (Exception e) {
                    logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    logger.info("出错原因："+e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }
            // The output count is fixed at 0 because this task only reads files.
            return setLogMapOne(readNum , inputNum , 0 , errorNum , rejectNum , status);
        });
        return igniteTasks;
    }
}
