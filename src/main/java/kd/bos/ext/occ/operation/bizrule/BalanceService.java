/*
 * Applies bills to fund pool balances in ocdbd_rebateaccount under the enabled, audited rules of
 * ocdbd_balupdaterule, and writes occba_flowrecord entries for the changes, or reverses entries
 * written earlier. The public update either reverses the flow records named in params, or splits
 * the bills into groups of three ids. Each group runs in its own new transaction: load the rules
 * and the active ("A") flow records, read source rows per rule, lock the rows' dimension keys,
 * then reverse old records and/or post new amounts. One Lock object spans all groups and is closed
 * after the last one. Outcomes are maps keyed by success, message and messagetype, appended to one
 * shared result list.
 */
package kd.bos.ext.occ.operation.bizrule;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.ext.occ.util.DynamicObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * Holds no state besides the logger and one constant, so the working data of a call (lock, result
 * list, field maps) lives in locals and parameters passed between the methods.
 */
public class BalanceService {
    private static final Log logger = LogFactory.getLog(BalanceService.class);

    /**
     * Entity key of the rebate statement: writeOffRebateStatement writes back only to accounts
     * whose sourcebill equals this key, and skips the write-back when the bill being processed is
     * itself of this entity.
     */
    public static final String P_occpic_rebatestatement= "occpic_rebatestatement";

    /**
     * 按维度加锁，存在并发锁时返回失败结果
     *
     * @param entityKey
     * @param operateKey
     * @param balUpdateRule
     * @param resultList
     * @param lock
     * @param viewResultList
     */
    private Map<String, Object> tryLock(String entityKey, String operateKey, DynamicObject balUpdateRule, List<Map<String, Object>> resultList, Lock lock, List<Map<String, Object>> viewResultList) {
        // Locks the rows of one bill under one rule by dimension key and copies the rows that got
        // through into viewResultList. Returns null when every distinct key was taken. On the
        // first key that lock.tryLock refuses, it returns a fail map at once, so rows after it are
        // neither locked nor copied. Taken keys are not released here; update releases them
        // through lock.close() after all groups.
        Map<String, Object> checkResult = null;
        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        DynamicObjectCollection dimColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
        DynamicObjectCollection updateColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
        // Keys taken within this call; a later row with the same dimension values does not ask the
        // lock again but is still copied to viewResultList.
        List<String> localKeys = new ArrayList<>(0);
        for (Map<String, Object> dataRow : resultList) {
            String billNo = convertObjectToString(dataRow.get("billno"));
            StringBuilder dimensionValue = new StringBuilder();
            for (DynamicObject dimension : dimColl) {
                String dimBillCol = DynamicObjectUtils.getString(dimension, "dimbillcol");
                String dimValType = DynamicObjectUtils.getString(dimension, "dimvaltype");
                // Only dimension entries whose value type isn't "0" and whose bill column is
                // present in the row count toward the key, in the rule's entry order. Example:
                // customer=1001 and org=7 give the key "customer:1001;org:7;". A row with no such
                // column yields an empty key, shared by all such rows.
                if (StringUtils.equals(dimValType, "0")) {
                    continue;
                }
                if (!dataRow.containsKey(dimBillCol)) {
                    continue;
                }
                dimensionValue.append(dimBillCol).append(":").append(dataRow.get(dimBillCol)).append(";");
            }
            // Built the same way from the update entries, but used only in the log line below, not
            // in the key.
            StringBuilder updateValue = new StringBuilder();
            for (DynamicObject updateItem : updateColl) {
                String updateBalCol = DynamicObjectUtils.getString(updateItem, "updatebalcol");
                String updateValType = DynamicObjectUtils.getString(updateItem, "updatevaltype");
                if (StringUtils.equals(updateValType, "0")) {
                    continue;
                }
                if (!dataRow.containsKey(updateBalCol)) {
                    continue;
                }
                updateValue.append(updateBalCol).append(":").append(dataRow.get(updateBalCol)).append(";");
            }
            // The key holds dimension values only, not the bill number, so two bills that hit the
            // same pool ask for the same key, within a group or across groups.
            String lockKey = dimensionValue.toString();
            if (!localKeys.contains(lockKey)) {
                /*====================加锁 BEGIN===================*/
                if (!lock.tryLock(lockKey)) {
                    // 获取锁失败，存在并发锁,跳过本次更新操作
                    checkResult = new HashMap<>(0);
                    // The fail map carries the offending bill number, and the key in its message;
                    // update adds it to the results and stops the whole group.
                    checkResult.put("success", false);
                    checkResult.put("billno", billNo);
                    checkResult.put("messagetype", "fail");
                    String messageTemplate = "单据对应的资金池余额存在并发锁（%s），请稍后再试。";
                    checkResult.put("message", String.format(messageTemplate, lockKey));
                    logger.info("BalanceService.tryLock获取锁失败: {}", messageTemplate);
                    logger.info("BalanceService.tryLock存在并发锁，排除此单更新资金池操作--单据类型：{} , 单据编号 ：{} ", entityKey, billNo);
                    return checkResult;
                }

                logger.info("BalanceService.tryLock不存在并发锁，单据信息如下：");
                logger.info("单据类型：{} ，单据编号：{} ，操作：{} ，更新方向：{} ，本次资金池更新数据：{} ", entityKey, billNo, operateKey, updateType, updateValue.toString());
                logger.info("BalanceService.tryLock构造lockkey用于判断是否存在并发锁，lockkey(billno:dimensionvalue) ： {}:{}", billNo, lockKey);

                /*====================加锁 END===================*/

                localKeys.add(lockKey);
            }
            // Reached only after this row's key is held, either taken just now or earlier in this
            // loop.
            viewResultList.add(dataRow);
        }
        // Null here means no lock was refused; the caller then works only on the rows gathered in
        // viewResultList.
        return checkResult;
    }

    /**
     * Entry point. Returns the collected result maps, or an empty list when bills is null or
     * empty, even if params are given. The entity key comes from the first bill, so all bills are
     * expected to share its entity type. An exception inside a group becomes a fail map in the
     * private update, so one failing group doesn't stop later groups.
     */
    public List<Map<String, Object>> update(DynamicObject[] bills, String operateKey, Map<String, Object> params) {
        long beginUpdateTime = System.currentTimeMillis();
        List<Map<String, Object>> results = new ArrayList<>(0);
        logger.info("更新资金池余额update begin:" + beginUpdateTime);
        if (bills == null || bills.length == 0) {
            return results;
        }
        String entityKey = bills[0].getDataEntityType().getName();

        // One lock object for the whole call; keys taken by earlier groups stay held until the
        // finally block closes it after the last group.
        Lock lock = new Lock();
        try {
            // Non-empty params switch to reversing the flow records named in them; the bills then
            // serve only to pass the empty check above.
            if (params != null && !params.isEmpty()) {
                updateRollbackEx(params);
            } else {
                Set<Long> billIds = new HashSet<>(0);
                Set<DynamicObject> billDatas = new HashSet<>(0);
                for (DynamicObject bill : bills) {
                    billDatas.add(bill);
                    billIds.add(DynamicObjectUtils.getPkValue(bill));
                    // Groups of three distinct bill ids: seven bills run as groups of 3, 3 and 1,
                    // each in its own transaction, so a later failure does not undo a group that
                    // has already committed. A repeated id doesn't grow billIds, so it doesn't
                    // count toward the three.
                    if (billIds.size() == 3) {
                        logger.info("更新资金池余额 update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                        // 更新资金池余额
                        update(entityKey, operateKey, billIds, billDatas, lock, results);
                        // Both sets are reused for the next group, so they are cleared only after
                        // the group has run.
                        billIds.clear();
                        billDatas.clear();
                    }
                }
                // Runs the last partial group. With a multiple of three bills both sets are empty
                // here and nothing more runs.
                if (billIds.size() > 0 && billDatas.size() > 0) {
                    logger.info("更新资金池余额 update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                    // 更新资金池余额
                    update(entityKey, operateKey, billIds, billDatas, lock, results);
                }
            }
        } finally {
            // 释放锁
            lock.close();
            // Runs after lock.close() above, which happens even when updateRollbackEx throws. That
            // path has no catch of its own, so its exceptions reach the caller.
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额 update-- end 耗时 ： {} ms。", (closeUpdateTime - beginUpdateTime));
        }
        return results;
    }


    /**
     * Processes one group of up to three bills. The rules, the group's active flow records and the
     * source rows are read first, outside the transaction. Then, in a new transaction, it visits
     * each bill and each rule in priority order. Any failing step returns before commit, so none
     * of the group's writes are committed.
     */
    private void update(String entityKey, String operateKey, Set<Long> billIds, Set<DynamicObject> billDatas, Lock lock, List<Map<String, Object>> results) {
        try {
            long currentUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额:获取资金池余额更新规则 begin：{}", currentUpdateTime);
            // Rules come back sorted by ascending priority, which fixes the order in which one
            // bill's rules touch the pools.
            List<DynamicObject> balUpdateRuleColl = getBalUpdateRule(entityKey, operateKey);// 获取资金池余额更新规则
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额:获取资金池余额更新规则 end：{} 耗时：{} ms", closeUpdateTime, (closeUpdateTime - currentUpdateTime));

            currentUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额:获取更新资金池流水 begin：{}", currentUpdateTime);
            // An empty operation and rule id 0 disable those filters, so this holds every active
            // ("A") record of the group's bills for this entity, across all rules. It feeds both
            // getDataList and the per-rule filter further down.
            DynamicObjectCollection flowRecordColl = getFlowRecordData(billIds, "", entityKey, 0);// 获取更新资金池流水
            closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额:获取更新资金池流水 end：{} 耗时：{} ms", closeUpdateTime, (closeUpdateTime - currentUpdateTime));

            // Filled by getDataList, keyed by rule id, with the balance-to-source column maps of
            // that rule; updateRebateAccount reads them back. The delete path doesn't use it.
            Map<Long, Map<String, Map<String, String>>> hasFieldMap = new HashMap<>(0);
            // 按照余额更新规则获取源单数据
            currentUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额:按照余额更新规则获取源单数据 begin：{}", currentUpdateTime);
            // Rows carry "id" (the bill) and "balupdateruleid", which the stream filter below uses
            // to pair them with a bill and a rule.
            List<Map<String, Object>> resultList = getDataList(billIds, billDatas.toArray(new DynamicObject[0]), entityKey, balUpdateRuleColl, flowRecordColl, operateKey, hasFieldMap, results);
            closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额:按照余额更新规则获取源单数据 end：{} 耗时：{} ms", closeUpdateTime, (closeUpdateTime - currentUpdateTime));

            // No rule produced rows, so no transaction is opened and nothing is added to results
            // for this group, apart from any fail map getDataList recorded.
            if (resultList.size() == 0) {
                return;
            }

            // Display name of the operation for the flow records; null when the entity has no
            // matching entity operation.
            String operateName = getOperationItem(entityKey, operateKey);// 获取操作项名称

            // A new transaction, separate from any the caller holds; it covers every bill and rule
            // of this group.
            try (TXHandle handle = TX.requiresNew()) {
                for (DynamicObject bill : billDatas) {
                    long billId = DynamicObjectUtils.getPkValue(bill);
                    String billNo = DynamicObjectUtils.getString(bill, "billno");

                    logger.info(String.format("更新资金池余额:单据编码：%s,单据ID:%d", billNo, billId));
                    for (DynamicObject balUpdateRule : balUpdateRuleColl) {
                        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
                        String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                        // Loaded rules contain ",op," in one of their lists (see
                        // getBalUpdateRule), so splitting a value such as ",audit,submit," gives
                        // "", "audit" and "submit", and contains() then compares whole keys.
                        List<String> updateOps = Arrays.asList(updateOpVal.split(","));

                        String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                        List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));

                        // stringToLong accepts both Long and String ids, so the comparison works
                        // whichever type the row holds.
                        List<Map<String, Object>> dataList = resultList.stream().filter(x -> stringToLong(x.get("id")) == billId && stringToLong(x.get("balupdateruleid")) == balUpdateRuleId).collect(Collectors.toList());
                        if (dataList.size() == 0) {
                            continue;
                        }
                        List<Map<String, Object>> dataResultList = new ArrayList<>(0);

                        currentUpdateTime = System.currentTimeMillis();
                        logger.info(String.format("更新资金池余额:%s update---tryLock begin : %s(%s)", billNo, currentUpdateTime, new Date(currentUpdateTime)));
                        // 按维度加锁
                        Map<String, Object> checkResult = tryLock(entityKey, operateKey, balUpdateRule, dataList, lock, dataResultList);
                        logger.info(String.format("更新资金池余额:%s update---tryLock end : %s", billNo, System.currentTimeMillis()));
                        if (checkResult != null) {
                            results.add(checkResult);
                            // A lock failure keeps nothing of the group: the changes of earlier
                            // rules and bills are rolled back and the rest is skipped.
                            handle.markRollback();
                            return;
                        } else if (dataResultList.size() == 0) {
                            continue;
                        }
                        // 删除回滚规则与实际操作相符
                        if (StringUtils.equals(operateKey, "delete") && rollbackOps.contains("delete")) {
                            logger.info("更新资金池余额:进入删除回滚操作");
                            // 删除回滚操作
                            boolean isSuccess = deleteRollback(handle, entityKey, operateKey, operateName, billId, billNo, balUpdateRule, results);
                            logger.info("更新资金池余额:删除回滚操作完成");
                            // deleteRollback has already added the fail maps and marked rollback;
                            // the remaining bills and rules of the group are skipped.
                            if (!isSuccess) {
                                return;
                            }
                        } else {
                            // 判断是否为更新操作
                            boolean isUpdateOp = updateOps.contains(operateKey);
                            // 判断是否为回滚操作
                            boolean isRollbackOp = rollbackOps.contains(operateKey);
                            // A rule listing the operation in neither list adds nothing here; the
                            // literal "rollback" key counts only when the rule lists it, unlike in
                            // getDataList. For the others, flowRecords below keeps the active
                            // records of this bill, entity and rule whose operation is one of the
                            // rule's update operations.
                            if (!isUpdateOp && !isRollbackOp) {
                                continue;
                            }
                            // 获取此单已存在的流水记录
                            List<DynamicObject> flowRecords = flowRecordColl.stream().filter(
                                    x -> DynamicObjectUtils.getLong(x, "sourcebillid") == billId
                                            && updateOps.contains(DynamicObjectUtils.getString(x, "operation"))
                                            && DynamicObjectUtils.getString(x, "billentity").equals(entityKey)
                                            && DynamicObjectUtils.getLong(x, "balupdaterule") == balUpdateRuleId
                            ).collect(Collectors.toList());
                            // 更新资金池余额
                            boolean isSuccess = updateRebateAccount(handle, entityKey, billId, billNo, dataResultList,
                                    flowRecords, hasFieldMap, operateKey, operateName,
                                    balUpdateRule, isUpdateOp, isRollbackOp, results);
                            // updateRebateAccount either marked rollback or returned on a missing
                            // field map; either way the rest of the group is skipped and commit is
                            // never called.
                            if (!isSuccess) {
                                return;
                            }
                        }
                    }
                }
                // Commits the group after every bill and rule ran without a failing return.
                handle.commit();
            }
        } catch (Exception ex) {
            // An exception in this group adds a failure map whose billno is the comma-joined ids
            // of the group, and the transaction is not committed.
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", StringUtils.join(billIds.toArray(), ","));
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.info("更新资金池余额:更新异常,异常消息：{}", ex.getMessage());
        }
    }

