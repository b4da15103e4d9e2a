package com.weltedex.common.tool;

import java.io.File;
import java.net.URL;

/**
 * 配置文件路径工具
 */
public class FileUtil {

    /**
     * The absolute path of dir + fileName: looked up under the system property etl.home, then the working
     * directory, then the class path.
     */
    public static String getFilePath(String fileName, String dir) throws Exception {
        String[] bases = {System.getProperty("etl.home"), System.getProperty("user.dir")};
        for (String base : bases) {
            if (base != null) {
                File file = new File(new File(base, dir), fileName);
                // isFile skips folders and missing entries, so the next base is tried, then the
                // class path.
                if (file.isFile()) {
                    return file.getAbsolutePath();
                }
            }
        }
        URL url = FileUtil.class.getClassLoader().getResource(dir + fileName);
        if (url == null) {
            // Thrown only when the file is in none of the three places.
            throw new Exception(dir + fileName + " not found");
        }
        // A URL string, unlike the plain paths returned above.
        return url.toString();
    }
}
