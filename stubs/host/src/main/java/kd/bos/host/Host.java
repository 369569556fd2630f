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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Reads commands, one a line ("#" starts a comment), from the file named as its argument, else from standard input,
 * and prints the result of each. The commands are described in the README's section "Run".
 */
public class Host {
    private final PrintStream direct;
    private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(pending, true, StandardCharsets.UTF_8); // a command's result, printed once its background work has ended
    private final HostForms forms;

    public Host(PrintStream out) {
        this.direct = out;
        this.forms = new HostForms(this.out);
    }

    public static void main(String[] args) throws Exception {
        RequestContext start = new RequestContext();
        start.setClient("web"); // a user's request comes through a client: the web one, unless a script's context names another
        RequestContext.setDefault(start);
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
        direct.println("> " + text);
        String[] split = text.split("\\s+", 2);
        String rest = split.length > 1 ? split[1].trim() : "";
        try {
            command(split[0], rest);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            String message = cause.getMessage() == null ? "" : cause.getMessage().split("\\R", 2)[0];
            out.println("error: " + message + " (" + cause.getClass().getName() + ")");
        }
        try {
            kd.bos.threads.ThreadPools.awaitBackground(); // the work the command handed to the platform's thread pools
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        direct.print(pending.toString(StandardCharsets.UTF_8));
        pending.reset();
    }

    private void command(String command, String rest) throws Exception {
        kd.bos.cache.ThreadCache.clear(); // each command is one request, whose thread cache starts empty
        switch (command) {
            case "context" -> context((JSONObject) HostJson.parse(rest));
            case "store" -> store(rest);
            case "sql" -> sql(rest);
            case "show" -> show(rest);
            case "wire" -> wire(rest);
            case "op" -> op(rest);
            case "call" -> call(rest);
            default -> {
                if (!forms.run(command, rest)) {
                    out.println("error: unknown command " + command);
                }
            }
        }
    }

    // ------------------------------------------------------------ data in

    /** user, org and account, and any other key through the context's setter of that name. */
    private void context(JSONObject json) throws Exception {
        RequestContext rc = RequestContext.getOrCreate();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = Map.of("user", "userId", "org", "orgId", "account", "accountId").getOrDefault(e.getKey(), e.getKey());
            Method setter = null;
            for (Method m : RequestContext.class.getMethods()) {
                setter = m.getName().equalsIgnoreCase("set" + key) && m.getParameterCount() == 1 ? m : setter;
            }
            if (setter == null) {
                throw new IllegalArgumentException("the context has no setter for " + e.getKey());
            }
            setter.invoke(rc, HostJson.convert(e.getValue(), setter.getGenericParameterTypes()[0]));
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
            ORM.storeWriteTable(obj); // and its table rows, as the database holds them
            out.println("stored " + split[0] + " " + obj.getPkValue());
        }
    }

