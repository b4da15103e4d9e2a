/*
 * Builds distributed Ignite jobs that read shapefiles and write their parsed rows into the cache
 * as data packages. generateTask parses the "pluginPara" JSON into ShapeSet and, for a directory,
 * runs a header check. It then resolves the paths and groups them by task count. Each group
 * becomes a serializable callable that opens a data source, reads its files through FileShapUtil,
 * caches each returned DBDataPackage and returns a merged log map. Unlike the directory check, a
 * directory-listing failure propagates out of generateTask, so the run gets no tasks. actionCall
 * only starts the run through the inherited runTask.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileShapUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.shapefile.ShapeSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**shape文件输入
 *
 */
public class ShapeSelectIgnite extends BaseCall{
    private static LoggerAdapter logger = LoggerAdapterFacory
            .getLoggerAdapter(ShapeSelectIgnite.class);

    @Override
    public  WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception{

        // Leaves the work to runTask and returns the same parameter object it was given.
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**生成读取shape文件的task
     * @param ignite 服务器
     * @param compute 服务器计算节点
     * @param workFlowParameter 参数
     * @return 任务集合
     * @throws Exception 生成任务时出错
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute,
                                                        WorkFlowParameter workFlowParameter) throws Exception {
        // A request map without a "pluginPara" entry fails here with a NullPointerException from
        // toString.
        ShapeSet shapeSet =
                JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), ShapeSet.class);

        Map<String, String> dsmap = shapeSet.getFileSourceMap();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        FileShapUtil fileShapUtil = new FileShapUtil(workFlowParameter);//查询

        boolean flag = true;
        // Runs only for an isDir of exactly "true". The check map gets just the path and format,
        // with no row or sheet index. A false result leaves fileList empty, so no tasks are built.
        if (shapeSet.getIsDir().equals("true")) {//目录：检查表头是否一致
            Map<String, String> map = shapeSet.getFileSourceMap();
            map.put("pathName", shapeSet.getFilePath());
            map.put("fileFormat", shapeSet.getFileFormat());

            flag = fileShapUtil.checkHeaders(map);
        }

        List<String> fileList = new ArrayList<>();
        if (flag) {
            // A listing exception thrown from getFilePathList leaves generateTask here, before any
            // task exists.
            fileList = getFilePathList(shapeSet, fileShapUtil, workFlowParameter);
            logger.info(workFlowParameter.getPluginName()+"总共要读取"+fileList.size()+"个文件",
                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }else {
            logger.info(workFlowParameter.getPluginName()+"目录"+shapeSet.getFilePath()+"下的文件表头不一致",
                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }

        // "0" falls back to 400000 records per package, "5000" stays 5000, and a non-numeric value
        // throws NumberFormatException.
        int packageSize = Integer.parseInt(shapeSet.getPackageSize()) == 0 ? 400000 :
                Integer.parseInt(shapeSet.getPackageSize());

        logger.info( workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录",
                workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());



        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();

        if (fileList != null && fileList.size() > 0) {

            // Passes the compute handle, the settings and the file count; the result is narrowed
            // to int.
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, shapeSet, fileList.size()); //任务个数

            List<List<Object>> taskFileLists = baseIgniteUtil.generatorPackageKeyList(fileList, taskNum);//按照任务将文件路径分组

            for (List<Object> filePathList : taskFileLists) {
                // The intersection cast makes the lambda serializable for Ignite. shapeSet, dsmap,
                // fileShapUtil, baseIgniteUtil and packageSize are captured and serialized along
                // with it.
                igniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                    int count = 0;
                    Map logMap = null;
                    List<Map> mapList = new ArrayList();
                   Object conn = null;
                   // Opened outside the try, so a failure here escapes the callable without a log
                   // entry and without reaching the finally block.
                   conn = DataSourceTool.init().getDataSource(dsmap);
                    try {

                        for (Object filePath : filePathList
                        ) {
                                // The result map carries that file's log under "log" and its
                                // packages under "data".
                                Map reMap = fileShapUtil.getShapDataPackage(shapeSet, String.valueOf(filePath), packageSize, conn);

                                mapList.add((Map) reMap.get("log"));
                                List<DBDataPackage> taskResultDataList = (List<DBDataPackage>) reMap.get("data");//根据文件获取结果

                                for (DBDataPackage taskResultData : taskResultDataList) {//写入缓存
                                    baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                                    // Sums the records of one file's packages. Packages of 400000
                                    // and 50 records give 400050, and the reset below restarts the
                                    // total for the next file.
                                    count += taskResultData.getListDataJson().size();
                                }
                                logger.info(workFlowParameter.getPluginName()+"任务执行成功,文件名字 " + filePath,
                                        workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

                                logger.info(workFlowParameter.getPluginName()+"分包个数 : " + (taskResultDataList == null ? 0 : taskResultDataList.size()) + "读取条数:"
                                        + count, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                count = 0;
                            }

                    } catch (Exception e) {
                        // On failure a null entry marks the task as failed when the logs are merged,
                        // and the remaining files of this group are skipped.
                        logger.error("读取文件数据时出错" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        mapList.add(null);

                    } finally {
                        // The log is merged inside finally and before the close, so logMap is set
                        // both after a full pass and after a caught failure.
                        logMap = super.mergeMapLog(mapList);
                        if (conn != null) {

                                try {
                                    // The close is done through the source settings map rather
                                    // than conn. conn is cleared only when the close succeeds, and
                                    // a close error is just logged.
                                    fileShapUtil.close(dsmap);
                                    conn = null;
                                    logger.info(workFlowParameter.getPluginName()+"关闭服务器连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                }
                                catch(Exception e){
                                    logger.error(workFlowParameter.getPluginName()+"关闭服务器连接出错" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                }
                        }
                    }
                    return logMap;
                });
            }
        } else {
            logger.info(workFlowParameter.getPluginName()+"文件不存在或目录下没有符合条件的文件", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        return igniteTasks;
    }

    /**
     * The path counts as a file list when isDir is "false", e.g. "x.shp,y.shp" gives two paths;
     * otherwise it is treated as a directory to list.
     */
    private List<String> getFilePathList (ShapeSet set, FileShapUtil fileShapUtil , WorkFlowParameter workFlowParameter) throws Exception {
        List<String> list = new ArrayList<>();

        String pathFile = set.getFilePath();

        // Only the exact value "false" takes the file branch, so any other value falls to the
        // directory branch, even though the header check runs only for "true". Split paths are not
        // trimmed.
        if (set.getIsDir().equals("false")){//文件

            String[] arrstr = pathFile.split(",");
            // Arrays.asList gives a fixed-size list backed by the split array.
            list = Arrays.asList(arrstr);

        }else {

            Map<String, String> map =set.getFileSourceMap() ;
            map.put("pathName", pathFile) ;
            map.put("fileFormat", set.getFileFormat()) ;

            try {
                // A listing failure is logged and thrown, so the run fails.
                list = FileShapUtil.getListFiles(map);
            }catch (Exception e){
                // Only a fixed message is logged here; the exception's own message travels with
                // the rethrow.
                logger.error("读取文件目录失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                throw e;
            }

        }
        return list ;
    }

}
