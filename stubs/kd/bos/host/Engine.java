// Stands in for the host platform: the operation engine. It reads the operation's row in registry/operations.json (type,
// statusfield, target, plugin, validators) and runs: plug-in onPreparePropertys -> validators (rows with
// errors are dropped and reported; a delete then drops rows that other stored rows reference, except from the
// entities in option ignorerefentityids; option isneedvalidate=false skips both; onlyvalidate=true stops after
// them) -> transaction: beginOperationTransaction -> built-in action -> endOperationTransaction -> commit ->
// afterExecuteOperationTransaction. On an exception: rollback, commit listeners' onRollbacked, then the
// plug-in's rollbackOperation; the result is unsuccessful with the message. An operation run inside another
// joins its transaction; its own failure rolls back only its own work. Without a registry row, the keys save,
// delete, submit, audit and unaudit run that built-in action alone; any other key does nothing.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class Engine {
    private static final Log LOG = LogFactory.getLog(Engine.class);
    private static final List<String> BUILT_IN = List.of("save", "delete", "submit", "audit", "unaudit");
    /** The rows of the operations in their transaction now, so a push can convert a row not stored yet. */
    private static final java.util.Deque<DynamicObject[]> RUNNING = new java.util.ArrayDeque<>();

    private Engine() {
    }

    public static OperationResult run(String op, String entity, Object[] pksOrRows, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        try {
            execute(op, entity, pksOrRows == null ? new Object[0] : pksOrRows, opt, result);
        } catch (Exception | LinkageError e) {
            fail(result, e);
        } finally {
            Tx.runLater();
        }
        return result;
    }

    private static void execute(String op, String entity, Object[] items, OperateOption option, OperationResult result) throws Exception {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object item : items) {
            DynamicObject row = item instanceof DynamicObject d ? d : Store.load(entity, item);
            if (row != null) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        JSONObject def = Registry.operation(entity, op);
        String type = def != null ? def.getString("type") : BUILT_IN.contains(op) ? op : "none";
        if ("save".equals(type)) {
            // New rows get their ids when a save starts, so the plug-in and validators see them.
            rows.stream().filter(r -> Values.toLong(r.getPkValue()) == 0).forEach(r -> r.rawValues().put("id", Store.newId()));
        }
        AbstractOperationServicePlugIn plugin = null;
        if (def != null && def.getString("plugin") != null) {
            plugin = (AbstractOperationServicePlugIn) Class.forName(def.getString("plugin")).getDeclaredConstructor().newInstance();
            plugin.initialize(entity, op, option, result);
            plugin.onPreparePropertys(new ArrayList<>());
        }
        if (!"false".equals(option.getVariableValue("isneedvalidate", "true"))) {
            JSONArray validators = def == null ? null : def.getJSONArray("validators");
            for (int i = 0; validators != null && i < validators.size() && !rows.isEmpty(); i++) {
                rows = validate(validators.getString(i), entity, op, option, rows, result);
            }
            if ("delete".equals(type)) {
                rows = checkReferences(entity, option, rows, result);
            }
        }
        boolean errors = result.getAllErrorOrValidateInfo().stream().anyMatch(i -> "error".equals(i.getLevel()));
        result.setSuccess(!errors);
        if ("true".equals(option.getVariableValue("onlyvalidate", "false")) || rows.isEmpty()) {
            rows.forEach(r -> result.getSuccessPkIds().add(r.getPkValue()));
            return;
        }
        DynamicObject[] array = rows.toArray(new DynamicObject[0]);
        Tx.Frame frame = Tx.begin(false);
        RUNNING.push(array);
        try {
            if (plugin != null) {
                plugin.beginOperationTransaction(array);
            }
            action(type, def, entity, array);
            if (plugin != null) {
                plugin.endOperationTransaction(array);
            }
        } catch (Exception | LinkageError e) {
            Tx.rollback(frame);
            if (plugin != null) {
                try {
                    plugin.rollbackOperation(array);
                } catch (Exception e2) {
                    LOG.error("rollbackOperation failed", e2);
                }
            }
            throw e;
        } finally {
            RUNNING.remove(array);
        }
        Tx.commit(frame);
        for (DynamicObject r : array) {
            result.getSuccessPkIds().add(r.getPkValue());
        }
        if (plugin != null) {
            plugin.afterExecuteOperationTransaction(array);
        }
    }

    /** A row of an operation running now, or null. */
    public static DynamicObject running(String entity, Object pk) {
        return RUNNING.stream().flatMap(Arrays::stream).filter(r -> entity.equals(r.getDynamicObjectType().getName())
                && String.valueOf(pk).equals(String.valueOf(r.getPkValue()))).findFirst().orElse(null);
    }

    private static List<DynamicObject> validate(String className, String entity, String op, OperateOption option,
                                                List<DynamicObject> rows, OperationResult result) throws Exception {
        AbstractValidator v = (AbstractValidator) Class.forName(className).getDeclaredConstructor().newInstance();
        ExtendedDataEntity[] ext = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        v.initialize(entity, op, option, ext);
        v.onPreparePropertys(new ArrayList<>());
        v.validate();
        result.getAllErrorOrValidateInfo().addAll(v.getValidateResult().getAllErrorInfo());
        return Arrays.stream(ext).filter(e -> !v.getValidateResult().isFailed(e)).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** A delete of a row that other stored rows reference fails with a message naming their entities,
     * except the entities listed (comma-joined) in the option ignorerefentityids. */
    private static List<DynamicObject> checkReferences(String entity, OperateOption option, List<DynamicObject> rows, OperationResult result) {
        Set<String> ignored = new HashSet<>();
        for (String e : option.getVariableValue("ignorerefentityids", "").split(",")) {
            ignored.add(Registry.table(e.trim()));
        }
        Set<String> deleting = rows.stream().map(r -> Registry.table(entity) + "#" + r.getPkValue()).collect(Collectors.toSet());
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            List<String> refs = Store.referencing(entity, Values.toLong(r.getPkValue()), deleting);
            refs.removeAll(ignored);
            if (refs.isEmpty()) {
                out.add(r);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(r.getPkValue(),
                        "The row " + r.getPkValue() + " of " + entity + " is referenced by " + String.join(", ", refs) + " and cannot be deleted.", "error"));
            }
        }
        return out;
    }

    private static void action(String type, JSONObject def, String entity, DynamicObject[] rows) {
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unaudit".equals(type) ? "A" : null;
        switch (type) {
            case "save", "submit", "audit", "unaudit" -> {
                for (DynamicObject r : rows) {
                    if (status != null) {
                        String field = def == null ? null : def.getString("statusfield");
                        r.set(field == null ? "billstatus" : field, status);
                    }
                    Store.save(entity, r);
                }
            }
            case "delete" -> {
                for (DynamicObject r : rows) {
                    Store.delete(entity, r.getPkValue());
                }
            }
            case "push" -> {
                String target = def.getString("target");
                Object[] ids = Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
                OperationResult saved = run("save", target, ConvertServiceHelper.push(entity, target, ids), OperateOption.create());
                if (!saved.isSuccess()) {
                    throw new KDBizException(saved.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                            .collect(Collectors.joining("; ")));
                }
            }
            default -> {
            }
        }
    }

    private static void fail(OperationResult result, Throwable e) {
        if (e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        LOG.error("operation failed", e);
        String message = e instanceof ClassNotFoundException ? "Class not found: " + e.getMessage()
                : e.getMessage() != null ? e.getMessage() : e.toString();
        result.setSuccess(false);
        result.getSuccessPkIds().clear();
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, message, "error"));
    }
}
