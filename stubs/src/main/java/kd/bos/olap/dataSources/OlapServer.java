// Stand-in: the in-memory OLAP server behind the kd.bos.olap stand-ins (cubes of dimensions, members, tags and cells).
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.olap.common.CommandTypes;

public class OlapServer {
    private static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();

    static Cube cube(String name) {
        Cube c = CUBES.get(name);
        if (c == null) {
            throw new OlapServerRuntimeException("cube not found: " + name);
        }
        return c;
    }

    static synchronized void executeMetadata(MetadataCommandInfo cmd) {
        String owner = cmd.getOwnerUniqueName();
        switch (cmd.getMetadataType()) {
            case Cube:
                if (cmd.getAction() == CommandTypes.drop) {
                    if (CUBES.remove(cmd.getName()) == null) {
                        throw new OlapServerRuntimeException("cube not found: " + cmd.getName());
                    }
                } else {
                    CUBES.putIfAbsent(cmd.getName(), new Cube());
                }
                break;
            case Partition:
                cube(owner).partitions.addAll(cmd.getPartitions());
                break;
            case Dimension:
                cube(owner).addDimension(cmd.getName(), cmd.getDefaultMemberName());
                break;
            case Measure:
                cube(owner).measures.add(cmd.getName());
                break;
            case Member:
            case SimpleMember: {
                int dot = owner.lastIndexOf('.');
                Dimension dim = cube(owner.substring(0, dot)).dimension(owner.substring(dot + 1));
                for (MetadataItem item : cmd.getItems()) {
                    dim.members.add(item.getName());
                    if (item instanceof MemberMetadataItem && ((MemberMetadataItem) item).getExpression() != null) {
                        dim.aggregates.put(item.getName(), ((MemberMetadataItem) item).getExpression().getTags());
                    }
                }
                break;
            }
            case Tag: {
                Dimension dim = cube(owner).dimension(cmd.getName());
                for (MetadataItem item : cmd.getItems()) {
                    if (item instanceof TagMetadataItem) {
                        dim.tags.computeIfAbsent(item.getName(), k -> new LinkedHashSet<>()).addAll(((TagMetadataItem) item).getMembers());
                    }
                }
                break;
            }
            default:
                throw new OlapServerRuntimeException("unsupported metadata type " + cmd.getMetadataType());
        }
    }

    static class Dimension {
        final String name;
        final String defaultMember;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, Set<String>> tags = new HashMap<>();
        final Map<String, String> aggregates = new HashMap<>();

        Dimension(String name, String defaultMember) {
            this.name = name;
            this.defaultMember = defaultMember == null ? "NULL_" : defaultMember;
            members.add(this.defaultMember);
        }

        boolean matches(String value, List<String> filter) {
            for (String f : filter) {
                String tag = aggregates.get(f);
                if (tag != null) {
                    Set<String> tagged = tags.get(tag);
                    if (tagged == null || tagged.contains(value)) {
                        return true;
                    }
                } else if (f.equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    static class Cube {
        final Map<String, Dimension> dims = new LinkedHashMap<>();
        final Set<String> measures = new LinkedHashSet<>();
        final Set<String> partitions = new LinkedHashSet<>();
        final Map<List<String>, Map<String, Object>> cells = new HashMap<>();

        void addDimension(String name, String defaultMember) {
            if (!dims.containsKey(name)) {
                dims.put(name, new Dimension(name, defaultMember));
                Map<List<String>, Map<String, Object>> old = new HashMap<>(cells);
                cells.clear();
                String def = dims.get(name).defaultMember;
                old.forEach((k, v) -> {
                    List<String> nk = new ArrayList<>(k);
                    nk.add(def);
                    cells.put(nk, v);
                });
            }
        }

        Dimension dimension(String name) {
            Dimension d = dims.get(name);
            if (d == null) {
                throw new OlapServerRuntimeException("dimension not found: " + name);
            }
            return d;
        }

        synchronized void write(SaveCommandInfo info, Object[] row) {
            Map<String, String> values = new HashMap<>();
            String[] measuresOfRow = info.getMeasures();
            String[] dimNames = info.getDimensions();
            for (int i = 0; i < dimNames.length; i++) {
                Object v = row[measuresOfRow.length + i];
                values.put(dimNames[i], v == null ? null : String.valueOf(v));
            }
            for (FixedDimension f : info.getFixedDimensions()) {
                values.put(f.getName(), f.getMember());
            }
            List<String> key = new ArrayList<>(dims.size());
            for (Dimension d : dims.values()) {
                String v = values.get(d.name);
                key.add(v == null ? d.defaultMember : v);
            }
            Map<String, Object> cell = cells.computeIfAbsent(key, k -> new HashMap<>());
            for (int i = 0; i < measuresOfRow.length; i++) {
                cell.put(measuresOfRow[i], row[i]);
            }
        }

        synchronized OlapDataReader select(SelectCommandInfo info) {
            List<String> dimNames = new ArrayList<>(dims.keySet());
            Map<List<String>, BigDecimal[]> groups = new LinkedHashMap<>();
            int nm = info.getMeasures().size();
            for (Map.Entry<List<String>, Map<String, Object>> e : cells.entrySet()) {
                List<String> key = e.getKey();
                boolean ok = true;
                for (Map.Entry<String, List<String>> f : info.getFilters().entrySet()) {
                    int idx = dimNames.indexOf(f.getKey());
                    if (idx < 0 || !dims.get(f.getKey()).matches(key.get(idx), f.getValue())) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                List<String> gk = new ArrayList<>();
                for (String d : info.getDims()) {
                    int idx = dimNames.indexOf(d);
                    gk.add(idx < 0 ? null : key.get(idx));
                }
                BigDecimal[] sums = groups.computeIfAbsent(gk, k -> {
                    BigDecimal[] z = new BigDecimal[nm];
                    java.util.Arrays.fill(z, BigDecimal.ZERO);
                    return z;
                });
                for (int i = 0; i < nm; i++) {
                    Object v = e.getValue().get(info.getMeasures().get(i));
                    if (v != null) {
                        sums[i] = sums[i].add(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
                    }
                }
            }
            List<Object[]> rows = new ArrayList<>();
            for (Map.Entry<List<String>, BigDecimal[]> g : groups.entrySet()) {
                Object[] row = new Object[nm + g.getKey().size()];
                System.arraycopy(g.getValue(), 0, row, 0, nm);
                for (int i = 0; i < g.getKey().size(); i++) {
                    row[nm + i] = g.getKey().get(i);
                }
                rows.add(row);
            }
            return new OlapDataReader(rows, nm + info.getDims().size());
        }

        synchronized Map<String, String> function(FunctionCommandInfo f) {
            Map<String, String> result = new HashMap<>();
            if ("getMetadataNames".equals(f.getFunctionName())) {
                List<String> names = new ArrayList<>(dims.keySet());
                names.addAll(measures);
                result.put("children", String.join("\n", names));
            } else if ("getNotExistMembers".equals(f.getFunctionName())) {
                Dimension d = dimension(f.getParameters().get("dimension"));
                List<String> asked = JSON.parseArray(f.getParameters().get("members"), String.class);
                List<String> missing = new ArrayList<>();
                for (String m : asked) {
                    if (!d.members.contains(m)) {
                        missing.add(m);
                    }
                }
                result.put("result", JSON.toJSONString(missing));
            } else {
                throw new OlapServerRuntimeException("unknown function " + f.getFunctionName());
            }
            return result;
        }
    }
}
