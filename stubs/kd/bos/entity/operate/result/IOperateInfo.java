// Stands in for the host platform: one message of an operation: its row id (null when it concerns no row), text and level.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    /** "error" or "warning". */
    String getLevel();
}
