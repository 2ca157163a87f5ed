package kd.bos.ext.occ.constants;

/**
 * Balance flow type entity model
 */
public class OcdbdBalFlowTypeConst {
	
	public final static String P_name = "ocdbd_balflowtype";
	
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
	 * Update Type updatetype
	 */
	public final static String F_updatetype = "updatetype";
	
	/**
	 * Update Trans updatetrans
	 */
	public final static String F_updatetrans = "updatetrans";
	
	/**
	 * Rollback Flow Type rollbackflowtype
	 */
	public final static String F_rollbackflowtype = "rollbackflowtype";
	
	/**
	 * Rollback Trans rollbacktrans
	 */
	public final static String F_rollbacktrans = "rollbacktrans";
	
	/**
	 * Status 状态
	 */
	public final static String F_status = "status";
	
	/**
	 * In-service status enable
	 */
	public final static String F_enable = "enable";
	
	/**
	 * Creator
	 */
	public final static String F_creator = "creator";
	
	/**
	 * create time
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
	 * Disabler
	 */
	public final static String F_disabler = "disabler";
	
	/**
	 * Deactivation date 禁用日期
	 */
	public final static String F_disabledate = "disabledate";
	

}
