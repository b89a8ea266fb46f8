// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values in their order; paths are split at the root's separator. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** The comment lines above each key, by full path, kept in the root; null is a blank line. */
    protected final Map<String, List<String>> comments;
    protected char separator = '.';
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
        this.comments = new HashMap<>();
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.full(key);
        this.comments = root.comments;
    }

    protected final String full(String path) {
        return fullPath.isEmpty() ? path : fullPath + root.separator + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection s) {
                s.getKeys(true).forEach(k -> keys.add(key + root.separator + k));
            }
        });
        return keys;
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" and so gives null, whereas Bukkit returns the section
        // itself.
        int i = path.indexOf(root.separator);
        if (i < 0) {
            return map.get(path);
        }
        return map.get(path.substring(0, i)) instanceof MemorySection s ? s.get(path.substring(i + 1)) : null;
    }

    /** Null removes the value; sections on the way are created. */
    @Override
    public void set(String path, Object value) {
        int i = path.indexOf(root.separator);
        if (i < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String key = path.substring(0, i);
        if (!(map.get(key) instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            map.put(key, new MemorySection(this, key));
        }
        ((MemorySection) map.get(key)).set(path.substring(i + 1), value);
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object o = get(path);
        return o == null ? def : o.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(o -> o != null && !(o instanceof Map || o instanceof List))
                    .forEach(o -> out.add(o.toString()));
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (String s : getStringList(path)) {
            try {
                // A string such as "1.5" becomes 1 here, while Bukkit's Integer.valueOf rejects it
                // and leaves it out.
                out.add((int) Double.parseDouble(s));
            } catch (NumberFormatException ignored) {
                // not a number: left out, as Bukkit does
            }
        }
        return out;
    }

    @Override
    public List<String> getComments(String path) {
        List<String> c = comments.get(full(path));
        return c == null ? List.of() : Collections.unmodifiableList(c);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        // Comments are stored even for a path with no value and outlive set(path, null); Bukkit
        // ignores comments for a missing path and drops them with the value.
        comments.put(full(path), lines == null ? new ArrayList<>() : new ArrayList<>(lines));
    }
}
