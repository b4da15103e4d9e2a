/*
 * Lists files from a local directory in a single Ignite callable and stores the result for later
 * plugins. generateTask reads configuration through FileFilterUtil before building the task. The
 * callable parses the FileSet from pluginPara, picks a listing method by filter type, removes
 * already-seen files when the increment flag is 1, and passes the list to fileDataPackage. Counts
 * and a status flag come back as a log map in every case.
 */
package com.weltedex.plugin.localfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.LocalFileIgniteUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 读取目录文件列表
 * @Description:本地读取目录文件列表
 */
public class LocalReadFileIgnite extends BaseCall {

	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LocalReadFileIgnite.class);
	
	/**
     * 执行任务 单机
	 * @throws Exception
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter parameter) throws Exception {
        super.runTask(parameter);
        return parameter;
    }


	/**
	 * 产生任务
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter parameter) throws Exception {

		//定义返回结果
		Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
		// 读取配置
		Map<String, String> dbMap = FileFilterUtil.getProperties();
		// The config map and doc type are read once when the task is generated and captured by the
		// callable for the incremental filter.
		String es_docType = dbMap.get("dg_es_doctype");
		igniteTasks.add((IgniteCallable & Serializable) () -> {

			List list = Lists.newArrayList();
			String status = "1";
			int readNum = 0;
			int inputNum = 0;
			int outputNum = 0;
			int errorNum = 0;
			int rejectNum = 0;
			try {
				FileSet fileSet = JSON.parseObject(parameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
				String dir = fileSet.getFilePath();
				String filterType = fileSet.getFilterType();
				String filterContent = fileSet.getFilterContent();
				// No filter content gives no array; filter type "0" does not use it.
				String[] filterArr = filterContent == null ? null : filterContent.split(",");
				LocalFileIgniteUtil localFileIgniteUtil = new LocalFileIgniteUtil(parameter);
				// Filter types other than 0, 1 and 2 leave the list empty, so the task reports
				// zero files read with status 1.
				if ("0".equals(filterType)) { //不进行过滤
					list = localFileIgniteUtil.findFileAndDir(null, dir, null);
				}
				if ("1".equals(filterType)) { //只取出后缀
					list = localFileIgniteUtil.findFileAndDirForJustTake(null, dir, filterArr);
				}
				if ("2".equals(filterType)) { //按过滤内容查找
					list = localFileIgniteUtil.findFileAndDir(null, dir, filterArr);
				}
				// A null increment flag throws here and lands in the catch, which sets status 0.
				if (fileSet.getIncrementFlag().equals("1")) { //进行增量
					list = FileFilterUtil.fileFilter(list, parameter, dbMap,es_docType);
				}
				// readNum is taken before storing and inputNum after, so inputNum stays 0 if
				// fileDataPackage throws; five listed files and a store failure report 5 read, 0
				// input and 5 errors.
				readNum = list.size();
				//保存文件信息到指定的缓存对象
				fileDataPackage(ignite,parameter,list, fileSet);
				inputNum = list.size();
			}catch (Exception e) {
				logger.error("插件名称：" + parameter.getPluginName() + " 执行失败！ ", parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
				logger.error("插件名称：" + parameter.getPluginName() + " 失败原因！ " + e.getMessage(), parameter.getWfCode(), parameter.getWfRunId(), parameter.getUseSystem());
				status = "0";
				e.printStackTrace();
				// errorNum is the list size at the moment of failure, which is 0 if the failure
				// came before any listing finished.
				errorNum = list.size();
			}finally {
				//组装成指定格式
				// Returning from finally means the callable always yields a log map and never
				// passes an exception on to Ignite.
				return setLogMapOne(readNum, inputNum, outputNum, errorNum, rejectNum, status);
			}
		});
		return igniteTasks;
	}



}
