/*
 * Runs one Elasticsearch page query as a single Ignite compute task and returns its result.
 * generateAndRunTask reads the data source map and builds one callable. That callable uses Select
 * to open a CloudIndexClient, count the matching documents, fill the paging fields and fetch one
 * page of rows as JSON strings, and it records timing and status in a service log entry. The task
 * is submitted through the compute facade of the cluster client, and the first DataPackage
 * returned becomes the result.
 */
package com.weltedex.internalInterface.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.entity.resource.RsServiceLogs;
import com.weltedex.internalInterface.Condition;
import com.weltedex.internalInterface.DataPackage;
import com.weltedex.internalInterface.Header;
import com.weltedex.internalInterface.set.InternalDBParameter;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseIgniteUtil;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class EsSelect {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(EsSelect.class);

	/**
	 * 接口执行入口
	 * 
	 */
	public DataPackage generateAndRunTask(final InternalDBParameter internalDBParameter) throws Exception {
		DataPackage reDataPackage = null;
		Collection<DataPackage> list = null;
		Ignite ignite = null;
		// dsmap is final so the task lambda can capture it; Select reads the ip, port, es_cluster,
		// es_index and es_doctype keys from it.
		final Map<String, String> dsmap = internalDBParameter.getDataSource();
		String DBType = dsmap.get("db_type");
		ignite = BaseIgniteUtil.getZkpIgniteClient();
		IgniteCompute compute = ignite.compute();
		// Only one callable is ever added, so compute.call yields at most one DataPackage.
		Collection<IgniteCallable<DataPackage>> igniteTasks = new ArrayList<IgniteCallable<DataPackage>>();
		// 获取数据
		igniteTasks.add(() -> {
				// 服务日志
				RsServiceLogs rsServcieLogs = new RsServiceLogs();
				rsServcieLogs.setServiceId(internalDBParameter.getServiceId());
				rsServcieLogs.setServiceName(internalDBParameter.getServiceName());
				rsServcieLogs.setClientId(internalDBParameter.getClientId());
				rsServcieLogs.setClientName(internalDBParameter.getClientName());
				// The parameter object is serialized into the log entry so the request can be seen
				// later, without its data source (connection settings and credentials).
				rsServcieLogs.setParameter(JSON.toJSONString(internalDBParameter, (PropertyFilter) (object, name, value) -> !"dataSource".equals(name)));
				// time1 is taken before the client is created, so the logged duration covers
				// connecting, counting and fetching.
				long time1 = System.currentTimeMillis();
				rsServcieLogs.setStartDate(new Date(time1));
				// 数据集对象返回值
				DataPackage TaskDataPackage = new DataPackage();
				// 对象初始化
				CloudIndexClient cloudIndexClient = null;
				Select select = new Select();
				int currentPage = internalDBParameter.getCurrentPage();
				int pageSize = internalDBParameter.getPagerSize();
				List<Condition> conditionList = internalDBParameter.getConditionList();
				List<Header> headerList = internalDBParameter.getDataColumnList();
				TaskDataPackage.setDataColumnList(headerList);
				try {
					cloudIndexClient = select.getICloudIndexClient(dsmap);// 创建一个cloudIndexClient客户端
					BoolQueryBuilder boolQueryBuilder = null;
					// Only a non-empty condition list produces a query builder; a null builder
					// makes excuteSelect fall back to a match-all query.
					if (conditionList != null && conditionList.size() > 0) {
						boolQueryBuilder = select.getQueryBuilder(conditionList);
					}
					// The count has to come before paging because the Page built from it supplies
					// the total page count and the start row for the fetch.
					int rowTotal = select.getTotalByQuery(dsmap, conditionList, boolQueryBuilder, cloudIndexClient);
					// 生成page
					Page page = select.generatorPageSQLList(pageSize, rowTotal, currentPage, TaskDataPackage);
					// 业务处理
					List<String> resultList = select.excuteSelect(dsmap, page, cloudIndexClient, boolQueryBuilder);
					TaskDataPackage.setListDataJson(resultList);
					long time2 = System.currentTimeMillis();
					rsServcieLogs.setEndDate(new Date(time2));
					rsServcieLogs.setDuration(String.valueOf(time2-time1));
					rsServcieLogs.setStatus("1");
					rsServcieLogs.setLog("执行成功");
					logger.serviceLogInfo(rsServcieLogs);
				} catch (Exception e) {
					// The full stack trace is written into a string so it can be stored in the
					// failure log entry before the exception is rethrown.
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					e.printStackTrace(new PrintWriter(buf, true));
					String expMessage = buf.toString();
					buf.close();
					long time2 = System.currentTimeMillis();
					rsServcieLogs.setEndDate(new Date(time2));
					rsServcieLogs.setDuration(String.valueOf(time2-time1));
					rsServcieLogs.setStatus("0");
					rsServcieLogs.setLog("执行失败："+expMessage);
					logger.serviceLogInfo(rsServcieLogs);
					// The exception is rethrown after logging, so compute.call fails rather than
					// returning an empty package.
					throw e;
				} finally {
					// The client is closed on both success and failure paths, and an exception
					// from close is rethrown.
					if (cloudIndexClient != null) {
						try {
							cloudIndexClient.close();
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
					}
				}
				return TaskDataPackage;
		});
		if (igniteTasks != null && igniteTasks.size() > 0) {
			list = compute.call(igniteTasks);
			// If no result comes back, reDataPackage stays null and null is returned.
			if (list != null && list.iterator().hasNext()) {
				reDataPackage = list.iterator().next();
			}
		}
		return reDataPackage;
	}
}
