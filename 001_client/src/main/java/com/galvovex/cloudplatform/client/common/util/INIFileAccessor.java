package com.galvovex.cloudplatform.client.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes INI files: "[section]" headers, "key=value" lines and comment lines starting
 * with ';' or '#'. Section and key names are matched without regard to case, as Windows does;
 * order and comments are kept when the file is written back. Files are read and written in GBK
 * (the Windows ANSI code page of the programs these files belong to) unless UTF-8 is asked for.
 */
public class INIFileAccessor {
    private static final Charset ANSI_CHARSET = Charset.forName("GBK");

    /** Sections by lower-case name, in file order; "" holds the lines before the first header. */
    private final Map<String, Section> sections = new LinkedHashMap<>();
    private final Charset charset;

    public INIFileAccessor() {
        this.charset = ANSI_CHARSET;
    }

    /**
     * Loads the file; a missing or unreadable file gives an empty accessor.
     *
     * @param utf8 true if the file is in UTF-8, false for GBK
     */
    public INIFileAccessor(File file, boolean utf8) {
        this.charset = utf8 ? StandardCharsets.UTF_8 : ANSI_CHARSET;
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) {
                load(new InputStreamReader(input, charset));
            } catch (IOException e) {
                Util.getLogger("INIFileAccessor").warning("Failed to read " + file + ": " + e);
            }
        }
    }

    /**
     * Loads the INI content at the URL (GBK); a null or unreadable URL gives an empty accessor.
     */
    public INIFileAccessor(URL url) {
        this.charset = ANSI_CHARSET;
        if (url != null) {
            try (InputStream input = url.openStream()) {
                load(new InputStreamReader(input, charset));
            } catch (IOException e) {
                Util.getLogger("INIFileAccessor").warning("Failed to read " + url + ": " + e);
            }
        }
    }

    /**
     * Reads INI lines and adds them to the content; a key read again replaces the earlier value.
     */
    public void load(Reader reader) throws IOException {
        // An existing BufferedReader is used as is.
        BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        Section current = getOrCreateSection("");
        List<String> pendingComments = new ArrayList<>();
        String line;
        boolean firstLine = true;
        while ((line = in.readLine()) != null) {
            // A byte order mark is stripped only at the start of the first line. Left in place, it
            // would become part of the first section or key name, and lookups would miss it.
            if (firstLine && !line.isEmpty() && line.charAt(0) == '\uFEFF') {
                line = line.substring(1);
            }
            firstLine = false;

            String trimmed = line.trim();
            // Blank lines are kept with the comments so the layout survives a save.
            if (trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("#")) {
                pendingComments.add(line);
            } else if (trimmed.startsWith("[") && trimmed.indexOf(']') > 0) {
                // Comments just before a header go to the end of the previous section, so save
                // writes them back above that header.
                current.trailingComments.addAll(pendingComments);
                pendingComments.clear();
                current = getOrCreateSection(trimmed.substring(1, trimmed.indexOf(']')).trim());
            } else {
                // Split at the first '=': "a=b=c" gives key "a" and value "b=c". A line without
                // '=' becomes a key with value "" and is saved as "key=". A ';' after the value
                // stays part of it.
                int eq = trimmed.indexOf('=');
                String key = eq < 0 ? trimmed : trimmed.substring(0, eq).trim();
                String value = eq < 0 ? "" : trimmed.substring(eq + 1).trim();
                // A repeated key keeps its first position and spelling, takes the later value, and
                // gathers the comments of both lines.
                current.put(key, value, pendingComments);
                pendingComments.clear();
            }
        }
        // Comments after the last key stay with the last section.
        current.trailingComments.addAll(pendingComments);
    }

    /**
     * Writes the whole content in INI form; the writer is flushed, not closed.
     */
    public void save(Writer writer) throws IOException {
        // Lines end with the platform separator, "\r\n" on Windows, whatever the file had.
        String nl = System.lineSeparator();
        for (Section section : sections.values()) {
            boolean global = section.name.isEmpty();
            // The global section is written only when it holds something, and never with a header.
            if (global && section.entries.isEmpty() && section.trailingComments.isEmpty()) {
                continue;
            }
            if (!global) {
                writer.write("[" + section.name + "]" + nl);
            }
            for (Entry entry : section.entries.values()) {
                for (String comment : entry.comments) {
                    writer.write(comment + nl);
                }
                writer.write(entry.key + "=" + entry.value + nl);
            }
            for (String comment : section.trailingComments) {
                writer.write(comment + nl);
            }
        }
        writer.flush();
    }

    /**
     * Writes the content to the file, in this accessor's encoding (GBK unless UTF-8 was asked for).
     */
    public void save(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset)) {
            save(writer);
        }
    }

    /** The value, or null when the section or key is missing. */
    public String get(String section, String key) {
        Section sec = getSection(section);
        return sec == null ? null : sec.get(key);
    }

    public String get(String section, String key, String defaultValue) {
        String value = get(section, key);
        return value == null ? defaultValue : value;
    }

    /** The value as an int, or defaultValue when it is missing or not a whole number. */
    public int getInt(String section, String key, int defaultValue) {
        String value = get(section, key);
        if (value != null) {
            try {
                // Values from add are not trimmed, hence the trim here. "1.5" and numbers outside
                // the int range give the default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    /** The value as a number, or defaultValue when it is missing or not a number. */
    public double getFloat(String section, String key, double defaultValue) {
        String value = get(section, key);
        if (value != null) {
            try {
                // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity".
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    /**
     * Sets the value of the key, adding the section and key when missing.
     */
    public void add(String section, String key, String value) {
        // null is stored as "". A key that already exists keeps its position and comments.
        getOrCreateSection(section).put(key, value == null ? "" : value, null);
    }

    public void add(String section, String key, int value) {
        add(section, key, String.valueOf(value));
    }

    public void add(String section, String key, double value) {
        // String.valueOf writes 3.0 as "3.0" and 1e7 as "1.0E7"; getInt on such a value gives its
        // default.
        add(section, key, String.valueOf(value));
    }

    /**
     * Removes the key (and its comments); nothing happens when it is missing.
     */
    public void remove(String section, String key) {
        Section sec = getSection(section);
        if (sec != null) {
            // The section stays even when it becomes empty, and is still written with its header.
            sec.entries.remove(normalize(key));
        }
    }

    /** The section, or null when the content has no section of that name. */
    public Section getSection(String name) {
        return sections.get(normalize(name));
    }

    private Section getOrCreateSection(String name) {
        // Looked up by normalized name; the spelling of the first caller is the one written out.
        return sections.computeIfAbsent(normalize(name), k -> new Section(name.trim()));
    }

    private static String normalize(String name) {
        // A null name means the global section "".
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * One "[name]" section of the file.
     */
    public static class Section {
        private final String name;
        private final Map<String, Entry> entries = new LinkedHashMap<>();
        private final List<String> trailingComments = new ArrayList<>();

        Section(String name) {
            this.name = name;
        }

        String get(String key) {
            Entry entry = entries.get(normalize(key));
            return entry == null ? null : entry.value;
        }

        void put(String key, String value, List<String> comments) {
            // The first spelling of the key is kept for writing; later spellings only change the
            // value.
            Entry entry = entries.computeIfAbsent(normalize(key), k -> new Entry(key.trim()));
            entry.value = value;
            if (comments != null) {
                entry.comments.addAll(comments);
            }
        }

        /**
         * The keys (as written) and values, in file order; a snapshot, changing it does not
         * change the section.
         */
        public Set<Map.Entry<String, String>> entrySet() {
            Set<Map.Entry<String, String>> set = new LinkedHashSet<>();
            for (Entry entry : entries.values()) {
                set.add(new AbstractMap.SimpleImmutableEntry<>(entry.key, entry.value));
            }
            return set;
        }
    }

    private static class Entry {
        private final String key;
        private String value;
        private final List<String> comments = new ArrayList<>();

        Entry(String key) {
            this.key = key;
        }
    }
}
