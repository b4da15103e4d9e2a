package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.db.AggregationColumn;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.base.UIAggregationCondition;
import com.weltedex.workflow.workflowui.tans.aggregation.AggregationSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheEntry;

public class AggregationUtil {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(AggregationUtil.class);
	private WorkFlowParameter workFlowParameter;

	public AggregationUtil(WorkFlowParameter workFlowParameter) {
		this.workFlowParameter = workFlowParameter;
	}

	/**
	 * 数据聚合
	 */
	public Map<String, Object> aggregationData(AggregationSet aggregationSet, DBDataPackage dataPackage, Ignite ignite)
			throws Exception {
		Map<String, Object> reMap = Maps.newHashMap();
		List<String> packList = new ArrayList<>(); // 构建一个list<string>的类型的o数据包
		DBDataPackage dBPackage = new DBDataPackage();
		List<DBDataPackage> dbDataPackageList = new ArrayList<>();
		List<DataColumn> clist = new ArrayList<>();

		Map logMap = new HashMap<>();
		int readNum = 0;// 读取总数量
		int ouputNum = 0;// 输出总数量
		int errorNum = 0;// 错误总记录条数
		String status = "1";// 执行状态

		List<AggregationColumn> aggregationsList = aggregationSet.getAggregationsList();
		Map<String, List<UIAggregationCondition>> uiAggregationConditionList = aggregationSet.getAggregationConditionList();
		String inValuePK = aggregationSet.getInValuePK();
		List<String> inValueList = workFlowParameter.getInValueList();

		// Removes the key source from the shared parameter list itself, so the list seen by other
		// users of the same WorkFlowParameter shrinks too; a second call has nothing left to
		// remove.
		inValueList.remove(inValuePK);
		try {
			for (String data : dataPackage.getListDataJson()) {// 获取数据包

				try {
					Map mapJson = Maps.newHashMap();// json---map
					readNum++;

					Map mapPK = JSON.parseObject(data, Map.class);
					for (AggregationColumn aggregationColumn : aggregationsList) {// 循环主键的字段
						if (inValuePK.equals(aggregationColumn.getInValueSource())) {// 判断符合主键字段信息
							mapJson.put(aggregationColumn.getFieldlableName(),
									mapPK.get(aggregationColumn.getFieldName()));// 抽取字段信息
						}
					}

					for (String inValue : inValueList) {// 循环关联字段

						List<UIAggregationCondition> AggregationConditionList = uiAggregationConditionList.get(inValue);

						// Cache name is node id plus "$" plus run id, so each run and node reads
						// only the cache built for it.
						IgniteCache<String, String> igniteCache = ignite
								.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());
						// 获取缓存数据

						String str = "";
						Set set = new HashSet();
						for (UIAggregationCondition ui : AggregationConditionList) {// 循环取得key值

							// Conditions are read in order and "and" values are joined as keyParts, so
							// fields "a","b" with values 12 and 7 give key "2:121:7". An "or" closes
							// the running key, and each closed key is looked up on its own.
							if (ui.getAndOr().equals("or")) {
								// A missing field is appended as "4:null", so the key is
								// never empty once any field has been read.
								str = str + keyPart(mapPK.get(ui.getFieldName()));
								if (str != null && !"".equals(str)) {
									set.add(str);
								}
								str = "";
							} else {
								str = str + keyPart(mapPK.get(ui.getFieldName()));
							}
						}
						// Adds the key still open after an "and" run at the end of the list; an
						// "or" in last place has already added its key and reset str to "".
						if (str != null && !"".equals(str)) {
							set.add(str);
						}

						// Every cached row whose key matches is merged into one output row; a
						// later entry overwrites earlier values for the same label, and no match
						// leaves those labels unset.
						Collection<CacheEntry<String, String>> cacheEntries = igniteCache.getEntries(set);

						for (CacheEntry<String, String> cacheEntry : cacheEntries) {// 循环遍历获取的list值

							Map filterMap = JSON.parseObject(cacheEntry.getValue(), Map.class);
							for (AggregationColumn aggregationColumn : aggregationsList) {// 循环图组件输入的字段
								if (inValue.equals(aggregationColumn.getInValueSource())) {// 判断关联的字段是否符合
									mapJson.put(aggregationColumn.getFieldlableName(),
											filterMap.get(aggregationColumn.getFieldName()));// 抽取字段信息
								}

							}
						}
					}
					// A row that throws is left out of packList but still counted in readNum, so
					// readNum equals ouputNum plus errorNum.
					ouputNum++;
					packList.add(JSON.toJSONString(mapJson));
				} catch (Exception e) {// 异常处理
					e.printStackTrace();
					errorNum++;
					status = "0";
					logger.error(workFlowParameter.getPluginName() + "数据聚合错误" + e.getMessage(), workFlowParameter.getWfCode(),
							workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
					// 错误数据发送
					ErrorDataLogUtil.sendErrorData(workFlowParameter, data, "error", "数据聚合错误", e,
							workFlowParameter.getUseSystem());

				}
				
			}
			
		} finally {
			// Columns are built even when the loop throws. Output fields are keyed by label, so
			// the column name is set to the label as well.
			for (AggregationColumn aggregationColumn : aggregationsList) {// 获取数据列
				DataColumn dc = new DataColumn();
				dc.setFieldFormat(aggregationColumn.getFieldFormat());
				dc.setFieldlableName(aggregationColumn.getFieldlableName());
				dc.setFieldName(aggregationColumn.getFieldlableName());
				dc.setFieldType(aggregationColumn.getFieldType());
				clist.add(dc);
			}
			dBPackage.setListDataJson(packList);
			dBPackage.setDataColumnList(clist);
			dBPackage.setPackageSize(dataPackage.getPackageSize());
			dBPackage.setType(dataPackage.getType());

			dbDataPackageList.add(dBPackage);

			logMap.put("readNum", readNum);
			logMap.put("outPutDataNum", ouputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("status", status);
		}
		reMap.put("data", dbDataPackageList);
		reMap.put("log", logMap);
		return reMap;

	}

	/**
	 * One value of a join key, led by its length, so that different values give different keys
	 * ("ab"+"c" is "2:ab1:c", "a"+"bc" is "1:a2:bc"); AggregationIgnite builds the cached side's
	 * keys with it too, and RmDuplicateUtil its de-duplication keys.
	 */
	public static String keyPart(Object value) {
		String text = String.valueOf(value);
		return text.length() + ":" + text;
	}

}
