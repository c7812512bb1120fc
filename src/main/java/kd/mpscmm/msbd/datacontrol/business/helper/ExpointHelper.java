/*
 * Extends a data-control query and calculation with fixed rules and with customer plugins of the
 * IDataCtrlCasePlugin extension point under scene MPSCMM_MSBD_DATACONTROL. beforeQuery changes the
 * caller's QFilter in place. It first applies fixed entity-and-field rules, then adds the AND/OR
 * conditions that plugins return for the field's left value. beforeCalculate fills the caller's
 * result set in place. Group ids in the control object are expanded into member ids from base-data
 * tables, then plugin results keyed by the scheme's return object are added. Any exception inside
 * a plugin step is rethrown as a KDBizException.
 */
package kd.mpscmm.msbd.datacontrol.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.sdk.mpscmm.msbd.expoint.datacontrol.IDataCtrlCasePlugin;

/**
 * 客户化插件辅助类
 *
 */
public class ExpointHelper {

    /**
     * 查询前处理
     *
     * @param qfilter 基础过滤条件
     * @param ctrlScheme 方案信息
     * @param field 字段
     */
    public static void beforeQuery(QFilter qfilter, CtrlSchemeInfo ctrlScheme, String field) {

        // The fixed rules below depend on both the field name and the scheme's entity id; any
        // other combination adds nothing to the filter.
        String entity = ctrlScheme.getEntityId();
        if ("customer".equals(field) && "msbd_cusmaterctrl".equalsIgnoreCase(entity)) {
            // The left value is cast to Long, and this lookup runs outside the try block, so a
            // failure here is not wrapped into the plugin error message.
            Long customer = (Long) ctrlScheme.getMEMapping().getLeftValueMap().get(field);
            Set<Long> groupSet = getCustomerGrpSet(customer);
            if (!CommonUtils.isNull(groupSet)) {
                // OR-ing the group condition also matches rows set up for any group the customer
                // belongs to. For example, a customer in groups {7, 9} also matches rows whose
                // entry customergroup is 7 or 9. No condition is added when the customer has no
                // group.
                qfilter.or(new QFilter("entryentity.customergroup", "in", groupSet));
            }
        }

        if ("operatorgroup".equals(field)
                && ("msbd_salopermaterctrl".equalsIgnoreCase(entity)
                        || "msbd_salopercusctrl".equalsIgnoreCase(entity)
                        || "msbd_puropermaterctrl".equalsIgnoreCase(entity))) {
            // For these three entities, an operator-group query is narrowed to entry rows whose
            // operator id is 0.
            qfilter.and(new QFilter("entryentity.operator", "=", 0L));
        }

        boolean isFieldGroup = "operatorgroup".equals(field) || "auxoperatorgroup".equals(field);
        if (isFieldGroup && "im_invoperatormat".equalsIgnoreCase(entity)) {
            // For the inventory operator entity, both group fields only match rows whose control
            // dimension is one of the two listed values.
            qfilter.and(new QFilter("controldimension", "in", new String[] {"OPERGRP_MATER", "OPERGRP_MATERGRP"}));
        }
        if (isFieldGroup && "im_warehousesetup".equalsIgnoreCase(entity)) {
            // For the warehouse setup entity, both group fields are narrowed to rows whose
            // operator user id is 0.
            qfilter.and(new QFilter("operatorentity.operatoruser", "=", 0L));
        }

        /*─ 过滤适用范围处理 Start ─*/
        try {
            // The proxy is created again on every call, using the same scene name as
            // beforeCalculate.
            PluginProxy<IDataCtrlCasePlugin> ctrlCasePluginProxy =
                    PluginProxy.create(null, IDataCtrlCasePlugin.class, "MPSCMM_MSBD_DATACONTROL", null);
            Object leftValue = ctrlScheme.getMEMapping().getLeftValueMap().get(field);
            // When CommonUtils.isNull reports the left value as empty, no plugin is called and the
            // filter keeps only the fixed rules.
            if (!CommonUtils.isNull(leftValue)) {
                // The input map carries just this one field and its left value; the scheme number
                // is passed alongside it.
                Map<String, Object> inputParam = new HashMap<String, Object>() {
                    {
                        put(field, leftValue);
                    }
                };
                // 插件返回的过滤条件按 AND / OR 合并到基础过滤条件
                List<Map<QFilter, IDataCtrlCasePlugin.QFilterLogic>> returnList =
                        ctrlCasePluginProxy.callReplace(p -> p.beforeQuery(ctrlScheme.getNumber(), inputParam));
                if (!CommonUtils.isNull(returnList)) {
                    for (Map<QFilter, IDataCtrlCasePlugin.QFilterLogic> returnMap : returnList) {
                        Iterator<Map.Entry<QFilter, IDataCtrlCasePlugin.QFilterLogic>> iterator = returnMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<QFilter, IDataCtrlCasePlugin.QFilterLogic> entry = iterator.next();
                            // Entries with a null filter are skipped, and a logic value other than
                            // AND or OR adds nothing. Kept entries are applied to qfilter in the
                            // map's iteration order.
                            if (entry.getKey() != null) {
                                if (entry.getValue() == IDataCtrlCasePlugin.QFilterLogic.AND) {
                                    qfilter.and(entry.getKey());
                                }
                                if (entry.getValue() == IDataCtrlCasePlugin.QFilterLogic.OR) {
                                    qfilter.or(entry.getKey());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from creating the proxy, running a plugin or merging its filters
            // becomes a KDBizException. Its localized message names the scene and ends with the
            // original exception message.
            String errorMsg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。",
                "ExpointHelper_0", "mpscmm-msbd-datacontrol");
            errorMsg = String.format(errorMsg, "MPSCMM_MSBD_DATACONTROL");
            StringBuilder errorMsgTotal = new StringBuilder(errorMsg);
            errorMsgTotal.append(e.getMessage());
            throw new KDBizException(errorMsgTotal.toString());
        }
        /*─ 过滤适用范围处理 End ─*/
    }

    /**
     * 计算之前处理
     *
     * @param ctrlSchemeInfo 方案信息
     * @param ctrlObject 控制对象
     * @param datasByScheme 符合需求的数据
     */
    public static void beforeCalculate(CtrlSchemeInfo ctrlSchemeInfo, Map<String, Set<Long>> ctrlObject, Set<Long> datasByScheme) {
        // The return object decides both which group keys get expanded and which plugin entries
        // are kept.
        String returnObj = ctrlSchemeInfo.getReturnObj();
        // 集团级别规则 需要把 对应的分组数据转化为具体的实体
        relationDataConvert(ctrlObject, datasByScheme, returnObj);

        try {
            PluginProxy<IDataCtrlCasePlugin> ctrlCasePluginProxy =
                    PluginProxy.create(null, IDataCtrlCasePlugin.class, "MPSCMM_MSBD_DATACONTROL", null);

            // Plugins get the scheme number and the control object, and each map they return is
            // keyed by result type.
            List<Map<String, Set<Long>>> returnList =
                    ctrlCasePluginProxy.callReplace(p -> p.beforeCalculate(ctrlSchemeInfo.getNumber(), ctrlObject));
            if (!CommonUtils.isNull(returnList)) {
                for (Map<String, Set<Long>> returnMap : returnList) {
                    returnMap.forEach((k, v) -> {
                        // Only the entry whose key equals the return object is merged. For
                        // example, with returnObj material, a returned {material: {1, 2},
                        // customer: {3}} adds 1 and 2. Ids already in the set are not duplicated.
                        if (returnObj.equals(k)) {
                            datasByScheme.addAll(v);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // This uses the same wrapping as beforeQuery, so callers see one error type for any
            // plugin failure in either step.
            String errorMsg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。",
                "ExpointHelper_0", "mpscmm-msbd-datacontrol");
            errorMsg = String.format(errorMsg, "MPSCMM_MSBD_DATACONTROL");
            StringBuilder errorMsgTotal = new StringBuilder(errorMsg);
            errorMsgTotal.append(e.getMessage());
            throw new KDBizException(errorMsgTotal.toString());
        }
    }

    /**
     * 集团级别规则 需要把 对应的分组数据转化为具体的实体
     *
     * @param ctrlObject 控制对象
     * @param datasByScheme 符合需求的数据
     */
    private static void relationDataConvert(Map<String, Set<Long>> ctrlObject, Set<Long> datasByScheme, String returnObj) {
        // 根据控制项 获取相关的数据
        Iterator<Map.Entry<String, Set<Long>>> iterator = ctrlObject.entrySet().iterator();
        // Each control-object entry is checked against the return object, and a group key adds its
        // members only when it matches that kind. For example, returnObj material with key
        // materialgroup -> {10} adds every material listed under group 10. Other keys are ignored.
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> entry = iterator.next();
            // && binds tighter than ||, so either the material pair or the auxiliary material pair
            // qualifies. Both read the material group detail table.
            if ("material".equals(returnObj) && "materialgroup".equals(entry.getKey())
                    || "auxmaterial".equals(returnObj) && "auxmaterialgroup".equals(entry.getKey())) {
                datasByScheme.addAll(getMaterialSetByGroup(entry.getValue()));
            }
            if ("customer".equals(returnObj) && "customergroup".equals(entry.getKey())) {
                datasByScheme.addAll(getCustomerSetByGroup(entry.getValue()));
            }
            if ("supplier".equals(returnObj) && "suppliergroup".equals(entry.getKey())) {
                datasByScheme.addAll(getSupplierSetByGroup(entry.getValue()));
            }
            // Both the warehouse and auxiliary warehouse pairs expand through the same warehouse
            // lookup.
            if ("warehouse".equals(returnObj) && "warehousegroup".equals(entry.getKey())
                    || "auxwarehouse".equals(returnObj) && "auxwarehousegroup".equals(entry.getKey())) {
                datasByScheme.addAll(getWarehouseSetByGroup(entry.getValue()));
            }
        }

    }

    /*─ 基础数据处理 Start ─*/

    private static Set<Long> getCustomerGrpSet(Long customer) {
        // Loads the customer's group detail rows through the cache, selecting only the group
        // reference, and collects each group's primary key. Rows without a group are skipped, and
        // the set is empty when none match.
        Set<Long> groupSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_customergroupdetail",
            "group", new QFilter[] {new QFilter("customer", "=", customer)});
        for (DynamicObject groupDetail : objectMap.values()) {
            DynamicObject group = groupDetail.getDynamicObject("group");
            if (group != null) {
                groupSet.add((Long) group.getPkValue());
            }
        }
        return groupSet;
    }

    private static Set<Long> getMaterialSetByGroup(Set<Long> materialGrpSet) {
        // Reads material group detail rows whose group is in the given set and collects the
        // primary key of each referenced material that is present.
        Set materialSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail",
            "material", new QFilter[] {new QFilter("group", "in", materialGrpSet)});
        for (DynamicObject materialGrp : objectMap.values()) {
            if (materialGrp != null && materialGrp.getDynamicObject("material") != null) {
                materialSet.add(materialGrp.getDynamicObject("material").getPkValue());
            }
        }
        return materialSet;
    }

    private static Set<Long> getCustomerSetByGroup(Set<Long> customerGrpSet) {
        // Uses the same pattern on customer group detail rows, collecting the referenced
        // customers' keys.
        Set customerSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_customergroupdetail",
            "customer", new QFilter[] {new QFilter("group", "in", customerGrpSet)});
        for (DynamicObject customerGrp : objectMap.values()) {
            if (customerGrp != null && customerGrp.getDynamicObject("customer") != null) {
                customerSet.add(customerGrp.getDynamicObject("customer").getPkValue());
            }
        }
        return customerSet;
    }

    private static Set<Long> getSupplierSetByGroup(Set<Long> supplierGrpSet) {
        // Uses the same pattern on supplier group detail rows, collecting the referenced
        // suppliers' keys.
        Set supplierSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_suppliergroupdetail",
            "supplier", new QFilter[] {new QFilter("group", "in", supplierGrpSet)});
        for (DynamicObject supplierGrp : objectMap.values()) {
            if (supplierGrp != null && supplierGrp.getDynamicObject("supplier") != null) {
                supplierSet.add(supplierGrp.getDynamicObject("supplier").getPkValue());
            }
        }
        return supplierSet;
    }

    private static Set<Long> getWarehouseSetByGroup(Set<Long> warehouseGrpSet) {
        // Warehouses are read from bd_warehouse itself by their group field, so the keys collected
        // are the warehouse rows' own primary keys.
        Set warehouseSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_warehouse",
            "id", new QFilter[] {new QFilter("group", "in", warehouseGrpSet)});
        for (DynamicObject warehouse : objectMap.values()) {
            if (warehouse != null) {
                warehouseSet.add(warehouse.getPkValue());
            }
        }
        return warehouseSet;
    }
    /*─ 基础数据处理 End ─*/

}
