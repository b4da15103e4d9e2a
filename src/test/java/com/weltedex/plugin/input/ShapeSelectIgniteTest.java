/*
 * Writes shapefiles into a temporary folder with the H2GIS driver and reads the folder through
 * ShapeSelectIgnite on the test cluster. The tests check the response counts and the rows the
 * packages hold. Each row carries the .dbf fields by name and the geometry as WKT under the_geom.
 * A folder is read only when its files share the same fields: a POP file mixed with a CODE file
 * yields no rows.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weltedex.TestCluster;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ignite.Ignite;
import org.h2gis.functions.io.dbf.internal.DbaseFileHeader;
import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.h2gis.functions.io.shp.internal.ShapeType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.io.WKTReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ShapeSelectIgnite: a folder of shapefiles becomes DBDataPackages of packageSize rows (the .dbf fields and the
 * geometry as WKT); a folder whose files have different fields reads nothing.
 */
public class ShapeSelectIgniteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes file (.shp, .shx, .dbf) with the fields NAME (text) and numberField, one row {wkt, name, number} each. */
    static void shapefile(File file, ShapeType type, String numberField, Object[]... rows) throws Exception {
        // NAME is text of width 20 and the number field is numeric of width 10 with no decimals.
        // The record count must equal the number of rows inserted below.
        DbaseFileHeader header = new DbaseFileHeader();
        header.addColumn("NAME", 'C', 20, 0);
        header.addColumn(numberField, 'N', 10, 0);
        header.setNumRecords(rows.length);
        SHPDriver driver = new SHPDriver();
        driver.initDriver(file, type, header);
        for (Object[] row : rows) {
            // Each row is the geometry parsed from WKT, then NAME, then the number, in the order
            // the header declares its columns.
            driver.insertRow(new Object[]{new WKTReader().read((String) row[0]), row[1], row[2]});
        }
        driver.close();
    }

    private WorkFlowParameter read(File dir) throws Exception {
        // A local file source, read as a folder, in format shp, with packages of at most two rows.
        WorkFlowParameter parameter = TestCluster.parameter("shapeselect", "{'fileSourceMap':{'db_type':'LOCALFILE'},"
                + "'isDir':'true','filePath':'" + dir + "','fileFormat':'shp','packageSize':'2'}");
        new ShapeSelectIgnite().actionCall(parameter);
        return parameter;
    }

    @Test
    public void aFolderOfShapefilesBecomesPackagesOfPackageSize() throws Exception {
        Ignite ignite = TestCluster.client();
        File dir = folder.newFolder("i10_shapes");
        shapefile(new File(dir, "points.shp"), ShapeType.POINT, "POP",
                new Object[]{"POINT (1 2)", "a", 10}, new Object[]{"POINT (3 4)", "b", 20}, new Object[]{"POINT (5 6)", "c", null});
        shapefile(new File(dir, "areas.shp"), ShapeType.POLYGON, "POP",
                new Object[]{"POLYGON ((0 0, 0 1, 1 1, 0 0))", "d", 40}, new Object[]{"POLYGON ((2 2, 2 3, 3 3, 2 2))", "e", 50});
        WorkFlowParameter parameter = read(dir);
        assertEquals(5, parameter.getResponseMap().get("readNum"));
        assertEquals(5, parameter.getResponseMap().get("outPutDataNum"));
        assertEquals("1", parameter.getResponseMap().get("status"));
        List<DBDataPackage> packages = DBSelectIgniteTest.packages(ignite, parameter);
        // Five rows at packageSize 2 make three packages of at most two rows each.
        assertEquals(3, packages.size());
        List<String> rows = new ArrayList<>();
        for (DBDataPackage dataPackage : packages) {
            assertTrue(dataPackage.getListDataJson().size() <= 2);
            for (String row : dataPackage.getListDataJson()) {
                JSONObject map = JSON.parseObject(row);
                rows.add(map.getString("NAME") + " " + map.get("POP") + " " + map.getString("the_geom"));
            }
        }
        rows.sort(null);
        // Sorted by name so package order doesn't matter. c's empty number reads as null, and the
        // polygons come back as MULTIPOLYGON.
        assertEquals(Arrays.asList("a 10 POINT (1 2)", "b 20 POINT (3 4)", "c null POINT (5 6)",
                "d 40 MULTIPOLYGON (((0 0, 0 1, 1 1, 0 0)))", "e 50 MULTIPOLYGON (((2 2, 2 3, 3 3, 2 2)))"), rows);
    }

    @Test
    public void aFolderNamedLikeTheFormatIsListed() throws Exception {
        // Called only so a cluster client is up before the read; its result is not used.
        TestCluster.client();
        File dir = folder.newFolder("i20_shp");
        shapefile(new File(dir, "points.shp"), ShapeType.POINT, "POP", new Object[]{"POINT (1 2)", "a", 10});
        // The folder's name ends in the format "shp", yet its shapefile is still listed and its
        // one row read.
        assertEquals(1, read(dir).getResponseMap().get("readNum"));
    }

    @Test
    public void filesWithDifferentFieldsAreNotRead() throws Exception {
        Ignite ignite = TestCluster.client();
        File dir = folder.newFolder("i10_mixed");
        shapefile(new File(dir, "points.shp"), ShapeType.POINT, "POP", new Object[]{"POINT (1 2)", "a", 10});
        // Same shape type, but the number field is CODE instead of POP, so the two files' fields
        // differ.
        shapefile(new File(dir, "others.shp"), ShapeType.POINT, "CODE", new Object[]{"POINT (3 4)", "b", 20});
        WorkFlowParameter parameter = read(dir);
        assertEquals(0, parameter.getResponseMap().get("readNum"));
        assertEquals(0, DBSelectIgniteTest.packages(ignite, parameter).size());
    }
}
