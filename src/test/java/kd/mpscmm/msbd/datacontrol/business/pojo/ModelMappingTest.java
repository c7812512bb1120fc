/*
 * Checks ModelMapping's two conversions on three left fields (customer, material, org) mapped to
 * the right names cust, mat and o.
 */
package kd.mpscmm.msbd.datacontrol.business.pojo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ModelMappingTest {

    private static ModelMapping mapping() {
        ModelMapping mapping = new ModelMapping();
        mapping.getModelMapping().put("customer", "cust");
        mapping.getModelMapping().put("material", "mat");
        mapping.getModelMapping().put("org", "o");
        return mapping;
    }

    @Test
    public void convert2LVMapCopiesMappedRightValuesAndKeepsLeftWhereRightIsNull() {
        ModelMapping mapping = mapping();
        mapping.getLeftValueMap().put("customer", 1L);
        mapping.getLeftValueMap().put("material", 2L);
        mapping.getRightValueMap().put("cust", 5L);
        // Because mat maps to null, material keeps its left value 2, while cust's 5 replaces
        // customer's 1.
        mapping.getRightValueMap().put("mat", null);
        Map<String, Object> expected = new HashMap<>();
        expected.put("customer", 5L);
        expected.put("material", 2L);
        assertEquals(expected, mapping.convert2LVMap());
    }

    @Test
    public void convert2RVMapCopiesOnlyFieldsNamedByConditions() {
        ModelMapping mapping = mapping();
        mapping.getLeftValueMap().put("customer", 5L);
        mapping.getLeftValueMap().put("material", 7L);
        mapping.getLeftValueMap().put("org", 9L);
        Map<String, Object> expected = new HashMap<>();
        expected.put("cust", 5L);
        expected.put("mat", 7L);
        // The condition list holds one comma-joined string. Customer and material come back under
        // cust and mat, and org is left out though it has a value.
        assertEquals(expected, mapping.convert2RVMap(Arrays.asList("customer,material")));
    }
}
