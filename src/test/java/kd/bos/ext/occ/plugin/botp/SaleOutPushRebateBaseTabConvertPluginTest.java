/*
 * Checks that the conversion plugin, run after a conversion, fills each target rebate bill's
 * signing entity and channel from saved master data, and leaves them empty on a bill that matches
 * nothing. The test saves organisations, customers, two contract parties and one channel. It then
 * builds two unsaved target bills, wraps them in a target set and calls afterConvert once with
 * that set. The helpers build bills and persist records from name-value pairs.
 */
package kd.bos.ext.occ.plugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SaleOutPushRebateBaseTabConvertPluginTest {

    @Test
    public void fillsSigningEntityChannelAndCustomerOfEachTargetBill() {
        DynamicObject orgA = save("bos_org", "number", "CT-ORG-A");
        DynamicObject orgB = save("bos_org", "number", "CT-ORG-B");
        DynamicObject customer = save("bd_customer", "number", "CT-CUS-1");
        DynamicObject otherCustomer = save("bd_customer", "number", "CT-CUS-2");
        // The enabled party pairs org A with representative org B, the same order as the first
        // bill's sale and settlement orgs.
        DynamicObject signEntity = save("ocdbd_contparties", "org", orgA, "frepresentativeorg", orgB, "enable", "1");
        // The mirror pair B/A is saved disabled ("0"), so the second bill (sale org B, settlement
        // org A) is expected to get no signing entity.
        save("ocdbd_contparties", "org", orgB, "frepresentativeorg", orgA, "enable", "0");
        // Only the first customer has a channel, so the bill settled by otherCustomer is expected
        // to get no channel.
        DynamicObject channel = save("ocdbd_channel", "number", "CT-CH-1", "customer", customer);
        DynamicObject bill = bill(orgA, orgB, customer);
        DynamicObject billWithoutMatch = bill(orgB, orgA, otherCustomer);
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        targets.add("demo_rebatebill", bill, billWithoutMatch);

        SaleOutPushRebateBaseTabConvertPlugin plugin = new SaleOutPushRebateBaseTabConvertPlugin();
        // The target type is set before afterConvert and has the same key under which the bills
        // were added to the set.
        plugin.setTgtMainType(EntityMetadataCache.getDataEntityType("demo_rebatebill"));
        plugin.afterConvert(new AfterConvertEventArgs(targets));

        assertEquals(signEntity.getPkValue(), bill.getDynamicObject("signentity").getPkValue());
        assertEquals(channel.getPkValue(), bill.getDynamicObject("channel").getPkValue());
        assertEquals(channel.getPkValue(), bill.getDynamicObject("customer").getPkValue());
        assertNull(billWithoutMatch.getDynamicObject("signentity"));
        assertNull(billWithoutMatch.getDynamicObject("channel"));
    }

    /**
     * Builds an unsaved bill; sale org, settlement org and settlement customer are the three
     * fields the test varies between the matching and the non-matching bill.
     */
    private static DynamicObject bill(DynamicObject saleOrg, DynamicObject settleOrg, DynamicObject customer) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_rebatebill");
        bill.set("saleorgid", saleOrg);
        bill.set("settleorgid", settleOrg);
        bill.set("settlecustomerid", customer);
        return bill;
    }

    /**
     * Values alternate property name and value, e.g. ("number", "CT-ORG-A"); an odd count fails on
     * values[i + 1], a non-String name with a ClassCastException. The saved object is returned so
     * its key can be compared.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
