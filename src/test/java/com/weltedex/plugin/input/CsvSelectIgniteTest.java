/*
 * Tests CsvSelectIgnite and holds the helpers and fixtures that CsvIncrementSelectIgniteTest also
 * uses. settings builds the plugin's JSON settings, read runs a plugin against the test cluster
 * and returns the parameter it filled, and packages summarizes the packages left in that
 * parameter's cache as sorted sizes and sorted values. The tests cover folder reads on the local
 * store and on each FileStores type, a header that does not match, file lists, and a malformed
 * row.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.FileStores;
import com.weltedex.TestCluster;
import com.weltedex.plugin.BaseCall;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * CsvSelectIgnite: CSV files (header on the 1-based line rowIndex) become DBDataPackages of packageSize rows in
 * the plugin's cache, converted by the types and formats of the settings' columns.
 */
public class CsvSelectIgniteTest {

    /**
     * The first line is a title and the second is the header; rowIndex '2' in settings points at
     * the header.
     */
    static final String HEAD = "title line\nid,name,score,born\n";
    /**
     * The third row's score is empty, so it shows up in packages as an empty string, the first
     * value in the sorted scores.
     */
    static final String A = HEAD + "1,ann,3.5,2020-01-02\n2,bob,4,2021-03-04\n3,cid,,2022-05-06\n";
    static final String B = HEAD + "4,dan,1.25,2019-12-31\n5,eve,2,2018-01-01\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Settings of a CSV read of filePath (a folder when isDir is "true"). */
    static String settings(Map<String, String> source, String filePath, String isDir, String packageSize) {
        // The JSON uses single quotes. fieldType values are java.sql.Types codes: 4 INTEGER, 12
        // VARCHAR, 8 DOUBLE and 91 DATE, each with its fieldFormat.
        return "{'fileSourceMap':" + JSON.toJSONString(source) + ",'isDir':'" + isDir + "','filePath':'" + filePath
                + "','fileFormat':'csv','rowIndex':'2','packageSize':'" + packageSize + "','columnList':["
                + "{'fieldName':'id','fieldType':4,'fieldFormat':'0'},{'fieldName':'name','fieldType':12},"
                + "{'fieldName':'score','fieldType':8,'fieldFormat':'0.00'},{'fieldName':'born','fieldType':91,'fieldFormat':'yyyy-MM-dd'}]}";
    }

    static Map<String, String> local() {
        // The fileSourceMap of the local store, as FileStores gives it.
        return FileStores.source("LOCALFILE");
    }

    String file(String dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        // Creates parent folders so names such as "sub/b.csv" can be written; the returned path is
        // used for file-list reads.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    static WorkFlowParameter read(BaseCall plugin, String settings) throws Exception {
        // Makes sure the test cluster client is up before the plugin runs; its return value is not
        // needed here.
        TestCluster.client();
        WorkFlowParameter parameter = TestCluster.parameter("i9read", settings);
        // The plugin writes its counts to the response map and its packages to the parameter's
        // plugin cache; the caller asserts on both.
        plugin.actionCall(parameter);
        return parameter;
    }

