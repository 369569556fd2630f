// Stand-in for the platform's runtime (no such platform class): loads the parts' classes by name and runs their jobs.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Reads commands, one a line ("#" starts a comment), from the file named as its argument, else from standard input,
 * and prints the result of each. The commands are described in the README's section "Run".
 */
public class Host {
    private final PrintStream out;
    private final HostForms forms;

    public Host(PrintStream out) {
        this.out = out;
        this.forms = new HostForms(out);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        Host host = new Host(out);
        host.schema();
        try (InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                host.run(line);
            }
        }
        System.exit(0);
    }

    /** Creates the application's tables (classpath resource kd/fi/gl/schema.sql) in the one database of every route. */
    void schema() throws Exception {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("kd/fi/gl/schema.sql")) {
            if (in == null) {
                return;
            }
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                String sql = statement.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!sql.isEmpty()) {
                    DB.execute(DBRoute.of("gl"), sql);
                }
            }
        }
    }

    /** Runs one line: a command and the rest of the line. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        out.println("> " + text);
        String[] split = text.split("\\s+", 2);
        String rest = split.length > 1 ? split[1].trim() : "";
        try {
            command(split[0], rest);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            out.println("error: " + cause.getMessage() + " (" + cause.getClass().getName() + ")");
        }
    }

    private void command(String command, String rest) throws Exception {
        switch (command) {
            case "context":
                context((JSONObject) HostJson.parse(rest));
                break;
            case "store":
                store(rest);
                break;
            case "sql":
                sql(rest);
                break;
            case "show":
                show(rest);
                break;
            case "wire":
                wire(rest.split("\\s+"));
                break;
            case "op":
                op(rest);
                break;
            case "call":
                call(rest);
                break;
            default:
                if (!forms.run(command, rest)) {
                    out.println("error: unknown command " + command);
                }
        }
    }

    // ------------------------------------------------------------ data in

    private void context(JSONObject json) throws Exception {
        RequestContext rc = RequestContext.getOrCreate();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if ("user".equals(key)) {
                rc.setUserId(String.valueOf(v));
            } else if ("org".equals(key)) {
                rc.setOrgId(json.getLongValue(key));
            } else if ("account".equals(key)) {
                rc.setAccountId(String.valueOf(v));
            } else {
                Method setter = null;
                for (Method m : RequestContext.class.getMethods()) {
                    if (m.getName().equalsIgnoreCase("set" + key) && m.getParameterCount() == 1) {
                        setter = m;
                    }
                }
                if (setter == null) {
                    throw new IllegalArgumentException("the context has no setter for " + key);
                }
                setter.invoke(rc, HostJson.convert(v, setter.getGenericParameterTypes()[0]));
            }
        }
        RequestContext.setDefault(rc.copy());
        out.println("context: user " + rc.getUserId() + ", org " + rc.getOrgId() + ", account " + rc.getAccountId());
    }

    private void store(String rest) {
        String[] split = rest.split("\\s+", 2);
        Object json = HostJson.parse(split[1]);
        List<Object> items = json instanceof JSONArray ? (JSONArray) json : List.of(json);
        for (Object item : items) {
            DynamicObject obj = ORM.storeSave(HostJson.toObject(split[0], (JSONObject) item));
            out.println("stored " + split[0] + " " + obj.getPkValue());
        }
    }

    private void sql(String rest) {
        String[] split = rest.split("\\s+", 2);
        String first = split[1].trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if ("select".equals(first) || "with".equals(first) || "show".equals(first)) {
            printRows(DB.queryDataSet("host", DBRoute.of(split[0]), split[1]));
        } else {
            out.println("count: " + DB.update(DBRoute.of(split[0]), split[1]));
        }
    }

    private void printRows(Object rows) {
        for (Object row : (JSONArray) HostJson.parse(HostJson.toJson(rows))) {
            out.println(HostJson.toJson(row));
        }
    }

    // ------------------------------------------------------------ data out

    private void show(String rest) {
        String[] split = rest.split("\\s+", 2);
        QFilter filter = split.length > 1 ? filter(split[1]) : null;
        for (DynamicObject obj : ORM.storeLoad(split[0], filter == null ? null : new QFilter[] {filter})) {
            out.println(HostJson.toJson(obj));
        }
    }

    // ------------------------------------------------------------ operations

    @SuppressWarnings("unchecked")
    private void wire(String[] args) throws ClassNotFoundException {
        if (args.length < 3) {
            throw new IllegalArgumentException("wire <entity> <operation> <Class> [<Class> ...]");
        }
        StringBuilder wired = new StringBuilder("wired " + args[0] + " " + args[1] + ":");
        for (int i = 2; i < args.length; i++) {
            Class<?> c = Class.forName(args[i]);
            if (AbstractOperationServicePlugIn.class.isAssignableFrom(c)) {
                OperationServiceHelper.registerPlugIn(args[0], args[1], (Class<? extends AbstractOperationServicePlugIn>) c);
                wired.append(" plug-in ");
            } else if (AbstractValidator.class.isAssignableFrom(c)) {
                OperationServiceHelper.registerValidator(args[0], args[1], (Class<? extends AbstractValidator>) c);
                wired.append(" validator ");
            } else {
                throw new IllegalArgumentException(c.getName() + " is neither an operation plug-in nor a validator");
            }
            wired.append(c.getSimpleName());
        }
        out.println(wired);
    }

    private void op(String rest) {
        String[] args = rest.split("\\s+", 4);
        if (args.length < 3) {
            throw new IllegalArgumentException("op <entity> <operation> <id>[,<id>...] [<option json>]");
        }
        List<Object> ids = new ArrayList<>();
        for (String id : args[2].split(",")) {
            ids.add(id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id);
        }
        OperateOption option = OperateOption.create();
        if (args.length > 3) {
            ((JSONObject) HostJson.parse(args[3])).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[1], args[0], ids.toArray(), option);
        out.println("success: " + HostJson.toJson(result.getSuccessPkIds()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.println("refused " + info.getPkValue() + ": " + info.getMessage());
        }
        for (Object id : ids) {
            DynamicObject stored = ORM.storeGet(args[0], id);
            out.println(stored == null ? args[0] + " " + id + " is not stored" : HostJson.toJson(stored));
        }
    }

    // ------------------------------------------------------------ everything else the platform calls by class

    /** call <Class> <method> [<json array of arguments>]: static, or on a new instance. */
    private void call(String rest) throws Exception {
        String[] args = rest.split("\\s+", 3);
        if (args.length < 2) {
            throw new IllegalArgumentException("call <Class> <method> [<json array of arguments>]");
        }
        Class<?> c = Class.forName(args[0]);
        JSONArray values = args.length > 2 ? (JSONArray) HostJson.parse(args[2]) : new JSONArray();
        List<Method> methods = new ArrayList<>(List.of(c.getMethods()));
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            methods.addAll(List.of(k.getDeclaredMethods()));
        }
        RuntimeException refused = null;
        for (Method m : methods) {
            if (!m.getName().equals(args[1]) || m.getParameterCount() != values.size()) {
                continue;
            }
            Object[] params = new Object[values.size()];
            try {
                for (int i = 0; i < params.length; i++) {
                    params[i] = HostJson.convert(values.get(i), m.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                refused = e;
                continue;
            }
            m.setAccessible(true);
            Object target = null;
            if (!Modifier.isStatic(m.getModifiers())) {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                target = constructor.newInstance();
            }
            Object value = m.invoke(target, params);
            out.println(m.getReturnType() == void.class ? "done" : HostJson.toJson(value));
            return;
        }
        throw refused != null ? refused
                : new IllegalArgumentException(c.getName() + " has no method " + args[1] + " with " + values.size() + " parameters");
    }

    /** "field op json-value [and|or field op json-value]...", combined left to right. */
    static QFilter filter(String text) {
        QFilter result = null;
        String link = "and";
        int i = 0;
        while (true) {
            String[] parts = new String[3];
            for (int k = 0; k < 3; k++) {
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                int end = k == 2 ? valueEnd(text, i) : valueEnd(text.replace('"', ' ').replace('[', ' ').replace('{', ' '), i);
                parts[k] = text.substring(i, end);
                i = end;
            }
            if (parts[2].isEmpty()) {
                throw new IllegalArgumentException("a filter is <field> <op> <json value>: " + text);
            }
            Object value = HostJson.parse(parts[2]);
            QFilter f = new QFilter(parts[0], parts[1], value instanceof JSONArray ? new ArrayList<>((JSONArray) value) : value);
            result = result == null ? f : "or".equals(link) ? result.or(f) : result.and(f);
            String[] next = text.substring(i).trim().split("\\s+", 2);
            if (next[0].isEmpty()) {
                return result;
            }
            link = next[0].toLowerCase(Locale.ROOT);
            if (!"and".equals(link) && !"or".equals(link) || next.length < 2) {
                throw new IllegalArgumentException("filters are linked by and / or: " + text.substring(i));
            }
            i = text.indexOf(next[0], i) + next[0].length();
        }
    }

    /** The end of a JSON value that starts at i: a string, an array or object, else a word. */
    private static int valueEnd(String text, int i) {
        int depth = 0;
        boolean quoted = false;
        for (int j = i; j < text.length(); j++) {
            char c = text.charAt(j);
            if (quoted) {
                if (c == '\\') {
                    j++;
                } else if (c == '"') {
                    quoted = false;
                    if (depth == 0) {
                        return j + 1;
                    }
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                if (--depth == 0) {
                    return j + 1;
                }
            } else if (Character.isWhitespace(c) && depth == 0) {
                return j;
            }
        }
        return text.length();
    }
}
