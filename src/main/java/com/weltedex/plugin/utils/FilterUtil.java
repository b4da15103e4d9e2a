package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.base.UIFilterCondition;
import com.weltedex.workflow.workflowui.tans.filter.FilterSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;

/**
 * 数据过滤: keeps the rows of a package that meet the conditions of the FilterSet. Conditions joined by
 * "and" form a group and an "or" closes it (as AggregationUtil reads its conditions); a row is kept when
 * every condition of one group holds. Values compare by the column type (RmDuplicateUtil.objectCompile).
 */
public class FilterUtil {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FilterUtil.class);
	private WorkFlowParameter workFlowParameter;

	public FilterUtil(WorkFlowParameter workFlowParameter) {
		this.workFlowParameter = workFlowParameter;
	}

	/**
	 * 数据过滤: returns {"data": one package of the kept rows, "log": counts, the left-out rows as rejectNum}
	 */
	public Map<String, Object> filterData(FilterSet filterSet, DBDataPackage dataPackage, Ignite ignite) throws Exception {
		Map<String, Object> reMap = Maps.newHashMap();
		List<String> packList = new ArrayList<>();
		DBDataPackage dBPackage = new DBDataPackage();
		List<DBDataPackage> dbDataPackageList = new ArrayList<>();
		Map logMap = new HashMap<>();
		int readNum = 0;// 读取总数量
		int inputNum = 0;// 判断完成数量
		int ouputNum = 0;// 输出总数量
		int errorNum = 0;// 错误总记录条数
		int rejectNum = 0;// 过滤掉的条数
		String status = "1";// 执行状态
		List<UIFilterCondition> conditionList = filterSet.getFilterConditionList();
		RmDuplicateUtil compileUtil = new RmDuplicateUtil(workFlowParameter);
		try {
			for (String data : dataPackage.getListDataJson()) {
				readNum++;
				try {
					Map map = JSON.parseObject(data, Map.class);
					// With no conditions every row is kept.
					boolean keep = conditionList.isEmpty();
					Boolean group = null;
					for (UIFilterCondition ui : conditionList) {
						// A null group starts a new group. && skips the rest of a group once it is
						// false, so their errors never arise. Example: a(and) b(or) c gives (a &&
						// b) || c.
						group = (group == null || group) && meetCondition(ui, map, dataPackage.getDataColumnList(), compileUtil);
						if ("or".equals(ui.getAndOr())) {
							keep = keep || group;
							group = null;
						}
					}
					// The last group counts even when its final condition is not "or".
					keep = keep || (group != null && group);
					inputNum++;
					if (keep) {
						ouputNum++;
						packList.add(data);
					} else {
						rejectNum++;
					}
				} catch (Exception e) {
					// A row that throws is neither kept nor rejected; it counts only in errorNum.
					// Status turns "0" for the whole package, but the next rows are still
					// filtered.
					e.printStackTrace();
					errorNum++;
					status = "0";
					logger.error(workFlowParameter.getPluginName() + "数据过滤错误" + e.getMessage(), workFlowParameter.getWfCode(),
							workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
					ErrorDataLogUtil.sendErrorData(workFlowParameter, data, "error", "数据过滤错误", e,
							workFlowParameter.getUseSystem());
				}
			}
		} finally {
			// Built in finally, so the counts are set even if iteration throws. That exception
			// still propagates, and no map is returned.
			dBPackage.setListDataJson(packList);
			dBPackage.setDataColumnList(dataPackage.getDataColumnList());
			// This is the input's packageSize, not the number of kept rows.
			dBPackage.setPackageSize(dataPackage.getPackageSize());
			dBPackage.setType(dataPackage.getType());
			dbDataPackageList.add(dBPackage);
			logMap.put("readNum", readNum);
			logMap.put("inputNum", inputNum);
			logMap.put("outPutDataNum", ouputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("rejectNum", rejectNum);
			logMap.put("status", status);
		}
		reMap.put("data", dbDataPackageList);
		reMap.put("log", logMap);
		return reMap;
	}

	/**
	 * One condition on one row: null / notnull, like (contains), or =, !=, >, >=, <, <= by the type of the
	 * column whose label is the field (text when none is).
	 */
	private boolean meetCondition(UIFilterCondition ui, Map map, List<DataColumn> columns, RmDuplicateUtil compileUtil) {
		Object fieldValue = map.get(ui.getFieldName());
		// Numbers become their text form, so like and null tests see "12.0" as written.
		String value = fieldValue == null ? null : String.valueOf(fieldValue);
		String condition = ui.getCondition();
		if ("null".equals(condition)) {
			// Empty text counts as null too.
			return value == null || "".equals(value);
		}
		if ("notnull".equals(condition)) {
			return value != null && !"".equals(value);
		}
		if ("like".equals(condition)) {
			// Plain, case-sensitive substring match with no wildcards. A null condition value
			// throws, making the row an error.
			return value != null && value.contains(ui.getValue());
		}
		int fieldType = Types.VARCHAR;
		for (DataColumn column : columns) {
			// Matched against the column's fieldlableName, not its fieldName. The last match wins,
			// and with none the value compares as VARCHAR.
			if (ui.getFieldName().equals(column.getFieldlableName())) {
				fieldType = column.getFieldType();
			}
		}
		int compileInt = compileUtil.objectCompile(fieldType, value, ui.getValue());
		switch (condition) {
		case "=":
			return compileInt == 0;
		case "!=":
			return compileInt != 0;
		case ">":
			return compileInt > 0;
		case ">=":
			return compileInt >= 0;
		case "<":
			return compileInt < 0;
		case "<=":
			return compileInt <= 0;
		default:
			// Thrown per row, so an unknown operator makes every row an error rather than stopping
			// the package.
			throw new IllegalArgumentException("未知过滤条件: " + condition);
		}
	}
}
