package com.galvovex.cloudplatform.client.common.util;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Creates file and folder choosers that remember, per key, the last folder and the last chosen
 * extension filter. The values are kept in the logged-in user's preferences
 * (PreferenceManager.fileChooserNode()); before login they are kept for the session only.
 */
public class FileChooserManager {

    public static final ExtensionFilter ALL_EF = new ExtensionFilter("所有文件 (*.*)", "*.*");

    public static final ExtensionFilter PICTURE_EF = new ExtensionFilter("图片文件",
            "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif", "*.tif", "*.tiff", "*.eps", "*.psd", "*.ai");

    /** Typesetting output and source files. */
    public static final ExtensionFilter TYPOGRAPHY_EF = new ExtensionFilter("排版文件",
            "*.pdf", "*.ps", "*.ps2", "*.s2", "*.prn", "*.eps", "*.fbd", "*.indd", "*.idml", "*.qxd", "*.qxp");

    public static final ExtensionFilter OFFICE_EF = new ExtensionFilter("Office文件",
            "*.doc", "*.docx", "*.wps", "*.xls", "*.xlsx", "*.et", "*.ppt", "*.pptx", "*.dps");

    public static final ExtensionFilter TEXT_EF = new ExtensionFilter("文本文件", "*.txt", "*.rtf", "*.csv", "*.xml");

    /**
     * Files that can be uploaded as proof files: typesetting output (PDF, PostScript and other typesetting
     * output), pictures, and zip archives (unpacked on the server).
     */
    public static final ExtensionFilter PROOF_EF = new ExtensionFilter("校样文件",
            "*.pdf", "*.ps", "*.ps2", "*.s2", "*.prn", "*.eps", "*.tif", "*.tiff", "*.jpg", "*.jpeg", "*.png",
            "*.bmp", "*.gif", "*.zip");

    /** Pictures JavaFX can show itself. */
    public static final ExtensionFilter FX_PIC_EF = new ExtensionFilter("图片文件 (JPG, PNG, BMP, GIF)",
            "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif");

    /** Printing plate files (PDF) compared with a proof file. */
    public static final ExtensionFilter PRINTER_SHOP_PLATE_EF = new ExtensionFilter("大版文件 (*.pdf)", "*.pdf");

    /** Anti-dot-gain (calibration) curves, XML files with a TransferCurveSet. */
    public static final ExtensionFilter ANTIDOTGAIN_CURVE_EF = new ExtensionFilter("校正曲线文件 (*.xml)", "*.xml");

    /**
     * Created when the class loads; getInstance never returns null.
     */
    private static final FileChooserManager instance = new FileChooserManager();

    /** Values set while no user is logged in. */
    private final Map<String, String> sessionValues = new ConcurrentHashMap<>();

    public static FileChooserManager getInstance() {
        return instance;
    }

    private FileChooserManager() {
    }

    /**
     * A file chooser that starts in the folder last stored under the key, offering the given
     * filters with sel selected.
     */
    public FileChooser getFileChooser(String key, ExtensionFilter sel, ExtensionFilter... filters) {
        FileChooser fileChooser = new FileChooser();
        File dir = getInitialDirectory(key);
        if (dir != null) {
            fileChooser.setInitialDirectory(dir);
        }
        // Filters are offered in the order given.
        fileChooser.getExtensionFilters().addAll(filters);
        if (sel != null) {
            // A sel not among the filters is put first, so the selected filter is always one of
            // those offered.
            if (!fileChooser.getExtensionFilters().contains(sel)) {
                fileChooser.getExtensionFilters().add(0, sel);
            }
            fileChooser.setSelectedExtensionFilter(sel);
        }
        return fileChooser;
    }

    /**
     * A folder chooser that starts in the folder last stored under the key.
     */
    public DirectoryChooser getDirChooser(String key) {
        DirectoryChooser dirChooser = new DirectoryChooser();
        File dir = getInitialDirectory(key);
        if (dir != null) {
            dirChooser.setInitialDirectory(dir);
        }
        return dirChooser;
    }

    /**
     * The filter among the candidates that was last stored under the key, or def when none was
     * stored or the stored one is not among them.
     */
    public ExtensionFilter getInitialExtensionFilter(String key, ExtensionFilter def, ExtensionFilter... candidates) {
        // Folder and filter share one stored value per key, so a key used for both holds only the
        // last one set. A stored path then matches no filter description and def is returned.
        String description = getValue(key);
        if (description != null) {
            for (ExtensionFilter filter : candidates) {
                // Matched by description only. With two candidates of the same description the
                // first wins, and a filter whose description changes no longer matches stored
                // choices.
                if (filter != null && description.equals(filter.getDescription())) {
                    return filter;
                }
            }
        }
        return def;
    }

    /**
     * Stores the folder the chooser of this key starts in next time; null is ignored.
     */
    public void setInitialDirectory(String key, File dir) {
        if (dir != null) {
            putValue(key, dir.getAbsolutePath());
        }
    }

    /**
     * Stores the filter chosen for this key (by its description); null is ignored.
     */
    public void setInitialExtensionFilter(String key, ExtensionFilter filter) {
        if (filter != null) {
            putValue(key, filter.getDescription());
        }
    }

    /**
     * True for a file whose extension is one of the proof file types (PROOF_EF).
     */
    public boolean isProofFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        // Locale.ROOT keeps lower-casing the same on every system locale, so "A.PDF" matches
        // "*.pdf".
        String name = file.getName().toLowerCase(Locale.ROOT);
        return PROOF_EF.getExtensions().stream()
                .map(ext -> ext.toLowerCase(Locale.ROOT).substring(1)) // "*.pdf" -> ".pdf"
                .anyMatch(name::endsWith);
    }

    private File getInitialDirectory(String key) {
        String path = getValue(key);
        // A stored folder that has since been removed, or is no longer a folder, is ignored and
        // the chooser keeps its own default.
        if (path != null && !path.isEmpty()) {
            File dir = new File(path);
            if (dir.isDirectory()) {
                return dir;
            }
        }
        return null;
    }

    private String getValue(String key) {
        Preferences node = getNode();
        return node != null ? node.get(key, null) : sessionValues.get(key);
    }

    private void putValue(String key, String value) {
        Preferences node = getNode();
        if (node != null) {
            node.put(key, value);
        } else {
            sessionValues.put(key, value);
        }
    }

    /** The user's chooser node, or null when nobody is logged in. */
    private static Preferences getNode() {
        // An IllegalStateException from PreferenceManager is taken to mean no user is logged in;
        // values then go to sessionValues.
        try {
            return PreferenceManager.fileChooserNode();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