    private void sql(String rest) {
        String[] split = rest.split("\\s+", 2);
        String first = split[1].trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if ("select".equals(first) || "with".equals(first) || "show".equals(first)) {
            printRows(DB.queryDataSet("host", DBRoute.of(split[0]), split[1]));
        } else { // an insert into a table the store writes: a row it repeats gives way to the script's
            java.util.regex.Matcher insert = java.util.regex.Pattern.compile("(?is)\\s*insert\\s+into\\s+(t_\\w+)\\b.*").matcher(split[1]);
            long before = insert.matches() ? ORM.storeTableLastRow(insert.group(1)) : 0L;
            out.println("count: " + DB.update(DBRoute.of(split[0]), split[1]));
            if (insert.matches()) {
                ORM.storeTableInserted(insert.group(1), before);
            }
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

    /** wire <entity> <operation> <Class> [<json of its metadata, such as a biz rule>] [<Class> ...] */
    @SuppressWarnings("unchecked")
    private void wire(String rest) throws ClassNotFoundException {
        List<String> t = tokens(rest);
        if (t.size() < 3) {
            throw new IllegalArgumentException("wire <entity> <operation> [<json>] <Class> [<Class> ...]");
        }
        String entity = t.get(0);
        String operation = t.get(1);
        StringBuilder wired = new StringBuilder("wired " + entity + " " + operation + ":");
        for (int i = 2; i < t.size(); i++) {
            Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entity, operation);
            if (operate == null) { // an operation's metadata has its key, and its type: a standard operation's is its key
                operate = new HashMap<>(Map.of("key", operation, "type", operation));
                EntityMetadataCache.getProvider().registerOperate(entity, operation, operate);
            }
            if (i == 2 && t.get(i).startsWith("{")) { // the operation's own metadata, such as its type: {"type":"save"}
                operate.putAll((JSONObject) HostJson.parse(t.get(i)));
                wired.append(" ").append(t.get(i));
                continue;
            }
            Class<?> c = Class.forName(t.get(i));
            JSONObject meta = i + 1 < t.size() && t.get(i + 1).startsWith("{") ? (JSONObject) HostJson.parse(t.get(++i)) : null;
            if (AbstractOperationServicePlugIn.class.isAssignableFrom(c)) { // named in the operation's metadata
                meta = meta == null ? new JSONObject() : meta;
                meta.put("className", c.getName());
                ((List<Object>) operate.computeIfAbsent("plugins", k -> new ArrayList<>())).add(meta);
                wired.append(" plug-in ");
            } else if (AbstractValidator.class.isAssignableFrom(c)) {
                OperationServiceHelper.registerValidator(entity, operation, (Class<? extends AbstractValidator>) c);
                wired.append(" validator ");
            } else if (kd.bos.form.operate.FormOperate.class.isAssignableFrom(c)) { // the operation's form-side class
                operate.put("formOperate", c.getName());
                wired.append(" form operation ");
            } else if (EntityOperateService.class.isAssignableFrom(c)) {
                OperationServiceHelper.registerService(entity, operation, (Class<? extends EntityOperateService>) c);
                wired.append(" service ");
            } else {
                throw new IllegalArgumentException(c.getName() + " is no operation plug-in, validator or operation service");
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
        if (!result.isSuccess() && result.getMessage() != null && !result.getMessage().isEmpty()) {
            out.println("failed: " + result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.println("refused " + info.getPkValue() + ": " + info.getMessage());
        }
        for (Object id : ids) {
            DynamicObject stored = ORM.storeGet(args[0], id);
            out.println(stored == null ? args[0] + " " + id + " is not stored" : HostJson.toJson(stored));
        }
    }

    // ------------------------------------------------------------ everything else the platform calls by class

    /**
     * call <Class> <method> [<json array of arguments>] [<method> [<json array>]]...: static, or on one new instance
     * (the platform may call several methods of an entry class in turn, such as a task click's init, then click), or on
     * the instance a static factory of the class returned (MQFactory get subscribe ...).
     * Prints each returned value, and each argument that the call changed.
     */
    private void call(String rest) throws Exception {
        List<String> t = tokens(rest);
        if (t.size() < 2) {
            throw new IllegalArgumentException("call <Class> <method> [<json array of arguments>]");
        }
        Class<?> c = Class.forName(t.get(0));
        Object[] target = new Object[1];
        for (int k = 1; k < t.size(); k++) {
            boolean args = k + 1 < t.size() && t.get(k + 1).startsWith("[");
            invoke(c, target, t.get(k), args ? (JSONArray) HostJson.parse(t.get(++k)) : new JSONArray());
        }
    }

    @SuppressWarnings("unchecked")
    private void invoke(Class<?> c, Object[] target, String name, JSONArray values) throws Exception {
        List<Method> methods = new ArrayList<>(List.of(c.getMethods()));
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            methods.addAll(List.of(k.getDeclaredMethods()));
        }
        RuntimeException refused = null;
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getParameterCount() != values.size()) {
                continue;
            }
            Object[] params = new Object[values.size()];
            String[] before = new String[params.length];
            try {
                for (int i = 0; i < params.length; i++) {
                    Object v = "$pageId".equals(values.get(i)) ? forms.pageId() : values.get(i); // the open view's page
                    params[i] = HostJson.convert(v, m.getGenericParameterTypes()[i]);
                    before[i] = HostJson.toJson(params[i]);
                }
            } catch (RuntimeException e) {
                refused = e;
                continue;
            }
            if (AbstractTask.class.isAssignableFrom(c) && "execute".equals(name) && params.length == 2) {
                JobInfo job = new JobInfo(); // as the scheduler runs a task: with a task id that its feedback reaches
                job.setTaskClassname(c.getName());
                job.setParams(params[1] == null ? new HashMap<>() : (Map<String, ?>) params[1]);
                out.println(HostJson.toJson(TaskRunner.queryTask(TaskRunner.dispatch(job))));
                return;
            }
            m.setAccessible(true);
            if (target[0] == null && !Modifier.isStatic(m.getModifiers())) {
                target[0] = forms.plugin(c);
            }
            if (target[0] == null && !Modifier.isStatic(m.getModifiers())) {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                target[0] = constructor.newInstance();
            }
            Object value = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target[0], params);
            if (Modifier.isStatic(m.getModifiers()) && c.isInstance(value)) {
                target[0] = value; // the instance a static factory (get, getInstance) gives takes the next calls
            }
            out.println(m.getReturnType() == void.class ? name + ": done" : HostJson.toJson(value));
            for (int i = 0; i < params.length; i++) {
                String after = HostJson.toJson(params[i]);
                if (!after.equals(before[i])) {
                    out.println("argument " + (i + 1) + ": " + after);
                }
            }
            return;
        }
        throw refused != null ? refused
                : new IllegalArgumentException(c.getName() + " has no method " + name + " with " + values.size() + " parameters");
    }

    /** "field op json-value [and|or field op json-value]...", combined left to right. */
    static QFilter filter(String text) {
        List<String> t = tokens(text);
        QFilter result = null;
        for (int k = 0; k < t.size(); k += 4) {
            String link = k == 0 ? "and" : t.get(k - 1).toLowerCase(Locale.ROOT);
            if (k + 2 >= t.size() || !"and".equals(link) && !"or".equals(link)) {
                throw new IllegalArgumentException("a filter is <field> <op> <json value> [and|or ...]: " + text);
            }
            Object value = HostJson.parse(t.get(k + 2));
            QFilter f = new QFilter(t.get(k), t.get(k + 1), value instanceof JSONArray ? new ArrayList<>((JSONArray) value) : value);
            result = result == null ? f : "or".equals(link) ? result.or(f) : result.and(f);
        }
        return result;
    }

    /** The words and JSON values of a text. */
    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                int end = valueEnd(text, i);
                out.add(text.substring(i, end));
                i = end;
            }
        }
        return out;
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
