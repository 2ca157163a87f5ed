/*
 * String constants naming the flow record entity and its field keys. Each value is a field key, so
 * editing one changes which field every user of that constant reads or writes.
 */
package kd.bos.ext.occ.constants;

public class OccbaFlowRecord {

	/**
	 * P_name is the entity key itself, kept apart from the F_ field keys that follow.
	 */
	public static final String P_name = "occba_flowrecord";

	/**
	 * Each F_ value is the field key spelled exactly as the constant's suffix, such as F_billno
	 * mapping to billno.
	 */
	public static final String F_billno = "billno";
	public static final String F_customer = "customer";
	public static final String F_areadept = "areadept";
	public static final String F_office = "office";
	public static final String F_country = "country";
	public static final String F_channel = "channel";
	public static final String F_stmcurrency = "stmcurrency";
	public static final String F_org = "org";
	public static final String F_billtype = "billtype";
	/**
	 * changeamount, beforeamount and afteramount are three separate fields; nothing in this class
	 * derives one from another.
	 */
	public static final String F_changeamount = "changeamount";
	public static final String F_beforeamount = "beforeamount";
	public static final String F_afteramount = "afteramount";
	public static final String F_transaction = "transaction";
	public static final String F_createtime = "createtime";
	public static final String F_creator = "creator";

	public static final String F_product = "product"; // 产品
	/** 来源单据编号 */
	public static final String F_sourcebillno = "sourcebillno";
	/** 来源单据id */
	public static final String F_sourcebillid = "sourcebillid";

	// Dimension Attr 维度字段
	public static final String F_rebatestatement = "rebatestatement";
	public static final String F_accout = "accout";
	public static final String F_entry = "entry";
	public static final String F_billentity = "billentity";
	public static final String F_receivechannel = "receivechannel";

	// Flow Control 流水控制
	public static final String F_balflowtype = "balflowtype";
	/**
	 * These two values share their stems with the entity keys held in OcdbdBalFlowTypeConst and
	 * OcdbdBalUpdateRuleConst.
	 */
	public static final String F_balupdaterule = "balupdaterule";

	// Operate 操作
	public static final String F_flowstatus = "flowstatus";

	/**
	 * operation and operationname are two distinct fields.
	 */
	public static final String F_operation = "operation";

	public static final String F_operationname = "operationname";

	// 返利余额编号
	public static final String F_rebateaccount = "rebateaccount";
	public static final String F_amountvalue = "amountvalue"; //值类型（0.金额 1.数量）
	
	//产品线
	public static final String F_productline = "productline";
	
	//所有字段
	public static final String F_ALLFIELDS = "id,billno,customer,areadept,office,country,channel,stmcurrency,org,billtype,changeamount,beforeamount,afteramount,transaction,createtime,creator,product,saleorder,rebatestatement,accout,billentity,receivechannel,sourcebillid,sourcebillno,entry";
}
