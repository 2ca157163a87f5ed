package kd.bos.ext.occ.constants;

/**
 * Balance update rule entity model
 */
public class OcdbdBalUpdateRuleConst {
	
	public final static String P_name = "ocdbd_balupdaterule";
	
	/*******************************************
	 * Basic Information Base info
	 *******************************************/
	
	/**
	 * number
	 */
	public final static String F_number = "number";
	
	/**
	 * name
	 */
	public final static String F_name = "name";
	
	/**
	 * Source Order srcbill
	 */
	public final static String F_srcbill = "srcbill";

	/**
	 * Balance Objects balobj
	 */
	public final static String F_balobj = "balobj";
	
	/**
	 * Update Type updatetype
	 */
	public final static String F_updatetype = "updatetype";
	
	/**
	 * Update operation updateop
	 */
	public final static String F_updateop = "updateop";
	
	/**
	 * Update operator value updateopval
	 */
	public final static String F_updateopval = "updateopval";
	
	/**
	 * Update operator name updateopname
	 */
	public final static String F_updateopname = "updateopname";
	
	/**
	 * Rollback operator rollbackop
	 */
	public final static String F_rollbackop = "rollbackop";
	/**
	 * Rollback operator value rollbackopval
	 */
	public final static String F_rollbackopval = "rollbackopval";
	/**
	 * Rollback Operator Name rollbackopname
	 */
	public final static String F_rollbackopname = "rollbackopname";
	
	
	/**
	 * Is it preset ispreset
	 */
	public final static String F_ispreset = "ispreset";
	
	/**
	 * Data filtering datafilter
	 */
	public final static String F_datafilter = "datafilter";
	
	/**
	 * Data filter formula datafilterformula
	 */
	public final static String F_datafilterformula = "datafilterformula";
	
	/**
	 * Status 状态
	 */
	public final static String F_status = "status";
	
	/**
	 * Enable
	 */
	public final static String F_enable = "enable";
	
	/**
	 * Creator
	 */
	public final static String F_creator = "creator";
	
	/**
	 * Create time 创建时间
	 */
	public final static String F_createtime = "createtime";
	
	/**
	 * Modifier
	 */
	public final static String F_modifier = "modifier";
	
	/**
	 * Modification time 修改时间
	 */
	public final static String F_modifytime = "modifytime";
	
	/**
	 * Reviewer
	 */
	public final static String F_auditor = "auditor";
	
	
	/**
	 * Review date 审核日期
	 */
	public final static String F_auditdate = "auditdate";
	
	/**
	 * Negative Control negativectrl
	 */
	public final static String F_negativectrl = "negativectrl";
	
	/**
	 * Positive Control positivectrl
	 */
	public final static String F_positivectrl = "positivectrl";
	
	/**
	 * Counter Operation Rollback autoreoprollback
	 */
	public final static String F_autoreoprollback = "autoreoprollback";
	
	/** Priority priority */
	public final static String F_priority = "priority";
	
	
	/*******************************************
	 * Dimension Data Information Entity dimdataentity
	 *******************************************/
	
	/**
	 * dimdataentity
	 */
	public final static String E_dimdataentity = "dimdataentity";
	
	/**
	 * Balance column name dimbalcolname
	 */
	public final static String EF_dimbalcolname = "dimbalcolname";
	
	/**
	 * Balance column dimbalcol
	 */
	public final static String EF_dimbalcol = "dimbalcol";
	
	/**
	 * Value Type dimvaltype
	 */
	public final static String EF_dimvaltype = "dimvaltype";
	
	/**
	 * bill column dimbillcol
	 */
	public final static String EF_dimbillcol = "dimbillcol";
	
	/**
	 * bill column name dimbillcolname
	 */
	public final static String EF_dimbillcolname = "dimbillcolname";
	
	
	/**
	 * Fixed Value dimfixedvalue
	 */
	public final static String EF_dimfixedvalue = "dimfixedvalue";
	
	/**
	 * fixed value text dimfixedvaluetext
	 */
	public final static String EF_dimfixedvaluetext = "dimfixedvaluetext";
	
	/*******************************************
	 * Update Data Entity updatedataentity
	 *******************************************/
	
	/**
	 * updatedataentity
	 */
	public final static String E_updatedataentity = "updatedataentity";
	
	/**
	 * Balance column name updatebalcolname
	 */
	public final static String EF_updatebalcolname = "updatebalcolname";
	
	/**
	 * Balance column updatebalcol
	 */
	public final static String EF_updatebalcol = "updatebalcol";
	
	/**
	 * Value Type updatevaltype
	 */
	public final static String EF_updatevaltype = "updatevaltype";
	
	/**
	 * bill column updatebillcol
	 */
	public final static String EF_updatebillcol = "updatebillcol";
	
	/**
	 * bill column name updatebillcolname
	 */
	public final static String EF_updatebillcolname = "updatebillcolname";
	
	/**
	 * Whether to roll back isrollback
	 */
	public final static String EF_isrollback = "isrollback";
	
	/*******************************************
	 * Flow Data Entity flowdataentity
	 *******************************************/
	
	/**
	 * flowdataentity
	 */
	public final static String E_flowdataentity = "flowdataentity";
	
	/**
	 * Flow field flowcol
	 */
	public final static String EF_flowcol = "flowcol";
	
	/**
	 * Flow field name flowcolname
	 */
	public final static String EF_flowcolname = "flowcolname";
	
	/**
	 * Value Type flowvaltype
	 */
	
	public final static String EF_flowvaltype = "flowvaltype";
	
	/**
	 * bill column name flowbillcolname
	 */
	public final static String EF_flowbillcolname = "flowbillcolname";
	
	/**
	 * bill column flowbillcol
	 */
	public final static String EF_flowbillcol = "flowbillcol";
	
	/**
	 * Fixed Value flowfixedvalue
	 */
	public final static String EF_flowfixedvalue = "flowfixedvalue";
	
	/**
	 * fixed value text flowfixedvaluetext
	 */
	public final static String EF_flowfixedvaluetext = "flowfixedvaluetext";
	
	
	/*******************************************
	 * Page display control
	 *******************************************
	 
	 * Dimension bill column name close flag
	 */
	public final static String KEY_dimbillcolname_close = "dimbillcolname_close";
	
	
	/**
	 * Update bill column name close flag
	 */
	public final static String KEY_updatebillcolname_close = "updatebillcolname_close";
	
	/**
	 * Flow bill column name close flag
	 */
	public final static String KEY_flowbillcolname_close = "flowbillcolname_close";
	
	/**
	 * Flow fixed value close flag
	 */
	public final static String KEY_flowfixedvalue_close = "flowfixedvalue_close";
	
	/**
	 * Dimension fixed value close flag
	 */
	public final static String KEY_dimfixedvalue_close = "dimfixedvalue_close";
	
	/**
	 * Data filter close flag
	 */
	
	public final static String KEY_datafilter_close = "datafilter_close";

}
