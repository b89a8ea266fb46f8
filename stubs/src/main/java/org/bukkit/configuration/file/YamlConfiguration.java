// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through snakeyaml; the comment lines above each key survive a load and a save. */
public class YamlConfiguration extends MemorySection {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfigurationOptions options() {
        return options;
    }

    void separator(char value) {
        separator = value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty one
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return y;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e);
        }
        return y;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.toString());
        }
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions lo = new LoaderOptions();
        // Comments are read whatever options() says, whereas Bukkit reads them only when
        // options().parseComments() is on.
        lo.setProcessComments(true);
        Node node;
        try {
            node = new Yaml(lo).compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        // The old values are cleared before the top-level check below, so a document whose top is
        // not a map leaves this empty; Bukkit throws before clearing and keeps them.
        map.clear();
        comments.clear();
        if (node == null) {
            return;
        }
        if (!(node instanceof MappingNode top)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        read(this, top, new Values(lo));
    }

    /** Turns a value node into Java values, as snakeyaml's safe constructor does. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions lo) {
            super(lo);
        }

        Object of(Node node) {
            return constructObject(node);
        }
    }

    private void read(MemorySection into, MappingNode node, Values values) {
        for (NodeTuple t : node.getValue()) {
            String key = String.valueOf(values.of(t.getKeyNode()));
            if (t.getValueNode() instanceof MappingNode m) {
                into.set(key, new Nested(into, key));
                read((MemorySection) into.get(key), m, values);
            } else {
                into.set(key, values.of(t.getValueNode()));
            }
            // Only block comments are kept, all on their own key: end-of-line comments, which
            // Bukkit keeps, are lost, and lines above the first key never become a header.
            List<String> lines = new ArrayList<>();
            if (t.getKeyNode().getBlockComments() != null) {
                for (CommentLine c : t.getKeyNode().getBlockComments()) {
                    String v = c.getValue();
                    lines.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
                }
            }
            if (!lines.isEmpty()) {
                into.setComments(key, lines);
            }
        }
    }

    /** A section below the root. */
    private static final class Nested extends MemorySection {
        Nested(MemorySection parent, String key) {
            super(parent, key);
        }
    }

    public String saveToString() {
        DumperOptions d = new DumperOptions();
        d.setProcessComments(true);
        // The indent is fixed at 2, whereas Bukkit takes it from options().
        d.setIndent(2);
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setSplitLines(false);
        Representer r = new Representer(d);
        if (map.isEmpty()) {
            return "";
        }
        StringWriter out = new StringWriter();
        new Yaml(r, d).serialize(node(this, r), out);
        return out.toString();
    }

    private MappingNode node(MemorySection section, Representer r) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Node k = r.represent(key);
            List<CommentLine> lines = new ArrayList<>();
            for (String c : section.getComments(key)) {
                lines.add(c == null
                        ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, c.isEmpty() ? "" : " " + c, CommentType.BLOCK));
            }
            k.setBlockComments(lines);
            Object v = section.get(key);
            tuples.add(new NodeTuple(k, v instanceof MemorySection s ? node(s, r) : r.represent(v)));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
