/*
 * Business-rule action that updates balances through BalanceService when an operation's
 * transaction ends, and reverses that update on rollback. Before loading, onPreparePropertys adds
 * the bill fields named by balance-update rules that are enabled, have status C, and list the
 * current operation key as an update or rollback operation. After a successful update, the flow
 * record ids returned by the service are saved as the operationContext parameter map.
 * rollbackOperation sends that map back to the service. A failed update saves rollback=false
 * instead, which makes rollbackOperation return without calling the service.
 */
package kd.bos.ext.occ.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.EnableEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 余额更新业务规则操作
 */
public class UpdateBalanceOpAction extends AbstractOpBizRuleAction {

	private static final Log logger = LogFactory.getLog(UpdateBalanceOpAction.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		super.onPreparePropertys(e);
		String entityKey = this.billEntityType.getName();
		String opKey = (String) operateMeta.get("key");
		// Adds billno plus every column named by the matching rules, so the fields BalanceService
		// reads are loaded on the bills.
		e.getFieldKeys().addAll(getSelectors(entityKey, opKey));
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		super.endOperationTransaction(e);

		DynamicObject[] bills = e.getDataEntities();

		// 单据为空时从操作选项中取序列化的单据
		if(bills.length == 0 && this.operateOption.getVariables().containsKey(e.getOperationKey())) {
			bills = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(operateOption.getVariableValue(e.getOperationKey()));
		}

		logger.info("occ: begin to update balance.");
		logger.info( "occ: bizbills length is " + bills.length);
		// 获取操作编码，用于获取操作规则配置
		String operationKey = (String) operateMeta.get("key");
		if (bills.length > 0) {
			// balanceUpdate writes its parameter map into operationContext, so it must exist
			// before the call.
			if (operationContext == null)
				operationContext = new OperationContext();
			this.balanceUpdate(bills, operationKey);
		}
	}

	/**
	 * Reverses the balance update for the bills unless an earlier failure set "rollback" to false.
	 * Only the flow record ids saved by balanceUpdate are passed to the service; when this rule
	 * recorded nothing, nothing is changed.
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e) {

		super.rollbackOperation(e);

		DynamicObject[] bills = e.getDataEntitys();
		if (bills == null || bills.length == 0)
			return;

		logger.info("occ: begin to rollback.");

		Map<String, Object> param = null;
		if (this.operationContext != null) {
			param = this.operationContext.getParameter();
			if (param != null && param.containsKey("rollback")) {
				boolean isRollback = (boolean) param.get("rollback");
				if (!isRollback)
					return;
			}
		}
		if (param == null || param.isEmpty())
			return;

		String operationKey = (String) operateMeta.get("key");

		invokeBalanceService(bills, operationKey, param);

		logger.info("occ: rollback finished.");
	}

	/**
	 * Calls the service with an empty parameter map and checks each result in turn. The first
	 * failing result throws, so ids from results checked before it are never saved. If every
	 * result passes, the new and rolled-back flow record ids replace operationContext's parameter
	 * map.
	 */
	private void balanceUpdate(DynamicObject[] bills, String operationKey) {
		// 调用余额更新公共方法
		List<Map<String, Object>> results = invokeBalanceService(bills, operationKey, new HashMap<>(0));
		Map<String, Object> successMap = new HashMap<>(0);
		// 新增的流水 用于回滚
		Set<Long> newFlowRecordIds = new HashSet<>(0);
		// 被回滚的流水 用于回滚再次回滚时
		Set<Long> rollbackFlowRecordIds = new HashSet<>(0);

		for (Map<String, Object> result : results) {
			Boolean success = (Boolean) result.get("success");

			String messageType = (String) result.get("messagetype");
			String message = (String) result.get("message");
			// For example, a result with success false, messagetype "fail", billno B001 and
			// message M throws "B001:M" after marking rollback false.
			if (!success && "fail".equals(messageType)) {
				String billno = (String) result.get("billno");
				Map<String, Object> param = new HashMap<>(0);
				param.put("rollback", false);
				this.operationContext.setParameter(param);
				throw new KDBizException(billno + ":" + message);
			}
			// An "error" result also disables rollback, but it is shown through the balance result
			// form instead of a plain message.
			if (!success && "error".equals(messageType)) {
				this.throwBalanceException(message);
			}

			// 新增的流水
			if (result.containsKey("flowrecordid")) {
				// Sets keep each id once even if several results return the same flow record.
				newFlowRecordIds.add((Long) result.get("flowrecordid"));
			}
			// 再次回滚的流水
			if (result.containsKey("rollbackflowrecordid")) {
				rollbackFlowRecordIds.add((Long) result.get("rollbackflowrecordid"));
			}
		}

		// 回滚时释放的流水
		successMap.put("flowrecordids", newFlowRecordIds);
		// 再次回滚时 被回滚的流水
		successMap.put("rollbackflowrecordids", rollbackFlowRecordIds);
		// Replaces any earlier parameter map, so rollbackOperation sees only these two id sets.
		this.operationContext.setParameter(successMap);
	}

