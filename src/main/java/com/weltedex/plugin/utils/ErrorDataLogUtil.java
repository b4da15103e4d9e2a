/*
 * Builds workflow error-data records and writes each one as JSON through the logger's dataInfo
 * channel, tagged with the given system type. Overloads cover a prebuilt record, a single row map
 * with or without an exception, every row of a package or string list, and a file name or
 * directory. All overloads except the prebuilt one fill run id, workflow code, node id, node name
 * and a new id through initWorkflowErrorDataLogByworkFlowParameter before setting data, type and
 * memo. Guarded overloads return false on null or empty input; otherwise each returns true once
 * written and rethrows on failure.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.utils.IDGenerator;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.bean.WorkflowErrordataLog;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.List;
import java.util.Map;

public class ErrorDataLogUtil {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ErrorDataLogUtil.class);

	/**
	 * Writes an already filled record as is; a null record returns false and nothing is written.
	 */
	public static Boolean sendErrorData(WorkflowErrordataLog workflowErrordataLog, String systemType) throws Exception {
		boolean flag = false;
		if (workflowErrordataLog != null) {
			try {
				logger.dataInfo(JSON.toJSONString(workflowErrordataLog), systemType);
				flag = true;
			} catch (Exception e) {
				throw e;
			}
		}
		return flag;
	}

	/**
	 * @Description 特殊数据log
	 */
	public static Boolean sendErrorData(WorkFlowParameter workFlowParameter, Map<String, Object> jsonRowMapStr,
			String type, String Errormemo, Exception excepton, String systemType) throws Exception {
		// Records one row map with a memo and an optional exception; a null row map returns false
		// without writing anything.
		boolean flag = false;
		if (jsonRowMapStr != null) {
			try {
				WorkflowErrordataLog workflowErrordataLog = new WorkflowErrordataLog();
				initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog, workFlowParameter);
				workflowErrordataLog.setErrordata(JSON.toJSONString(jsonRowMapStr));
				workflowErrordataLog.setType(type);
				if (Errormemo != null) {
					// The memo is the given text followed by the exception's toString; with no
					// memo only the exception text is used, which becomes the word null when the
					// exception is null too.
					workflowErrordataLog.setErrormemo(Errormemo + (excepton == null ? "" : String.valueOf(excepton)));
				} else {
					workflowErrordataLog.setErrormemo(String.valueOf(excepton));
				}
				logger.dataInfo(JSON.toJSONString(workflowErrordataLog), systemType);
				// Written only after the record, this info line marks the plugin run as failed.
				logger.info(workFlowParameter.getPluginName() + " 运行失败！", workFlowParameter.getWfCode(),
						workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				flag = true;
			} catch (Exception e) {
				logger.error("发送错误数据失败！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				throw e;
			}
		}
		return flag;
	}

	/**
	 * @Description 特殊数据log
	 */
	public static Boolean sendErrorData(WorkFlowParameter workFlowParameter, Map<String, Object> jsonRowMapStr,
			String type, String Errormemo, String systemType) throws Exception {
		// Works like the exception-taking overload but stores the memo exactly as given, with no
		// exception text appended.
		boolean flag = false;
		if (jsonRowMapStr != null) {
			try {
				WorkflowErrordataLog workflowErrordataLog = new WorkflowErrordataLog();
				initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog, workFlowParameter);
				workflowErrordataLog.setErrordata(JSON.toJSONString(jsonRowMapStr));
				workflowErrordataLog.setType(type);
				workflowErrordataLog.setErrormemo(Errormemo);
				logger.dataInfo(JSON.toJSONString(workflowErrordataLog), systemType);
				logger.info(workFlowParameter.getPluginName() + " 运行失败！", workFlowParameter.getWfCode(),
						workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				flag = true;
			} catch (Exception e) {
				logger.error("发送错误数据失败！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				throw e;
			}
		}
		return flag;
	}

	/**
	 * @Description 批量的错误数据处理
	 */
	public static Boolean sendErrorDataBatch(WorkFlowParameter workFlowParameter, DBDataPackage dbDataPackage,
			String type, Exception excepton, String systemType) throws Exception {
		// Writes one record per JSON string in the package, each with its own generated id; a null
		// or empty package returns false.
		boolean flag = false;
		if (dbDataPackage != null && dbDataPackage.getListDataJson() != null
				&& dbDataPackage.getListDataJson().size() > 0) {
			try {
				// Rows are written one at a time, so a failure partway leaves the earlier records
				// already sent when the exception is rethrown.
				for (String jsonRowMapStr : dbDataPackage.getListDataJson()) {
					WorkflowErrordataLog workflowErrordataLog = new WorkflowErrordataLog();
					initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog, workFlowParameter);
					workflowErrordataLog.setErrordata(jsonRowMapStr);
					workflowErrordataLog.setType(type);
					// Without an exception the memo is left unset on every record.
					if (excepton != null) {
						workflowErrordataLog.setErrormemo("批量处理出错原因：" + String.valueOf(excepton));
					}
					logger.dataInfo(JSON.toJSONString(workflowErrordataLog), systemType);
				}
				// The failure info line is logged once per batch, not once per row.
				logger.info(workFlowParameter.getPluginName() + " 运行失败！", workFlowParameter.getWfCode(),
						workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				flag = true;
			} catch (Exception e) {
				logger.error("发送错误数据失败！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				throw e;
			}
		}
		return flag;
	}

	/**
	 * @Description 批量的错误数据[只有数据]
	 */
	public static Boolean sendErrorDataBatch(WorkFlowParameter workFlowParameter, List<String> dataList, String type,
			Exception excepton, String systemType) throws Exception {
		// Works like the package batch but reads the rows straight from a string list; a null or
		// empty list returns false.
		boolean flag = false;
		if (dataList != null && dataList.size() > 0) {
			try {
				for (String jsonRowMapStr : dataList) {
					WorkflowErrordataLog workflowErrordataLog = new WorkflowErrordataLog();
					initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog, workFlowParameter);
					workflowErrordataLog.setErrordata(jsonRowMapStr);
					workflowErrordataLog.setType(type);
					if (excepton != null) {
						workflowErrordataLog.setErrormemo("批量处理出错原因：" + String.valueOf(excepton));
					}
					logger.dataInfo(JSON.toJSONString(workflowErrordataLog), systemType);
				}
				logger.info(workFlowParameter.getPluginName() + " 运行失败！", workFlowParameter.getWfCode(),
						workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				flag = true;
			} catch (Exception e) {
				logger.error("发送错误数据失败！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				throw e;
			}
		}
		return flag;
	}

	/**
	 * @Description 特殊数据log
	 */
	public static Boolean sendErrorData(WorkFlowParameter workFlowParameter, String fileNameOrDir, String type,
			String Errormemo, Exception excepton, String systemType) throws Exception {
		// Records a file name or directory as the error data; it writes a record whatever the
		// input, and unlike the row overloads it does not log the plugin failure line.
		boolean flag = false;
		try {
			WorkflowErrordataLog workflowErrordataLog = new WorkflowErrordataLog();
			initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog, workFlowParameter);
			workflowErrordataLog.setErrordata(fileNameOrDir);
			workflowErrordataLog.setType(type);
			if (Errormemo != null) {
				// The memo is built the same way as in the row-map overload.
				workflowErrordataLog.setErrormemo(Errormemo + (excepton == null ? "" : String.valueOf(excepton)));
			} else {
				workflowErrordataLog.setErrormemo(String.valueOf(excepton));
			}
			logger.dataInfo(JSON.toJSONString(workflowErrordataLog), systemType);
			flag = true;
		} catch (Exception e) {
			logger.error("发送错误数据失败！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
					workFlowParameter.getUseSystem());
			throw e;
		}

		return flag;
	}

	/**
	 * Copies the workflow run id, workflow code, activity node id and plugin name into the record
	 * and assigns a fresh id from IDGenerator; if either argument is null it does nothing and
	 * those fields stay unset.
	 */
	public static void initWorkflowErrorDataLogByworkFlowParameter(WorkflowErrordataLog workflowErrordataLog,
			WorkFlowParameter workFlowParameter) {
		if (workflowErrordataLog != null && workFlowParameter != null) {
			workflowErrordataLog.setWorkflowRunId(workFlowParameter.getWfRunId());
			workflowErrordataLog.setWorkflowCode(workFlowParameter.getWfCode());
			workflowErrordataLog.setNodecode(workFlowParameter.getActivitiNodeId());
			workflowErrordataLog.setNodename(workFlowParameter.getPluginName());
			workflowErrordataLog.setId(IDGenerator.getID());
		}
	}

}
