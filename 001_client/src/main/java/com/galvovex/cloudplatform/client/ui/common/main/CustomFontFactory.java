package com.galvovex.cloudplatform.client.ui.common.main;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.stage.Window;

/**
 * Makes the bundled font (Source Han Sans SC) the font of the whole UI, instead of the system UI
 * font, when the "useSystemUIFont" preference is off. It takes effect for every window shown after
 * init(), so it is called before the first stage is shown; changing the preference needs a restart.
 */
public class CustomFontFactory {
    private static final String FONT_RESOURCE = "/font/SourceHanSansSC-Regular.ttf";

    private static final Logger logger = Util.getLogger("CustomFontFactory");

    private static String fontStyleSheet;

    /**
     * Loads the font and adds, to the scene of every window that shows, a style sheet setting it as
     * the root font family (inherited by all controls). If the font cannot be loaded, the system
     * font stays in use. Must run on the JavaFX application thread.
     */
    public static void init() {
        // Only a successful load sets fontStyleSheet, so the listeners are installed once. A call
        // after a failed load tries the font again.
        if (fontStyleSheet != null)
            return;
        Font font = null;
        try (InputStream input = CustomFontFactory.class.getResourceAsStream(FONT_RESOURCE)) {
            if (input != null)
                font = Font.loadFont(input, Font.getDefault().getSize());
        } catch (Exception ex) {
            // A load failure falls through to the null check below, so the UI keeps the system
            // font instead of failing to start.
            ex.printStackTrace();
        }
        if (font == null) {
            logger.warning("无法加载界面字体 " + FONT_RESOURCE + "，使用系统字体");
            return;
        }
        String css = ".root { -fx-font-family: \"" + font.getFamily() + "\"; }";
        // A data URI needs no stylesheet file on disk. The same string identifies the sheet in
        // applyTo's contains check.
        fontStyleSheet = "data:text/css;base64," + Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8));
        logger.info("界面字体: " + font.getFamily());

        // Windows whose scene is set or replaced later get the sheet through this listener.
        ChangeListener<Scene> sceneListener = (o, oldScene, newScene) -> applyTo(newScene);
        for (Window window : Window.getWindows()) {
            window.sceneProperty().addListener(sceneListener);
            applyTo(window.getScene());
        }
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                // Removed windows drop the listener, so it stays only on windows in the list.
                for (Window window : change.getRemoved()) {
                    window.sceneProperty().removeListener(sceneListener);
                }
                for (Window window : change.getAddedSubList()) {
                    window.sceneProperty().addListener(sceneListener);
                    applyTo(window.getScene());
                }
            }
        });
    }

    private static void applyTo(Scene scene) {
        // The contains check keeps the sheet from being added twice, for example when a scene is
        // handled at init and again by a listener.
        if (scene != null && !scene.getStylesheets().contains(fontStyleSheet))
            scene.getStylesheets().add(fontStyleSheet);
    }
}
