package com.weltedex.workflow.workflowui.input.indexdb;
/** TEMP placeholder (issue 7) */
public class ElasticExecuteSet extends com.weltedex.workflow.workflowui.base.BaseSet {
  private String incrementField, incrementFieldType; private Long incrementFielValue, incrementFielMaxValue;
  public String getIncrementField(){return incrementField;} public String getIncrementFieldType(){return incrementFieldType;}
  public Long getIncrementFielValue(){return incrementFielValue;} public Long getIncrementFielMaxValue(){return incrementFielMaxValue;}
}
