/*
 * Decrypts chosen fields of each JSON row in a data package and repacks the rows with a matching
 * column list and read/write counts. MakeDataDecrypt walks the rows in order and applies every
 * DataDecryptInfo to each one. It uses the AES, Base64 or DES helper named by the decrypt type and
 * writes the result under the field's label name. The errorMemo field is per-row state shared
 * between the loop and the error path, so one instance should not run two packages at once. A
 * failing row is logged and reported, then its exception ends the whole call.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.db.DataDecryptInfo;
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

public class DataDecryptUtil {
    private static LoggerAdapter log = LoggerAdapterFacory.getLoggerAdapter(DataDecryptUtil.class);
    private WorkFlowParameter workFlowParameter;
    /**
     * Reset to a new buffer at the start of each row; its text at failure time is the memo sent
     * with that row's error data.
     */
    private StringBuffer errorMemo = null;

    public DataDecryptUtil(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
    }

    /**
     * Returns a map whose "data" entry is a one-element list holding the output package, and whose
     * "log" entry holds the counters and status. Output rows hold only configured fields, keyed by
     * label name. A null package or null row list yields an empty package with zero counts and no
     * size or type copied.
     */
    public Map<String, Object> MakeDataDecrypt(DBDataPackage dBDataPackage, List<DataDecryptInfo> dataDecryptInfoList) throws Exception {


        List<DBDataPackage> dbDataPackageResultList = new ArrayList<>();
        DBDataPackage dBDataPackageResult = new DBDataPackage();
        List<String> dataJsonList = new ArrayList<>();
        List<DataColumn> dataColumnlist = new ArrayList<>();

        Map<String, Object> reMap = Maps.newHashMap();

        Map logMap = new HashMap<>();
        int readNum = 0;// 读取总数量
        int ouputNum = 0;// 输出总数量
        int errorNum = 0;// 错误总记录条数
        int rejectNum = 0;// 拒绝记录总条数
        int inputNum = 0;// 写入总数量
        String status = "1";// 执行状态
        try {
            if (dBDataPackage != null && dBDataPackage.getListDataJson() != null) {
                List<String> dataJson = dBDataPackage.getListDataJson();
                // readNum counts every row up front, even when a later row aborts the run.
                readNum = dataJson.size();
                // The three helpers are fetched once per package and reused for all rows.
                AesEncrypt aesEncrypt = DataEncryptAdapter.getInstance().getAesEncrypt();
                Base64Encrypt base64Encrypt = DataEncryptAdapter.getInstance().getBase64Encrypt();
                DesEncrypt desEncrypt = DataEncryptAdapter.getInstance().getDesEncrypt();
                // 数据解密
                for (int i = 0; i < dataJson.size(); i++) {
                    Map mapJson = Maps.newHashMap();
                    // A row that is not valid JSON fails here, outside the per-row handler, so no
                    // error data is sent for it; the outer handler logs and rethrows.
                    Map map = JSON.parseObject(dataJson.get(i), Map.class);
                    errorMemo = null;
                    errorMemo = new StringBuffer();
                    try {
                        for (int j = 0; j < dataDecryptInfoList.size(); j++) {
                            DataColumn dataColumn = new DataColumn();
                            DataDecryptInfo dataDecryptInfo = dataDecryptInfoList.get(j);
                            String decryptType = dataDecryptInfo.getDecryptType() == null ? "" : dataDecryptInfo.getDecryptType();
                            // Missing values become null here instead of "null", so the
                            // empty-value check below treats missing and empty values alike.
                            String strValue = Objects.toString(map.get(dataDecryptInfo.getFieldName()), null);
                            // Each column is added once, by the first row that reaches it, so later
                            // rows do not add duplicate columns. With no rows the column list stays empty.
                            if (dataColumnlist.size() == j) {
                                dataColumn.setFieldName(dataDecryptInfo.getFieldName());
                                dataColumn.setFieldlableName(dataDecryptInfo.getFieldlableName());
                                if(!"".equals(decryptType)&& null !=decryptType){
                                    dataColumn.setFieldType(Types.VARCHAR);
                                }else{
                                    dataColumn.setFieldType(dataDecryptInfo.getFieldType());
                                }
                                dataColumn.setFieldType(dataDecryptInfo.getFieldType());
                                dataColumn.setFieldFormat(dataDecryptInfo.getFieldFormat());
                                dataColumnlist.add(dataColumn);
                            }
                            //空值不解密
                            if("".equals(strValue) || null == strValue){
                                // Null or empty values are skipped after the column check, so the
                                // output row has no entry for that field.
                                continue;
                            }
                            if ("Aes".equals(decryptType)) {
                                strValue = aesEncrypt.decrypt(strValue);//传递一个String值，返回一个String值
                                mapJson.put(dataDecryptInfo.getFieldlableName(), strValue);
                            } else if ("Base64".equals(decryptType)) {
                                strValue = base64Encrypt.decryptionAction(strValue);//传递一个String值，返回一个String值
                                mapJson.put(dataDecryptInfo.getFieldlableName(), strValue);
                            } else if ("Des".equals(decryptType)) {
                                // DES input is hex text, and the decrypted bytes are turned into a
                                // String with the platform default charset.
                                strValue = new String(desEncrypt.des3Decrypt(desEncrypt.hexStr2ByteArray(strValue)));//传递一个byte[]值，返回一个byte[]值
                                mapJson.put(dataDecryptInfo.getFieldlableName(), strValue);
                            }  else {
                                // An unknown or empty decrypt type copies the original value,
                                // keeping its JSON type, under the label name.
                                mapJson.put(dataDecryptInfo.getFieldlableName(), map.get(dataDecryptInfo.getFieldName()));
                            }
                        }

                        inputNum++;
                        // Both counters rise only for rows that finish, so they stay equal.
                        ouputNum++;

                        dataJsonList.add(JSON.toJSONString(mapJson));
                    } catch (Exception e) {
                        errorNum++;
                        status = "0";
                        log.error("格式解密出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                                workFlowParameter.getUseSystem());
                        log.error("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                                workFlowParameter.getUseSystem());
                        e.printStackTrace();
                        // The parsed source row, not the original JSON text, is sent as the error
                        // data.
                        ErrorDataLogUtil.sendErrorData(workFlowParameter, map, "error", errorMemo.toString(), e,
                                workFlowParameter.getUseSystem());
                        // Rethrowing stops the remaining rows, and rows already decrypted are not
                        // returned because the exception leaves the method.
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            log.error("数据解密出错：", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                    workFlowParameter.getUseSystem());
            log.error("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
                    workFlowParameter.getUseSystem());
            throw e;
        } finally {
            // The output package and counters are assembled even on failure, but they reach the
            // caller only when no exception propagates.
            dBDataPackageResult.setListDataJson(dataJsonList);
            dBDataPackageResult.setDataColumnList(dataColumnlist);
            if (dBDataPackage != null) {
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
