/*
 * Tests ExpointHelper's query and calculate hooks against rows put into BusinessDataServiceHelper
 * once for the whole class. Plugin is registered through the MPSCMM_MSBD_DATACONTROL system
 * property only where a test sets it. Its behaviour comes from static fields that each test fills.
 * reset clears those fields and the property after every test, so no test depends on run order.
 * Query results are read through the filter's toString, and calculate results through the set the
 * helper fills.
 */
package kd.mpscmm.msbd.datacontrol.business.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.sdk.mpscmm.msbd.expoint.datacontrol.IDataCtrlCasePlugin;

public class ExpointHelperTest {

    private static final String SCENE = "MPSCMM_MSBD_DATACONTROL";

    /** Customization plugin registered by class name; what it returns is set per test. */
    public static class Plugin implements IDataCtrlCasePlugin {
        /**
         * Each beforeQuery call is recorded as scheme number plus input map, such as "S01{org=9}",
         * so a test can see whether the plugin ran and with what. beforeCalculate records nothing.
         */
        static List<String> calls = new ArrayList<>();
        /**
         * Insertion order fixes the order of the joined filters in the expected string, and a null
         * key is allowed so that a test can add one.
         */
        static Map<QFilter, QFilterLogic> filters = new LinkedHashMap<>();
        static Map<String, Set<Long>> datas = new HashMap<>();
        /**
         * When set, both hooks throw it, to check how a plugin failure is wrapped.
         */
        static RuntimeException error;

        @Override
        public Map<QFilter, QFilterLogic> beforeQuery(String schemeNumber, Map<String, Object> inputParam) {
            calls.add(schemeNumber + inputParam);
            if (error != null) {
                throw error;
            }
            return filters;
        }

        @Override
        public Map<String, Set<Long>> beforeCalculate(String schemeNumber, Map<String, Set<Long>> ctrlObject) {
            if (error != null) {
                throw error;
            }
            return datas;
        }
    }

    /**
     * With a null field the row holds only its group. Warehouse rows are their own values: group
     * 30 is expected to give pk 300.
     */
    private static void row(String entity, long pk, long group, String field, long ref) {
        DynamicObject row = new DynamicObject(pk);
        row.set("group", new DynamicObject(group));
        if (field != null) {
            row.set(field, new DynamicObject(ref));
        }
        BusinessDataServiceHelper.put(entity, row);
    }

    @BeforeClass
    public static void data() {
        // Customer 5 is in groups 10 and 11 and customer 6 is in group 12, so a query for 5 should
        // bring in [10, 11].
        row("bd_customergroupdetail", 1, 10, "customer", 5);
        row("bd_customergroupdetail", 2, 11, "customer", 5);
        row("bd_customergroupdetail", 3, 12, "customer", 6);
        row("bd_materialgroupdetail", 4, 20, "material", 100);
        row("bd_materialgroupdetail", 5, 21, "material", 101);
        row("bd_suppliergroupdetail", 6, 40, "supplier", 200);
        row("bd_warehouse", 300, 30, null, 0);
        row("bd_warehouse", 301, 31, null, 0);
    }

    @After
    public void reset() {
        // Clearing the property makes later tests run without the plugin.
        System.clearProperty(SCENE);
        Plugin.calls.clear();
        Plugin.filters.clear();
        Plugin.datas.clear();
        Plugin.error = null;
    }

    /**
     * Every scheme has number S01 and return field material, with one left value stored under the
     * given field.
     */
    private static CtrlSchemeInfo scheme(String entity, String field, Object leftValue) {
        CtrlSchemeInfo scheme = new CtrlSchemeInfo();
        scheme.setNumber("S01");
        scheme.setEntityId(entity);
        scheme.setReturnObj("material");
        scheme.getMEMapping().getLeftValueMap().put(field, leftValue);
        return scheme;
    }

    /**
     * The base filter id = 1 makes the string show exactly what the helper joined after it.
     */
    private static String query(String entity, String field, Object leftValue) {
        QFilter filter = new QFilter("id", "=", 1L);
        ExpointHelper.beforeQuery(filter, scheme(entity, field, leftValue), field);
        return filter.toString();
    }

    @Test
    public void customerGroupsAreOredInAndNoGroupAddsNothing() {
        // Customer 5 matches rows 1 and 2 (groups 10 and 11), which are ORed in. Customer 7 has no
        // row, so the filter is unchanged.
        assertEquals("id = 1 OR (entryentity.customergroup in [10, 11])", query("msbd_cusmaterctrl", "customer", 5L));
        assertEquals("id = 1", query("msbd_cusmaterctrl", "customer", 7L));
    }

