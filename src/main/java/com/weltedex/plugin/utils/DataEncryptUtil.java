/*
 * Transforms a package of JSON row strings by encrypting or copying selected fields according to a
 * list of field rules, and produces a new package plus run counters. MakeDataEncrypt parses each
 * row into a map. While handling the first row it builds the output column metadata from the
 * rules, then writes each rule's value under its label name and re-serialises the row. On any
 * failure it logs, sends the failing row to ErrorDataLogUtil and lets the exception propagate. The
 * finally block still assembles the result package and counter map, but they are returned only on
 * success.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.db.DataEncryptInfo;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import common.iov.encrypt.DataEncryptAdapter;
import common.iov.encrypt.key.AesEncrypt;
import common.iov.encrypt.key.Base64Encrypt;
import common.iov.encrypt.key.DesEncrypt;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 数据加密
 */
public class DataEncryptUtil {
    private static LoggerAdapter log = LoggerAdapterFacory.getLoggerAdapter(DataEncryptUtil.class);
    /**
     * Workflow context whose code, run id and system are passed to every log call and to the
     * error-data record.
     */
    private WorkFlowParameter workFlowParameter;
    /**
     * Per-row note handed to ErrorDataLogUtil on failure; it is replaced with a fresh buffer
     * before each row, so an instance carries state for the row in progress.
     */
    private StringBuffer errorMemo = null;

    public DataEncryptUtil(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
    }

