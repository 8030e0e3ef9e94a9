/*
 * Drives an external ImageLoader process over its standard input and output to read pixel data
 * from one image file. Each instance starts its own process and sends text commands: LoadImage
 * with the path, GetImageBlock with a region, output size and filter ordinal, and Exit. It reads
 * back a size line or raw RGB bytes. The file is opened lazily on first use, and each exchange is
 * synchronized so that commands and replies on the shared pipes never interleave. Lifetime is
 * counted through tokens held by NativeImageLoaderWrapper; once none remain, the process is told
 * to exit and the manager forgets the loader.
 */
package com.galvovex.cloudplatform.client.common.image;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

public class NativeImageLoader {
    private InputStream input;
    private OutputStream output;
    private int imageWidth, imageHeight;
    private String imageFilePath;
    private boolean imageLoaded = false;
    /**
     * Tokens of live wrappers; the process stays up while any remain.
     */
    private HashSet<String> tokens = new HashSet<>();
    /**
     * Random per-instance key under which disposal is scheduled with Util.requestDelayExecute.
     */
    private String delayExecKey;
    
    NativeImageLoader(String imageFilePath) throws IOException {
        this.delayExecKey = UUID.randomUUID().toString();

        this.imageFilePath = imageFilePath;
        String exeFileName = Util.getExeFilePath("ImageLoader");
        ProcessBuilder pb = new ProcessBuilder(exeFileName);
        // The process's error output goes straight to this program's standard error, which leaves
        // its standard output for replies only.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = pb.start();
        input = process.getInputStream();
        output = process.getOutputStream();
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    synchronized void addToken(String token) {
        tokens.add(token);
    }

    /**
     * When the last token goes, disposal is scheduled rather than done at once. disposeImpl checks
     * the set again when it runs, so a wrapper created in the meantime keeps the process alive.
     */
    public synchronized void dispose(String token) {
        tokens.remove(token);
        if ( tokens.isEmpty() ) {
            Util.requestDelayExecute(delayExecKey, 2000, false, this::disposeImpl);
        }
    }

    private synchronized void disposeImpl() {
        if ( tokens.isEmpty() ) {
            if ( output != null ) {
                try {
                    // Exit ends the process; output is nulled only after a successful write, so a
                    // later disposal sends nothing more.
                    output.write("Exit\n".getBytes());
                    output.flush();
                    output = null;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            // The loader is removed even if writing Exit failed, so the next request for this path
            // starts a fresh loader.
            NativeImageLoaderManager.getInstance().disposeImageLoader(this);
        }
    }

    public synchronized int[] getImageDimension() {
        // After a failed load, {0, 0} is returned and imageLoaded stays false, so the next call
        // tries again.
        if ( !imageLoaded ) {
            try {
                loadImage();
            } catch (IOException e) {
                e.printStackTrace();
                return new int[] {0, 0};
            }
        }
        return new int[] {imageWidth, imageHeight};
    }

    /**
     * Sends the path as UTF-8 on its own line and expects one reply line in the form width,height;
     * for example, 1920,1080 gives 1920 and 1080. A reply without a comma makes substring throw
     * StringIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException;
     * neither is an IOException, so both pass through the callers' catch blocks.
     */
    private void loadImage() throws IOException {
        output.write("LoadImage\n".getBytes());
        output.write((imageFilePath + '\n').getBytes(StandardCharsets.UTF_8));
        output.flush();

        String imgSize = Util.readLineFromInputStream(input);
        int t = imgSize.indexOf(',');
        this.imageWidth = Integer.parseInt(imgSize.substring(0, t));
        this.imageHeight = Integer.parseInt(imgSize.substring(t + 1));
        this.imageLoaded = true;
    }

    /**
     * Reads the given pixel region at its own size, since w and h are also sent as the output
     * size, into buf as w*h*3 RGB bytes, so buf must hold at least that many. If the stream ends
     * early, the rest of buf keeps its old contents; I/O errors are only printed.
     */
    public synchronized void getImageRegionBytes(int x, int y, int w, int h, byte[] buf) {
        try {
            if ( !imageLoaded ) {
                loadImage();
            }
            FilterType filterType = FilterType.PointFilter;
            output.write("GetImageBlock\n".getBytes());
            output.write((x + "," + y + "," + w + "," + h + "," + w + "," + h + ","
                            + filterType.ordinal() + '\n').getBytes());
            output.flush();

            int n = 0, r, dataLen = w*h*3;
            do {
                r = input.read(buf, n, dataLen - n);
                if ( r == -1 ) {
                    break;
                }
                n += r;
            } while( n < dataLen );
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized Image getImageRegion(ImageRegionParam param) {
        if ( !imageLoaded ) {
            try {
                loadImage();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Fractions become pixels by truncation: x 0.25 on a 2000-pixel-wide image gives 500.
        int x = (int)(param.getX() * imageWidth), y = (int)(param.getY() * imageHeight),
                w = (int)(param.getW() * imageWidth), h = (int)(param.getH() * imageHeight),
                rw = param.getRw(), rh = param.getRh();
        // Without an output size, the full image's proportions are scaled so the longer side is
        // 1000 pixels: a 4000x2000 image gives 1000x500, whatever the region's size.
        if ( rw == 0 || rh == 0 ) {
            double sx = 1000.0 / imageWidth;
            double sy = 1000.0 / imageHeight;
            double s = Math.min(sx, sy);
            rw = (int)(s * imageWidth);
            rh = (int)(s * imageHeight);
        }
        try {
            FilterType filterType = param.getFilterType();
            // Triangle filtering is the default, but point sampling is used when the output is
            // under 8% of the region's width; for example, 200 out of 4000 is 0.05. A zero-width
            // region divides to infinity and keeps triangle filtering.
            if ( filterType == null ) {
                filterType = FilterType.TriangleFilter;
                if ( ((double)rw)/((double)w) < 0.08 ) {
                    filterType = FilterType.PointFilter;
                }
            }
            output.write("GetImageBlock\n".getBytes());
            output.write((x + "," + y + "," + w + "," + h + "," + rw + "," + rh + ","
                            + filterType.ordinal() + '\n').getBytes());
            output.flush();

            // The reply is rh rows of rw pixels at three bytes each, read and written one row at a
            // time. A single read may return only part of a row, so each row loops until it is
            // full.
            byte[] buf = new byte[rw*3];
            WritableImage img = new WritableImage(rw, rh);
            for (int i = 0; i < rh; ++i) {
                int n = 0, r;
                do {
                    r = input.read(buf, n, 3*rw - n);
                    if (r == -1) {
                        System.out.println("read error");
                        // A stream that ends partway through the image yields null rather than a
                        // partial image.
                        return null;
                    }
                    n += r;
                } while (n < 3*rw);
                img.getPixelWriter().setPixels(0, i, rw, 1, PixelFormat.getByteRgbInstance(), buf, 0, 3*rw);
            }
            return img;
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
