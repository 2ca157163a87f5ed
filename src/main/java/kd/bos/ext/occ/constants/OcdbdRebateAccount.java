package kd.bos.ext.occ.constants;

public interface OcdbdRebateAccount {

	//基础信息
	public final static String P_name="ocdbd_rebateaccount";
	public final static String F_owner="owner";//所属单位
	public final static String F_channel="channel";//渠道
	public final static String F_customer="customer";//客户
	public final static String F_accounttype="accounttype";//账户类型
	public final static String F_currency="currency";//账户币种
	public final static String F_org="org";//财务组织
	public final static String F_setcurrency="setcurrency";//统计币种
	public final static String F_balance="balance";//账户余额
	public final static String F_occupyamount="occupyamount";//账户走账冻结
	public final static String F_availablebalance="availablebalance";//可用余额
	public final static String F_usedamount="usedamount";//已使用金额（数量）
	public final static String F_orderusedamount="orderusedamount";//订单已使用金额（数量）
	public final static String F_unusedamount="unusedamount";//未使用金额（数量）
	public final static String F_enable="enable";//启用状态
	public final static String F_creater="creater";//创建人
	public final static String F_createdate="createdate";//创建时间
	public final static String F_modifier="modifier";//修改人
	public final static String F_modifydate="updatedatetime";//修改时间
    public final static String F_fromdate = "fromdate";// from date 有效期始
    public final static String F_todate = "todate";// to date 有效期至
    public final static String F_number="number";
    public static final String F_receivechannel = "receivechannel";//到货渠道
    public static final String F_type = "type";//类型（0：返利金额 1：返利数量）
    /** productline 产品线 */
    public static final String F_productline="productline";
    
    /*******************************************
	 * Source bill information
	 *******************************************/
    
	/** Source Order sourcebill */
    public final static String F_sourcebill="sourcebill";
	
	/** Source Order ID sourcebillid */
    public final static String F_sourcebillid="sourcebillid";
	    
    /** Source Order NO sourcebillno */
    public final static String F_sourcebillno="sourcebillno";

    /** Source Order Entry ID sourceentryid */
    public final static String F_sourceentryid="sourceentryid";
    
}
