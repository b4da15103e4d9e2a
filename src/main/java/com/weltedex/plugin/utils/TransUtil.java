/*
 * Builds one new row per input JSON row by applying a list of rules, each of which fills one
 * output field named by its label: merge, sum, average, split, replace, fixed value or copy.
 * transMode derives the output column list from the first row that reaches each rule, counts read,
 * output and error rows, and returns one package under "data" and the counts under "log".
 * charQuickSort orders replacement sources longest first for the replace rule.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.db.TransformationInfo;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TransUtil {

	private static LoggerAdapter log = LoggerAdapterFacory.getLoggerAdapter(TransUtil.class);

	private WorkFlowParameter workFlowParameter;

	public TransUtil(WorkFlowParameter workFlowParameter) {
		super();
		this.workFlowParameter = workFlowParameter;
	}

	/**
	 * @Title: transMode
	 * @Description: 改造数据
	 * @param dBDataPackage
	 * @param listTrans
	 * @return Map<String, Object> 返回类型
	 * @throws Exception
	 */
	public Map<String, Object> transMode(DBDataPackage dBDataPackage, List<TransformationInfo> listTrans) throws Exception {
		// The input columns are used only by the copy rule, to carry over the key and null flags.
		List<DataColumn> dataColumnList = dBDataPackage.getDataColumnList();
		List<DataColumn> clist = new ArrayList<DataColumn>();
		Map<String, Object> reMap = Maps.newHashMap();
		Map logMap = new HashMap();
		int readNum = 0;
		int ouputNum = 0;
		int errorNum = 0;
		String status = "1";
		String[] fieldNames = null;
		DBDataPackage dBPackage= new DBDataPackage();
		List<DBDataPackage> dbDataPackageList = new ArrayList<DBDataPackage>();
		List<String> packList = new ArrayList<String>();
		StringBuffer errorMemo = null;
		try {
			if(dBDataPackage != null && dBDataPackage.getListDataJson() != null ) {
				List<String> strings = dBDataPackage.getListDataJson();
				readNum = strings.size();
				log.info(workFlowParameter.getPluginName() + "此任务准备处理数据量：" + readNum, workFlowParameter.getWfCode(),
						workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				// Each row is parsed before the per-row try, so invalid JSON escapes to the outer
				// catch and ends the loop.
				for (int i = 0; i < strings.size(); i++) {
					Map mapJson = Maps.newHashMap();
					Map map = JSON.parseObject(strings.get(i), Map.class);
					try {
						for (int j = 0; j < listTrans.size(); j++) {
							DataColumn dc = new DataColumn();
							TransformationInfo transformation = listTrans.get(j);
							// 字段列集合
							if (clist.size() == j) {
								dc.setFieldName(transformation.getFieldlableName());
								dc.setFieldlableName(transformation.getFieldlableName());
								dc.setFieldType(transformation.getFieldType());
								dc.setFieldFormat(transformation.getFieldFormat());
								clist.add(dc);
							}
							
							// A null mode falls to the default copy.
							String tranCode = transformation.getTransforMode() == null ? "" : transformation.getTransforMode();
							switch (tranCode) {
							case "1": // 合并
								// 获取参数
								String separator = transformation.getSeparator() == null ? " " : transformation.getSeparator();
								// Values are joined with the separator (a space by default), and a
								// missing field is appended as "null". For example, fields "a,b"
								// with a="x", b absent and separator "-" give "x-null".
								fieldNames = transformation.getFieldName().split(",");
								StringBuilder sb = new StringBuilder();
								for (int k = 0; k < fieldNames.length; k++) {
									if (k == fieldNames.length - 1) {
										sb.append(map.get(fieldNames[k]));
									}else {
										sb.append(map.get(fieldNames[k])).append(separator);
									}
								}
								mapJson.put(transformation.getFieldlableName(), sb.toString());
								break;
							case "2": // 求和
								fieldNames = transformation.getFieldName().split(",");
								// 具体的求和运算
								double d = 0.0;
								for (int k = 0; k < fieldNames.length; k++) {
									// 如果有空值则设置为为0，避免影响整体计算
									if (map.get(fieldNames[k]) == null || "".equals(map.get(fieldNames[k]))) {
										d = d + Double.valueOf("0");
									} else {
										d = d + Double.valueOf(map.get(fieldNames[k]).toString());
									}
								}
								mapJson.put(transformation.getFieldlableName(), DataConvertUtil.stringDataToFormatDataConvert(
												transformation.getFieldType(), String.valueOf(d), transformation.getFieldFormat()));
								break;
							case "3":
								fieldNames = transformation.getFieldName().split(",");
								// 具体的求和运算
								d = 0.0;
								int k;
								for (k = 0; k < fieldNames.length; k++) {
									// 如果有空值则设置为为0，避免影响整体计算
									if (map.get(fieldNames[k]) == null || "".equals(map.get(fieldNames[k]))) {
										d = d + Double.valueOf("0");
									} else {
										d = d + Double.valueOf(map.get(fieldNames[k]).toString());
									}
								}
								// 求平均值
								d = d / k;
								mapJson.put(transformation.getFieldlableName(), DataConvertUtil.stringDataToFormatDataConvert(
												transformation.getFieldType(), String.valueOf(d), transformation.getFieldFormat()));
								break;

							case "4": // 分割
								// 拼接字符，默认为空格
								separator = transformation.getSeparator() == null ? " " : transformation.getSeparator();
								// 分割字符
								String division = transformation.getDivision() == null ? " " : transformation.getDivision();
								String[] data = null;
								StringBuilder resultBuffer = new StringBuilder();
								if (map.get(transformation.getFieldName()) != null) {
									// Pattern.quote makes the split literal, so "." and "|" are
									// plain characters. retain lists 1-based positions joined by
									// the separator. Example: "a.b.c" with division ".", retain
									// "3,1" and separator "-" gives "c-a", and retain "5,1" gives
									// "-a". A null field gives "".
									data = map.get(transformation.getFieldName()).toString().split(Pattern.quote(division));
									String[] retain = transformation.getRetain().split(",");
									for (int n = 0; n < retain.length; n++) {
										if (n == retain.length - 1) {
											if (data.length >= Integer.valueOf(retain[n]) 
													&& data[Integer.valueOf(retain[n]) - 1] != null) {
												resultBuffer.append(data[Integer.valueOf(retain[n]) - 1]);
											}
										} else {
											if (data.length >= Integer.valueOf(retain[n]) && data[Integer.valueOf(retain[n]) - 1] != null) {
												resultBuffer.append(data[Integer.valueOf(retain[n]) - 1] + separator);
											} else {
												resultBuffer.append(separator);
											}
										}
									}
								}
								mapJson.put(transformation.getFieldlableName(), resultBuffer.toString());
								break;

							case "7": // 替换
								String strValue = (String) map.get(transformation.getFieldName());
								String[] source = transformation.getReplaceSource().split(",");
								String[] target = transformation.getReplaceTarget().split(",");
								Map<String, String> valMap = new HashMap<String, String>();
								// Sources and targets pair by position, and target needs at least
								// as many entries as source. For a duplicate source, the last pair
								// wins.
								for (int m = 0; m < source.length; m++) {
									valMap.put(source[m], target[m]);
								}
								if (source != null && source.length > 1) {
									// 按string length 排序 从大到小排序，然后从最长的字符串开始做替换
									this.charQuickSort(source, 0, source.length - 1);
								}
								for (int l = 0; l < source.length; l++) {
									// Each replace is literal and covers every occurrence; it runs
									// in sequence, so a later source can match text made by an
									// earlier replacement.
									strValue = strValue.replace(source[l], valMap.get(source[l]));
								}
								mapJson.put(transformation.getFieldlableName(), DataConvertUtil.stringDataToFormatDataConvert(
												transformation.getFieldType(), strValue, transformation.getFieldFormat()));
								break;

							case "8": // 自定义
								// The same constant goes into this field for every row.
								String evaluationValue = transformation.getEvaluationValue();

								mapJson.put(transformation.getFieldlableName(), DataConvertUtil.stringDataToFormatDataConvert(
												transformation.getFieldType(), evaluationValue, transformation.getFieldFormat()));
								break;
							default:  // 直接赋值
								// The value is copied without conversion, and the flags come from
								// the input column whose label equals the source field.
								mapJson.put(transformation.getFieldlableName(), map.get(transformation.getFieldName()));
								for(DataColumn columns:dataColumnList){
									if(columns.getFieldlableName().equals(transformation.getFieldName())){
										// dc is only added to clist by the first row reaching this
										// column, so these flags matter only then.
										dc.setIsPk(columns.getIsPk());
										dc.setIsNull(columns.getIsNull());
									}
								}
								break;
							}
						}
						// A row is counted and kept only if every rule succeeded; one failing rule
						// drops the whole row.
						ouputNum ++;
						packList.add(JSON.toJSONString(mapJson));
					} catch (Exception e) {
						e.printStackTrace();
						errorNum ++;
						status = "0";
						log.error(workFlowParameter.getPluginName()+"数据处理错误" + e.getMessage(), workFlowParameter.getWfCode(),
								workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
						ErrorDataLogUtil.sendErrorData(workFlowParameter, map, "error", "数据处理错误:", e, workFlowParameter.getUseSystem());
					}
				}
			}
		} catch (Exception e) {
			// Skips every remaining row, and all rows not yet output count as errors; for example,
			// 10 read and 4 output give 6.
			errorNum = readNum - ouputNum;
			status = "0";
			e.printStackTrace();
			log.error(workFlowParameter.getPluginName()+"数据处理错误" + e.getMessage(), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
		}finally{
			// Always emits exactly one package, even an empty one, carrying the input's size and
			// type.
			dBPackage.setListDataJson(packList);
			dBPackage.setDataColumnList(clist);
			dBPackage.setPackageSize(dBDataPackage.getPackageSize());
			dBPackage.setType(dBDataPackage.getType());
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

	// 按照字符的长度从大到小的排序字符串，根据长度返回
	public static int charPartition(String[] arr, int left, int right) {
		int l = left;
		int r = right;
		String temp = arr[l];
		while (l < r) {
			while ((arr[r].length() < temp.length() && l < r)) {
				r--;
			}
			if (l < r) {
				arr[l++] = arr[r];
			}
			while ((arr[l].length() > temp.length() && l < r)) {
				l++;
			}
			if (l < r) {
				arr[r--] = arr[l];
			}
		}
		arr[l] = temp;
		return l;
	}

	// 按照字符的长度从大到小的排序字符串，根据长度
	public static void charQuickSort(String[] arr, int left, int right) {
		if (left < right) {
			int p = charPartition(arr, left, right);
			charQuickSort(arr, left, p - 1);
			charQuickSort(arr, p + 1, right);
		}
	}

}
