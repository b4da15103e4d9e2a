package com.weltedex.workflow.workflowui.output.IndexDBSet;
/** TEMP placeholder (issue 7) */
public class ElasticInsertSet extends com.weltedex.workflow.workflowui.base.BaseSet {
  public String getDocType(){return null;} public java.util.List<com.weltedex.workflow.workflowui.base.UIfieldMap> getFieldMapList(){return null;}
}
