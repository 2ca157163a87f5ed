/*
 * Exercises DynamicObjectUtils against the in-memory host database. It covers lookups by number
 * and by id, typed getters and their defaults, and primary-key helpers. It also covers array and
 * list conversions and setting basedata fields through a data model. Before each test setUp clears
 * the database and saves one customer and one channel that points at it, so every test starts from
 * exactly those two records.
 */
package kd.bos.ext.occ.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDatabase;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.DataEntityModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DynamicObjectUtilsTest {
    private DynamicObject customer;
    private DynamicObject channel;

    @Before
    public void setUp() {
        // Clearing first keeps the later id query down to the single customer saved here.
        HostDatabase.get().clear();
        customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        customer.set("number", "CUS-7");
        channel = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
        channel.set("number", "CH-7");
        channel.set("customer", customer);
        SaveServiceHelper.save(new DynamicObject[]{customer, channel});
    }

    @Test
    public void looksUpSavedObjectsByNumberAndById() {
        // A saved number finds the customer; an unknown number gives null rather than throwing.
        assertEquals(customer.getPkValue(), DynamicObjectUtils.getDynamicObjectByNumber("CUS-7", "bd_customer").getPkValue());
        assertNull(DynamicObjectUtils.getDynamicObjectByNumber("CUS-8", "bd_customer"));
        DynamicObject loaded = DynamicObjectUtils.getDynamicObjectById(channel.getPkValue(), "ocdbd_channel");
        assertEquals("CH-7", loaded.getString("number"));
        // The channel's customer reference, read after loading by id, resolves to the saved
        // customer.
        assertEquals("CUS-7", DynamicObjectUtils.getDynamicObject(loaded, "customer").getString("number"));
    }

    @Test
    public void gettersGiveTheirDefaultsForUnknownKeysAndEmptyValues() {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        account.set("sourcebillno", null);
        // Both an unknown field and a null value give "" rather than null.
        assertEquals("", DynamicObjectUtils.getString(account, "nosuchfield"));
        assertEquals("", DynamicObjectUtils.getString(account, "sourcebillno"));
        // A null object gives a zero BigDecimal, not null.
        assertEquals(0, DynamicObjectUtils.getBigDecimal(null, "balance").signum());
        // For unset or unknown values, the number and boolean getters give zero or false, and the
        // object and date getters give null.
        assertEquals(0L, DynamicObjectUtils.getLong(account, "nosuchfield"));
        assertNull(DynamicObjectUtils.getDynamicObject(account, "customer"));
        assertNull(DynamicObjectUtils.getDate(account, "createdate"));
        assertFalse(DynamicObjectUtils.getBoolean(account, "enable"));
        account.set("balance", new BigDecimal("12.5"));
        account.set("sourceentryid", 9L);
        assertEquals(new BigDecimal("12.5"), DynamicObjectUtils.getBigDecimal(account, "balance"));
        // The long 9 comes back as the int 9.
        assertEquals(9, DynamicObjectUtils.getInt(account, "sourceentryid"));
        assertTrue(DynamicObjectUtils.contain(account, "balance"));
    }

    @Test
    public void primaryKeysComeFromObjectsIdsOrTheIdColumn() {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        // An empty basedata field gives 0 as key, null as Long and "" as string.
        assertEquals(0L, DynamicObjectUtils.getPkValue(account, "customer"));
        assertNull(DynamicObjectUtils.getObjectLong(account, "customer"));
        assertEquals("", DynamicObjectUtils.getStrPkValue(account, "customer"));
        account.set("customer", customer);
        assertEquals(customer.getPkValue(), DynamicObjectUtils.getPkValue(account, "customer"));
        assertEquals(customer.getPkValue().toString(), DynamicObjectUtils.getStrPkValue(account, "customer"));
        // A plain id string stored in a basedata field is parsed, so "42" gives 42L.
        account.set("channel", "42");
        assertEquals(42L, DynamicObjectUtils.getPkValue(account, "channel"));
        // The field is set by id alone; getObjectLong reads the same id back.
        DynamicObjectUtils.setDynamicObjectLPkValue(account, "receivechannel", (Long) channel.getPkValue());
        assertEquals(channel.getPkValue(), DynamicObjectUtils.getObjectLong(account, "receivechannel"));
        assertEquals(channel.getPkValue(), DynamicObjectUtils.getPkValue(channel));
        // Only the customer's id is expected, because setUp cleared the database and saved one
        // customer.
        assertEquals(Arrays.asList(customer.getPkValue()),
                DynamicObjectUtils.getIdList(QueryServiceHelper.query("bd_customer", "id", null)));
        // A null query result gives an empty list.
        assertTrue(DynamicObjectUtils.getIdList(null).isEmpty());
    }

    @Test
    public void conversionsKeepTheEntitiesInOrder() {
        ExtendedDataEntity[] extended = {new ExtendedDataEntity(customer), new ExtendedDataEntity(channel)};
        // ExtendedDataEntity wrappers are unwrapped in order; a null array gives an empty array.
        assertArrayEquals(new DynamicObject[]{customer, channel}, DynamicObjectUtils.convertArrays(extended));
        assertEquals(0, DynamicObjectUtils.convertArrays(null).length);
        assertEquals(Arrays.asList(customer, channel), DynamicObjectUtils.convertDynamicObjList(new DynamicObject[]{customer, channel}));
        // A null array gives an empty list.
        assertTrue(DynamicObjectUtils.convertDynamicObjList((DynamicObject[]) null).isEmpty());
    }

    @Test
    public void setBaseDataByPkValueSetsAndClearsABasedataFieldOfTheModel() {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        DataEntityModel model = new DataEntityModel(account);
        // The key is passed with surrounding spaces and still finds the customer, so it is trimmed
        // first.
        DynamicObjectUtils.setBaseDataByPkValue(model, "customer", " " + customer.getPkValue() + " ");
        assertEquals("CUS-7", account.getDynamicObject("customer").getString("number"));
        // A key of " 0 " clears the field to null.
        DynamicObjectUtils.setBaseDataByPkValue(model, "customer", " 0 ");
        assertNull(account.get("customer"));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_bill");
        bill.getDynamicObjectCollection("entryentity").addNew();
        bill.getDynamicObjectCollection("entryentity").addNew();
        // With row index 1 only the second entry row gets the material; row 0 stays null.
        DynamicObjectUtils.setBaseDataByPkValue(new DataEntityModel(bill), "material", customer.getPkValue(), 1);
        assertNull(bill.getDynamicObjectCollection("entryentity").get(0).get("material"));
        assertEquals("CUS-7", bill.getDynamicObjectCollection("entryentity").get(1).getDynamicObject("material").getString("number"));
    }
}
