// Stands in for the host platform: the start command's runner.
//   <data.json> <entity> <operation> [id ...] [name=value ...]   runs the operation on the stored rows of the
//                                                                ids, or without ids on the data file's "new" rows
//   <data.json> --message <consumer class> <payload.json>        hands the payload text to the consumer,
//                                                                again (redelivered) while it denies it
// Both print JSON: the result (success, successPkIds, messages with pk, level, message) or the acker's
// answers, then the rows created, changed and deleted, and the new links.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || "--message".equals(args[1]) && args.length < 4) {
            System.err.println("usage: <data.json> <entity> <operation> [id ...] [name=value ...]\n"
                    + "       <data.json> --message <consumer class> <payload.json>");
            System.exit(2);
        }
        Host.load(read(args[0]));
        JSONObject out = new JSONObject(true);
        if ("--message".equals(args[1])) {
            JSONArray answers = new JSONArray();
            MessageConsumer consumer = (MessageConsumer) Class.forName(args[2]).getDeclaredConstructor().newInstance();
            // A denied message is delivered again (isRedeliver true), as a queue does, until acked or discarded.
            for (int n = 0; n < 20 && (n == 0 || !answers.isEmpty() && answers.getString(answers.size() - 1).startsWith("deny")); n++) {
                try {
                    consumer.onMessage(read(args[3]), "msg-1", n > 0, new MessageAcker() {
                        public void ack(String id) {
                            answers.add("ack " + id);
                        }

                        public void deny(String id) {
                            answers.add("deny " + id);
                        }

                        public void discard(String id) {
                            answers.add("discard " + id);
                        }
                    });
                } catch (RuntimeException e) {
                    System.err.println(e);
                    out.put("exception", String.valueOf(e));
                }
            }
            out.put("acker", answers);
        } else {
            List<Object> ids = new ArrayList<>();
            Map<String, String> options = new LinkedHashMap<>();
            for (int i = 3; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq > 0) {
                    options.put(args[i].substring(0, eq), args[i].substring(eq + 1));
                } else {
                    ids.add(Long.valueOf(args[i]));
                }
            }
            if (ids.isEmpty()) {
                ids.addAll(Host.newRows(args[1]));
            }
            OperationResult r = Host.run(args[1], args[2], ids.toArray(), options);
            out.put("success", r.isSuccess());
            out.put("successPkIds", r.getSuccessPkIds());
            JSONArray messages = new JSONArray();
            for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                JSONObject m = new JSONObject(true);
                m.put("pk", info.getPkValue());
                m.put("level", info.getLevel());
                m.put("message", info.getMessage());
                messages.add(m);
            }
            out.put("messages", messages);
        }
        out.putAll(Host.changes());
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    private static String read(String path) throws Exception {
        return Files.readString(Path.of(path), StandardCharsets.UTF_8);
    }
}
