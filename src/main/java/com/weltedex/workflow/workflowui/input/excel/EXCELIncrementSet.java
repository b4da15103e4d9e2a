package com.weltedex.workflow.workflowui.input.excel;

/**
 * Excel文件增量输入插件配置: the settings of EXCELSet; files already read are left out by the plugin.
 */
public class EXCELIncrementSet extends EXCELSet {

    /**
     * Declares no fields. Every setting binds through the setters it inherits from EXCELSet.
     */
    private static final long serialVersionUID = 1L;
}
