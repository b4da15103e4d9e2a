/*
 * Removes duplicate JSON rows from a data package by keeping one row per key in an Ignite cache
 * named from the node id and run id. rmDuplicateData builds each row's key from the condition
 * fields. It stores the first row for a key as it is. For a later row with the same key, it merges
 * the cached and incoming rows through rowCompile and then columnCompile, and writes the result
 * back. getRetainData scans that same cache and returns the retained rows as packages, so rows
 * appear there only after rmDuplicateData has run with matching workflow parameters. objectCompile
 * supplies the ordering for both compile steps.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.db.RmDuplicateInfo;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.base.UIDupRetainCondition;
import com.weltedex.workflow.workflowui.base.UIFilterCondition;
import com.weltedex.workflow.workflowui.tans.duplicate.RmDuplicateSet;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.lang.IgniteBiPredicate;

public class RmDuplicateUtil {

	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(RmDuplicateUtil.class);

	/**
	 * Provides the node id and run id that name the cache, so instances built with equal
	 * parameters read and write the same cache.
	 */
	private WorkFlowParameter workFlowParameter;

	public RmDuplicateUtil(WorkFlowParameter workFlowParameter) {
		super();
		this.workFlowParameter = workFlowParameter;
	}

	/**     
	 * @Title: rmDuplicateData     
	 * @Description: 去重数据     
	 * @param rmDuplicateSet
	 * @param dBDataPackage
	 * @param ignite
	 * @return Map<String,Object>    返回类型     
	 */
	public Map<String, Object> rmDuplicateData(RmDuplicateSet rmDuplicateSet,DBDataPackage dBDataPackage,Ignite ignite) {
		Map<String, Object> reMap = Maps.newHashMap();
		Map logMap = new HashMap();
		// readNum counts every input row, and ouputNum counts only rows that opened a new key. A
		// repeated key therefore raises readNum but not ouputNum. errorNum counts rows whose
		// parsing or merging threw.
		int readNum = 0;
		int ouputNum = 0;
		int errorNum =0;
		int rejectNum = 0;
		String status = "1";
		String in = rmDuplicateSet.getInValue();
		List<RmDuplicateInfo> rmDuplicateInfoList = rmDuplicateSet.getRmDuplicateInfoList();
		List<UIFilterCondition> rmDuplicateConditionList = rmDuplicateSet.getDuplicateConditionList();
		List<UIDupRetainCondition> retainCondition = rmDuplicateSet.getUiDupRetainConditionList();
		// getRetainData builds the same name to read these rows back, and each run id gets its own
		// cache.
		IgniteCache<String, String> igniteCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());
		try {
			// A null package or a null row list leaves every count at zero and status at "1".
			if(dBDataPackage != null && dBDataPackage.getListDataJson() != null ) {
				List<String> strList = dBDataPackage.getListDataJson();
				readNum = strList.size();
				for(String str : strList) {
					// A failing row is counted, logged and sent to the error log, and the loop
					// goes on with the next row; status becomes "0" for the whole call.
					try {
						Map map = JSON.parseObject(str, Map.class);
						StringBuffer strBuf = new StringBuffer();
						for(UIFilterCondition ui : rmDuplicateConditionList) {
							// Each value is led by its length, so "ab"+"c" and "a"+"bc" give
							// different keys.
							strBuf.append(AggregationUtil.keyPart(map.get(ui.getFieldName())==null?"":map.get(ui.getFieldName().trim())));
						}
						String strKey = strBuf.toString();
						// With no condition field, all rows share the run id as key and collapse
						// into a single retained row.
						if("".equals(strKey)) {
							strKey = workFlowParameter.getWfRunId();
						}
						String CacheDataStr = igniteCache.get(strKey);
						// Keys already present from an earlier call also count as repeats, so
						// outPutDataNum is the number of keys new to the cache.
						if(CacheDataStr == null) {
							igniteCache.put(strKey, str);
							ouputNum++;
						}else {
							Map mapCache = JSON.parseObject(CacheDataStr);
							Map rettainMap = mapCache;
							// rowCompile may swap in the whole incoming row, and columnCompile
							// then overwrites single fields on the winner, so column rules take
							// precedence. For example, with numeric fields, cached {a:5,b:1} and
							// incoming {a:9,b:3}, row max on a picks the incoming row, then column
							// min on b writes b=1, giving {a:9,b:1}.
							rettainMap = rowCompile(mapCache, map, rmDuplicateInfoList, retainCondition, rettainMap);
							rettainMap = columnCompile(mapCache, map, rmDuplicateInfoList, retainCondition, rettainMap);
							igniteCache.put(strKey, JSON.toJSONString(rettainMap));
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorNum ++ ;
						status = "0";
						ErrorDataLogUtil.sendErrorData(workFlowParameter, str, "error", "",e,workFlowParameter.getUseSystem());
						logger.error(workFlowParameter.getPluginName() + "数据去重错误" + e.getMessage(), workFlowParameter.getWfCode(),
								workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = "0";
		}finally{
			logMap.put("readNum", readNum);
			logMap.put("outPutDataNum", ouputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("status", status);
		}
		// Only counts are returned; the deduplicated rows stay in the cache until getRetainData
		// reads them.
		reMap.put("log", logMap);
		return reMap;
	}

	

	//数据行级别比较
	public Map rowCompile(Map mapCache,Map nowMap,List<RmDuplicateInfo> rmDuplicateInfoList,List<UIDupRetainCondition> retainCondition,Map rettainMap) {
		int compileInt = 0;
		boolean isContinue = true;
		for(UIDupRetainCondition rc : retainCondition) {
			if(!rc.getRetainMode().equals("row")) continue;
			Integer fieldType = null; //字段数据类型
			// If several infos carry the same label, the last match sets the type.
			for(RmDuplicateInfo rmDuplicateInfo : rmDuplicateInfoList){
				if(rc.getFieldName().equals(rmDuplicateInfo.getFieldlableName())){
					fieldType=rmDuplicateInfo.getFieldType();
				}
			}
			String value = (String) nowMap.get(rc.getFieldName());//当前对象对应的字段对应的值
			String cacheValue = (String) mapCache.get(rc.getFieldName());//缓存对象字段对应的值
			compileInt = objectCompile(fieldType, cacheValue, value);//比较两个字段值大小
			switch (rc.getHandleMode()) {
			case "random":
				if(compileInt >= 0) {
					rettainMap = mapCache;//保留缓存数据
				}else {
					rettainMap = nowMap;//保留当前比较数据
				}
				break;
			case "max":
				if(compileInt == 0) {
					// This break leaves only the switch; isContinue stays true, so the next
					// condition breaks the tie. Example: max with cached "10" and current "7"
					// gives 1, which keeps the cache and stops.
					break;
				}else {
					isContinue = false;
				}
				if(compileInt > 0) {
					rettainMap = mapCache;//保留缓存数据
				}else {
					rettainMap = nowMap;//保留当前比较数据
				}
				break;
			case "min":
				if(compileInt == 0) {
					break;
				}else {
					isContinue = false;
				}
				if(compileInt > 0) {
					rettainMap = nowMap;//保留当前比较数据
				}else {
					rettainMap = mapCache;//保留缓存数据
				}
				break;
			default:
				break;
			}
			if(!isContinue) {
				break;
			}
		}
		return rettainMap;
	}
	
	//数据列级别比较
	public Map columnCompile(Map mapCache,Map nowMap,List<RmDuplicateInfo> rmDuplicateInfoList,List<UIDupRetainCondition> retainCondition,Map rettainMap) {
		int compileInt = 0;
		for(UIDupRetainCondition rc : retainCondition) {
			if(!rc.getRetainMode().equals("column")) continue;
			Integer fieldType = null; //字段数据类型
			for(RmDuplicateInfo rmDuplicateInfo : rmDuplicateInfoList){
				if(rc.getFieldName().equals(rmDuplicateInfo.getFieldlableName())){
					fieldType=rmDuplicateInfo.getFieldType();
				}
			}
			String value = (String) nowMap.get(rc.getFieldName());//当前对象对应的字段对应的值
			String cacheValue = (String) mapCache.get(rc.getFieldName());//缓存对象字段对应的值
			compileInt = objectCompile(fieldType, cacheValue, value);//比较两个字段值大小
			switch (rc.getHandleMode()) {
			case "random":
				if(compileInt >= 0) {
					rettainMap.put(rc.getFieldName(), mapCache.get(rc.getFieldName()));//保留缓存数据
				}else {
					rettainMap.put(rc.getFieldName(), nowMap.get(rc.getFieldName()));//保留当前比较数据
				}
				break;
			case "max":
				if(compileInt == 0) {
					break;
				}
				if(compileInt > 0) {
					rettainMap.put(rc.getFieldName(), mapCache.get(rc.getFieldName()));//保留缓存数据
				}else {
					rettainMap.put(rc.getFieldName(), nowMap.get(rc.getFieldName()));//保留当前比较数据
				}
				break;
			case "min":
				if(compileInt == 0) {
					break;
				}
				if(compileInt > 0) {
					rettainMap.put(rc.getFieldName(), nowMap.get(rc.getFieldName()));//保留当前比较数据
				}else {
					rettainMap.put(rc.getFieldName(), mapCache.get(rc.getFieldName()));//保留缓存数据
				}
				break;
			default:
				break;
			}
		}
		return rettainMap;
	}
	
	
	/**
	 * Returns the sign of source (the cached value) against target (the current value). Null or
	 * empty ranks below any value, and two empties compare equal. Text that cannot be parsed for a
	 * numeric or time type throws NumberFormatException, which the per-row catch in
	 * rmDuplicateData counts as an error.
	 */
	public int objectCompile (int jdbcType, String source, String target){
		if((source==null||"".equals(source))&&(target==null||"".equals(target))){
			return 0;
		}
		if(target==null||"".equals(target)){
			return 1;
		}
		if(source==null||"".equals(source)){
			return -1;
		}
		switch (jdbcType)
		{
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.DOUBLE:
				// Every numeric JDBC type is compared as a double, so "10" and "10.0" are equal.
				Double oneDouble = Double.parseDouble(source);
				Double anotherDouble = Double.parseDouble(target);
				return oneDouble.compareTo(anotherDouble);
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIME_WITH_TIMEZONE:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				// Date and time values must be whole-number text to parse as long.
				Long oneLong = Long.parseLong(source);
				Long anotheLong = Long.parseLong(target);
				return oneLong.compareTo(anotheLong);
			default:
				// Longer text ranks higher before any character check, so "9" < "10" (lengths 1
				// and 2) and "ab" > "b".
				if(source.length()> target.length()){
					return 1;
				}
				if(source.length()< target.length()){
					return -1;
				}
				return source.compareTo(target);
		}

	}
	
	
	
	/**     
	 * @Title: getRetainData     
	 * @Description: 获取去重保留数据     
	 * @param rmDuplicateSet
	 * @param ignite
	 * @return Map<String,Object>    返回类型     
	 */
	public Map<String, Object> getRetainData(RmDuplicateSet rmDuplicateSet,Ignite ignite) {
		Map<String, Object> reMap = Maps.newHashMap();
		List<String> packList = new ArrayList<String>();
		List<DataColumn> clist = new ArrayList<DataColumn>();
		List<DBDataPackage> dbDataPackageList = new ArrayList<DBDataPackage>();
		DBDataPackage dBPackage= new DBDataPackage();
		List<RmDuplicateInfo> rmDuplicateInfoList = rmDuplicateSet.getRmDuplicateInfoList();
		// 设置字段列
		for(RmDuplicateInfo rmDuplicateInfo : rmDuplicateInfoList) {
			DataColumn dc= new DataColumn();
			dc.setFieldFormat(rmDuplicateInfo.getFieldFormat());
			dc.setFieldlableName(rmDuplicateInfo.getFieldlableName());
			dc.setFieldName(rmDuplicateInfo.getFieldlableName());
			dc.setFieldType(rmDuplicateInfo.getFieldType());
			clist.add(dc);
		}
		IgniteCache<String, String> igniteCache = ignite.getOrCreateCache(workFlowParameter.getActivitiNodeId() + "$" + workFlowParameter.getWfRunId());
		// 数据扫描
		IgniteBiPredicate filter = (IgniteBiPredicate & Serializable) (key, value) -> true;
		// try-with-resources closes the cursor even if iteration throws.
		try (QueryCursor<Cache.Entry<String, String>> cursor = igniteCache.query(new ScanQuery(filter))) {
			for (Cache.Entry<String, String> cacheEntry : cursor) {
				packList.add(cacheEntry.getValue());
				// Each package holds at most 400000 rows; for example, 900000 rows give packages
				// of 400000, 400000 and 100000. All packages share the same column list.
				if(packList.size() % 400000 == 0) {
					dBPackage.setListDataJson(packList);
					dBPackage.setDataColumnList(clist);
					dbDataPackageList.add(dBPackage);
					dBPackage= new DBDataPackage();
					packList = new ArrayList<String>();
				}
            }
			// An empty cache yields an empty list with no package, and rows come out in scan order
			// rather than input order.
			if(packList.size() > 0) {
				dBPackage.setListDataJson(packList);
				dBPackage.setDataColumnList(clist);
				dbDataPackageList.add(dBPackage);
			}
        }
		// The cache is not cleared here.
		reMap.put("data", dbDataPackageList);
		return reMap;
	}

}
