/*
 * Looks up keys in properties files under configs/, loading config.properties and kafka.properties
 * once, on the first lookup, and keeping them in static fields. A load that fails leaves an empty
 * set in place, so its lookups give null.
 */
package com.weltedex.common.framework.config;

import com.weltedex.common.tool.FileUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * 配置读取: configs/config.properties (getValue), configs/kafka.properties (getKafkaParameter) and any other
 * file of configs/ (loadProperties). A missing key gives null.
 */
public class ConfigHelper {

    private static Properties config;

    private static Properties kafka;

    public static String getValue(String key) {
        if (config == null) {
            config = loadProperties("config.properties");
        }
        return config.getProperty(key);
    }

    public static String getKafkaParameter(String key) {
        if (kafka == null) {
            kafka = loadProperties("kafka.properties");
        }
        return kafka.getProperty(key);
    }

    public static Properties loadProperties(String fileName) {
        Properties properties = new Properties();
        try {
            String path = FileUtil.getFilePath(fileName, "configs/");
            // Class-path hits come back as URL text such as file:/... or jar:file:/..., and disk
            // hits as a plain absolute path; ":/" tells the two apart.
            URL url = path.contains(":/") ? new URL(path) : new java.io.File(path).toURI().toURL();
            try (InputStream in = url.openStream()) {
                // Read as UTF-8; Properties.load on a bare stream would read ISO-8859-1.
                properties.load(new java.io.InputStreamReader(in, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }
}