    @Test
    public void operatorGroupRulesAreAndedPerEntity() {
        // The left value is null in all three cases, so each expected condition is fixed by the
        // entity and field alone.
        assertEquals("id = 1 AND (entryentity.operator = 0)", query("msbd_salopercusctrl", "operatorgroup", null));
        assertEquals("id = 1 AND (controldimension in [OPERGRP_MATER, OPERGRP_MATERGRP])",
            query("im_invoperatormat", "auxoperatorgroup", null));
        assertEquals("id = 1 AND (operatorentity.operatoruser = 0)", query("im_warehousesetup", "operatorgroup", null));
    }

    @Test
    public void pluginFiltersAreJoinedByTheirLogicAndNullFiltersSkipped() {
        System.setProperty(SCENE, Plugin.class.getName());
        Plugin.filters.put(new QFilter("org", "=", 3L), IDataCtrlCasePlugin.QFilterLogic.AND);
        // The null key leaves no trace in the expected string. The other two are joined in
        // insertion order: AND (org = 3), then OR (org = 4).
        Plugin.filters.put(null, IDataCtrlCasePlugin.QFilterLogic.OR);
        Plugin.filters.put(new QFilter("org", "=", 4L), IDataCtrlCasePlugin.QFilterLogic.OR);
        assertEquals("id = 1 AND (org = 3) OR (org = 4)", query("msbd_matctrl", "org", 9L));
        assertEquals(Arrays.asList("S01{org=9}"), Plugin.calls);

        // A null left value keeps the call count at 1, so the plugin is not called at all.
        query("msbd_matctrl", "org", null);
        assertEquals(1, Plugin.calls.size());
    }

    @Test
    public void groupsAreExpandedByReturnObj() {
        // Each case gives the return field, the control key, a group pk and the pk expected back,
        // or null for none. In the last case customergroup 10 gives nothing because the return
        // field is material.
        Object[][] cases = {
            {"material", "materialgroup", 20L, 100L}, {"auxmaterial", "auxmaterialgroup", 21L, 101L},
            {"customer", "customergroup", 12L, 6L}, {"supplier", "suppliergroup", 40L, 200L},
            {"warehouse", "warehousegroup", 30L, 300L}, {"auxwarehouse", "auxwarehousegroup", 31L, 301L},
            {"material", "customergroup", 10L, null}};
        for (Object[] c : cases) {
            CtrlSchemeInfo scheme = scheme("msbd_matctrl", "x", 1L);
            scheme.setReturnObj((String) c[0]);
            Map<String, Set<Long>> ctrlObject = new HashMap<>();
            ctrlObject.put((String) c[1], new HashSet<>(Arrays.asList((Long) c[2])));
            Set<Long> datas = new HashSet<>();
            ExpointHelper.beforeCalculate(scheme, ctrlObject, datas);
            assertEquals(c[0] + "/" + c[1], c[3] == null ? new HashSet<>() : new HashSet<>(Arrays.asList(c[3])), datas);
        }
    }

    @Test
    public void pluginDatasUnderReturnObjAreAddedAndOtherKeysIgnored() {
        System.setProperty(SCENE, Plugin.class.getName());
        // Only the key matching the return field, material, counts, so 900 is added and 901 is
        // dropped.
        Plugin.datas.put("material", new HashSet<>(Arrays.asList(900L)));
        Plugin.datas.put("customer", new HashSet<>(Arrays.asList(901L)));
        Set<Long> datas = new HashSet<>();
        ExpointHelper.beforeCalculate(scheme("msbd_matctrl", "x", 1L), new HashMap<>(), datas);
        assertEquals(new HashSet<>(Arrays.asList(900L)), datas);
    }

    /**
     * Returns the KDBizException's message. If the job finishes normally the test fails, and any
     * other exception passes straight through.
     */
    private static String failure(Runnable job) {
        try {
            job.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        throw new AssertionError("no KDBizException");
    }

    @Test
    public void failingOrMissingPluginsEndInKDBizException() {
        // The expected message is this prefix followed by the cause's message. For a class that
        // cannot be loaded, that message is the class name.
        String prefix = "客户化场景“MPSCMM_MSBD_DATACONTROL”插件执行异常，请检查客户化插件。";
        System.setProperty(SCENE, Plugin.class.getName());
        Plugin.error = new IllegalStateException("boom");
        assertEquals(prefix + "boom", failure(() -> query("msbd_matctrl", "org", 9L)));
        assertEquals(prefix + "boom", failure(() -> ExpointHelper.beforeCalculate(scheme("msbd_matctrl", "x", 1L),
            new HashMap<>(), new HashSet<>())));
        System.setProperty(SCENE, "no.such.Plugin");
        assertEquals(prefix + "no.such.Plugin", failure(() -> query("msbd_matctrl", "org", 9L)));
    }
}
