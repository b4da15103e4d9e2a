package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.shapefile.ShapeSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.value.Value;
import org.h2.value.ValueGeometry;
import org.h2gis.functions.io.dbf.internal.DbaseFileHeader;
import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.locationtech.jts.io.WKTWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * shape文件读取: each .shp with its .shx and the .dbf beside it, read with H2GIS's shapefile driver. The columns are
 * the .dbf attribute fields plus the geometry as WKT text (the_geom). Files are read from the node's local disk (LOCALFILE).
 */
public class FileShapUtil implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is not part of the serialized state.
	 */
	private static Logger log = LoggerFactory.getLogger(FileShapUtil.class);

	/** 几何字段名 */
	private static final String GEOMETRY_FIELD = "the_geom";

	private WorkFlowParameter workFlowParameter;

	public FileShapUtil(WorkFlowParameter workFlowParameter){
		this.workFlowParameter = workFlowParameter;
	}

	/**
	 * 读取一个shape文件, 每packageSize条记录一个包
	 * @return "data": DBDataPackage列表; "log": readNum, inputNum, outPutDataNum, status ("0" when the file failed)
	 */
	public Map<String,Object> getShapDataPackage(ShapeSet shapeSet, String filePath, int packageSize, Object conn){
		List<DBDataPackage> dbDataPackageList = new ArrayList<>();
		int readNum = 0;
		int outputNum = 0;
		String status = "1";
		SHPDriver driver = new SHPDriver();
		try {
			// localFile rejects a db_type other than LOCALFILE before the driver opens anything.
			driver.initDriverFromFile(localFile(shapeSet.getFileSourceMap(), filePath));
			List<DataColumn> columns = getShapHeaders(driver);
			List<String> listPack = new ArrayList<>();
			for (long row = 0; row < driver.getRowCount(); row++) {
				Map<String,Object> data = new LinkedHashMap<>();
				for (int i = 0; i < columns.size(); i++) {
					// Index i of columns matches getField's index i, because getShapHeaders puts
					// the_geom at the driver's geometry index.
					data.put(columns.get(i).getFieldName(), toObject(driver.getField(row, i)));
				}
				readNum++;
				listPack.add(JSON.toJSONString(data));
				// A package closes when full or on the last row. Example: 2500 rows, packageSize
				// 1000 gives packages of 1000, 1000 and 500. A packageSize of 0 or less never
				// matches, so all rows go into one package. An empty file gives no packages and
				// status "1".
				if (listPack.size() == packageSize || row == driver.getRowCount() - 1) {
					DBDataPackage pack = new DBDataPackage();
					pack.setDataColumnList(columns);
					pack.setListDataJson(listPack);
					pack.setPackageSize(listPack.size());
					pack.setType("file");
					dbDataPackageList.add(pack);
					outputNum += listPack.size();
					listPack = new ArrayList<>();
				}
			}
		} catch (Exception e) {
			// Packages closed before the failure stay in "data". Rows of the open package are
			// dropped but still counted in readNum, so readNum can exceed inputNum.
			status = "0";
			log.error(workFlowParameter.getPluginName() + "读取shape文件" + filePath + "出错" + e.getMessage());
		} finally {
			// Closes even when initDriverFromFile itself failed.
			closeDriver(driver);
		}
		Map<String,Object> logMap = new HashMap<>();
		logMap.put("readNum", readNum);
		// inputNum and outPutDataNum are both the rows that reached a package.
		logMap.put("inputNum", outputNum);
		logMap.put("outPutDataNum", outputNum);
		logMap.put("status", status);
		Map<String,Object> reMap = new HashMap<>();
		reMap.put("data", dbDataPackageList);
		reMap.put("log", logMap);
		return reMap;
	}

	/**
	 * 多文件属性字段检查: true when every file of the folder pathName has the same attribute fields
	 */
	public boolean checkHeaders(Map<String,String> map) throws Exception {
		List<List<DataColumn>> columnList = new ArrayList<>();
		for (String file : getListFiles(map)) {
			SHPDriver driver = new SHPDriver();
			try {
				// No db_type check here: getListFiles already made it on the folder.
				driver.initDriverFromFile(new File(file));
				columnList.add(getShapHeaders(driver));
			} finally {
				// The driver is closed, but a failing file still throws out of checkHeaders.
				closeDriver(driver);
			}
		}
		// Each file is compared with the next, as sets in both directions by DataColumn.equals.
		// Field order and repeated fields do not count. Zero or one file gives true.
		for (int i = 0; i < columnList.size() - 1; i++) {
			if (!(columnList.get(i).containsAll(columnList.get(i + 1)) && columnList.get(i + 1).containsAll(columnList.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 目录pathName下以fileFormat结尾的文件 (pathName + "/" + name)
	 */
	public static List<String> getListFiles(Map<String,String> map) throws Exception {
		File dir = localFile(map, map.get("pathName"));
		// The suffix match is case-sensitive: ".shp" does not take "A.SHP". A null fileFormat
		// throws NullPointerException.
		File[] files = dir.listFiles((parent, name) -> name.endsWith(map.get("fileFormat")));
		// listFiles gives null when the path is no directory or cannot be read.
		if (files == null) {
			throw new FileNotFoundException(dir + " is no readable folder");
		}
		List<String> list = new ArrayList<>();
		for (File file : files) {
			// Paths are built from pathName as given, not from the absolute folder.
			list.add(map.get("pathName") + "/" + file.getName());
		}
		return list;
	}

	/**
	 * 本地文件没有要关闭的连接: each read closes its files itself
	 */
	public void close(Map<String,String> map) {
	}

	/** The local file of a path; shapefiles are read from local disk only. */
	private static File localFile(Map<String,String> map, String path) throws IOException {
		// Written this way round so a missing db_type is rejected rather than throwing
		// NullPointerException.
		if (!"LOCALFILE".equals(map.get("db_type"))) {
			throw new IOException("shape文件只能从本地磁盘(LOCALFILE)读取, 不支持" + map.get("db_type"));
		}
		return new File(path);
	}

	/** The .dbf fields with the geometry column at the driver's geometry index, in the order of SHPDriver.getField. */
	private static List<DataColumn> getShapHeaders(SHPDriver driver) {
		DbaseFileHeader header = driver.getDbaseFileHeader();
		List<DataColumn> list = new ArrayList<>();
		for (int i = 0; i < header.getNumFields(); i++) {
			DataColumn dc = new DataColumn();
			dc.setFieldName(header.getFieldName(i));
			char type = header.getFieldType(i);
			// A numeric field with decimals is DOUBLE, without decimals BIGINT. Example: N(10,2)
			// is DOUBLE, N(10,0) is BIGINT.
			if (type == 'N' || type == 'F') {
				dc.setFieldType(header.getFieldDecimalCount(i) > 0 ? Types.DOUBLE : Types.BIGINT);
			} else {
				// Logical fields are BOOLEAN. Character, date and every other type are VARCHAR.
				dc.setFieldType(type == 'L' ? Types.BOOLEAN : Types.VARCHAR);
			}
			list.add(dc);
		}
		DataColumn geometry = new DataColumn();
		geometry.setFieldName(GEOMETRY_FIELD);
		geometry.setFieldType(Types.VARCHAR);
		// Inserting shifts later fields right. Example: fields A, B with geometry index 0 give
		// the_geom, A, B. An index past the field count throws IndexOutOfBoundsException.
		list.add(driver.getGeometryFieldIndex(), geometry);
		return list;
	}

	/** A field value as JSON takes it; the geometry as WKT. */
	private static Object toObject(Value value) {
		// Types not listed, such as decimal or date, come out as their string form.
		switch (value.getValueType()) {
			case Value.NULL:
				return null;
			case Value.BOOLEAN:
				return value.getBoolean();
			case Value.INTEGER:
			case Value.BIGINT:
				// INTEGER is widened to long, to match the BIGINT column type.
				return value.getLong();
			case Value.DOUBLE:
				return value.getDouble();
			case Value.GEOMETRY:
				// WKTWriter(3) writes up to three dimensions, so Z values are kept.
				return new WKTWriter(3).write(((ValueGeometry) value).getGeometry());
			default:
				return value.getString();
		}
	}

	/**
	 * Close errors are only logged, so they never replace the result or the read's own exception.
	 */
	private void closeDriver(SHPDriver driver) {
		try {
			driver.close();
		} catch (Exception e) {
			log.error("关闭shape文件出错" + e.getMessage());
		}
	}
}