    /**
     * Runs one bill under one rule inside the group's transaction. It first reverses the bill's
     * earlier records for this rule when asked to, then posts the new amounts. It returns false
     * after marking rollback when a step reports a failure. A missing field map returns false
     * without marking rollback, and the caller then returns without commit.
     */
    private boolean updateRebateAccount(TXHandle handle, String entityKey, Long billId, String billNo, List<Map<String, Object>> dataResultList,
                                        List<DynamicObject> flowRecords, Map<Long, Map<String, Map<String, String>>> hasFieldMap,
                                        String operateKey, String operateName,
                                        DynamicObject balUpdateRule, boolean isUpdateOp,
                                        boolean isRollbackOp, List<Map<String, Object>> results) {
        try {
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);

            // No entry for this rule means getDataList never reached its put for it. An entry with
            // empty maps means getBillData stopped early, for instance on a missing srcbill,
            // before filling them.
            Map<String, Map<String, String>> hasFields = hasFieldMap.get(balUpdateRuleId);
            if (hasFields == null || hasFields.isEmpty()) {
                logger.info(String.format("更新资金池余额:%s 获取字段配置失败", billNo));
                return false;
            }

            // An empty dimension, update or flow map stops the bill here, before any reversal or
            // posting.
            Map<String, String> hasDimFieldMap = hasFields.getOrDefault("hasdimfield", new HashMap<>(0));
            if (hasDimFieldMap.size() == 0) {
                logger.info(String.format("更新资金池余额:%s hasdimfield获取维度字段配置失败", billNo));
                return false;
            }

            Map<String, String> hasUpdateFieldMap = hasFields.getOrDefault("hasupdatefield", new HashMap<>(0));
            if (hasUpdateFieldMap.size() == 0) {
                logger.info(String.format("更新资金池余额:%s hasupdatefield获取更新数据字段配置失败", billNo));
                return false;
            }
            Map<String, String> hasFlowFieldMap = hasFields.getOrDefault("hasflowfield", new HashMap<>(0));
            if (hasFlowFieldMap.size() == 0) {
                logger.info(String.format("更新资金池余额:%s hasflowfield获取流水字段配置失败", billNo));
                return false;
            }
            // autoreoprollback makes a repeated update operation undo the bill's earlier records
            // for this rule before posting again.
            boolean autoReOpRollback = DynamicObjectUtils.getBoolean(balUpdateRule, "autoreoprollback");
            if (flowRecords != null && flowRecords.size() > 0) {
                // Example: a rule updates on "audit" and the bill was audited before. With
                // autoreoprollback set, the old record is reversed (type "1") and a new one
                // posted; without it, the old record stays active and a second one is added. A
                // rollback operation reverses with type "2", which honours each update column's
                // isrollback flag.
                if (isRollbackOp || (isUpdateOp && autoReOpRollback)) {
                    Object[] flowRecordIds = flowRecords.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct().toArray();
                    String updateType = "";
                    if (isUpdateOp && autoReOpRollback) {
                        updateType = "1";// 自动回滚已更新
                    } else {
                        updateType = "2";// 直接取消执行操作回滚
                    }
                    // 资金池余额回滚
                    List<Map<String, Object>> checkResults = rollbackRebateAccount(entityKey, billId, billNo, balUpdateRule, flowRecordIds,
                            isUpdateOp, updateType, operateKey, operateName);
                    results.addAll(checkResults);
                    // An empty result list counts as failure, as does any map with success false;
                    // the results are still appended so the caller sees the reasons.
                    if ((checkResults.size() == 0) || (checkResults.stream().anyMatch(x -> !(Boolean) x.get("success")))) {
                        handle.markRollback();
                        return false;
                    }
                }
            }

            // Rollback-only operations end after the reversal; when the bill had no earlier record
            // they change nothing and succeed.
            if (!isUpdateOp) {
                return true;
            }
            // Posts the amounts of the locked rows (dataResultList), not of all rows of the group.
            List<Map<String, Object>> checkResults = saveRebateAccount(billId, entityKey, balUpdateRule, dataResultList, hasDimFieldMap,
                    hasUpdateFieldMap, hasFlowFieldMap, operateKey,
                    operateName);

            results.addAll(checkResults);
            // Same test as above. saveRebateAccount may already have written accounts before a
            // failing row; those writes sit in the same transaction that is marked here.
            if ((checkResults.size() == 0) || (checkResults.stream().anyMatch(x -> !(Boolean) x.get("success")))) {
                handle.markRollback();
                return false;
            }
            return true;
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.error(String.format("更新资金池余额:%s update---updateRebateAccount catch error :%s", billNo, ex.getMessage()));
            handle.markRollback();
            return false;
        }
    }

    /**
     * 回滚资金池余额
     *
     * @param params
     */
    private void updateRollbackEx(Map<String, Object> params) {
        // Both params entries must be Set<Long>; any other type throws a ClassCastException here.
        // Records in flowrecordids are undone; records in rollbackflowrecordids only go back to "A".
        Set<Long> flowRecordIdSet = new HashSet<>(0);
        Set<Long> rollbackFlowRecordIdSet = new HashSet<>(0);
        if (params.containsKey("flowrecordids")) {
            Set<Long> flowRecordIds = (Set<Long>) params.get("flowrecordids");
            flowRecordIdSet.addAll(flowRecordIds);
        }
        if (params.containsKey("rollbackflowrecordids")) {
            Set<Long> rollbackFlowRecordIds = (Set<Long>) params.get("rollbackflowrecordids");
            rollbackFlowRecordIdSet.addAll(rollbackFlowRecordIds);
        }
        // One load covers both id sets; the loaded objects are then split again by the set their
        // id came from.
        Set<Long> allFlowRecordId = new HashSet<>(0);
        allFlowRecordId.addAll(flowRecordIdSet);
        allFlowRecordId.addAll(rollbackFlowRecordIdSet);
        // Without any id, no transaction is opened and nothing happens.
        if (allFlowRecordId.size() > 0) {
            try (TXHandle handle = TX.requiresNew()) {
                MainEntityType flowRecordType = EntityMetadataCache.getDataEntityType("occba_flowrecord");
                DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(allFlowRecordId.toArray(), flowRecordType);
                // Returns without commit when none of the ids loads.
                if (flowRecordData == null || flowRecordData.length == 0) {
                    return;
                }
                // 回滚更新资金池余额
                boolean isSuccess = saveRollbackRebateAccountEx(Arrays.stream(flowRecordData).filter(x -> flowRecordIdSet.contains(DynamicObjectUtils.getPkValue(x))).toArray(DynamicObject[]::new));
                if (!isSuccess) {
                    handle.markRollback();
                    return;
                }
                // After the reversal, the undone records are deleted by id, so none of them stays
                // active. A failed reversal returned above and leaves them in place.
                QFilter qFilter = new QFilter("id", "in", flowRecordIdSet.toArray());
                DeleteServiceHelper.delete("occba_flowrecord", qFilter.toArray());

                DynamicObject[] rollbackFlowRecords = Arrays.stream(flowRecordData).filter(x-> rollbackFlowRecordIdSet.contains(DynamicObjectUtils.getPkValue(x))).distinct().toArray(DynamicObject[]::new);
                saveFlowRecord(rollbackFlowRecords, "A");
                handle.commit();
            }
        }
    }

    /**
     * 取消执行操作回滚
     *
     * @param handle
     * @param entityKey
     * @param operateKey
     * @param rollbackOpName
     * @param billId
     * @param billNo
     * @param balUpdateRule
     * @param results
     * @return
     */
    private boolean deleteRollback(TXHandle handle, String entityKey, String operateKey, String rollbackOpName,
                                   long billId, String billNo, DynamicObject balUpdateRule, List<Map<String, Object>> results) {
        // Reverses every active record of this bill written for this rule under any operation,
        // using rollback type "3". Success maps are not added to results here; only a set that
        // contains a failure is appended, and then rollback is marked. No active record, or an
        // empty result, counts as success.
        try {
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            // 获取此单已存在的流水记录
            DynamicObjectCollection flowRecordColl = getFlowRecordData(Collections.singleton(billId), null, entityKey, balUpdateRuleId);
            if (flowRecordColl != null && flowRecordColl.size() > 0) {
                // 删除记录回滚取消执行操作
                logger.info("更新资金池余额:rollbackRebateAccount进入回滚处理");
                List<Map<String, Object>> checkResults = rollbackRebateAccount(entityKey, billId, billNo, balUpdateRule,
                        flowRecordColl, operateKey, rollbackOpName);

                if ((checkResults.size() > 0) && (checkResults.stream().anyMatch(x -> !(Boolean) x.get("success")))) {
                    results.addAll(checkResults);
                    handle.markRollback();
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            // An exception becomes a fail map for this bill and marks rollback.
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.error(String.format("更新资金池余额:%s update---deleteRollback catch error : %s", billNo, ex.getMessage()));
            handle.markRollback();
            return false;
        }
    }

    /**
     * Builds the source rows of one group for every rule, tagging each row with its rule id. The
     * delete path reads rows from the bill objects; other operations query the source entity. A
     * rule that throws adds a fail map naming all the group's ids, and the loop moves on to the
     * next rule.
     */
    private List<Map<String, Object>> getDataList(Set<Long> billIds, DynamicObject[] bills, String entityKey,
                                                  List<DynamicObject> balUpdateRuleColl, DynamicObjectCollection flowRecordColl,
                                                  String operateKey, Map<Long, Map<String, Map<String, String>>> hasFieldMap,
                                                  List<Map<String, Object>> results) {
        List<Map<String, Object>> resultList = new ArrayList<>(0);
        String strBillId = StringUtils.join(billIds.toArray(), ",");
        for (DynamicObject balUpdateRule : balUpdateRuleColl) {
            try {
                long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
                // 更新操作
                String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                List<String> updateOps = Arrays.asList(updateOpVal.split(","));

                // 回滚操作
                String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));

                // Delete takes its rows from the bill objects passed in and stores no field maps,
                // which deleteRollback doesn't need.
                if (StringUtils.equals(operateKey, "delete") && rollbackOps.contains("delete")) {
                    // 删除回滚
                    List<Map<String, Object>> dataList = getBillData(balUpdateRule, bills, entityKey);
                    if (dataList.size() > 0) {
                        resultList.addAll(dataList);
                    }
                    continue;
                }

                // 判断是否为更新操作
                boolean isUpdateOp = updateOps.contains(operateKey);
                // 判断是否为回滚操作
                boolean isRollbackOp = rollbackOps.contains(operateKey) || StringUtils.equals("rollback", operateKey);

                if (!isUpdateOp && !isRollbackOp) {
                    continue;
                }

                // A key that is in both lists counts as an update, so the source query then
                // applies the rule's data filter.
                boolean isRollback = !isUpdateOp;

                Map<String, String> hasDimFieldMap = new HashMap<>(0);
                Map<String, String> hasUpdateFieldMap = new HashMap<>(0);
                Map<String, String> hasUpdateFieldNameMap = new HashMap<>(0);
                Map<String, String> hasFlowFieldMap = new HashMap<>(0);
                Map<String, String> hasFlowFieldNameMap = new HashMap<>(0);

                Set<Long> updateBillIds = new HashSet<>(0);
                updateBillIds.addAll(billIds);
                // A rollback reads only bills that have an active record from one of the rule's
                // update operations. flowRecordColl spans all rules, so a record of another rule
                // with the same operation also keeps the bill.
                if (isRollback) {
                    for (Long billId : billIds) {
                        boolean isUpdate = flowRecordColl.stream().anyMatch(
                                x -> DynamicObjectUtils.getLong(x, "sourcebillid") == billId
                                        && updateOps.contains(DynamicObjectUtils.getString(x, "operation"))
                        );
                        if (!isUpdate) {
                            updateBillIds.remove(billId);
                        }
                    }
                }
                if (updateBillIds.size() == 0) {
                    continue;
                }
                // Fills the five maps as a side effect, even when it returns null or stops part
                // way.
                DataSet billData = getBillData(balUpdateRule, operateKey, updateBillIds, hasDimFieldMap, hasUpdateFieldMap,
                        hasUpdateFieldNameMap, hasFlowFieldMap, hasFlowFieldNameMap, isRollback);

                Map<String, Map<String, String>> hasFields = new HashMap<>(0);
                hasFields.put("hasdimfield", hasDimFieldMap);
                hasFields.put("hasupdatefield", hasUpdateFieldMap);
                hasFields.put("hasupdatefieldname", hasUpdateFieldNameMap);
                hasFields.put("hasflowfield", hasFlowFieldMap);
                hasFields.put("hasflowfieldname", hasFlowFieldNameMap);

                // Stored before the empty check, so the maps exist for the rule even when no row
                // came back.
                hasFieldMap.put(balUpdateRuleId, hasFields);

                // The DataSet is closed on both paths; getDataList below reads it fully before the
                // close.
                if (billData == null || billData.isEmpty()) {
                    if (billData != null) {
                        billData.close();
                    }
                    continue;
                }
                List<Map<String, Object>> dataList = getDataList(billData, balUpdateRuleId);
                billData.close();
                resultList.addAll(dataList);
            } catch (Exception ex) {
                Map<String, Object> result = new HashMap<>(0);
                result.put("success", false);
                result.put("billno", strBillId);
                result.put("message", ex.getMessage());
                result.put("messagetype", "fail");
                results.add(result);
                logger.error(String.format("更新资金池余额:%s update---getDataList catch error : %s", strBillId, ex.getMessage()));
            }
        }
        return resultList;
    }

    /**
     * Reverses the given flow records for one bill and rule and returns the result maps. isUpdate
     * is set when an update operation undoes its own earlier records; the operation name then gets
     * a "回滚" suffix, so a name N becomes "N回滚" on the new records. When at least one map reports
     * success, all loaded original records are set to status "B".
     */
    public List<Map<String, Object>> rollbackRebateAccount(String entityKey, long billId, String billNo, DynamicObject balUpdateRule,
                                                           Object[] flowRecordIds, boolean isUpdate, String updateType,
                                                           String operateKey, String operateName) {
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        if (isUpdate) {
            operateName = operateName + "回滚";
        }
        try {
            // 获取更新资金池流水
            DynamicObject[] flowRecordData = loadFlowRecord(flowRecordIds);


            // 回滚更新资金池余额
            checkResults = saveRollbackRebateAccount(entityKey, billId, balUpdateRule, flowRecordData, operateKey,
                    operateName, updateType);

            // Partial success still marks every loaded original as "B"; the caller's rollback mark
            // decides whether that write lasts.
            if ((checkResults.size() > 0) && (checkResults.stream().anyMatch(x -> (Boolean) x.get("success")))) {
                // 保存流水记录为回滚状态
                saveFlowRecord(flowRecordData, "B");
            }
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            logger.error("更新资金池余额 update---rollbackRebateAccount catch error : " + ex.getMessage());
            checkResults.add(result);
        }
        return checkResults;
    }

    /**
     * Loads full flow records in batches of 5000 ids: 12,000 ids run as loads of 5,000, 5,000 and
     * 2,000. Null or empty input gives an empty array. Duplicate ids are merged only within a
     * batch.
     */
    private DynamicObject[] loadFlowRecord(Object[] flowRecordIds) {
        List<DynamicObject> flowRecords = new ArrayList<>(0);
        if (flowRecordIds == null || flowRecordIds.length == 0) {
            return flowRecords.toArray(new DynamicObject[0]);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("occba_flowrecord");
        Set<Object> flowRecordIdSet = new HashSet<>(0);
        for (Object flowRecordId : flowRecordIds) {
            flowRecordIdSet.add(flowRecordId);
            if (flowRecordIdSet.size() == 5000) {
                DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), entityType);
                flowRecords.addAll(Arrays.asList(flowRecordData));
                flowRecordIdSet.clear();
            }
        }

        if (flowRecordIdSet.size() > 0) {
            DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), entityType);
            flowRecords.addAll(Arrays.asList(flowRecordData));
        }
        return flowRecords.toArray(new DynamicObject[0]);
    }

    /**
     * Returns null rather than an empty collection for an empty id set; getFlowRecord tests
     * flowTypes for null before use.
     */
    private DynamicObjectCollection queryBalFlowType(Set<Long> balFlowTypeIds) {
        DynamicObjectCollection flowTypes = null;
        if (balFlowTypeIds.size() > 0) {
            String selectFields = "id,updatetrans,rollbackflowtype,rollbacktrans";
            QFilter qFilter = new QFilter("id", "in", balFlowTypeIds);
            flowTypes = QueryServiceHelper.query("ocdbd_balflowtype", selectFields, qFilter.toArray());
        }
        return flowTypes;
    }

    /**
     * Reverses records found by getFlowRecordData, which has no amountvalue column, so the full
     * records are loaded by id first. It uses rollback type "3", under which every update column
     * is reversed whatever its isrollback flag. Unlike loadFlowRecord, all ids go into one load.
     */
    public List<Map<String, Object>> rollbackRebateAccount(String entityKey, long billId, String billNo, DynamicObject balUpdateRule,
                                                           DynamicObjectCollection flowRecordColl, String operateKey, String operateName) {
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("occba_flowrecord");
            Object[] flowRecordIds = flowRecordColl.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct().toArray();
            DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIds, entityType);

            // 回滚更新资金池余额
            logger.info("更新资金池余额:saveRollbackRebateAccount进入回滚处理");
            checkResults = saveRollbackRebateAccount(entityKey, billId, balUpdateRule, flowRecordData, operateKey,
                    operateName, "3");
            logger.info("更新资金池余额:saveRollbackRebateAccount回滚处 理完成" + convertObjectToString(checkResults));
            // As in the array overload, one successful map is enough to set every loaded record to
            // "B".
            if ((checkResults.size() > 0) && (checkResults.stream().anyMatch(x -> (Boolean) x.get("success")))) {
                // 保存流水记录为回滚状态
                logger.info("更新资金池余额:saveFlowRecord进入保存流水处理");
                saveFlowRecord(flowRecordData, "B");
            }
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            logger.error("回滚资金池余额 update---rollbackRebateAccount catch error : " + ex.getMessage());
            checkResults.add(result);
        }
        return checkResults;
    }

    /**
     * Queries the source entity for one rule. The returned DataSet has the columns id, billno and
     * the dimension, update and flow columns, under the aliases recorded in the five maps. It
     * returns null when the rule lacks srcbill, balobj, dimension, update or flow entries; maps
     * filled before that point keep their entries.
     */
    private DataSet getBillData(DynamicObject balUpdateRule, String operateKey, Set<Long> billIds,
                                Map<String, String> hasDimFieldMap, Map<String, String> hasUpdateFieldMap,
                                Map<String, String> hasUpdateFieldNameMap, Map<String, String> hasFlowFieldMap,
                                Map<String, String> hasFlowFieldNameMap, boolean isRollback) {
        long beginUpdateLockTime = System.currentTimeMillis();
        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
        String strBillIds = StringUtils.join(billIds.toArray(), ",");
        logger.info(String.format("更新资金余额:%s update lock begin time: %s", strBillIds, new Date(beginUpdateLockTime)));
        logger.info(String.format("更新资金余额:%s update loop rule id : %s -----本次更新操作 :%s", strBillIds, balUpdateRuleId, operateKey));
        DynamicObject srcBill = DynamicObjectUtils.getDynamicObject(balUpdateRule, "srcbill");
        if (srcBill == null) {
            logger.info(String.format("更新资金余额:%s srcbill is null", strBillIds));
            return null;
        }

        String srcBillKey = srcBill.getString("id");
        logger.info(String.format("更新资金池余额:%s 获取源单标识 : %s", strBillIds, srcBillKey));

        DynamicObject balObj = DynamicObjectUtils.getDynamicObject(balUpdateRule, "balobj");
        if (balObj == null) {
            logger.info("更新资金余额 balobj is null");
            return null;
        }
        String balObjKey = balObj.getString("id");
        logger.info(String.format("更新资金池余额 获取余额表标识 : %s", balObjKey));

        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        logger.info(String.format("更新资金池余额 余额更新规则更新方向 : %s", updateType));
        QFilter[] qFilters;
        // Updates also apply the rule's data filter. A rollback reads the bills by id alone, so a
        // bill that no longer meets the filter can still be read for reversal.
        if (!isRollback) {
            String dataFilterFormula = DynamicObjectUtils.getString(balUpdateRule, "datafilterformula");
            QFilter dataFilter = filterStringToQFilter(srcBillKey, dataFilterFormula);
            QFilter billIdQFilter = new QFilter("id", "in", billIds);
            qFilters = new QFilter[]{billIdQFilter, dataFilter};
        } else {
            QFilter billIdQFilter = new QFilter("id", "in", billIds);
            qFilters = new QFilter[]{billIdQFilter};
        }
        logger.info(String.format("更新资金池余额 数据过滤条件：%s", Arrays.toString(qFilters)));


        DynamicObjectCollection dimDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");

        if (dimDataColl == null || dimDataColl.size() == 0) {
            logger.info(String.format("更新资金池余额:%s 维度映射配置为空", strBillIds));
            return null;
        }

        // The source metadata resolves each configured column to its full path, for example an
        // entry field as "entryentity.qty".
        MainEntityType srcEntity = MetadataServiceHelper.getDataEntityType(srcBillKey);
        //构造查询字段
        StringBuilder dimFullColKeys = new StringBuilder();
        // id and billno are selected up front, which is why getDimensionConfig leaves them out of
        // its list.
        dimFullColKeys.append("id,billno");

        StringBuilder builder = getDimensionConfig(srcEntity, balObjKey, dimDataColl, hasDimFieldMap);
        dimFullColKeys.append(",").append(builder);
        logger.info(String.format("更新资金池余额:%s 维度配置 dimFullColKeys：%s", strBillIds, dimFullColKeys));

        // 更新数据配置
        DynamicObjectCollection updateDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
        if (updateDataColl == null || updateDataColl.size() == 0) {
            logger.info(String.format("更新资金池余额:%s 更新数据配置为空", strBillIds));
            return null;
        }

        // An update column that can't be resolved is still mapped but not selected, so its row
        // value is missing and counts as zero in getRebateAccount.
        String updateFullColKeys = getUpdateFieldConfig(srcEntity, updateDataColl, hasUpdateFieldMap, hasUpdateFieldNameMap);
        logger.info(String.format("更新资金池余额%s 更新数据配置 updateFullColKeys：%s", strBillIds, updateFullColKeys));

        DynamicObjectCollection flowDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "flowdataentity");
        if (flowDataColl == null || flowDataColl.size() == 0) {
            logger.info(String.format("更新资金池余额:%s 流水数据配置为空", strBillIds));
            return null;
        }
        // 获取流水字段配置
        String flowFullColKeys = getFlowFieldConfig(srcEntity, flowDataColl, hasFlowFieldMap, hasFlowFieldNameMap);
        logger.info(String.format("更新资金池余额:%s 流水数据配置 updateFullColKeys：%s", strBillIds, updateFullColKeys));

        // An empty update or flow list adds no comma to the select list.
        if (StringUtils.isNotEmpty(updateFullColKeys)) {
            dimFullColKeys.append(",").append(updateFullColKeys);
        }
        if (StringUtils.isNotEmpty(flowFullColKeys)) {
            dimFullColKeys.append(",").append(flowFullColKeys);
        }
        String fullColKeyStr = dimFullColKeys.toString();
        logger.info(String.format("更新资金池余额:%s 查询字段 fullColKey：%s", fullColKeyStr, strBillIds));

        // The first argument names the query for the algo engine. No order is given, so row order
        // is whatever the query returns.
        return QueryServiceHelper.queryDataSet("algo_" + srcBillKey, srcBillKey, fullColKeyStr, qFilters, "");
    }

    /**
     * 获取维度匹配字段
     *
     * @param srcEntity
     * @param balObjKey
     * @param dimDataColl
     * @param hasDimFieldMap
     * @return
     */
    private StringBuilder getDimensionConfig(MainEntityType srcEntity, String balObjKey,
                                             DynamicObjectCollection dimDataColl, Map<String, String> hasDimFieldMap) {
        // Builds the dimension part of the select list and fills hasDimFieldMap with each balance
        // column and its row key. Value type "1" reads a bill column, selected as "<full path> as
        // <dimbillcol>": a header field customer gives "customer as customer". Type "4" selects
        // the fixed formula's expression as a quoted literal, aliased by the balance column. Other
        // types are ignored.
        StringBuilder builder = new StringBuilder();
        List<String> dimBillCols = new ArrayList<>(0);
        MetadataServiceHelper.getDataEntityType(balObjKey);
        for (DynamicObject dimData : dimDataColl) {
            String dimValType = DynamicObjectUtils.getString(dimData, "dimvaltype");
            String dimBalCol = DynamicObjectUtils.getString(dimData, "dimbalcol");
            if (StringUtils.equals(dimValType, "1")) {
                String dimBillCol = DynamicObjectUtils.getString(dimData, "dimbillcol");
                // An entry without a balance column, or whose bill column isn't found in the
                // source entity, is left out of the map.
                if (StringUtils.isEmpty(dimBalCol)) {
                    continue;
                }
                String colFullColKey = getColFullColKey(srcEntity, dimBillCol);
                if (StringUtils.isEmpty(colFullColKey)) {
                    continue;
                }
                // Mapped before the duplicate check, so two balance columns fed by one bill column
                // are both mapped while the column is selected once.
                hasDimFieldMap.put(dimBalCol, dimBillCol);

                if (dimBillCols.contains(dimBillCol)) {
                    continue;
                }

                // id and billno already lead the select list, so they are mapped but not selected
                // again.
                if (dimBillCol.equals("id") || dimBillCol.equals("billno")) {
                    dimBillCols.add(dimBillCol);
                    continue;
                }

                if (StringUtils.isEmpty(builder)) {
                    builder.append(colFullColKey).append(" as ").append(dimBillCol);
                } else {
                    builder.append(",").append(colFullColKey).append(" as ").append(dimBillCol);
                }
                dimBillCols.add(dimBillCol);
            } else if (StringUtils.equals(dimValType, "4")) {
                String dimFixedValue = DynamicObjectUtils.getString(dimData, "dimfixedvalue");
                if (StringUtils.isEmpty(dimFixedValue)) {
                    continue;
                }
                // Only the expression text of the stored formula is used, as one constant for
                // every row.
                CRFormula formula = SerializationUtils.fromJsonString(dimFixedValue, CRFormula.class);
                String expression = formula.getExpression();
                // The row key is the balance column itself, since the literal is aliased by that
                // name.
                hasDimFieldMap.put(dimBalCol, dimBalCol);
                if (dimBillCols.contains(dimBalCol)) {
                    continue;
                }
                if (StringUtils.isEmpty(builder)) {
                    builder.append("'").append(expression).append("' as ").append(dimBalCol);
                } else {
                    builder.append(",'").append(expression).append("' as ").append(dimBalCol);
                }
                dimBillCols.add(dimBalCol);
            }
        }
        return builder;
    }

    /**
     * 获取更新字段配置
     *
     * @param srcEntity
     * @param updateDataColl
     * @param hasUpdateFieldMap
     * @return
     */
    private String getUpdateFieldConfig(MainEntityType srcEntity, DynamicObjectCollection updateDataColl,
                                        Map<String, String> hasUpdateFieldMap, Map<String, String> hasUpdateFieldNameMap) {
        // Builds the update part of the select list from entries of value type "1". It maps each
        // balance column to its bill column, and to its display name in the second map; other
        // value types are ignored. A bill column used twice is selected once but mapped for each
        // balance column, so both balance columns receive the same amount.
        StringBuilder updateFullColKeys = new StringBuilder();
        List<String> updateBillCols = new ArrayList<>(0);
        for (DynamicObject updateData : updateDataColl) {
            String updateValType = DynamicObjectUtils.getString(updateData, "updatevaltype");
            if (StringUtils.equals(updateValType, "1")) {
                String updateBalCol = DynamicObjectUtils.getString(updateData, "updatebalcol");
                String updateBalColName = DynamicObjectUtils.getString(updateData, "updatebalcolname");
                String updateBillCol = DynamicObjectUtils.getString(updateData, "updatebillcol");
                if (StringUtils.isEmpty(updateBalCol)) {
                    continue;
                }
                hasUpdateFieldMap.put(updateBalCol, updateBillCol);
                hasUpdateFieldNameMap.put(updateBalCol, updateBalColName);
                if (updateBillCols.contains(updateBillCol)) {
                    continue;
                }
                // updateBillCols takes the column before the empty check, so an unresolvable
                // column is not resolved again; it stays mapped and reads as zero.
                String colFullColKey = getColFullColKey(srcEntity, updateBillCol);
                updateBillCols.add(updateBillCol);
                if (StringUtils.isEmpty(colFullColKey)) {
                    continue;
                }
                if (StringUtils.isEmpty(updateFullColKeys)) {
                    updateFullColKeys.append(colFullColKey).append(" as ").append(updateBillCol);
                } else {
                    updateFullColKeys.append(",").append(colFullColKey).append(" as ").append(updateBillCol);
                }
            }
        }
        return updateFullColKeys.toString();
    }

    /**
     * 获取流水字段配置
     *
     * @param srcEntity
     * @param flowDataColl
     * @param hasFlowFieldMap
     * @return
     */
    private String getFlowFieldConfig(MainEntityType srcEntity, DynamicObjectCollection flowDataColl,
                                      Map<String, String> hasFlowFieldMap, Map<String, String> hasFlowFieldNameMap) {
        // Builds the flow part of the select list and maps each flow record column to its row
        // alias. Bill columns (type "1") are aliased "<flowbillcol>_flow", and the flow column
        // "entry" is aliased "entry_flow". Fixed values (type "2") become quoted literals aliased
        // "<flowcol>_fixed". A bill column used both as a dimension and in the flow therefore gets
        // two distinct aliases.
        StringBuilder flowFullColKeys = new StringBuilder();
        List<String> flowBillCols = new ArrayList<>(0);
        for (DynamicObject flowData : flowDataColl) {
            String flowCol = DynamicObjectUtils.getString(flowData, "flowcol");
            String flowColName = DynamicObjectUtils.getString(flowData, "flowcolname");
            String flowBillCol = DynamicObjectUtils.getString(flowData, "flowbillcol");
            if (StringUtils.isEmpty(flowCol)) {
                continue;
            }
            // Display names are recorded for every entry with a flow column, whether or not that
            // column is selected.
            hasFlowFieldNameMap.put(flowCol, flowColName);
            String flowValType = DynamicObjectUtils.getString(flowData, "flowvaltype");
            if (StringUtils.equals(flowValType, "1")) {
                String colFullColKey = getColFullColKey(srcEntity, flowBillCol);
                if (StringUtils.isEmpty(colFullColKey)) {
                    continue;
                }
                if (StringUtils.isEmpty(flowFullColKeys)) {
                    // For the "entry" flow column the alias comes from the flow column, not the
                    // bill column, so flowbillcol may be a path such as "entryentity.id".
                    // saveRollbackRebateAccount later matches this stored entry value back to the
                    // original record.
                    if(StringUtils.equals(flowCol, "entry")) {
                        String colKey = flowCol + "_flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(colFullColKey).append(" as ").append(colKey);
                    }else {
                        // Other flow columns need a bill column to name their alias.
                        if (StringUtils.isEmpty(flowBillCol)) {
                            continue;
                        }
                        String colKey = flowBillCol + "_flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(colFullColKey).append(" as ").append(flowBillCol).append("_flow");
                    }
                } else {
                    // Same handling as above; only a leading comma is added, because the list
                    // already has an entry.
                    if (StringUtils.equals(flowCol, "entry")) {
                        String colKey = flowCol + "_flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(",").append(colFullColKey).append(" as ").append(flowCol).append("_flow");
                    } else {
                        if (StringUtils.isEmpty(flowBillCol)) {
                            continue;
                        }
                        String colKey = flowBillCol + "_flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(",").append(colFullColKey).append(" as ").append(colKey);
                    }

                }
            } else if (StringUtils.equals(flowValType, "2")) {
                // Type "2" takes the formula's expression as a constant value for every row.
                String flowFixedValue = DynamicObjectUtils.getString(flowData, "flowfixedvalue");
                if (StringUtils.isEmpty(flowFixedValue)) {
                    continue;
                }
                CRFormula formula = SerializationUtils.fromJsonString(flowFixedValue, CRFormula.class);
                String expression = formula.getExpression();
                // balflowtype keeps its own name as alias. saveRebateAccount and getFlowRecord
                // read it through hasFlowFieldMap, like a bill column's "<flowbillcol>_flow".
                if (!StringUtils.equals(flowCol, "balflowtype")) {
                    String colKey = flowCol + "_fixed";
                    hasFlowFieldMap.put(flowCol, colKey);
                    if (flowBillCols.contains(colKey)) {
                        continue;
                    }
                    flowBillCols.add(colKey);
                    if (StringUtils.isEmpty(flowFullColKeys)) {
                        flowFullColKeys.append("'").append(expression).append("' as ").append(colKey);
                    } else {
                        flowFullColKeys.append(",'").append(expression).append("' as ").append(colKey);
                    }
                } else {
                    hasFlowFieldMap.put(flowCol, flowCol);
                    if (flowBillCols.contains(flowCol)) {
                        continue;
                    }
                    flowBillCols.add(flowCol);
                    if (StringUtils.isEmpty(flowFullColKeys)) {
                        flowFullColKeys.append("'").append(expression).append("' as ").append(flowCol);
                    } else {
                        flowFullColKeys.append(",'").append(expression).append("' as ").append(flowCol);
                    }
                }
            }
        }
        return flowFullColKeys.toString();
    }

    /**
     * 更新资金池余额
     *
     * @param billId
     * @param entityKey
     * @param balUpdateRule
     * @param resultList
     * @param hasDimFieldMap
     * @param hasUpdateFieldMap
     * @param hasFlowFieldMap
     * @param operateKey
     * @param operateName
     */
    private List<Map<String, Object>> saveRebateAccount(long billId, String entityKey,
                                                        DynamicObject balUpdateRule, List<Map<String, Object>> resultList,
                                                        Map<String, String> hasDimFieldMap, Map<String, String> hasUpdateFieldMap,
                                                        Map<String, String> hasFlowFieldMap, String operateKey,
                                                        String operateName) {

        // Posts the rows of one bill and rule to their pools in two passes. The first pass finds
        // existing accounts by dimension filter and loads them in one call; the second applies
        // each row, creating accounts that don't exist. Rows with the same dimensions share one
        // account object, so their changes add up before a single save. A failed balance check
        // stops the loop, but accounts already touched are still written, and the fail map makes
        // the caller mark rollback.
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        // The controls are active only when set to "1": negativectrl refuses a negative available
        // balance, positivectrl a positive one.
        String negativeCtrl = DynamicObjectUtils.getString(balUpdateRule, "negativectrl");
        String positiveCtrl = DynamicObjectUtils.getString(balUpdateRule, "positivectrl");

        // Both maps are keyed by the text of a row's dimension filters: rebateAccountIdMap holds
        // ids found in the database, rebateAccountMap the account objects already changed in this
        // call.
        Map<String, Long> rebateAccountIdMap = new HashMap<>(0);
        List<DynamicObject> rebateAccountList = new ArrayList<>(0);
        List<DynamicObject> rebateStatementList = new ArrayList<>(0);
        Map<String, DynamicObject> rebateAccountMap = new HashMap<>(0);

        List<DynamicObject> saveFlowRecordList = new ArrayList<>(0);
        long beginUpdateTime = System.currentTimeMillis();
        Set<Long> balFlowTypeIds = new HashSet<>(0);
        logger.info(String.format("更新资金池余额:%d 按维度匹配资金池 begin:%d", billId, beginUpdateTime));
        //维度匹配
        for (Map<String, Object> dataRow : resultList) {
            List<QFilter> qFilters = new ArrayList<>(0);
            String rebateAccountType = "";
            // The account type column decides which dimensions apply: type "A" ignores
            // receivechannel, and type "B" ignores org and customer, so those values neither
            // filter nor fill the account.
            if (hasDimFieldMap.containsKey("type")) {
                String srcFieldKey = hasDimFieldMap.get("type");
                rebateAccountType = convertObjectToString(dataRow.get(srcFieldKey));
            }

            for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                String balFieldKey = dimField.getKey();
                String srcFieldKey = dimField.getValue();
                if (rebateAccountType.equals("A") && balFieldKey.equals("receivechannel")) {
                    continue;
                } else if (rebateAccountType.equals("B") && (balFieldKey.equals("org") || balFieldKey.equals("customer"))) {
                    continue;
                }

                QFilter qFilter = new QFilter(balFieldKey, "=", dataRow.get(srcFieldKey));
                String dimValue = convertObjectToString(dataRow.get(srcFieldKey));
                // A value of "0" is treated like an empty one: a base data id 0 for customer gives
                // the filter customer = 0 or customer is null.
                if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
                    qFilter.or(balFieldKey, "is null", null);
                }
                qFilters.add(qFilter);
            }

            // 获取流水类型
            long balFlowTypeId = stringToLong(dataRow.get(hasFlowFieldMap.get("balflowtype")));
            balFlowTypeIds.add(balFlowTypeId);

            // Both passes iterate the same map, so equal dimension values give equal filter text;
            // rows sharing it share one query and one account.
            String filterKey = qFilters.toString();
            if (rebateAccountIdMap.containsKey(filterKey)) {
                continue;
            }


            // queryOne returns one matching account. An unmatched row is left to the second pass,
            // which creates the account.
            DynamicObject rebateAccount = QueryServiceHelper.queryOne("ocdbd_rebateaccount", "id", qFilters.toArray(new QFilter[0]));

            if (rebateAccount == null) {
                continue;
            }
            long rebateAccountId = DynamicObjectUtils.getLong(rebateAccount, "id");
            rebateAccountIdMap.put(filterKey, rebateAccountId);

        }
        long closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d 按维度匹配资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
        //加载资金池
        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d load资金池 begin:%d", billId, beginUpdateTime));
        if (rebateAccountIdMap.size() > 0) {
            // Accounts found in the first pass are loaded in full with one load call.
            DynamicObjectType rebateAccountType = EntityMetadataCache.getDataEntityType("ocdbd_rebateaccount");
            DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(rebateAccountIdMap.values().toArray(), rebateAccountType);
            rebateAccountList.addAll(Arrays.asList(rebateAccounts));
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d load资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));

        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d query流水类型 begin:%d", billId, beginUpdateTime));

        DynamicObjectCollection flowTypes = queryBalFlowType(balFlowTypeIds);
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d query流水类型 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d 更新资金池 begin:%d", billId, beginUpdateTime));
        // The second pass rebuilds the same filters, so its key text matches the one computed in
        // the first pass.
        for (Map<String, Object> dataRow : resultList) {
            String rebateAccountType = "";
            if (hasDimFieldMap.containsKey("type")) {
                String srcFieldKey = hasDimFieldMap.get("type");
                rebateAccountType = convertObjectToString(dataRow.get(srcFieldKey));
            }

            List<QFilter> qFilters = new ArrayList<>(0);
            for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                String balFieldKey = dimField.getKey();
                String srcFieldKey = dimField.getValue();
                if (rebateAccountType.equals("A") && balFieldKey.equals("receivechannel")) {
                    continue;
                } else if (rebateAccountType.equals("B") && (balFieldKey.equals("org") || balFieldKey.equals("customer"))) {
                    continue;
                }
                QFilter qFilter = new QFilter(balFieldKey, "=", dataRow.get(srcFieldKey));
                String dimValue = convertObjectToString(dataRow.get(srcFieldKey));
                if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
                    qFilter.or(balFieldKey, "is null", null);
                }
                qFilters.add(qFilter);
            }

            boolean bIsNew = false;
            DynamicObject rebateAccount;
            String filterKey = qFilters.toString();
            // Priority: an account already changed in this call, else a new one when no id was
            // found, else the loaded account.
            if (rebateAccountMap.containsKey(filterKey)) {
                rebateAccount = rebateAccountMap.get(filterKey);
            } else if (rebateAccountIdMap.get(filterKey) == null) {
                // A new account gets a number from the code rule (getRebateAccountCode throws if
                // none is enabled) and the row's dimension values, skipping the same
                // type-dependent columns as the filter.
                rebateAccount = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
                //首次生成资金池新增编码
                rebateAccount.set("number", getRebateAccountCode());
                for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                    String balFieldKey = dimField.getKey();
                    String srcFieldKey = dimField.getValue();
                    if (rebateAccountType.equals("A") && balFieldKey.equals("receivechannel")) {
                        continue;
                    } else if (rebateAccountType.equals("B") && (balFieldKey.equals("org") || balFieldKey.equals("customer"))) {
                        continue;
                    }
                    Object dimValue = dataRow.get(srcFieldKey);
                    rebateAccount.set(balFieldKey, dimValue);
                }
                bIsNew = true;
            } else {
                long rebateAccountId = rebateAccountIdMap.get(filterKey);
                // Null when the load didn't return that id; the row is then skipped.
                rebateAccount = rebateAccountList.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst().orElse(null);
            }

            if (rebateAccount == null) {
                continue;
            }
            // amountValue collects the signed change per balance column, and getFlowRecord stores
            // it so a rollback can reverse exactly these amounts. Example: subtracting 200 from a
            // balance of 500 stores balance -200 and leaves 300 as afterAmount.
            JSONObject amountValue = new JSONObject();
            // 变更前余额
            BigDecimal beforeAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
            // 更新资金池
            getRebateAccount(dataRow, hasUpdateFieldMap, rebateAccount, updateType, amountValue);

            // 变更后余额
            BigDecimal afterAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");

            // billNo comes from the queried row, so it names the source bill in any fail map.
            String billNo = convertObjectToString(dataRow.get("billno"));
            // A check failure breaks out of the loop: rows after it aren't applied, and this row's
            // account isn't put into rebateAccountMap, though an earlier row may already have put
            // the same object there. Example: an available balance of 100 minus 150 gives -50,
            // which fails when negativectrl is "1".
            if (StringUtils.equals(negativeCtrl, "1")) {
                Map<String, Object> checkResult = checkNegativeRebateAccount(rebateAccount, billNo);
                if (checkResult != null) {
                    checkResults.add(checkResult);
                    break;
                }
            }
            if (StringUtils.equals(positiveCtrl, "1")) {
                Map<String, Object> checkResult = checkPositiveRebateAccount(rebateAccount, billNo);
                if (checkResult != null) {
                    checkResults.add(checkResult);
                    break;
                }
            }


            // A new account is saved at once so its id exists for the flow record.
            if (bIsNew) {
                SaveServiceHelper.save(new DynamicObject[]{rebateAccount});
            }
            long rebateAccountId = DynamicObjectUtils.getPkValue(rebateAccount);
            // 新增更新资金池流水
            // 获取流水
            DynamicObject flowRecord = getFlowRecord(dataRow, balUpdateRuleId, rebateAccountId, hasFlowFieldMap,
                    operateKey, operateName, beforeAmount, afterAmount, amountValue, flowTypes, rebateAccountType);
            saveFlowRecordList.add(flowRecord);
            // Each row may load the linked rebate statement again; returned statements are saved
            // after the accounts.
            DynamicObject rebateStatement = writeOffRebateStatement(rebateAccount, entityKey, billId);
            if (rebateStatement != null) {
                rebateStatementList.add(rebateStatement);
            }

            // Later rows with the same filter text reuse this object, so their amounts add on.
            rebateAccountMap.put(filterKey, rebateAccount);
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d 更新资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
        // When no account was changed nothing is saved, and the list holds only a check failure or
        // nothing; the caller treats either as failure.
        if (rebateAccountMap.size() > 0) {
            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("更新资金池余额:%d 保存资金池余额 begin:%d", billId, beginUpdateTime));
            // Writes all touched accounts, new ones included, with their summed changes.
            SaveServiceHelper.update(rebateAccountMap.values().toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("更新资金池余额:%d 保存资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));

            if (rebateStatementList.size() > 0) {
                beginUpdateTime = System.currentTimeMillis();
                logger.info(String.format("更新资金池余额:%d 反写返利计算单 begin:%d", billId, beginUpdateTime));
                SaveServiceHelper.update(rebateStatementList.toArray(new DynamicObject[0]));
                closeUpdateTime = System.currentTimeMillis();
                logger.info(String.format("更新资金池余额:%d 反写返利计算单 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
            }


            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("更新资金池余额:%d 保存资金池流水 begin:%d", billId, beginUpdateTime));

            SaveServiceHelper.save(saveFlowRecordList.toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("更新资金池余额:%d 保存资金池流水 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
            // One success map per flow record, with the record and account ids; these maps carry
            // no billno.
            for (DynamicObject flowRecord : saveFlowRecordList) {
                Map<String, Object> result = new HashMap<>(0);
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", "更新成功");
                result.put("rebateaccountid", DynamicObjectUtils.getPkValue(flowRecord, "rebateaccount"));
                result.put("flowtype", "new");
                result.put("flowrecordid", DynamicObjectUtils.getPkValue(flowRecord));
                checkResults.add(result);
            }
        }
        return checkResults;
    }

    /**
     * 反写返利结算单
     */
    private DynamicObject writeOffRebateStatement(DynamicObject rebateAccount, String entityKey, long billId) {
        // Returns the linked rebate statement with one entry refreshed from the account, or null
        // when nothing applies. Errors are logged and not thrown, so a write-back problem doesn't
        // fail the balance update.
        DynamicObject rebateStatement = null;
        long beginUpdateTime = System.currentTimeMillis();

        logger.info(String.format("更新资金池余额:%d 反写返利结算单 begin:%d", billId, beginUpdateTime));
        try {
            String sourceBill = "";
            logger.info(String.format("更新资金池余额:%d 反写返利结算单 解析前sourcebill:%s", billId, rebateAccount.get("sourcebill") != null ? rebateAccount.get("sourcebill").toString() : null));
            // No write-back when the bill being processed is itself a rebate statement, or when
            // the account has no sourcebill.
            if (entityKey.equals(P_occpic_rebatestatement) || rebateAccount.get("sourcebill") == null) {
                return null;
            } else if (rebateAccount.get("sourcebill") instanceof DynamicObject) {
                // sourcebill may hold an entity object, read through its primary key, or a plain
                // value turned into text.
                DynamicObject sourceBillObj = DynamicObjectUtils.getDynamicObject(rebateAccount, "sourcebill");
                if (sourceBillObj != null) {
                    sourceBill = convertObjectToString(sourceBillObj.getPkValue());
                }
            } else {
                sourceBill = convertObjectToString(rebateAccount.get("sourcebill"));
            }
            logger.info(String.format("更新资金池余额:%d 反写返利结算单 解析后sourcebill:%s", billId, sourceBill));
            long sourceBillId = DynamicObjectUtils.getLong(rebateAccount, "sourcebillid");
            long sourceEntryId = DynamicObjectUtils.getLong(rebateAccount, "sourceentryid");
            // Only an account sourced from a rebate statement, with positive bill and entry ids,
            // is written back.
            if(sourceBill.equals(P_occpic_rebatestatement)&& sourceBillId>0&&sourceEntryId>0) {
                rebateStatement = BusinessDataServiceHelper.loadSingle(sourceBillId, P_occpic_rebatestatement);
                DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(rebateStatement,"entryentity");
                if(entryEntity!=null) {
                    // The entry is found by its own id; with no match, the statement is returned
                    // unchanged and still saved by the caller.
                    DynamicObject entryItem = entryEntity.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == sourceEntryId).findFirst().orElse(null);
                    if (entryItem != null) {
                        entryItem.set("availablebalance", DynamicObjectUtils.getBigDecimal(rebateAccount, "availablebalance"));
                        entryItem.set("occupyamount", DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount"));
                        // hasbudgetamount is the entry's rebate amount minus the account balance:
                        // a rebateamount of 1000 and a balance of 300 give 700.
                        entryItem.set("hasbudgetamount", DynamicObjectUtils.getBigDecimal(entryItem, "rebateamount").subtract(DynamicObjectUtils.getBigDecimal(rebateAccount, "balance")));
                    }
                }
            }


        }catch (Exception ex){
            logger.error(String.format("反写返利结算单失败，资金池：%s,失败原因:%s", DynamicObjectUtils.getString(rebateAccount, "number"), ex.getMessage()));
        }
        long closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d 反写返利结算单 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));

        return rebateStatement;
    }

    /**
     * @param dataRow
     * @param hasUpdateFieldMap
     * @param rebateAccount
     * @param updateType        -- 0:增加、1:减扣
     */
    private void getRebateAccount(Map<String, Object> dataRow,
                                  Map<String, String> hasUpdateFieldMap,
                                  DynamicObject rebateAccount, String updateType, JSONObject amountValue) {
        // Applies one row to an account in memory. Update type "0" adds the source amount and any
        // other value subtracts it; a null source counts as zero. Source values must be
        // BigDecimal, or the cast throws and updateRebateAccount reports it. Example: balance 500,
        // amount 200, type "1" gives 300, with balance -200 in amountValue.
        for (Map.Entry<String, String> updateField : hasUpdateFieldMap.entrySet()) {
            String balFieldKey = updateField.getKey();
            String srcFieldKey = updateField.getValue();

            BigDecimal balValue = DynamicObjectUtils.getBigDecimal(rebateAccount, balFieldKey);
            BigDecimal updateValue = BigDecimal.ZERO;
            if (dataRow.get(srcFieldKey) != null) {
                updateValue = (BigDecimal) dataRow.get(srcFieldKey);
            }
            BigDecimal value;
            if (StringUtils.equals(updateType, "0")) {
                value = balValue.add(updateValue);
                amountValue.put(balFieldKey, updateValue);
            } else {
                value = balValue.subtract(updateValue);
                // The negated amount is stored, so amountValue always holds the signed change that
                // was applied.
                amountValue.put(balFieldKey, BigDecimal.ZERO.subtract(updateValue));
            }
            rebateAccount.set(balFieldKey, value);
        }
        // 获取资金池余额
        BigDecimal balance = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
        // 获取资金池已占用余额
        BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
        // 可用余额
        rebateAccount.set("availablebalance", balance.subtract(occupyAmount));
        // availablebalance was just recomputed as balance minus occupyamount, after all columns
        // changed (300 - 50 = 50); the balance checks in saveRebateAccount read that value.
        rebateAccount.set("updatedatetime", TimeServiceHelper.now());
    }

    /**
     * 获取流水
     *
     * @param dataRow
     * @param balUpdateRuleId
     * @param rebateAccountId
     * @param hasFlowFieldMap
     * @param operateKey
     * @param operateName
     * @param beforeAmount
     * @param afterAmount
     * @param amountValue
     * @param flowTypes
     * @return
     */
    private DynamicObject getFlowRecord(Map<String, Object> dataRow, long balUpdateRuleId, long rebateAccountId,
                                        Map<String, String> hasFlowFieldMap, String operateKey, String operateName,
                                        BigDecimal beforeAmount, BigDecimal afterAmount,
                                        JSONObject amountValue, DynamicObjectCollection flowTypes, String rebateAccountType) {
        // Builds a new active record from a source row. Flow columns are copied through their
        // aliases, skipping the same type-dependent columns as the pool match; then the amounts
        // before and after, the JSON of changes, the creator and the time are set.
        DynamicObject flowRecord = BusinessDataServiceHelper.newDynamicObject("occba_flowrecord");
        // The rule id ties the record to its rule; deleteRollback's query and
        // saveRollbackRebateAccountEx both read it.
        flowRecord.set("balupdaterule", balUpdateRuleId);
        for (Map.Entry<String, String> flowField : hasFlowFieldMap.entrySet()) {
            String flowFieldKey = flowField.getKey();
            String srcFieldKey = flowField.getValue();
            if (rebateAccountType.equals("A") && flowFieldKey.equals("receivechannel")) {
                continue;
            } else if (rebateAccountType.equals("B") && (flowFieldKey.equals("org") || flowFieldKey.equals("customer"))) {
                continue;
            }
            Object flowValue = dataRow.get(srcFieldKey);
            flowRecord.set(flowFieldKey, flowValue);
        }
        flowRecord.set("beforeamount", beforeAmount);
        flowRecord.set("afteramount", afterAmount);
        flowRecord.set("amountvalue", amountValue.toJSONString());
        flowRecord.set("createtime", TimeServiceHelper.now());
        flowRecord.set("creator", RequestContext.get().getCurrUserId());

        // When the flow type's updatetrans is "I", a positive changeamount is negated: 50 becomes
        // -50, while -50 stays as it is.
        long balFlowTypeId = stringToLong(dataRow.get(hasFlowFieldMap.get("balflowtype")));
        if (balFlowTypeId > 0 && flowTypes != null) {
            DynamicObject flowType = flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == balFlowTypeId).findFirst().orElse(null);
            if (flowType != null) {
                String updateTrans = convertObjectToString(flowType.get("updatetrans"));
                flowRecord.set("transaction", updateTrans);
                if (updateTrans.equals("I")) {
                    BigDecimal changeAmt = DynamicObjectUtils.getBigDecimal(flowRecord, "changeamount");
                    if (changeAmt.compareTo(BigDecimal.ZERO) > 0) {
                        flowRecord.set("changeamount", changeAmt.multiply(new BigDecimal(-1)));
                    }
                }
            }
        }
        // Status "A" puts the record in the active set that getFlowRecordData returns for later
        // rollbacks.
        flowRecord.set("flowstatus", "A");
        // Later filters compare this operation with the rule's update operations to find a bill's
        // earlier records.
        flowRecord.set("operation", operateKey);
        flowRecord.set("operationname", operateName);
        flowRecord.set("rebateaccount", rebateAccountId);
        return flowRecord;
    }

    private DynamicObject getFlowRecord(DynamicObject originFlowRecord, long rebateAccountId,
                                        String operateKey, String operateName,
                                        BigDecimal beforeAmount, BigDecimal afterAmount,
                                        JSONObject newAmountValue, DynamicObjectCollection flowTypes) {
        // Builds the reversing record as a copy of all the original's properties except id, so its
        // source and entry fields carry over before the amount and operation fields are
        // overwritten below.
        DynamicObject flowRecord = BusinessDataServiceHelper.newDynamicObject("occba_flowrecord");

        DataEntityPropertyCollection flowProperties = flowRecord.getDynamicObjectType().getProperties();
        for (IDataEntityProperty flowProperty : flowProperties) {
            String colKey = flowProperty.getName();
            if (StringUtils.equals(colKey, "id")) {
                continue;
            }
            flowRecord.set(colKey, originFlowRecord.get(colKey));
        }
        flowRecord.set("beforeamount", beforeAmount);
        flowRecord.set("afteramount", afterAmount);
        flowRecord.set("amountvalue", newAmountValue.toJSONString());
        flowRecord.set("createtime", TimeServiceHelper.now());
        flowRecord.set("creator", RequestContext.get().getCurrUserId());

        // When a flow type is found, the record takes its rollback flow type (when positive) and
        // its rollback transaction, and changeamount is negated without a sign test: -50 becomes
        // 50 and 50 becomes -50.
        long balFlowTypeId = DynamicObjectUtils.getPkValue(originFlowRecord, "balflowtype");
        if (balFlowTypeId > 0 && flowTypes != null) {
            DynamicObject flowType = flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == balFlowTypeId).findFirst().orElse(null);
            if (flowType != null) {
                Object rollbackTrans = flowType.get("rollbacktrans");
                Long rollbackFlowTypeId = (Long) flowType.get("rollbackflowtype");
                if (rollbackFlowTypeId > 0) {
                    flowRecord.set("balflowtype", rollbackFlowTypeId);
                }
                flowRecord.set("transaction", rollbackTrans);
                BigDecimal changeAmount = DynamicObjectUtils.getBigDecimal(flowRecord, "changeamount");
                flowRecord.set("changeamount", changeAmount.multiply(new BigDecimal(-1)));
            }
        }
        // Status "B" keeps the reversing record out of the active set that getFlowRecordData
        // returns.
        flowRecord.set("flowstatus", "B");
        flowRecord.set("operation", operateKey);
        flowRecord.set("operationname", operateName);
        flowRecord.set("rebateaccount", rebateAccountId);
        return flowRecord;
    }

    /**
     * 回滚资金池余额
     *
     * @param entityKey
     * @param billId
     * @param balUpdateRule
     * @param flowRecordData
     * @param operateKey
     * @param operateName
     * @param updateType
     * @return
     */
    private List<Map<String, Object>> saveRollbackRebateAccount(String entityKey, long billId, DynamicObject balUpdateRule,
                                                                DynamicObject[] flowRecordData, String operateKey,
                                                                String operateName, String updateType) {
        // Reverses stored flow records against their accounts and writes one status "B" record per
        // reversed record. Update type "2" skips balance columns whose update entry has isrollback
        // false; "1" and "3" reverse every column present on the account. It returns the check
        // failures and one success map per new record.
        long beginRollbackTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:%d begin:%d", billId, beginRollbackTime));
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        String negativeCtrl = DynamicObjectUtils.getString(balUpdateRule, "negativectrl");

        String positiveCtrl = DynamicObjectUtils.getString(balUpdateRule, "positivectrl");

        Set<Long> rebateAccountIds = new HashSet<>(0);
        Set<Long> balFlowTypeIds = new HashSet<>(0);
        // Ids are collected first, so the accounts and the flow types are each fetched with one
        // call.
        for (DynamicObject flowRecordItem : flowRecordData) {
            long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
            rebateAccountIds.add(rebateAccountId);

            long balFlowTypeId = DynamicObjectUtils.getPkValue(flowRecordItem, "balflowtype");
            balFlowTypeIds.add(balFlowTypeId);
        }
        long beginUpdateTime = System.currentTimeMillis();
        long closeUpdateTime;
        logger.info(String.format("回滚资金池余额:%d load资金池余额 begin:%d", billId, beginUpdateTime));
        List<DynamicObject> rebateAccountList = new ArrayList<>(0);
        if (rebateAccountIds.size() > 0) {
            MainEntityType rebateAccountType = EntityMetadataCache.getDataEntityType("ocdbd_rebateaccount");
            DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(rebateAccountIds.toArray(), rebateAccountType);
            rebateAccountList.addAll(Arrays.asList(rebateAccounts));
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:%d load资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));

        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:%d query资金池流水类型 begin:%d", billId, beginUpdateTime));
        DynamicObjectCollection flowTypes = queryBalFlowType(balFlowTypeIds);
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:%d query资金池流水类型 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));

        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:%d 更新资金池 begin:%d", billId, beginUpdateTime));
        List<DynamicObject> flowRecordList = new ArrayList<>(0);
        List<DynamicObject> rebateStatementList = new ArrayList<>(0);
        DynamicObjectCollection updateEntryColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
        for (DynamicObject flowRecordItem : flowRecordData) {
            long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
            DynamicObject rebateAccount = rebateAccountList.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst().orElse(null);
            // A missing account ends the method at once: earlier changes are left unsaved, and the
            // returned list may be empty, which updateRebateAccount reads as failure and
            // deleteRollback as success.
            if (rebateAccount == null) {
                return checkResults;
            }
            DataEntityPropertyCollection properties = rebateAccount.getDynamicObjectType().getProperties();
            // 余额
            BigDecimal beforeAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
            // 金额更新属性值
            String amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
            JSONObject amountValue = JSONObject.parseObject(amountValueStr);
            JSONObject newAmountValue = new JSONObject();
            // A record without stored amounts has nothing to reverse and produces no new record.
            if ((amountValue == null) || (amountValue.isEmpty())) {
                continue;
            }
            for (String amountKey : amountValue.keySet()) {
                if (!properties.containsKey(amountKey)) {
                    continue;
                }
                // Only type "2" consults the rule's isrollback flag, and a column with no update
                // entry is reversed anyway.
                if (updateType.equals("2")) {
                    DynamicObject updateEntry = updateEntryColl.stream().filter(x -> amountKey.equals(DynamicObjectUtils.getString(x, "updatebalcol"))).findFirst().orElse(null);
                    if (updateEntry != null) {
                        boolean isRollback = DynamicObjectUtils.getBoolean(updateEntry, "isrollback");
                        if (!isRollback) {
                            logger.info(String.format("回滚资金池余额:%d %s不支持回滚", billId, amountKey));
                            continue;
                        }
                    }
                }
                BigDecimal amount = DynamicObjectUtils.getBigDecimal(rebateAccount, amountKey);
                BigDecimal updateAmount = new BigDecimal(convertObjectToString(amountValue.get(amountKey)));
                // The sign stored at posting decides the direction: a stored +200 is subtracted, a
                // stored -200 is added back, and newAmountValue records the opposite sign.
                if (updateAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    rebateAccount.set(amountKey, amount.subtract(updateAmount.abs()));
                    newAmountValue.put(amountKey, BigDecimal.ZERO.subtract(updateAmount.abs()));
                } else {
                    rebateAccount.set(amountKey, amount.add(updateAmount.abs()));
                    newAmountValue.put(amountKey, updateAmount.abs());
                }
            }

            // Every column was skipped, so no record is written for this one.
            if (newAmountValue.isEmpty()) {
                continue;
            }
            // 获取资金池余额
            BigDecimal balance = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
            // 获取资金池已占用余额
            BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
            // 可用余额
            rebateAccount.set("availablebalance", balance.subtract(occupyAmount));

            // 变更后余额
            BigDecimal afterAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
            rebateAccount.set("updatedatetime", TimeServiceHelper.now());
            String billNo = DynamicObjectUtils.getString(flowRecordItem, "sourcebillno");
            // A failed check skips only this record's new flow record. The account object keeps
            // the reversed amounts and is saved with the others below, while the fail map makes
            // the caller mark rollback.
            if (StringUtils.equals(negativeCtrl, "1")) {
                Map<String, Object> checkResult = checkNegativeRebateAccount(rebateAccount, billNo);
                if (checkResult != null) {
                    checkResults.add(checkResult);
                    continue;
                }
            }
            if (StringUtils.equals(positiveCtrl, "1")) {
                Map<String, Object> checkResult = checkPositiveRebateAccount(rebateAccount, billNo);
                if (checkResult != null) {
                    checkResults.add(checkResult);
                    continue;
                }
            }
            // 新增更新资金池流水
            // 获取流水
            DynamicObject flowRecord = getFlowRecord(flowRecordItem, rebateAccountId, operateKey,
                    operateName, beforeAmount, afterAmount,
                    newAmountValue, flowTypes);
            flowRecordList.add(flowRecord);

            DynamicObject rebateStatement =writeOffRebateStatement(rebateAccount, entityKey, billId);
            if (rebateStatement != null) {
                rebateStatementList.add(rebateStatement);
            }
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:%d 更新资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));

        // All loaded accounts are saved, changed or not, followed by the statements and the new
        // records.
        if (rebateAccountList.size() > 0) {
            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("回滚资金池余额:%d 保存资金池余额 begin:%d", billId, beginUpdateTime));
            SaveServiceHelper.update(rebateAccountList.toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("回滚资金池余额:%d 保存资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
            if(rebateStatementList.size() > 0 ) {
                beginUpdateTime = System.currentTimeMillis();
                logger.info(String.format("回滚资金池余额:%d 反写返利计算单 begin:%d", billId, beginUpdateTime));
                SaveServiceHelper.update(rebateStatementList.toArray(new DynamicObject[0]));
                closeUpdateTime = System.currentTimeMillis();
                logger.info(String.format("回滚资金池余额:%d 反写返利计算单 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
            }
            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("回滚资金池余额:%d 保存资金池流水 begin:%d", billId, beginUpdateTime));
            SaveServiceHelper.save(flowRecordList.toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("回滚资金池余额:%d 保存资金池流水 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
            for (DynamicObject flowRecord : flowRecordList) {
                Map<String, Object> result = new HashMap<>(0);
                long rollbackFlowRecordId = 0;
                long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecord, "rebateaccount");
                long entryId = DynamicObjectUtils.getLong(flowRecord, "entry");
                // Each new record is paired with its original by the copied entry value; records
                // that share an entry value all pair with the first such original.
                DynamicObject rollbackFlowRecord = Arrays.stream(flowRecordData).filter(x -> DynamicObjectUtils.getLong(x, "entry") == entryId).findFirst().orElse(null);
                if (rollbackFlowRecord != null) {
                    rollbackFlowRecordId = DynamicObjectUtils.getLong(rollbackFlowRecord, "id");
                }
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", "更新成功");
                result.put("rebateaccountid", rebateAccountId);
                result.put("flowtype", "new");
                result.put("flowrecordid", DynamicObjectUtils.getPkValue(flowRecord));
                result.put("rollbackflowrecordid", rollbackFlowRecordId);
                checkResults.add(result);
            }
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d 回滚资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, (closeUpdateTime - beginRollbackTime)));
        return checkResults;
    }

    /**
     * 更新回滚资金池余额
     *
     * @param flowRecordData
     * @return
     */
    private boolean saveRollbackRebateAccountEx(DynamicObject[] flowRecordData) {
        try {
            // Reverses each record's stored amounts on a freshly loaded account and saves it right
            // away, with no balance check, no new flow record and no look at isrollback. Records
            // whose rule or account no longer exists are skipped. Returns false when none of the
            // rules loads or on any exception, and true otherwise.
            Object[] balUpdateRuleIds = Arrays.stream(flowRecordData).map(x -> DynamicObjectUtils.getPkValue(x, "balupdaterule")).distinct().toArray();
            MainEntityType balUpdateRuleType = EntityMetadataCache.getDataEntityType("ocdbd_balupdaterule");
            DynamicObject[] balUpdateRuleData = BusinessDataServiceHelper.load(balUpdateRuleIds, balUpdateRuleType);
            if (balUpdateRuleData == null || balUpdateRuleData.length == 0) {
                return false;
            }
            for (DynamicObject flowRecordItem : flowRecordData) {
                long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
                long balUpdateRuleId = DynamicObjectUtils.getPkValue(flowRecordItem, "balupdaterule");
                DynamicObject balUpdateRule = Arrays.stream(balUpdateRuleData).filter(x -> DynamicObjectUtils.getPkValue(x) == balUpdateRuleId).findFirst().orElse(null);
                if (balUpdateRule == null) {
                    continue;
                }
                // The existence test keeps loadSingle from being called for a deleted account.
                boolean exist = QueryServiceHelper.exists("ocdbd_rebateaccount", rebateAccountId);
                if (!exist) {
                    continue;
                }
                DynamicObject rebateAccount = BusinessDataServiceHelper.loadSingle(rebateAccountId, "ocdbd_rebateaccount");
                DataEntityPropertyCollection properties = rebateAccount.getDynamicObjectType().getProperties();
                // 金额更新属性值
                String amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
                JSONObject amountValue = JSONObject.parseObject(amountValueStr);
                if ((amountValue == null) || (amountValue.isEmpty())) {
                    continue;
                }
                for (String amountKey : amountValue.keySet()) {
                    if (!properties.containsKey(amountKey)) {
                        continue;
                    }
                    BigDecimal amount = DynamicObjectUtils.getBigDecimal(rebateAccount, amountKey);
                    BigDecimal updateAmount = new BigDecimal(convertObjectToString(amountValue.get(amountKey)));
                    if (updateAmount.compareTo(BigDecimal.ZERO) >= 0) {
                        rebateAccount.set(amountKey, amount.subtract(updateAmount.abs()));
                    } else {
                        rebateAccount.set(amountKey, amount.add(updateAmount.abs()));
                    }
                }
                // 获取资金池余额
                BigDecimal balance = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
                // 获取资金池已占用余额
                BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
                // 可用余额
                rebateAccount.set("availablebalance", balance.subtract(occupyAmount));

                SaveServiceHelper.save(new DynamicObject[]{rebateAccount});
            }
            return true;
        } catch (Exception ex) {
            logger.error(String.format("更新资金池余额 saveRollbackRebateAccountEx ： %s", ex.getMessage()));
            return false;
        }
    }


    /**
     * 设置流水状态并保存
     *
     * @param flowRecords
     * @param flowStatus
     */
    private void saveFlowRecord(DynamicObject[] flowRecords, String flowStatus) {
        // Sets one status on every record and saves them together; null or empty input does
        // nothing.
        if (flowRecords == null || flowRecords.length <= 0) {
            return;
        }
        for (DynamicObject flowRecordItem : flowRecords) {
            flowRecordItem.set("flowstatus", flowStatus);
        }
        SaveServiceHelper.save(flowRecords);
    }

    /**
     * 负数校验
     *
     * @param rebateAccount
     * @param billNo
     */
    private Map<String, Object> checkNegativeRebateAccount(DynamicObject rebateAccount, String billNo) {
        // Returns null when availablebalance is zero or more; a negative value gives an error map
        // naming the bill and the shortfall, such as -50.
        Map<String, Object> checkResult = null;
        // 可用余额
        BigDecimal availableBalance = DynamicObjectUtils.getBigDecimal(rebateAccount, "availablebalance");
        if (availableBalance.compareTo(BigDecimal.ZERO) < 0) {
            checkResult = new HashMap<>(0);
            checkResult.put("success", false);
            checkResult.put("billno", billNo);
            String message = String.format("资金池余额表-可用余额不足，可用余额短缺：%s", availableBalance);
            checkResult.put("message", message);
            checkResult.put("messagetype", "error");
            logger.info(String.format("更新资金池余额 checkNegativeRebateAccount ： %s", message));
        }
        return checkResult;
    }

    /**
     * 正数校验
     *
     * @param rebateAccount
     * @param billNo
     * @return
     */
    private Map<String, Object> checkPositiveRebateAccount(DynamicObject rebateAccount, String billNo) {
        // Mirror of the negative check: any positive availablebalance fails, so with both controls
        // set only zero passes.
        Map<String, Object> checkResult = null;
        // 可用余额
        BigDecimal availableBalance = DynamicObjectUtils.getBigDecimal(rebateAccount, "availablebalance");
        if (availableBalance.compareTo(BigDecimal.ZERO) > 0) {
            checkResult = new HashMap<>(0);
            checkResult.put("success", false);
            checkResult.put("billno", billNo);
            String message = "不允许更新后的可用余额为正数。";
            checkResult.put("message", message);
            checkResult.put("messagetype", "error");
            logger.info(String.format("更新资金池余额 checkPositiveRebateAccount ： %s", message));
        }
        return checkResult;
    }

    /**
     * 获取流水记录
     *
     * @param billIds
     * @param entityKey
     * @return
     */
    private DynamicObjectCollection getFlowRecordData(Set<Long> billIds, String updateOpKey, String entityKey, long balUpdateRuleId) {
        // Returns the active ("A") records for the bills under one entity, narrowed by operation
        // when it is non-empty and by rule when the id is positive. The select list has no
        // amountvalue, so the rollback paths load the full records by id before reversing.
        QFilter qFilter = new QFilter("sourcebillid", "in", billIds);
        qFilter.and("flowstatus", "=", "A");
        qFilter.and("billentity", "=", entityKey);
        if (StringUtils.isNotEmpty(updateOpKey)) {
            qFilter.and("operation", "=", updateOpKey);
        }
        if (balUpdateRuleId > 0) {
            qFilter.and("balupdaterule", "=", balUpdateRuleId);
        }

        String selectFields = "id,operation,operationname,sourcebillid,billentity,flowstatus,balupdaterule,rebateaccount,balflowtype,entry";

        logger.info("更新资金池余额:getFlowRecordData查询资金池流水");
        return QueryServiceHelper.query("occba_flowrecord", selectFields, qFilter.toArray());
    }

    /**
     * 获取存在相同操作的流水记录 -- 已弃用
     *
     * @param billIds
     * @param updateOpKey
     * @param entityKey
     * @return
     */
    private DynamicObjectCollection getCheckUpdateFlowRecord(Set<Long> billIds, String updateOpKey, String entityKey) {
        QFilter qFilter = new QFilter("sourcebillid", "in", billIds);
        if (StringUtils.isNotEmpty(updateOpKey)) {
            qFilter.and("operation", "=", updateOpKey);
        }
        qFilter.and("billentity", "=", entityKey);
        qFilter.and("flowstatus", "=", "A");
        return QueryServiceHelper.query("occba_flowrecord", "id,billentity,sourcebillid,operation,flowstatus", qFilter.toArray());
    }

    /**
     * 解析DataSet行构建Map
     *
     * @param fieldKeys
     * @param row
     * @param balUpdateRuleId
     * @return
     */
    private Map<String, Object> getDataRowMap(List<String> fieldKeys, Row row, long balUpdateRuleId) {
        Map<String, Object> resultMap = new HashMap<>(0);
        try {
            for (String fieldKey : fieldKeys) {
                resultMap.put(fieldKey, row.get(fieldKey));
            }
            resultMap.put("balupdateruleid", balUpdateRuleId);
        } catch (Exception ex) {
            logger.error("更新资金池余额 getDataRowMap，错误原因:" + ex.getMessage());
        }
        return resultMap;
    }

    /**
     * 解析DataSet构建List<Map>
     *
     * @param data
     * @param balUpdateRuleId
     * @return
     */
    private List<Map<String, Object>> getDataList(DataSet data, long balUpdateRuleId) {
        // Field names come from the DataSet's row meta, that is the aliases built in getBillData,
        // so the map keys match the values of the field maps.
        List<Map<String, Object>> dataList = new ArrayList<>(0);
        //遍历属性集合
        List<String> fieldKeys = Arrays.asList(data.getRowMeta().getFieldNames());
        for (Row row : data) {
            dataList.add(getDataRowMap(fieldKeys, row, balUpdateRuleId));
        }
        return dataList;
    }


    /**
     * 按单据字段解析分录或明细数据
     *
     * @param srcEntityType
     * @param dataColl
     * @param headCol
     * @param entryCol
     * @param subEntryCol
     * @param entryKeySet
     * @param billColKey
     * @param valTypeKey
     */
    private void getConfigCol(MainEntityType srcEntityType, DynamicObjectCollection dataColl,
                              Set<String> headCol, Set<String> entryCol, Set<String> subEntryCol,
                              Map<String, String> entryKeySet, String billColKey, String valTypeKey) {
        // Sorts the value-type "1" bill columns of one config set by level, judged by the first
        // path segment. An entry property itself, or a field of an entry, goes to entryCol; a
        // header field goes to headCol; a subentry field goes to subEntryCol. entryKeySet keeps
        // one entry and one subentry name, the last seen, so only that entry and subentry are
        // read.
        for (DynamicObject data : dataColl) {
            String billCol = DynamicObjectUtils.getString(data, billColKey);
            String valType = DynamicObjectUtils.getString(data, valTypeKey);
            if (StringUtils.equals(valType, "1") && StringUtils.isNotEmpty(billCol)) {
                String[] proCols = billCol.split("\\.");
                IDataEntityProperty pro = srcEntityType.findProperty(proCols[0]);
                if (pro == null) {
                    continue;
                }
                IDataEntityType proParent = pro.getParent();
                if (proParent == null) {
                    continue;
                }
                String proName = proParent.getName();
                if (pro instanceof EntryProp) {
                    entryCol.add(billCol);
                    entryKeySet.put("entry", pro.getName());
                } else if (proParent instanceof MainEntityType) {
                    headCol.add(billCol);
                } else if (proParent instanceof SubEntryType) {
                    subEntryCol.add(billCol);
                    entryKeySet.put("subentry", proName);
                } else if (proParent instanceof EntryType) {
                    entryCol.add(billCol);
                    entryKeySet.put("entry", proName);
                }
            }
        }
    }

    /**
     * 字段获取值
     *
     * @param pro
     * @param map
     * @param data
     * @param colKey
     * @param fullColKey
     */
    private void getColValue(IDataEntityProperty pro, Map<String, Object> map,
                             DynamicObject data, String colKey, String fullColKey) {
        // Base data fields store the referenced primary key, or 0L when empty, under the bare
        // column name; other fields store the value under the full path. For header columns the
        // two names are the same.
        if (pro instanceof BasedataProp) {
            DynamicObject baseDyn = data.getDynamicObject(colKey);
            if (baseDyn == null) {
                map.put(colKey, 0L);
            } else {
                map.put(colKey, baseDyn.getPkValue());
            }
        } else {
            map.put(fullColKey, data.get(colKey));
        }
    }

    /**
     * 获取分录或明细数据
     *
     * @param entryCol
     * @param data
     * @param properties
     * @return
     */
    private Map<String, Object> getEntryValue(Set<String> entryCol, DynamicObject data,
                                              DataEntityPropertyCollection properties) {
        // Each path segment is looked up among the row's properties, and those found are read. For
        // "entryentity.qty" only "qty" is a property of the entry row, so its value is stored
        // under "entryentity.qty".
        Map<String, Object> mapData = new HashMap<>(0);
        for (String fullCol : entryCol) {
            String[] cols = StringUtils.split(fullCol, ".");
            for (String col : cols) {
                IDataEntityProperty entryProperty = properties.stream().filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
                if (entryProperty == null) {
                    continue;
                }
                getColValue(entryProperty, mapData, data, col, fullCol);
            }
        }
        return mapData;
    }

    /**
     * 解析单据数据
     *
     * @param srcEntityType
     * @param bill
     * @param mapHead
     * @param mapEntry
     * @param mapSubEntry
     * @param headCol
     * @param entryCol
     * @param subEntryCol
     * @param entryKey
     * @param subEntryKey
     */
    private void getBalUpdateBillData(MainEntityType srcEntityType, DynamicObject bill, Map<String, Object> mapHead,
                                      List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry,
                                      Set<String> headCol, Set<String> entryCol, Set<String> subEntryCol,
                                      String entryKey, String subEntryKey) {
        // Reads one bill object into three levels: a header map with id, one map per entry row
        // with id and entryid, and one map per subentry row that adds detailid. Entries are read
        // only when entryKey is set, and subentries only inside entries.
        mapHead.put("id", bill.getPkValue());
        for (String col : headCol) {
            IDataEntityProperty property = srcEntityType.findProperty(col);
            if (property == null) {
                continue;
            }
            getColValue(property, mapHead, bill, col, col);
        }

        if (StringUtils.isNotEmpty(entryKey)) {
            DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(bill, entryKey);
            if (entryData != null) {
                DataEntityPropertyCollection entryProperties = entryData.getDynamicObjectType().getProperties();
                for (DynamicObject entryItem : entryData) {
                    Map<String, Object> dimEntryItem = getEntryValue(entryCol, entryItem, entryProperties);
                    // Entry and subentry maps carry the bill id, so merged rows can be paired with
                    // their bill in update.
                    dimEntryItem.put("id", bill.getPkValue());
                    dimEntryItem.put("entryid", entryItem.getPkValue());
                    mapEntry.add(dimEntryItem);

                    if (StringUtils.isNotEmpty(subEntryKey)) {
                        DynamicObjectCollection subEntryData = DynamicObjectUtils.getDynamicObjectCollection(entryItem, subEntryKey);
                        if (subEntryData != null) {
                            DataEntityPropertyCollection subEntryProperties = subEntryData.getDynamicObjectType().getProperties();
                            for (DynamicObject subEntryItem : subEntryData) {
                                Map<String, Object> dimSubItem = getEntryValue(subEntryCol, subEntryItem, subEntryProperties);
                                dimSubItem.put("id", bill.getPkValue());
                                dimSubItem.put("entryid", entryItem.getPkValue());
                                dimSubItem.put("detailid", subEntryItem.getPkValue());
                                mapSubEntry.add(dimSubItem);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析构建后的资金池更新单据数据
     *
     * @param resultList
     * @param bill
     * @param dataColl
     * @param entityKey
     * @param valTypeKey
     * @param balColKey
     * @param billColKey
     * @param fixedValueKey
     */
    private void getBalUpdateBillData(List<Map<String, Object>> resultList, DynamicObject bill, DynamicObjectCollection dataColl,
                                      String entityKey, String valTypeKey, String balColKey, String billColKey, String fixedValueKey) {
        // Reads one config set (dimension, update or flow) from one bill and merges the resulting
        // rows into resultList.
        Set<String> headCol = new HashSet<>(0);
        Set<String> entryCol = new HashSet<>(0);
        Set<String> subEntryCol = new HashSet<>(0);
        Map<String, Object> mapHead = new HashMap<>(0);
        Map<String, String> entryKeySet = new HashMap<>(0);
        List<Map<String, Object>> mapEntry = new ArrayList<>(0);
        List<Map<String, Object>> mapSubEntry = new ArrayList<>(0);
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        // A missing or empty config set adds nothing.
        if (dataColl == null || dataColl.size() <= 0) {
            return;
        }
        getConfigCol(srcEntityType, dataColl, headCol, entryCol, subEntryCol, entryKeySet, billColKey, valTypeKey);
        String entryKey = null;
        if (entryKeySet.containsKey("entry")) {
            entryKey = entryKeySet.get("entry");
        }
        String subEntryKey = null;
        if (entryKeySet.containsKey("subentry")) {
            subEntryKey = entryKeySet.get("subentry");
        }
        getBalUpdateBillData(srcEntityType, bill, mapHead, mapEntry, mapSubEntry, headCol, entryCol,
                subEntryCol, entryKey, subEntryKey);

        getBillData(resultList, dataColl, mapHead, mapEntry, mapSubEntry, valTypeKey, balColKey,
                billColKey, fixedValueKey);
    }

    /**
     * 按单据字段或设定值解析数据
     *
     * @param resultList
     * @param cfgColl
     * @param mapHead
     * @param mapEntry
     * @param mapSubEntry
     * @param valTypeKey
     * @param colKey
     * @param billColKey
     * @param fixedValueKey
     */
    private void getBillData(List<Map<String, Object>> resultList, DynamicObjectCollection cfgColl, Map<String, Object> mapHead,
                             List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry, String valTypeKey,
                             String colKey, String billColKey, String fixedValueKey) {
        // Merges one config set's values into resultList at the finest level found: per subentry
        // row (matched by detailid), else per entry row (by entryid), else one row per bill (by
        // id). The matching lets the dimension, update and flow sets add their columns to the same
        // rows. Example: a bill with two entries gives two rows, which the update set then
        // extends.
        if (!mapSubEntry.isEmpty()) {
            for (Map<String, Object> mapSubItem : mapSubEntry) {
                // Subentry rows need the entry maps too; a subentry whose entry map is missing is
                // skipped.
                if (!mapEntry.isEmpty()) {
                    Object billId = mapSubItem.get("id");
                    Object entryId = mapSubItem.get("entryid");
                    Object detailId = mapSubItem.get("detailid");
                    Map<String, Object> dataItem = resultList.stream().filter(x -> detailId.equals(x.get("detailid"))).findFirst().orElse(null);
                    if (dataItem == null) {
                        dataItem = new HashMap<>(0);
                    }
                    Map<String, Object> mapEntryItem = mapEntry.stream().filter(x -> x.get("entryid").equals(entryId)).findFirst().orElse(null);
                    if (mapEntryItem == null) {
                        continue;
                    }
                    setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, valTypeKey, colKey, billColKey, fixedValueKey);
                    // An existing row was filled in place above; only a new one is tagged and
                    // added.
                    if (resultList.stream().noneMatch(x -> detailId.equals(x.get("detailid")))) {
                        dataItem.put("id", billId);
                        dataItem.put("entryid", entryId);
                        dataItem.put("detailid", detailId);
                        resultList.add(dataItem);
                    }
                }
            }
        } else if (!mapEntry.isEmpty()) {
            for (Map<String, Object> mapEntryItem : mapEntry) {
                Map<String, Object> mapSubItem = new HashMap<>(0);
                Object billId = mapEntryItem.get("id");
                Object entryId = mapEntryItem.get("entryid");
                Map<String, Object> dataItem = resultList.stream().filter(x -> entryId.equals(x.get("entryid"))).findFirst().orElse(null);
                if (dataItem == null) {
                    dataItem = new HashMap<>(0);
                }
                setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, valTypeKey, colKey, billColKey, fixedValueKey);
                if (resultList.stream().noneMatch(x -> entryId.equals(x.get("entryid")))) {
                    dataItem.put("id", billId);
                    dataItem.put("entryid", entryId);
                    resultList.add(dataItem);
                }
            }
        } else if (!mapHead.isEmpty()) {
            Map<String, Object> mapEntryItem = new HashMap<>(0);
            Map<String, Object> mapSubItem = new HashMap<>(0);
            Object id = mapHead.get("id");
            // Matching by id keeps the rows of different bills apart, since one resultList is
            // shared by all bills of the call.
            Map<String, Object> dataItem = resultList.stream().filter(x -> x.get("id").equals(id)).findFirst().orElse(null);
            if (dataItem == null) {
                dataItem = new HashMap<>(0);
            }
            setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, valTypeKey, colKey, billColKey, fixedValueKey);
            if (resultList.stream().noneMatch(x -> x.get("id").equals(id))) {
                dataItem.put("id", id);
                resultList.add(dataItem);
            }
        }
    }

    /**
     * 单据资金池余额取数
     *
     * @param balUpdateRule
     * @param bills
     * @param entityKey
     * @return
     */
    private List<Map<String, Object>> getBillData(DynamicObject balUpdateRule, DynamicObject[] bills, String entityKey) {
        // Builds the source rows for a delete from the bill objects. A bill with no flow record at
        // all, of any status, entity or rule, is skipped.
        List<Map<String, Object>> resultList = new ArrayList<>(0);
        for (DynamicObject bill : bills) {
            long billId = DynamicObjectUtils.getPkValue(bill);
            QFilter qFilter = new QFilter("sourcebillid", "=", billId);
            if (!QueryServiceHelper.exists("occba_flowrecord", qFilter.toArray())) {
                continue;
            }
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            // The three config sets are read in turn into the same rows: dimensions, then update
            // amounts, then flow values.
            DynamicObjectCollection dimDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
            getBalUpdateBillData(resultList, bill, dimDataColl, entityKey, "dimvaltype", "dimbalcol",
                    "dimbillcol", "dimfixedvalue");
            DynamicObjectCollection updateDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
            // Update entries pass no fixed value key, so only bill columns feed the amounts.
            getBalUpdateBillData(resultList, bill, updateDataColl, entityKey, "updatevaltype", "updatebalcol",
                    "updatebillcol", null);

            DynamicObjectCollection flowDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "flowdataentity");
            getBalUpdateBillData(resultList, bill, flowDataColl, entityKey, "flowvaltype", "flowcol",
                    "flowbillcol", "flowfixedvalue");

            // Every row in the list, those of earlier bills included, is tagged with this rule's
            // id; all of them came from this same rule.
            for (Map<String, Object> result : resultList) {
                result.put("balupdateruleid", balUpdateRuleId);
            }
        }
        return resultList;
    }

    /**
     * 按单据字段解析数据
     *
     * @param mapData
     * @param dataItem
     * @param colName
     * @param billCol
     */
    private void setDataItem(Map<String, Object> mapData, Map<String, Object> dataItem,
                             String colName, String billCol) {
        // Copies a value only when the map has the bill column; otherwise dataItem keeps what an
        // earlier level put there.
        if (!mapData.isEmpty() && mapData.containsKey(billCol)) {
            dataItem.put(colName, mapData.get(billCol));
        }
    }

    /**
     * 按单据字段或设定值解析数据
     *
     * @param cfgColl
     * @param dataItem
     * @param billHead
     * @param billEntry
     * @param billSubEntry
     * @param valTypeKey
     * @param colKey
     * @param billColKey
     * @param fixedValueKey
     */
    private void setDataItem(DynamicObjectCollection cfgColl, Map<String, Object> dataItem, Map<String, Object> billHead,
                             Map<String, Object> billEntry, Map<String, Object> billSubEntry, String valTypeKey,
                             String colKey, String billColKey, String fixedValueKey) {
        // Applies one config set to a row. Bill columns (type "1") are copied from the header,
        // then the entry, then the subentry, so a later level overrides an earlier one. Fixed
        // values apply for type "4", or for type "2" in the flow set only, and only when a fixed
        // value key is given; the row key is the config's own column name.
        String entryName = cfgColl.getDynamicObjectType().getName();
        for (DynamicObject cfg : cfgColl) {
            String valType = DynamicObjectUtils.getString(cfg, valTypeKey);
            String colName = DynamicObjectUtils.getString(cfg, colKey);
            String billCol = DynamicObjectUtils.getString(cfg, billColKey);
            if (StringUtils.equals(valType, "1")) {
                setDataItem(billHead, dataItem, colName, billCol);
                setDataItem(billEntry, dataItem, colName, billCol);
                setDataItem(billSubEntry, dataItem, colName, billCol);
            } else if ((StringUtils.equals(valType, "4") && StringUtils.isNotEmpty(fixedValueKey))
                    || StringUtils.equals(valType, "2") && StringUtils.isNotEmpty(fixedValueKey)
                    && StringUtils.equals(entryName, "flowdataentity")) {
                String fixedValue = DynamicObjectUtils.getString(cfg, fixedValueKey);
                CRFormula formula = SerializationUtils.fromJsonString(fixedValue, CRFormula.class);
                String expression = formula.getExpression();
                dataItem.put(colName, expression);
            }
        }
    }

    /**
     * 数据过滤条件Json解析为QFilter
     *
     * @param filterString
     * @return
     */
    private QFilter filterStringToQFilter(String entityKey, String filterString) {
        // An empty formula gives the always-true filter 1=1. Otherwise the stored condition JSON
        // is built into a filter against the source entity, with a UserService attached to the
        // builder.
        if (StringUtils.isEmpty(filterString)) {
            return QFilter.of("1=1");
        }
        CRCondition condition = SerializationUtils.fromJsonString(filterString, CRCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityKey), condition.getFilterCondition());
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb.getQFilter();
    }

    /**
     * 获取资金池更新规则
     *
     * @param entityKey
     * @param operateKey
     * @return
     */
    private List<DynamicObject> getBalUpdateRule(String entityKey, String operateKey) {
        // Loads audited (status C), enabled rules for the entity whose update or rollback list
        // contains ",op,", reading only the fields from getBalUpdateRuleFieldKeys. The stored
        // lists must therefore wrap each key in commas, as in ",audit,submit,", for a key to be
        // found.
        QFilter qFilter = new QFilter("srcbill", "=", entityKey);
        qFilter.and("status", "=", BillStatus.C);
        qFilter.and("enable", "=", "1");

        QFilter opFilter = new QFilter("updateopval", "like", "%," + operateKey + ",%");
        opFilter.or("rollbackopval", "like", "%," + operateKey + ",%");
        qFilter.and(opFilter);
        List<String> fieldsKeys = getBalUpdateRuleFieldKeys();
        String selectFields = StringUtils.join(fieldsKeys.toArray(), ",");
        DynamicObject[] updateRules = BusinessDataServiceHelper.load("ocdbd_balupdaterule", selectFields, qFilter.toArray());
        // Sorted by ascending priority; rules with equal priority keep their load order, since
        // sorting an ordered stream is stable.
        return Arrays.stream(updateRules).sorted(Comparator.comparing(x -> x.getInt("priority"))).collect(Collectors.toList());
    }

    /**
     * 获取资金池编码
     *
     * @return
     */
    private String getRebateAccountCode() {
        // Uses a blank account object only to look up the code rule and draw a number. Without an
        // enabled rule it throws, and updateRebateAccount turns that into a fail map for the bill.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        // 根据实体标识获取编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        if (codeRule != null) {
            // 按编码规则获取编码
            return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
        }
        throw new KDBizException("请启用编码规则");
    }

    /**
     * 数据中心-解析列全路径
     *
     * @param entity
     * @param col
     * @return
     */
    private String getColFullColKey(MainEntityType entity, String col) {
        // Returns null for a blank column, "" when its first segment isn't a property of the
        // entity, and otherwise the full path; callers test both cases with isEmpty.
        if (StringUtils.isBlank(col)) {
            return null;
        }

        String[] proCols = col.split("\\.");
        IDataEntityProperty pro = entity.findProperty(proCols[0]);
        if (pro == null) {
            return "";
        }
        return getFullColKey(pro.getParent(), col);
    }

    /**
     * 数据中心-构建列所属实体主键.列标识
     *
     * @param parent
     * @param colKey
     * @return
     */
    private String getFullColKey(IDataEntityType parent, String colKey) {
        // Prefixes the column with each enclosing entry name until the main entity is reached.
        // Example: a field qty in subentryentity inside entryentity gives "subentryentity.qty",
        // then "entryentity.subentryentity.qty".
        if (parent instanceof MainEntityType) {
            return colKey;
        }
        return getFullColKey(parent.getParent(), parent.getName() + "." + colKey);
    }

    /**
     * 对象转string
     *
     * @param obj
     * @return
     */
    private String convertObjectToString(Object obj) {
        try {
            // A null input gives an empty string, so a missing dimension value in saveRebateAccount
            // also matches accounts whose column is null.
            return obj == null ? "" : String.valueOf(obj);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 对象转long
     *
     * @param obj
     * @return
     */
    private long stringToLong(Object obj) {
        // Parses the text form, so Long 12 and "12" both give 12, while null (text "null"),
        // decimals and other text give 0.
        try {
            return Long.parseLong(String.valueOf(obj));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * 获取资金池更新规则字段
     *
     * @return
     */
    private List<String> getBalUpdateRuleFieldKeys() {
        // The partial load in getBalUpdateRule reads only these fields, so a rule or entry field
        // missing from this list isn't loaded; a new config field must be added here.
        List<String> fieldKeys = new ArrayList<>(0);
        fieldKeys.add("id");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("srcbill");
        fieldKeys.add("balobj");
        fieldKeys.add("updatetype");
        fieldKeys.add("updateopval");
        fieldKeys.add("updateopname");
        fieldKeys.add("rollbackopval");
        fieldKeys.add("rollbackopname");
        fieldKeys.add("status");
        fieldKeys.add("enable");
        fieldKeys.add("negativectrl");
        fieldKeys.add("positivectrl");
        fieldKeys.add("datafilterformula");
        fieldKeys.add("priority");
        fieldKeys.add("autoreoprollback");

        fieldKeys.add("dimdataentity.id");
        fieldKeys.add("dimdataentity.seq");
        fieldKeys.add("dimdataentity.dimbalcol");
        fieldKeys.add("dimdataentity.dimbalcolname");
        fieldKeys.add("dimdataentity.dimvaltype");
        fieldKeys.add("dimdataentity.dimbillcolname");
        fieldKeys.add("dimdataentity.dimbillcol");
        fieldKeys.add("dimdataentity.dimfixedvalue");
        fieldKeys.add("dimdataentity.dimfixedvaluetext");

        fieldKeys.add("updatedataentity.id");
        fieldKeys.add("updatedataentity.seq");
        fieldKeys.add("updatedataentity.updatebalcol");
        fieldKeys.add("updatedataentity.updatebalcolname");
        fieldKeys.add("updatedataentity.updatevaltype");
        fieldKeys.add("updatedataentity.updatebillcolname");
        fieldKeys.add("updatedataentity.updatebillcol");
        fieldKeys.add("updatedataentity.isrollback");


        fieldKeys.add("flowdataentity.id");
        fieldKeys.add("flowdataentity.seq");
        fieldKeys.add("flowdataentity.flowcol");
        fieldKeys.add("flowdataentity.flowcolname");
        fieldKeys.add("flowdataentity.flowvaltype");
        fieldKeys.add("flowdataentity.flowbillcolname");
        fieldKeys.add("flowdataentity.flowbillcol");
        fieldKeys.add("flowdataentity.flowfixedvalue");
        fieldKeys.add("flowdataentity.flowfixedvaluetext");
        return fieldKeys;
    }


    /**
     * 获取操作名称
     *
     * @param entityKey
     * @param opValue
     * @return
     */
    private String getOperationItem(String entityKey, String opValue) {
        // Scans the entity's operations and returns the localized name of the entity operation
        // whose key equals opValue. If several match, the last one wins; null means none matched
        // or entityKey is empty.
        String opName = null;
        if (StringUtils.isEmpty(entityKey)) {
            return null;
        }

        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityKey);
        for (Map<String, Object> op : ops) {
            if (op.containsKey("type")) {
                String opType = (String) op.get("type");
                if (!OperationTypeCache.isEntityOperation(opType)) {
                    continue;
                }
                String opItemKey = (String) op.get("key");
                if (!op.containsKey("name") || !opItemKey.equals(opValue)) {
                    continue;
                }
                Map<String, String> map = (Map<String, String>) op.get("name");
                if (map == null) {
                    continue;
                }
                opName = LocaleString.fromMap(map).getLocaleValue();
            }
        }
        return opName;
    }
}
