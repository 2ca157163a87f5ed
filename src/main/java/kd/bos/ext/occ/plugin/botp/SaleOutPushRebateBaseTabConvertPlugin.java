/*
 * After a sales-out bill is converted into a rebate bill, fills three references on each target
 * bill of the main entity type. The sign entity is the ocdbd_contparties record whose org is the
 * sale org, whose representative org is the settle org, and whose enable is "1". The channel is
 * the ocdbd_channel record whose customer is the bill's settle customer. That same channel record
 * is written to both the channel and customer fields.
 */
package kd.bos.ext.occ.plugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 销售出库单下推生成返利单的单据转换规则中，生成返利单的插件：
 * 根据销售组织、结算组织填写签约主体，根据结算客户填写渠道和客户
 */

public class SaleOutPushRebateBaseTabConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		
		String tgtMainType = this.getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		for(int i = 0; i < entitys.length; i++) {
			DynamicObject billDynObj = entitys[i].getDataEntity();
			
			// The _id fields hold the raw ids of the org references, which are used directly as
			// filter values.
			long saleOrgId = billDynObj.getLong("saleorgid_id");
			long settleOrgId = billDynObj.getLong("settleorgid_id");
			// 查询签约主体
			QFilter qFilter = new QFilter("org", "=", saleOrgId);
			qFilter.and(new QFilter("frepresentativeorg", "=", settleOrgId));
			qFilter.and(new QFilter("enable", "=", "1"));
			DynamicObject signEntityDynObj = BusinessDataServiceHelper.loadSingle("ocdbd_contparties",
					String.join(",", "id", "number", "name"), qFilter.toArray());
			billDynObj.set("signentity", signEntityDynObj);
			
			// 查询客户渠道
			qFilter = new QFilter("customer", "=", billDynObj.getLong("settlecustomerid_id"));
			DynamicObject channelDynObj = BusinessDataServiceHelper.loadSingle("ocdbd_channel",
					String.join(",", "id", "number", "name"), qFilter.toArray());
			// 渠道
			billDynObj.set("channel", channelDynObj);
			// 客户
			billDynObj.set("customer", channelDynObj);
		}
	}
}
