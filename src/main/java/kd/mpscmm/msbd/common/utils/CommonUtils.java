/*
 * Treats null, an empty Map, an empty Collection and an empty String as empty. Anything else
 * counts as non-empty, including a String of spaces or an empty array.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 通用工具类
 *
 */
public class CommonUtils {

    /**
     * 判空：null、空 Map、空集合、空字符串
     *
     * @param value 值
     * @return boolean 是否为空
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value instanceof String && ((String) value).isEmpty();
    }
}
