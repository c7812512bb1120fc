/*
 * Holds a control scheme's number, its control entity, the field that a calculation returns, and a
 * ModelMapping of field names and values. MEMapping starts as a new ModelMapping, so getMEMapping
 * returns null only after setMEMapping(null). The other fields start as null.
 */
package kd.mpscmm.msbd.datacontrol.business.pojo;

/**
 * 控制方案信息
 *
 */
public class CtrlSchemeInfo {

    /*•─────────────────• Field Module •─────────────────•*/
    /**
     * 方案编码
     */
    protected String Number;

    /**
     * 控制实体，如 msbd_cusmaterctrl
     */
    protected String EntityId;

    /**
     * 计算返回的字段，如 material
     */
    protected String ReturnObj;

    /**
     * 控制实体字段映射
     */
    protected ModelMapping MEMapping = new ModelMapping();
    /*•─────────────────• Field Module END •─────────────────•*/

    /*•─────────────────• get/set Module •─────────────────•*/

    public String getNumber() {
        return Number;
    }

    public String getEntityId() {
        return EntityId;
    }

    public String getReturnObj() {
        return ReturnObj;
    }

    public ModelMapping getMEMapping() {
        return MEMapping;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public void setEntityId(String entityId) {
        EntityId = entityId;
    }

    public void setReturnObj(String returnObj) {
        ReturnObj = returnObj;
    }

    /**
     * The given mapping object itself is kept, so changes made to it later are seen through the
     * scheme.
     */
    public void setMEMapping(ModelMapping mEMapping) {
        MEMapping = mEMapping;
    }
    /*•─────────────────• get/set Module END •─────────────────•*/

}
