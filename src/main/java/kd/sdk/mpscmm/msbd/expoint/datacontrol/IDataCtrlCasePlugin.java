package kd.sdk.mpscmm.msbd.expoint.datacontrol;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 数据控制客户化插件，场景 MPSCMM_MSBD_DATACONTROL；只需重写要改的方法
 *
 */
public interface IDataCtrlCasePlugin {

    /**
     * 插件过滤条件与基础过滤条件的合并方式
     */
    enum QFilterLogic {
        AND, OR
    }

    /**
     * 查询前处理
     *
     * @param schemeNumber 方案编码
     * @param inputParam 字段与左边实体值
     * @return Map 要合并的过滤条件及其合并方式
     */
    default Map<QFilter, QFilterLogic> beforeQuery(String schemeNumber, Map<String, Object> inputParam) {
        return Collections.emptyMap();
    }

    /**
     * 计算之前处理
     *
     * @param schemeNumber 方案编码
     * @param ctrlObject 控制对象
     * @return Map 按字段追加的数据，只取方案返回字段
     */
    default Map<String, Set<Long>> beforeCalculate(String schemeNumber, Map<String, Set<Long>> ctrlObject) {
        return Collections.emptyMap();
    }
}
