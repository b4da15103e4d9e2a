package com.weltedex.workflow.workflowui.input.csv;

/**
 * CSV文件增量输入插件配置: the settings of CSVSet; files already read are left out by the plugin.
 */
public class CSVIncrementSet extends CSVSet {

    /**
     * Adds no settings; every CSVSet field applies unchanged.
     */
    private static final long serialVersionUID = 1L;
}
