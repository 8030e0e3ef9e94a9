/*
 * Holds one image that is loaded in the background and exposes the result and its load progress as
 * JavaFX properties that can be bound. Subclasses name the file to read through getImageFile, and
 * may name a lighter substitute through getDowngradeImageFile. A size modifier can be attached to
 * ask for a scaled or substituted load. The cancel flag is guarded by the holder's lock because
 * the load thread reads it, while the load manager posts property changes to the FX thread.
 */
package com.galvovex.cloudplatform.client.common.image;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;

public abstract class AbstractImageHolder {
    public static enum State {
        NOT_START_LOAD,
        LOADING,
        LOAD_FAILED,
        LOADED,
        CANCELLED
    }

    /**
     * Loaded once from the classpath when the class initialises; holders built with the
     * no-argument constructor show it after a failed load.
     */
    protected static final Image DEFAULT_ERROR_IMAGE = new Image(AbstractImageHolder.class.getResourceAsStream("/images/image_load_failed.png"));

    private ObjectProperty<Image> imageProp = new SimpleObjectProperty<>(null);
    /**
     * Created lazily by stateProperty; while it is null, getState reports NOT_START_LOAD without
     * creating it.
     */
    private ObjectProperty<State> stateProp = null;
    private Image errorImage;
    private LoadImageSizeModifier loadImageSizeModifier;
    private boolean cancelled=false;

    public AbstractImageHolder() {
        this(DEFAULT_ERROR_IMAGE);
    }


    public AbstractImageHolder(Image errorImage) {
        this.errorImage = errorImage;
    }

    public LoadImageSizeModifier getLoadImageSizeModifier() {
        return loadImageSizeModifier;
    }

    public void setLoadImageSizeModifier(LoadImageSizeModifier loadImageSizeModifier) {
        this.loadImageSizeModifier = loadImageSizeModifier;
    }

    public ObjectProperty<State> stateProperty() {
        if ( stateProp == null ) {
            stateProp = new SimpleObjectProperty<>(State.NOT_START_LOAD);
        }
        return stateProp;
    }

    public State getState() {
        return stateProp == null ? State.NOT_START_LOAD : stateProp.get();
    }

    public void setState(State state) {
        stateProperty().set(state);
    }

    public ObjectProperty<Image> imageProperty() {
        return imageProp;
    }

    public Image getImage() {
        return imageProp.get();
    }

    public void setImage(Image image) {
        imageProp.set(image);
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only the first call acts. CANCELLED is posted to the FX thread because callers may be on any
     * thread, and it is posted only if something has already asked for the state property.
     */
    public synchronized void cancelLoad() {
        if ( !cancelled ) {
            cancelled = true;
            if ( stateProp != null )
                Platform.runLater(()->{stateProp.set(State.CANCELLED);});
        }
    }

    protected Image getErrorImage() {
        return errorImage;
    }

    /**
     * Called on the load thread for every load; a null result makes the load fail with the error
     * image.
     */
    protected abstract Path getImageFile();

    /**
     * By default the substitute is the same file; PageImagePixelsLimit loads this file in place of
     * an over-large one.
     */
    protected Path getDowngradeImageFile() {
        return getImageFile();
    }
}
