// Stands in for the host platform: a message of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;
    private final String level;

    public OperateErrorInfo(Object pkValue, String message, String level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public String getLevel() {
        return level;
    }
}
