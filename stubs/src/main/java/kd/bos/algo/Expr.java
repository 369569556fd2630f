// Stand-in helper (not a platform type): parses and evaluates the small expression language that
// data set and filter calls pass (arithmetic, comparisons, and/or/not, in, like, is null, case when,
// cast and a few functions).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class Expr {

    /** Where an expression reads its names from. */
    public interface Context {
        Object get(String name);

        default Object param(int index) {
            throw new IllegalArgumentException("no parameter " + index);
        }

        default Object preRow(String name) {
            return null;
        }
    }

    public abstract Object eval(Context ctx);

    /** The names this expression reads (field paths). */
    public void names(List<String> out) {
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.parseOr();
        p.skipWs();
        if (p.pos < p.src.length()) {
            throw new IllegalArgumentException("cannot parse expression at " + p.pos + ": " + text);
        }
        return e;
    }

    /** Splits "a, f(b, c) x, d" at top-level commas. */
    public static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                if (cur.toString().trim().length() > 0) {
                    parts.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            parts.add(cur.toString().trim());
        }
        return parts;
    }

    /**
     * Splits one select item into expression and alias: "a.b", "a.b c", "a.b as c", "x+y z".
     * Returns {expression, alias}; the alias is the path itself for a plain path.
     */
    public static String[] splitAlias(String item) {
        String s = item.trim();
        Parser p = new Parser(s);
        p.parseOr();
        int end = p.pos;
        String expr = s.substring(0, end).trim();
        String rest = s.substring(end).trim();
        if (rest.toLowerCase(Locale.ROOT).startsWith("as ")) {
            rest = rest.substring(3).trim();
        }
        if (rest.isEmpty()) {
            rest = expr;
        }
        return new String[] {expr, rest};
    }

    // ---------------------------------------------------------------- values

    public static boolean isNumber(Object v) {
        return v instanceof Number;
    }

    public static BigDecimal num(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return num(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        String s = v.toString();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** Compares two values: numbers by value, dates by time, booleans with 1/0, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = DynamicObject.toDate(a);
            Date y = DynamicObject.toDate(b);
            return Long.compare(x.getTime(), y.getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    public static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        String p = pattern.toString();
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL)
                .matcher(plain(v).toString()).matches();
    }

    /** The members of an in-list value: a collection, an array or one value. */
    public static List<Object> members(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    static boolean sameTuple(Object[] v, Object other) {
        if (!(other instanceof Object[]) || ((Object[]) other).length != v.length) {
            return false;
        }
        for (int i = 0; i < v.length; i++) {
            if (!same(v[i], ((Object[]) other)[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean in(Object v, Object values) {
        for (Object m : members(values)) {
            if (same(v, m)) {
                return true;
            }
        }
        return false;
    }

    static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)
                && (num(a) == null || num(b) == null)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null) {
            return null;
        }
        boolean integral = isIntegral(a) && isIntegral(b);
        BigDecimal r;
        switch (op) {
            case '+':
                r = x.add(y);
                break;
            case '-':
                r = x.subtract(y);
                break;
            case '*':
                r = x.multiply(y);
                break;
            case '/':
                if (y.signum() == 0) {
                    return null;
                }
                if (integral) {
                    return x.longValue() / y.longValue();
                }
                r = x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case '%':
                r = x.remainder(y);
                break;
            default:
                throw new IllegalArgumentException("operator " + op);
        }
        if (integral) {
            return a instanceof Integer && b instanceof Integer ? (Object) r.intValue() : (Object) r.longValue();
        }
        return r;
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Object cast(Object v, String type) {
        String t = type.toLowerCase(Locale.ROOT);
        if (v == null) {
            return null;
        }
        switch (t) {
            case "long":
            case "bigint":
                return num(v) == null ? null : num(v).longValue();
            case "int":
            case "integer":
                return num(v) == null ? null : num(v).intValue();
            case "decimal":
            case "bigdecimal":
            case "double":
            case "number":
                return num(v);
            case "string":
            case "varchar":
                return plain(v).toString();
            case "boolean":
                return truth(v);
            case "date":
            case "timestamp":
                return DynamicObject.toDate(v);
            default:
                return v;
        }
    }

    // ---------------------------------------------------------------- nodes

    static final class Literal extends Expr {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Context ctx) {
            return value;
        }
    }

    static final class Name extends Expr {
        final String name;

        Name(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Context ctx) {
            return ctx.get(name);
        }

        @Override
        public void names(List<String> out) {
            out.add(name);
        }
    }

    static final class Param extends Expr {
        final int index;

        Param(int index) {
            this.index = index;
        }

        @Override
        public Object eval(Context ctx) {
            return ctx.param(index);
        }
    }

    static final class Unary extends Expr {
        final String op;
        final Expr e;

        Unary(String op, Expr e) {
            this.op = op;
            this.e = e;
        }

        @Override
        public Object eval(Context ctx) {
            Object v = e.eval(ctx);
            if ("not".equals(op)) {
                return !truth(v);
            }
            return arith('-', 0L, v);
        }

        @Override
        public void names(List<String> out) {
            e.names(out);
        }
    }

    static final class Binary extends Expr {
        final String op;
        final Expr l;
        final Expr r;

        Binary(String op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        @Override
        public Object eval(Context ctx) {
            switch (op) {
                case "and":
                    return truth(l.eval(ctx)) && truth(r.eval(ctx));
                case "or":
                    return truth(l.eval(ctx)) || truth(r.eval(ctx));
                default:
                    break;
            }
            Object a = l.eval(ctx);
            Object b = r.eval(ctx);
            switch (op) {
                case "=":
                case "==":
                    return same(a, b);
                case "!=":
                case "<>":
                    return !same(a, b);
                case "<":
                    return a != null && b != null && compare(a, b) < 0;
                case "<=":
                    return a != null && b != null && compare(a, b) <= 0;
                case ">":
                    return a != null && b != null && compare(a, b) > 0;
                case ">=":
                    return a != null && b != null && compare(a, b) >= 0;
                case "like":
                    return like(a, b);
                case "not like":
                    return a != null && !like(a, b);
                default:
                    return arith(op.charAt(0), a, b);
            }
        }

        @Override
        public void names(List<String> out) {
            l.names(out);
            r.names(out);
        }
    }

    static final class InList extends Expr {
        final Expr e;
        final List<Expr> list;
        final boolean not;

        InList(Expr e, List<Expr> list, boolean not) {
            this.e = e;
            this.list = list;
            this.not = not;
        }

        @Override
        public Object eval(Context ctx) {
            Object v = e.eval(ctx);
            boolean found = false;
            for (Expr x : list) {
                if (v instanceof Object[] ? sameTuple((Object[]) v, x.eval(ctx)) : in(v, x.eval(ctx))) {
                    found = true;
                    break;
                }
            }
            return not != found;
        }

        @Override
        public void names(List<String> out) {
            e.names(out);
            for (Expr x : list) {
                x.names(out);
            }
        }
    }

    /** A tuple (a, b, ...): its values, equal to a tuple of equal values ((a, b) IN ((1, 2), (3, 4))). */
    static final class Tuple extends Expr {
        final List<Expr> items;

        Tuple(List<Expr> items) {
            this.items = items;
        }

        @Override
        public Object eval(Context ctx) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).eval(ctx);
            }
            return values;
        }

        @Override
        public void names(List<String> out) {
            items.forEach(x -> x.names(out));
        }
    }

    static final class IsNull extends Expr {
        final Expr e;
        final boolean not;

        IsNull(Expr e, boolean not) {
            this.e = e;
            this.not = not;
        }

        @Override
        public Object eval(Context ctx) {
            return not != (e.eval(ctx) == null);
        }

        @Override
        public void names(List<String> out) {
            e.names(out);
        }
    }

    static final class Case extends Expr {
        final List<Expr[]> whens;
        final Expr otherwise;

        Case(List<Expr[]> whens, Expr otherwise) {
            this.whens = whens;
            this.otherwise = otherwise;
        }

        @Override
        public Object eval(Context ctx) {
            for (Expr[] w : whens) {
                if (truth(w[0].eval(ctx))) {
                    return w[1].eval(ctx);
                }
            }
            return otherwise == null ? null : otherwise.eval(ctx);
        }

        @Override
        public void names(List<String> out) {
            for (Expr[] w : whens) {
                w[0].names(out);
                w[1].names(out);
            }
            if (otherwise != null) {
                otherwise.names(out);
            }
        }
    }

    static final class Cast extends Expr {
        final Expr e;
        final String type;

        Cast(Expr e, String type) {
            this.e = e;
            this.type = type;
        }

        @Override
        public Object eval(Context ctx) {
            return cast(e.eval(ctx), type);
        }

        @Override
        public void names(List<String> out) {
            e.names(out);
        }
    }

    static final class Call extends Expr {
        final String fn;
        final List<Expr> args;

        Call(String fn, List<Expr> args) {
            this.fn = fn.toLowerCase(Locale.ROOT);
            this.args = args;
        }

        private Object arg(Context ctx, int i) {
            return i < args.size() ? args.get(i).eval(ctx) : null;
        }

        @Override
        public Object eval(Context ctx) {
            switch (fn) {
                case "prerowvalue":
                    if (args.isEmpty()) {
                        return ctx.preRow(null);
                    }
                    return ctx.preRow(args.get(0) instanceof Name ? ((Name) args.get(0)).name : String.valueOf(arg(ctx, 0)));
                case "abs": {
                    Object v = arg(ctx, 0);
                    if (v instanceof Long || v instanceof Integer) {
                        return v instanceof Long ? (Object) Math.abs((Long) v) : (Object) Math.abs((Integer) v);
                    }
                    BigDecimal n = num(v);
                    return n == null ? null : n.abs();
                }
                case "round": {
                    BigDecimal n = num(arg(ctx, 0));
                    int scale = args.size() > 1 ? num(arg(ctx, 1)).intValue() : 0;
                    return n == null ? null : n.setScale(scale, RoundingMode.HALF_UP);
                }
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < args.size(); i++) {
                        Object v = plain(arg(ctx, i));
                        sb.append(v == null ? "" : v.toString());
                    }
                    return sb.toString();
                }
                case "left":
                case "right": {
                    Object v = plain(arg(ctx, 0));
                    if (v == null) {
                        return null;
                    }
                    String s = v.toString();
                    int n = Math.min(s.length(), Math.max(0, num(arg(ctx, 1)).intValue()));
                    return "left".equals(fn) ? s.substring(0, n) : s.substring(s.length() - n);
                }
                case "substr":
                case "substring": {
                    Object v = plain(arg(ctx, 0));
                    if (v == null) {
                        return null;
                    }
                    String s = v.toString();
                    int start = Math.max(1, num(arg(ctx, 1)).intValue()) - 1;
                    int len = args.size() > 2 ? num(arg(ctx, 2)).intValue() : s.length();
                    start = Math.min(start, s.length());
                    return s.substring(start, Math.min(s.length(), start + len));
                }
                case "len":
                case "length": {
                    Object v = plain(arg(ctx, 0));
                    return v == null ? null : v.toString().length();
                }
                case "trim": {
                    Object v = plain(arg(ctx, 0));
                    return v == null ? null : v.toString().trim();
                }
                case "upper":
                case "lower": {
                    Object v = plain(arg(ctx, 0));
                    if (v == null) {
                        return null;
                    }
                    return "upper".equals(fn) ? v.toString().toUpperCase(Locale.ROOT) : v.toString().toLowerCase(Locale.ROOT);
                }
                case "iif":
                case "if":
                    return truth(arg(ctx, 0)) ? arg(ctx, 1) : arg(ctx, 2);
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    for (int i = 0; i < args.size(); i++) {
                        Object v = arg(ctx, i);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                case "tostring":
                case "to_char": {
                    Object v = plain(arg(ctx, 0));
                    if (v instanceof Date && args.size() > 1) {
                        String f = String.valueOf(arg(ctx, 1)).replace("mm", "MM").replace("hh24", "HH").replace("MI", "mm");
                        return new java.text.SimpleDateFormat(f).format((Date) v);
                    }
                    return v == null ? null : v.toString();
                }
                case "to_date": {
                    Object v = arg(ctx, 0);
                    if (v instanceof Date || v == null) {
                        return v;
                    }
                    String f = args.size() > 1 ? String.valueOf(arg(ctx, 1)).replace("mm", "MM") : "yyyy-MM-dd";
                    try {
                        return new java.text.SimpleDateFormat(f).parse(v.toString());
                    } catch (java.text.ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                case "datedif": {
                    Date a = DynamicObject.toDate(arg(ctx, 0));
                    Date b = DynamicObject.toDate(arg(ctx, 1));
                    if (a == null || b == null) {
                        return null;
                    }
                    return (b.getTime() - a.getTime()) / 86_400_000L;
                }
                case "year":
                case "month":
                case "day": {
                    Date d = DynamicObject.toDate(arg(ctx, 0));
                    if (d == null) {
                        return null;
                    }
                    java.util.Calendar c = java.util.Calendar.getInstance();
                    c.setTime(d);
                    int f = "year".equals(fn) ? java.util.Calendar.YEAR : "month".equals(fn) ? java.util.Calendar.MONTH : java.util.Calendar.DAY_OF_MONTH;
                    return c.get(f) + ("month".equals(fn) ? 1 : 0);
                }
                case "max":
                case "greatest":
                case "min":
                case "least": {
                    Object best = null;
                    boolean max = "max".equals(fn) || "greatest".equals(fn);
                    for (int i = 0; i < args.size(); i++) {
                        Object v = arg(ctx, i);
                        if (v != null && (best == null || (compare(v, best) > 0) == max)) {
                            best = v;
                        }
                    }
                    return best;
                }
                default:
                    throw new IllegalArgumentException("unknown function in expression: " + fn);
            }
        }

        @Override
        public void names(List<String> out) {
            for (Expr a : args) {
                a.names(out);
            }
        }
    }

    // ---------------------------------------------------------------- parser

    static final class Parser {
        final String src;
        int pos;
        int params;

        Parser(String src) {
            this.src = src;
        }

        void skipWs() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        boolean peekWord(String w) {
            skipWs();
            int end = pos + w.length();
            if (end > src.length() || !src.regionMatches(true, pos, w, 0, w.length())) {
                return false;
            }
            return end == src.length() || !isIdentPart(src.charAt(end));
        }

        boolean word(String w) {
            if (peekWord(w)) {
                pos += w.length();
                return true;
            }
            return false;
        }

        boolean sym(String s) {
            skipWs();
            if (src.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!sym(s)) {
                throw new IllegalArgumentException("expected '" + s + "' at " + pos + " in: " + src);
            }
        }

        static boolean isIdentStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$' || c == '@' || c > 127;
        }

        static boolean isIdentPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c > 127;
        }

        Expr parseOr() {
            Expr e = parseAnd();
            while (word("or") || sym("||")) {
                e = new Binary("or", e, parseAnd());
            }
            return e;
        }

        Expr parseAnd() {
            Expr e = parseNot();
            while (word("and") || sym("&&")) {
                e = new Binary("and", e, parseNot());
            }
            return e;
        }

        Expr parseNot() {
            if (word("not")) {
                return new Unary("not", parseNot());
            }
            skipWs();
            if (pos < src.length() && src.charAt(pos) == '!' && !src.startsWith("!=", pos)) {
                pos++;
                return new Unary("not", parseNot());
            }
            return parseCmp();
        }

        Expr parseCmp() {
            Expr e = parseAdd();
            while (true) {
                skipWs();
                if (word("is")) {
                    boolean not = word("not");
                    if (!word("null")) {
                        throw new IllegalArgumentException("expected null at " + pos + " in: " + src);
                    }
                    e = new IsNull(e, not);
                    continue;
                }
                int save = pos;
                boolean not = word("not");
                if (word("in")) {
                    List<Expr> list = new ArrayList<>();
                    if (!sym("(")) {
                        list.add(parsePrimary());
                    } else if (!sym(")")) {
                        do {
                            list.add(parseOr());
                        } while (sym(","));
                        expect(")");
                    }
                    e = new InList(e, list, not);
                    continue;
                }
                if (word("like")) {
                    e = new Binary(not ? "not like" : "like", e, parseAdd());
                    continue;
                }
                pos = save;
                String op = null;
                for (String o : new String[] {"==", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
                    if (sym(o)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    return e;
                }
                e = new Binary(op, e, parseAdd());
            }
        }

        Expr parseAdd() {
            Expr e = parseMul();
            while (true) {
                skipWs();
                if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                    char op = src.charAt(pos++);
                    e = new Binary(String.valueOf(op), e, parseMul());
                } else {
                    return e;
                }
            }
        }

        Expr parseMul() {
            Expr e = parseUnary();
            while (true) {
                skipWs();
                if (pos < src.length() && (src.charAt(pos) == '*' || src.charAt(pos) == '/' || src.charAt(pos) == '%')) {
                    char op = src.charAt(pos++);
                    e = new Binary(String.valueOf(op), e, parseUnary());
                } else {
                    return e;
                }
            }
        }

        Expr parseUnary() {
            skipWs();
            if (sym("-")) {
                return new Unary("-", parseUnary());
            }
            if (sym("+")) {
                return parseUnary();
            }
            return parsePrimary();
        }

        Expr parsePrimary() {
            skipWs();
            if (pos >= src.length()) {
                throw new IllegalArgumentException("unexpected end of expression: " + src);
            }
            char c = src.charAt(pos);
            if (c == '(') {
                pos++;
                Expr e = parseOr();
                if (sym(",")) { // a tuple: (a, b, ...)
                    List<Expr> items = new ArrayList<>(List.of(e));
                    do {
                        items.add(parseOr());
                    } while (sym(","));
                    e = new Tuple(items);
                }
                expect(")");
                return e;
            }
            if (c == '?') {
                pos++;
                return new Param(params++);
            }
            if (c == '\'' || c == '"') {
                pos++;
                StringBuilder sb = new StringBuilder();
                while (pos < src.length()) {
                    char d = src.charAt(pos++);
                    if (d == c) {
                        if (pos < src.length() && src.charAt(pos) == c) {
                            sb.append(c);
                            pos++;
                            continue;
                        }
                        return new Literal(sb.toString());
                    }
                    sb.append(d);
                }
                throw new IllegalArgumentException("unclosed quote in: " + src);
            }
            if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
                int start = pos;
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                    pos++;
                }
                String n = src.substring(start, pos);
                if (pos < src.length() && (src.charAt(pos) == 'L' || src.charAt(pos) == 'l')) {
                    pos++;
                    return new Literal(Long.parseLong(n));
                }
                if (n.contains(".")) {
                    return new Literal(new BigDecimal(n));
                }
                long v = Long.parseLong(n);
                return new Literal(v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v);
            }
            if (isIdentStart(c)) {
                if (word("null")) {
                    return new Literal(null);
                }
                if (word("true")) {
                    return new Literal(Boolean.TRUE);
                }
                if (word("false")) {
                    return new Literal(Boolean.FALSE);
                }
                if (word("case")) {
                    List<Expr[]> whens = new ArrayList<>();
                    Expr subject = peekWord("when") ? null : parseOr();
                    while (word("when")) {
                        Expr cond = parseOr();
                        if (subject != null) {
                            cond = new Binary("=", subject, cond);
                        }
                        if (!word("then")) {
                            throw new IllegalArgumentException("expected then at " + pos + " in: " + src);
                        }
                        whens.add(new Expr[] {cond, parseOr()});
                    }
                    Expr otherwise = word("else") ? parseOr() : null;
                    if (!word("end")) {
                        throw new IllegalArgumentException("expected end at " + pos + " in: " + src);
                    }
                    return new Case(whens, otherwise);
                }
                int start = pos;
                while (pos < src.length() && isIdentPart(src.charAt(pos))) {
                    pos++;
                }
                String name = src.substring(start, pos);
                skipWs();
                if (pos < src.length() && src.charAt(pos) == '(') {
                    pos++;
                    if ("cast".equalsIgnoreCase(name)) {
                        Expr e = parseOr();
                        if (!word("as")) {
                            throw new IllegalArgumentException("expected as at " + pos + " in: " + src);
                        }
                        skipWs();
                        int t = pos;
                        while (pos < src.length() && isIdentPart(src.charAt(pos))) {
                            pos++;
                        }
                        String type = src.substring(t, pos);
                        if (sym("(")) {
                            while (pos < src.length() && src.charAt(pos) != ')') {
                                pos++;
                            }
                            expect(")");
                        }
                        expect(")");
                        return new Cast(e, type);
                    }
                    List<Expr> args = new ArrayList<>();
                    if (!sym(")")) {
                        do {
                            args.add(parseOr());
                        } while (sym(","));
                        expect(")");
                    }
                    return new Call(name, args);
                }
                return new Name(name);
            }
            throw new IllegalArgumentException("unexpected '" + c + "' at " + pos + " in: " + src);
        }
    }
}
