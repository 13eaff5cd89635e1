// Stands in for the host platform: the messages of one validator and the rows they failed.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<IOperateInfo> infos = new ArrayList<>();
    private final Set<ExtendedDataEntity> failed = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void addMessage(ExtendedDataEntity row, String message, boolean error) {
        infos.add(new OperateErrorInfo(row == null ? null : row.getDataEntity().getPkValue(), message,
                error ? "error" : "warning"));
        if (error) {
            success = false;
            if (row != null) {
                failed.add(row);
            }
        }
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return infos;
    }

    public boolean isFailed(ExtendedDataEntity row) {
        return failed.contains(row);
    }
}
