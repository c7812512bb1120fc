/*
 * Puts one customer-group row and one material-group row into BusinessDataServiceHelper, converts
 * values both ways through a ModelMapping, then runs ExpointHelper.beforeQuery and beforeCalculate
 * on one scheme and prints each result. The first helper calls run with no plugin. Setting the
 * MPSCMM_MSBD_DATACONTROL system property then registers OrgPlugin for every later call, because
 * the property is never cleared.
 */
package kd.mpscmm.msbd.datacontrol.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.helper.ExpointHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.ModelMapping;
import kd.sdk.mpscmm.msbd.expoint.datacontrol.IDataCtrlCasePlugin;

/**
 * Runs each job once on rows held by the data stand-in, with a customization plugin of its own.
 */
public class DataControlExample {

    /** A customer's plugin: narrows queries by org 1 and adds material 900 before calculation. */
    public static class OrgPlugin implements IDataCtrlCasePlugin {
        @Override
        public Map<QFilter, QFilterLogic> beforeQuery(String schemeNumber, Map<String, Object> inputParam) {
            // Both arguments are ignored, so every scheme gets the same single filter org = 1,
            // tagged to be joined with AND.
            return Collections.singletonMap(new QFilter("org", "=", 1L), QFilterLogic.AND);
        }

        @Override
        public Map<String, Set<Long>> beforeCalculate(String schemeNumber, Map<String, Set<Long>> ctrlObject) {
            // Returns material 900 whatever the control object holds. Because the scheme's return
            // field is material, 900 is the value meant to be added.
            return Collections.singletonMap("material", Collections.singleton(900L));
        }
    }

    private static void row(String entity, long pk, String field, long ref) {
        DynamicObject row = new DynamicObject(pk);
        row.set(field, new DynamicObject(ref));
        row.set("group", new DynamicObject(10L));
        BusinessDataServiceHelper.put(entity, row);
    }

    public static void main(String[] args) {
        // Rows must be put before the helper calls below, since the data cache only holds what was
        // put into it.
        row("bd_customergroupdetail", 1L, "customer", 5L);
        row("bd_materialgroupdetail", 2L, "material", 100L);

        ModelMapping mapping = new ModelMapping();
        mapping.getModelMapping().put("customer", "cust");
        mapping.getModelMapping().put("material", "mat");
        // Only the right map holds a value (cust = 5), so step 1 shows what convert2LVMap gives
        // for it under the left name.
        mapping.getRightValueMap().put("cust", 5L);
        System.out.println("1. right to left: " + mapping.convert2LVMap());
        mapping.getLeftValueMap().put("material", 7L);
        // The right map is emptied so that step 2 shows only what convert2RVMap derives from left
        // values for the condition "customer".
        mapping.getRightValueMap().clear();
        System.out.println("2. left to right: " + mapping.convert2RVMap(Arrays.asList("customer")));

        CtrlSchemeInfo scheme = new CtrlSchemeInfo();
        scheme.setNumber("CTRL-001");
        scheme.setEntityId("msbd_cusmaterctrl");
        scheme.setReturnObj("material");
        scheme.setMEMapping(mapping);
        QFilter filter = new QFilter("customer", "=", 5L);
        // Any condition the helper joins changes this same filter object, so it is printed after
        // the call.
        ExpointHelper.beforeQuery(filter, scheme, "customer");
        System.out.println("3. customer group: " + filter);

        scheme.setEntityId("msbd_salopermaterctrl");
        filter = new QFilter("operatorgroup", "=", 3L);
        ExpointHelper.beforeQuery(filter, scheme, "operatorgroup");
        System.out.println("4. operator group: " + filter);

        Map<String, Set<Long>> ctrlObject = new HashMap<>();
        ctrlObject.put("materialgroup", Collections.singleton(10L));
        Set<Long> datas = new HashSet<>();
        ExpointHelper.beforeCalculate(scheme, ctrlObject, datas);
        System.out.println("6. materials of group 10: " + datas);

        // OrgPlugin is a public static nested class with a no-arg constructor, so it can be made
        // from its class name.
        System.setProperty("MPSCMM_MSBD_DATACONTROL", OrgPlugin.class.getName());
        // A fresh filter is needed because the earlier one already carries joined conditions.
        filter = new QFilter("customer", "=", 5L);
        ExpointHelper.beforeQuery(filter, scheme, "customer");
        System.out.println("5. with plugin: " + filter);

        // A new set keeps step 7 to this call's results: the group's materials plus the plugin's
        // 900.
        datas = new HashSet<>();
        ExpointHelper.beforeCalculate(scheme, ctrlObject, datas);
        System.out.println("7. with plugin: " + datas);
    }
}
