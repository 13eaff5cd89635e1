/*
 * Holds the localized message texts used by the internal-finance business validators and helpers,
 * one enum constant per message. Each constant wraps a LangBridge built from the Chinese text, a
 * resource key equal to the constant's own name, and the fixed project key. Callers read the text
 * through loadKDString, optionally filling its %s or %1$s placeholders.
 */
package kd.tmc.ifm.business.resources;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 基于文件资源多语言创建的类
 *
 */
public enum IfmBusResourceEnum {

    TransHandleBillPayValidator_11(new LangBridge("结算方式为“汇票类”的单据，不允许“提交银企”。",
            "TransHandleBillPayValidator_11")),

    TransHandleBillCancelPayValidator_5(new LangBridge("付款交易处理单存在关联单据不能取消付款，请先处理下游的开票登记单“%s”。",
            "TransHandleBillCancelPayValidator_5")),

    TransHandleBillConfirmPayValidator_3(new LangBridge("付款交易处理单已存在关联的内部交易明细“%s”，请检查。",
            "TransHandleBillConfirmPayValidator_3")),

    TransHandleBillConfirmPayValidator_4(new LangBridge("需匹配交易明细才允许确认付款。",
            "TransHandleBillConfirmPayValidator_4")),

    TransHandleBillSubmitValidator_4(new LangBridge("境外/跨境支付且手续费非独立流水，手续费账户应和付款账号相同，请检查。",
                    "TransHandleBillSubmitValidator_4")),

    TransHandleBillSubmitValidator_5(new LangBridge("境外/跨境支付且手续费非独立流水，手续费币种应和付款币种相同，请检查。",
                    "TransHandleBillSubmitValidator_5")),

    TransHandleBillSaveValidator_6(new LangBridge("付款金额不能等于0。",
                    "TransHandleBillSaveValidator_6")),

    ExtIntObjectSaveValidator_0(new LangBridge("上次结息日必须小于或等于启用日期。",
                    "ExtIntObjectSaveValidator_0")),

    ExtIntObjectSaveValidator_1(new LangBridge("保存失败，已存在科目[%1$s]关联核算项目[%2$s]的计息对象[%3$s]，请检查。",
                    "ExtIntObjectSaveValidator_1")),

    ExtIntObjectSaveValidator_2(new LangBridge("请选择科目[%s]的核算项目类型。",
                    "ExtIntObjectSaveValidator_2")),

    ExtIntObjectSaveValidator_3(new LangBridge("科目[%s]的核算项目类型分录只能选择一个。",
                    "ExtIntObjectSaveValidator_3")),

    ExtIntObjectSaveValidator_4(new LangBridge("请选择科目[%1$s]的核算项目类型[%2$s]的明细。",
                    "ExtIntObjectSaveValidator_4")),

    InnerAcctDeleteValidator_0(new LangBridge("内部账户[%s]已经初始化。",
                    "InnerAcctDeleteValidator_0")),

    InnerAcctDeleteValidator_1(new LangBridge("内部账户“%1$s”下已存在“内部交易明细”（编号：%2$s）。",
                    "InnerAcctDeleteValidator_1")),

    RecTransRevokeValidator_4(new LangBridge("操作失败，请先前往“出纳（资金结算）>智能收付”选择关联内部交易明细“%s”操作“取消生单/取消标记已确认”。",
            "RecTransRevokeValidator_4")),

    AbstractTransBillCancelPayValidator_3(new LangBridge("“取消付款”失败，请先前往“出纳（资金结算）>智能收付”选择关联内部交易明细“%s”操作“取消生单/取消标记已确认”。",
            "AbstractTransBillCancelPayValidator_3")),

    /**
     * The %s here receives a caller-supplied name, so InnerDetailBusHelper_0.loadKDString("A")
     * yields "A（付款）" with the default text.
     */
    InnerDetailBusHelper_0(new LangBridge("%s（付款）","InnerDetailBusHelper_0")),

    InnerDetailBusHelper_1(new LangBridge("%s（收款）","InnerDetailBusHelper_1")),
    ;


    /**
     * Set once by the constructor and never reassigned; every constant has its own bridge.
     */
    private LangBridge bridge;

    IfmBusResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns the text with its placeholders left unresolved, so use the varargs overload for any
     * constant whose text contains %s.
     */
    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * Fills placeholders via String.format: positional ones such as %2$s take arguments by index,
     * a missing argument throws MissingFormatArgumentException, and surplus arguments are ignored.
     */
    public String loadKDString(Object... args) {
        return String.format(bridge.loadKDString(), args);
    }


    private static class LangBridge extends MultiLangEnumBridge {

        /**
         * Project key shared by every message; the validator's direct ResManager calls use the
         * same literal.
         */
        private final static String TMC_IFM_BUSPLUGIN = "tmc-ifm-business";

        public LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_IFM_BUSPLUGIN);
        }

    }
}
