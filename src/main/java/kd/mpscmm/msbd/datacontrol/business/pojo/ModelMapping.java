/*
 * Holds a mapping from left field names to right field names, plus one value map per side, and
 * copies values across that mapping in either direction. convert2LVMap copies right values into
 * left fields. convert2RVMap copies left values into right fields, limited to the fields named in
 * the input conditions. Both write into and return the object's own maps, so repeated calls add to
 * earlier values.
 */
package kd.mpscmm.msbd.datacontrol.business.pojo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 实体字段映射，左右实体字段值互转
 *
 */
public class ModelMapping {

    /*•─────────────────• Field Module •─────────────────•*/
    /**
     * 左右实体关系，左边实体与右边实体的映射字段 left = right
     */
    protected Map<String, String> ModelMapping = new LinkedHashMap<>(8);

    /**
     * 左边实体与字段与值 left = value
     */
    protected Map<String, Object> LeftValueMap = new LinkedHashMap<>(8);

    /**
     * 右边实体与字段与值 right = value
     */
    protected Map<String, Object> RightValueMap = new LinkedHashMap<>(8);
    /*•─────────────────• Field Module END •─────────────────•*/

    /*•─────────────────• get/set Module •─────────────────•*/

    public Map<String, String> getModelMapping() {
        // The getters return the stored maps themselves, so callers that fill them change this
        // object's state.
        return ModelMapping;
    }

    public Map<String, Object> getLeftValueMap() {
        return LeftValueMap;
    }

    public Map<String, Object> getRightValueMap() {
        return RightValueMap;
    }

    /**
     * This replaces only the field mapping; values already in either value map stay.
     */
    public void setModelMapping(Map<String, String> modelMapping) {
        ModelMapping = modelMapping;
    }
    /*•─────────────────• get/set Module END •─────────────────•*/

    /*•─────────────────• Convert Module •─────────────────•*/

    /**
     * 转左边实体
     *
     * @return Map 左边实体结构值对象
     */
    public Map<String, Object> convert2LVMap() {
        // With no right values there is nothing to copy, so the left map is returned as it is.
        if (CommonUtils.isNull(this.RightValueMap)) {
            return this.LeftValueMap;
        }

        Iterator<Map.Entry<String, String>> iterator = this.ModelMapping.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String lField = entry.getKey();
            String rField = entry.getValue();
            Object rValue = this.RightValueMap.get(rField);
            // A right field with no value leaves the left field untouched. For example, mapping
            // {customer: cust} with right {cust: 5} sets left customer to 5, while a missing cust
            // keeps any earlier customer value.
            if (rValue != null) {
                this.LeftValueMap.put(lField, rValue);
            }
        }

        return this.LeftValueMap;
    }

    /**
     * 转右边实体
     *
     * @return Map 右边实体结构值对象
     */
    public Map<String, Object> convert2RVMap(List<String> inputConditionList) {
        if (CommonUtils.isNull(this.LeftValueMap)) {
            return this.RightValueMap;
        }

        // Each condition is a comma-separated list of left field names, and names are not trimmed.
        // For example, ["customer,material", "supplier"] allows customer, material and supplier.
        // An empty list allows none.
        Set<String> fields = new HashSet<>();
        for (String condition : inputConditionList) {
            String[] conditionFields = condition.split(",");
            fields.addAll(Arrays.asList(conditionFields));
        }

        Iterator<Map.Entry<String, String>> iterator = this.ModelMapping.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String lField = entry.getKey();
            String rField = entry.getValue();

            // Mapped fields not named in any condition are not copied, and null left values are
            // skipped.
            if (fields.contains(lField)) {
                Object lValue = this.LeftValueMap.get(lField);
                if (lValue != null) {
                    this.RightValueMap.put(rField, lValue);
                }
            }
        }

        return this.RightValueMap;
    }
    /*•─────────────────• Convert Module END •─────────────────•*/

}