    /** epoch milliseconds of the days (yyyy-MM-dd) */
    static List<String> days(String... days) throws Exception {
        List<String> list = new ArrayList<>();
        for (String day : days) {
            // Each date is parsed at midnight in the JVM's default time zone and kept as a string
            // of epoch milliseconds, the form packages returns for born.
            list.add(String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime()));
        }
        // Sorted as strings, the same way packages sorts its values, so the two lists line up.
        Collections.sort(list);
        return list;
    }

    /** Package sizes of the plugin's cache, sorted, and its rows' values of the key, sorted. */
    static String packages(WorkFlowParameter parameter, String key) throws Exception {
        Ignite ignite = TestCluster.client();
        List<Integer> sizes = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (DBDataPackage dataPackage : DBSelectIgniteTest.packages(ignite, parameter)) {
            // Sizes are sorted because cache iteration order is not fixed; for example, five rows
            // in packages of 2 give [1, 2, 2].
            sizes.add(dataPackage.getListDataJson().size());
            for (String row : dataPackage.getListDataJson()) {
                // A missing key becomes "null" through String.valueOf; an empty cell gives "".
                values.add(String.valueOf(JSON.parseObject(row, Map.class).get(key)));
            }
        }
        Collections.sort(sizes);
        Collections.sort(values);
        return sizes + " " + values;
    }

    @Test
    public void folderOfFilesBecomesPackagesOfPackageSize() throws Exception {
        String dir = tmp.getRoot().getPath();
        file(dir, "a.csv", A);
        file(dir, "b.csv", B);
        // c.txt does not end in .csv and is not read, so readNum is 5: three rows from A and two
        // from B.
        file(dir, "c.txt", "not read");
        WorkFlowParameter parameter = read(new CsvSelectIgnite(), settings(local(), dir, "true", "2"));
        assertEquals(5, parameter.getResponseMap().get("readNum"));
        assertEquals(5, parameter.getResponseMap().get("inputNum"));
        assertEquals("1", parameter.getResponseMap().get("status"));
        assertEquals("[1, 2, 2] [, 1.25, 2, 3.5, 4]", packages(parameter, "score"));
        assertEquals("[1, 2, 2] [1, 2, 3, 4, 5]", packages(parameter, "id"));
        assertEquals("[1, 2, 2] " + days("2020-01-02", "2021-03-04", "2022-05-06", "2019-12-31", "2018-01-01"), packages(parameter, "born"));
    }

    @Test
    public void folderOnEachFileStore() throws Exception {
        // The store type is the assertion message, so a failure names the store it happened on.
        for (String type : FileStores.TYPES) {
            Map<String, String> source = FileStores.source(type);
            String dir = FileStores.folder(source);
            FileStores.put(source, dir, "a.csv", A.getBytes(StandardCharsets.UTF_8));
            FileStores.put(source, dir, "b.csv", B.getBytes(StandardCharsets.UTF_8));
            WorkFlowParameter parameter = read(new CsvSelectIgnite(), settings(source, dir, "true", "2"));
            assertEquals(type, "[1, 2, 2] [1, 2, 3, 4, 5]", packages(parameter, "id"));
            assertEquals(type, "1", parameter.getResponseMap().get("status"));
        }
    }

    @Test
    public void folderOfOtherHeadersReadsNothing() throws Exception {
        String dir = tmp.getRoot().getPath();
        file(dir, "a.csv", A);
        // b.csv's header has only id and name. With it in the folder nothing is read at all, not
        // even a.csv, so readNum is 0 and the cache is empty.
        file(dir, "b.csv", "title line\nid,name\n6,fay\n");
        WorkFlowParameter parameter = read(new CsvSelectIgnite(), settings(local(), dir, "true", "2"));
        assertEquals(0, parameter.getResponseMap().get("readNum"));
        assertEquals("[] []", packages(parameter, "id"));
    }

    @Test
    public void fileListInOnePackageEachWhenPackageSizeIs0() throws Exception {
        String dir = tmp.getRoot().getPath();
        // With isDir "false", filePath is a comma-separated list of files. packageSize "0" gives
        // one package per file, sizes 2 for B and 3 for A.
        String files = file(dir, "a.csv", A) + "," + file(dir, "sub/b.csv", B);
        WorkFlowParameter parameter = read(new CsvSelectIgnite(), settings(local(), files, "false", "0"));
        assertEquals("[2, 3] [1, 2, 3, 4, 5]", packages(parameter, "id"));
    }

    @Test
    public void rowLongerThanTheHeaderCountedInErrorNum() throws Exception {
        // The first data row has five cells against four header names. It counts toward readNum
        // (2) and errorNum (1) but not inputNum (1), status turns "0", and only id 2 lands in the
        // cache.
        String one = file(tmp.getRoot().getPath(), "a.csv", HEAD + "1,ann,3.5,2020-01-02,more\n2,bob,4,2021-03-04\n");
        WorkFlowParameter parameter = read(new CsvSelectIgnite(), settings(local(), one, "false", "2"));
        assertEquals(Arrays.asList(2, 1, 1, "0"), Arrays.asList(parameter.getResponseMap().get("readNum"),
                parameter.getResponseMap().get("inputNum"), parameter.getResponseMap().get("errorNum"), parameter.getResponseMap().get("status")));
        assertEquals("[1] [2]", packages(parameter, "id"));
    }
}