	/**
	 * Always throws. The rollback=false flag is stored first so the rollback that follows the
	 * exception skips reversing the balance.
	 */
	private void throwBalanceException(String message) {

		InteractionContext ctx = new InteractionContext();
		ctx.setCustShowFormId("ocdbd_bal_opresult");
		ctx.getCustShowParameter().put("msg", message);
		ctx.setSimpleMessage(message);
		// 设置不回滚抛出自定义异常标志
		Map<String, Object> param = new HashMap<>(0);
		param.put("rollback", false);
		if (this.operationContext == null)
			this.operationContext = new OperationContext();
		this.operationContext.setParameter(param);
		throw new KDInteractionException("", ctx);
	}

	/**
	 * For null or empty bills this returns a single result with success false and messagetype
	 * "fail" and no billno; otherwise it returns whatever BalanceService.update gives for the
	 * bills, operation key and params.
	 */
	private List<Map<String, Object>> invokeBalanceService(DynamicObject[] bills, String operationKey,
			Map<String, Object> params) {
		List<Map<String, Object>> results = new ArrayList<>(0);
		Map<String, Object> result = new HashMap<>(0);
		if (bills == null || bills.length == 0) {
			result.put("success", false);
			result.put("messagetype", "fail");
			results.add(result);
			return results;
		}

		result.put("success", true);
		result.put("messagetype", "success");
		result.put("billno", bills[0].getString("billno"));
		results.add(result);

		List<Long> billIds = new ArrayList<>(0);
		for (DynamicObject entity : bills) {
			billIds.add(entity.getLong("id"));
		}
		logger.info("余额更新规则,单据Id:" + StringUtils.join(billIds.toArray(), ","));

		BalanceService balService = new BalanceService();
		results = balService.update(bills, operationKey, params);
		return results;
	}

    /**
     * billno is always included, even when no rule matches. Empty column names from rule rows are
     * skipped, and the Set keeps a column named by several rows only once.
     */
    public Set<String> getSelectors(String entityKey, String opKey) {
		Set<String> selectors = new HashSet<>(0);
		selectors.add("billno");

		QFilter qFilter = new QFilter("srcbill", "=", entityKey);
		qFilter.and("status", "=", BillStatus.C);
		qFilter.and("enable", "=", EnableEnum.Enable);
		// The pattern matches only a key set off by commas on both sides. For example,
		// ",save,audit," matches opKey "audit", but "save,audit" does not, because ",audit," is
		// not in it.
		QFilter opFilter = new QFilter("updateopval", "like", "%," + opKey + ",%");
		opFilter.or("rollbackopval", "like", "%," + opKey + ",%");
		qFilter.and(opFilter);
		String selectFields = "id,dimdataentity.dimbillcol as dimbillcol,"
				+ "updatedataentity.updatebillcol as updatebillcol,flowdataentity.flowbillcol as flowbillcol";
		DynamicObjectCollection billCols = QueryServiceHelper.query("ocdbd_balupdaterule", selectFields,
				qFilter.toArray());

		/* 有更新规则 */
		if (billCols != null && billCols.size() > 0) {
			for (DynamicObject selectorRow : billCols) {
				String dimBillCol = selectorRow.getString("dimbillcol");
				String updateBillCol = selectorRow.getString("updatebillcol");
				String flowBillCol = selectorRow.getString("flowbillcol");
				if (StringUtils.isNotEmpty(dimBillCol))
					selectors.add(dimBillCol);
				if (StringUtils.isNotEmpty(updateBillCol))
					selectors.add(updateBillCol);
				if (StringUtils.isNotEmpty(flowBillCol))
					selectors.add(flowBillCol);
			}
		}

		return selectors;
	}
}
