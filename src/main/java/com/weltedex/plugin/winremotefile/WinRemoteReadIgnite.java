package com.weltedex.plugin.winremotefile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.WinRemoteFileIgniteUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class WinRemoteReadIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(WinRemoteReadIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(final Ignite ignite, final IgniteCompute compute, final WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<IgniteCallable<Map>>();

        // The properties are read on the calling side, so the task only captures the map;
        // "dg_es_doctype" is used only by the increment filter.
        final Map<String,String> dbMap = FileFilterUtil.getProperties();
        final String esDocType = dbMap.get("dg_es_doctype");

        igniteTasks.add(() -> {

            // Status "1" means success; only the catch block sets it to "0". rejectNum is never
            // changed, so it is always reported as 0.
            int readNum = 0;
            int inputNum = 0;
            int errorNum = 0;
            int rejectNum = 0;
            Map clientMap = new HashMap();
            String status = "1";
            FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
            String filterType = fileSet.getFilterType();
            String filterContent = fileSet.getFilterContent();
            // No filter content gives no array; filter type "0" does not use it.
            String[] filterArr = filterContent == null ? null : filterContent.split(",");
            // The list starts empty, so if the client or path step fails before listing, errorNum
            // is 0.
            List list = Lists.newArrayList();
            WinRemoteFileUtils winRemoteFileUtils = null;
            WinRemoteFileIgniteUtil winRemoteFileIgniteUtil = new WinRemoteFileIgniteUtil(workFlowParameter);
            try {
                winRemoteFileUtils = winRemoteFileIgniteUtil.getWinRemoteClient(fileSet.getFileSourceMap(),clientMap,"WinRemoteRead");
                String baseSharePath = winRemoteFileUtils.getBaseSharePath();
                String dir = baseSharePath+"/"+fileSet.getFilePath();
                dir = dir.replace("smb://","").replace("\\","/").replace("//","/").replace("//","/");
                dir = "smb://" + dir;
                dir = dir.endsWith("/") ? dir : dir.concat("/");
                // Filter type "0" lists with no filter array, "1" uses findFileAndDirForJustTake
                // and "2" uses findFileAndDir, both with the array. Any other value leaves the
                // list empty.
                if("0".equals(filterType)) {
                    list = winRemoteFileIgniteUtil.findFileAndDir(winRemoteFileUtils, dir, null);
                }
                if("1".equals(filterType)) {
                    list = winRemoteFileIgniteUtil.findFileAndDirForJustTake(winRemoteFileUtils, dir, filterArr);
                }
                if("2".equals(filterType)) {
                    list = winRemoteFileIgniteUtil.findFileAndDir(winRemoteFileUtils, dir, filterArr);
                }
                // A null increment flag throws here and is handled by the catch block, which marks
                // the task as failed.
                if (fileSet.getIncrementFlag().equals("1")) {
                    list = FileFilterUtil.fileFilter(list, workFlowParameter, dbMap, esDocType);
                }
                // The read count is taken after increment filtering, so filtered-out files are not
                // counted.
                readNum = list.size();

                fileDataPackage(ignite, workFlowParameter, list, fileSet);

                inputNum = list.size();
            } catch (Exception e) {
                // Whatever the list held when the exception occurred is counted as errors.
                errorNum = list.size();
                status = "0";
                logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                e.printStackTrace();
            } finally {
                try {
                    // The finally block only drops the local reference and logs; no close method
                    // is called on the client.
                    if (winRemoteFileUtils != null) {
                        winRemoteFileUtils = null;
                    }
                    logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                } catch (Exception e) {
                    logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    logger.info("出错原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    e.printStackTrace();
                }
            }
            // Output is passed as 0 because this task only reads and packages files.
            return setLogMapOne(readNum, inputNum, 0, errorNum, rejectNum, status);
        });

        return igniteTasks;
    }

}