    /**
     * Returns a map whose "data" entry is a one-element list holding the output package and whose
     * "log" entry holds the counters. A null package or null row list yields an empty package,
     * readNum 0 and status "1". Exceptions are rethrown, never returned.
     */
    public Map<String, Object> MakeDataEncrypt(DBDataPackage dBDataPackage, List<DataEncryptInfo> dataEncryptInfoList)
            throws Exception {
        List<DBDataPackage> dbDataPackageResultList = new ArrayList<DBDataPackage>();
        DBDataPackage dBDataPackageResult = new DBDataPackage();
        List<String> dataJsonList = new ArrayList<String>();
        List<DataColumn> dataColumnlist = new ArrayList<DataColumn>();
        Map<String, Object> reMap = Maps.newHashMap();
        Map logMap = new HashMap();
        // readNum counts incoming rows; inputNum and ouputNum are both raised once per
        // successfully processed row, so they stay equal, and rejectNum stays 0 in this method.
        int readNum = 0;
        int ouputNum = 0;
        int errorNum = 0;
        int rejectNum = 0;
        int inputNum = 0;
        // Stays "1" unless the outer catch runs and sets it to "0".
        String status = "1";
        try {
            if (dBDataPackage != null && dBDataPackage.getListDataJson() != null) {
                List<String> dataJson = dBDataPackage.getListDataJson();
                readNum = dataJson.size();
                // The three encryptors are fetched once per call and reused for every row and
                // field.
                AesEncrypt aesEncrypt = DataEncryptAdapter.getInstance().getAesEncrypt();
                Base64Encrypt base64Encrypt = DataEncryptAdapter.getInstance().getBase64Encrypt();
                DesEncrypt desEncrypt = DataEncryptAdapter.getInstance().getDesEncrypt();
                for (int i = 0; i < dataJson.size(); i++) {
                    Map mapJson = Maps.newHashMap();
                    // Parsing happens outside the per-row try, so a malformed row skips errorNum
                    // and the error-data send and goes straight to the outer catch.
                    Map map = JSON.parseObject(dataJson.get(i), Map.class);
                    errorMemo = null;
                    errorMemo = new StringBuffer();
                    try {
                        for (int j = 0; j < dataEncryptInfoList.size(); j++) {
                            DataColumn dataColumn = new DataColumn();
                            DataEncryptInfo dataEncryptInfo = dataEncryptInfoList.get(j);
                            String encryptType = dataEncryptInfo.getEncryptType() == null ? ""
                                    : dataEncryptInfo.getEncryptType();
                            // An absent or null field becomes null here, so it is dropped by the
                            // emptiness check below.
                            String strValue = Objects.toString(map.get(dataEncryptInfo.getFieldName()), null);
                            // Metadata is added only while the list length equals the rule index,
                            // which holds during the first row; with 3 rules the first row adds
                            // columns 0, 1 and 2, and later rows find the list full and add none.
                            if (dataColumnlist.size() == j) {
                                dataColumn.setFieldName(dataEncryptInfo.getFieldName());
                                dataColumn.setFieldlableName(dataEncryptInfo.getFieldlableName());
                                // Any non-empty encrypt type, even one not matched below, declares
                                // a VARCHAR column because the stored value becomes text; only
                                // rules without a type keep their declared field type.
                                if ("".equals(encryptType) || null == encryptType) {
                                    dataColumn.setFieldType(dataEncryptInfo.getFieldType());
                                } else {
                                    dataColumn.setFieldType(Types.VARCHAR);
                                }
                                dataColumn.setFieldFormat(dataEncryptInfo.getFieldFormat());
                                dataColumnlist.add(dataColumn);
                            }

                            // Null or empty values are left out of the output row entirely, so the
                            // label key is absent rather than null; for rules a (Base64) and b (no
                            // type) on row {"a":"x","b":""}, the output holds only a's label.
                            if (!"".equals(strValue) && null != strValue) {
                                if ("Aes".equals(encryptType)) {
                                    // getBytes() uses the platform default charset, so the
                                    // encrypted text depends on that setting.
                                    strValue = aesEncrypt.encrypt(strValue.getBytes());
                                    mapJson.put(dataEncryptInfo.getFieldlableName(), strValue);
                                } else if ("Base64".equals(encryptType)) {
                                    strValue = base64Encrypt.encryptAction(strValue.getBytes());
                                    mapJson.put(dataEncryptInfo.getFieldlableName(), strValue);
                                } else if ("Des".equals(encryptType)) {
                                    // The Des branch runs des3Encrypt and stores the result as a
                                    // hex string.
                                    strValue = desEncrypt.byteArray2HexStr(desEncrypt.des3Encrypt(strValue.getBytes()));
                                    mapJson.put(dataEncryptInfo.getFieldlableName(), strValue);
                                } else {
                                    mapJson.put(dataEncryptInfo.getFieldlableName(),
                                            map.get(dataEncryptInfo.getFieldName()));
                                }
                            }
                        }
                        inputNum += 1;
                        ouputNum += 1;
                        // The output row is keyed by label names, not by the source field names.
                        dataJsonList.add(JSON.toJSONString(mapJson));
                    } catch (Exception e) {
                        errorNum += 1;
                        log.error("格式加密出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                                workFlowParameter.getUseSystem());
                        log.error("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(),
                                workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        e.printStackTrace();
                        // The original parsed row is sent, not the partly built output, before the
                        // exception is rethrown to the outer catch.
                        ErrorDataLogUtil.sendErrorData(workFlowParameter, map, "error", errorMemo.toString(), e,
                                workFlowParameter.getUseSystem());
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            log.error("数据加密出错：", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                    workFlowParameter.getUseSystem());
            log.error("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                    workFlowParameter.getUseSystem());
            status = "0";
            throw e;
        } finally {
            // Runs on both success and failure; after a failure the assembled package and counters
            // are discarded because the exception propagates.
            dBDataPackageResult.setListDataJson(dataJsonList);
            dBDataPackageResult.setDataColumnList(dataColumnlist);
            if (dBDataPackage != null) {
                // Package size and type are copied from the input only when an input package
                // exists.
                dBDataPackageResult.setPackageSize(dBDataPackage.getPackageSize());
                dBDataPackageResult.setType(dBDataPackage.getType());
            }
            dbDataPackageResultList.add(dBDataPackageResult);
            logMap.put("readNum", readNum);
            logMap.put("inputNum", inputNum);
            logMap.put("outPutDataNum", ouputNum);
            logMap.put("errorNum", errorNum);
            logMap.put("rejectNum", rejectNum);
            logMap.put("status", status);
        }
        reMap.put("data", dbDataPackageResultList);
        reMap.put("log", logMap);
        return reMap;
    }
}
