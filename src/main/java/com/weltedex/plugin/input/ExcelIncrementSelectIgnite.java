/*
 * Reads Excel files in parallel on an Ignite cluster and writes their parsed data packages into a
 * cache. generateTask parses the "pluginPara" settings and, in directory mode, checks that all
 * headers match. It then gathers and filters the file paths and replaces "pluginPara" with the
 * JSON list of surviving paths. That list is split into groups, and each group becomes one
 * serializable callable. Each callable opens a data source, reads its files one by one, writes
 * every DBDataPackage to the cache and counts rows. It returns the per-file log maps merged by
 * mergeMapLog. All callables share the captured dsmap, settings, utility objects and packageSize.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileExcelUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.excel.EXCELIncrementSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * @描述 提取Excel增量数据并分包
 */
public class ExcelIncrementSelectIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory
            .getLoggerAdapter(ExcelIncrementSelectIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * 返回分布式对象
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute,
                                        WorkFlowParameter workFlowParameter)
                                        throws Exception {
        EXCELIncrementSet excelIncrementSet = JSON.parseObject(workFlowParameter
                .getRequestMap().get("pluginPara").toString(),
                EXCELIncrementSet.class);
        Map<String, String> dsmap = excelIncrementSet.getFileSourceMap();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        FileExcelUtil fileExcelUtil = new FileExcelUtil(workFlowParameter);
        // Stays true in list mode, so the header check runs only for directory input.
        boolean flag = true;
        // A null isDir value throws NullPointerException here.
        if(excelIncrementSet.getIsDir().equals("true")){
            Map<String, String> map = excelIncrementSet.getFileSourceMap();
            map.put("pathName", excelIncrementSet.getFilePath());
            map.put("fileFormat", excelIncrementSet.getFileFormat());
            map.put("rowIndex", excelIncrementSet.getRowIndex());
            map.put("sheetIndex", excelIncrementSet.getSheetIndex());
            flag = fileExcelUtil.checkHeaders(map);
        }
        // The loaded properties and their etl_es_doctype entry are passed to fileFilter to decide
        // which files remain.
        Map<String, String> dbMap = FileFilterUtil.getProperties();
        String es_docType = dbMap.get("etl_es_doctype");
        List<String> fileList = new ArrayList<>();
        // If the headers differ, fileList stays empty, so no tasks are built and the "no matching
        // files" message at the end is also logged.
        if(flag) {
            fileList = getFilePathList(excelIncrementSet, fileExcelUtil);
            List<FileInfo> list = new ArrayList<FileInfo>();
            // Each path is wrapped in a FileInfo that has only its path set, because fileFilter
            // works on FileInfo objects.
            if (fileList != null && fileList.size() > 0) {
                for (String path : fileList) {
                    FileInfo info = new FileInfo();
                    info.setFilePath(path);
                    list.add(info);
                }
            }
            // A null or empty filter result leaves fileList empty rather than null.
            list = FileFilterUtil.fileFilter(list, workFlowParameter, dbMap, es_docType);
            if (list != null && list.size() > 0) {
                fileList = new ArrayList<String>();
                for (FileInfo fileInfo : list) {
                    fileList.add(fileInfo.getFilePath());
                }
            } else {
                fileList = new ArrayList<String>();
            }
            // The settings JSON is replaced by a JSON array of path strings, so later readers of
            // "pluginPara" get paths, not EXCELIncrementSet fields. This is safe here only because
            // the settings were already parsed above.
            workFlowParameter.getRequestMap().put("pluginPara", JSON.toJSONString(fileList));
            logger.info(workFlowParameter.getPluginName() + "总共要读取" + fileList.size() + "个文件", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }else{
            logger.info(workFlowParameter.getPluginName() + "目录" + excelIncrementSet.getFilePath() + "下的文件表头不一致", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        // A package size of "0" means 400000. Non-numeric text throws NumberFormatException.
        int packageSize = Integer.parseInt(excelIncrementSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(excelIncrementSet.getPackageSize());
        logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        if (fileList != null && fileList.size() > 0) {
            // The task count comes from the cluster compute handle, the settings and the number of
            // files, and is narrowed to int.
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, excelIncrementSet, fileList.size());
            // One callable is created per inner list, so each file is read by exactly one task.
            List<List<Object>> taskFileLists = baseIgniteUtil.generatorPackageKeyList(fileList, taskNum);

            for (List<Object> filePathList : taskFileLists) {

                // The intersection cast makes the lambda serializable so Ignite can send it to
                // other nodes. Serializing it also requires its captured values, including the
                // enclosing instance used by super.mergeMapLog, to be serializable.
                igniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                    int count = 0;
                    Map logMap = null;
                    List<Map> mapList = new ArrayList<>();
                    Object object = null;
                    // This call is outside the try block, so a failure here escapes the callable
                    // before any log map is built and before the finally block can run.
                    object = DataSourceTool.init().getDataSource(dsmap);
                    try {
                        Map reMap = null;
                        List<DBDataPackage> taskResultDataList = null;
                        // An exception on one file jumps to the catch block, and the remaining
                        // files in this group are not read.
                        for (Object filePath : filePathList) {
                            reMap = fileExcelUtil.getExcelDataPackage(excelIncrementSet, String.valueOf(filePath), packageSize, object);
                            mapList.add((Map) reMap.get("log"));
                            taskResultDataList = (List<DBDataPackage>) reMap.get("data");
                            for (DBDataPackage taskResultData : taskResultDataList) {
                                // Each package goes to the cache, and its rows are added to count.
                                // For example, packages of 400000 and 12000 rows give 412000.
                                baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                                count += taskResultData.getListDataJson().size();
                            }
                            logger.info("任务执行成功,文件名字 " + filePath, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.info("分包个数 : " + (taskResultDataList == null ? 0 : taskResultDataList.size()) + "读取条数:" + count, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            // The count is reset so that each log line reports a single file.
                            count = 0;
                        }
                    } catch (Exception e) {
                        // The null entry records the failure in the list that mergeMapLog
                        // receives.
                        mapList.add(null);
                        logger.error("读取文件数据时出错" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        e.printStackTrace();
                    } finally {
                        // The close call uses dsmap rather than the opened object, and runs only
                        // when a data source was actually obtained.
                        if (object != null) {
                            try {
                                fileExcelUtil.close(dsmap);
                                logger.info(workFlowParameter.getPluginName() + "关闭服务器连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error(workFlowParameter.getPluginName() + "关闭服务器连接发生错误：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            }
                        }
                        // The merge happens in finally, so logMap is set after success as well as
                        // after a caught exception.
                        logMap = super.mergeMapLog(mapList);
                    }
                    return logMap;
                });
            }
        } else {
            // This branch is also reached when the directory headers did not match.
            logger.info(workFlowParameter.getPluginName() + "文件不存在或目录下没有符合条件的文件", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        return igniteTasks;
    }

    /**
     * 获取路径下所有符合条件的文件
     */
    private List<String> getFilePathList(EXCELIncrementSet excelIncrementSet, FileExcelUtil fileExcelUtil){
        List<String> list = new ArrayList<>();
        String pathFile = excelIncrementSet.getFilePath();
        if(excelIncrementSet.getIsDir().equals("false")){
            String [] arrstr = pathFile.split(",");
            list = Arrays.asList(arrstr);
        }else{
            Map<String, String> map = excelIncrementSet.getFileSourceMap();
            map.put("pathName", pathFile);
            map.put("fileFormat", excelIncrementSet.getFileFormat());
            map.put("rowIndex", excelIncrementSet.getRowIndex());
            map.put("sheetIndex", excelIncrementSet.getSheetIndex());
            list = fileExcelUtil.getListFiles(map);
        }
        return list;
    }
}
