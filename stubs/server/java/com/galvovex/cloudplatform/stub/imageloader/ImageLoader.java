/*
 * Stand-in for the client's page image loader program "ImageLoader", not the program itself: a
 * small Java program that answers the protocol common/image/NativeImageLoader speaks over stdin
 * and stdout, decoding the image with ImageIO.
 *   LoadImage\n<path>\n                          -> "<width>,<height>\n"
 *   GetImageBlock\n<x>,<y>,<w>,<h>,<rw>,<rh>,<filter>\n -> rw*rh*3 bytes RGB: the region scaled to rw x rh
 *   Exit\n                                       -> ends
 * Started through stubs/bin/ImageLoader, found where Util.getExeFilePath looks (<user.dir>/bin).
 */
package com.galvovex.cloudplatform.stub.imageloader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class ImageLoader {

    /** FilterType.PointFilter's ordinal: nearest neighbour; every other filter is smoothed. */
    private static final int POINT_FILTER = 1;

    public static void main(String[] args) throws IOException {
        InputStream in = new BufferedInputStream(System.in);
        OutputStream out = new BufferedOutputStream(System.out);
        BufferedImage image = null;
        String command;
        while ((command = readLine(in)) != null) {
            switch (command) {
                case "LoadImage":
                    String path = readLine(in);
                    BufferedImage read = path == null ? null : ImageIO.read(new File(path));
                    image = read == null ? new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB) : read;
                    out.write((image.getWidth() + "," + image.getHeight() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    break;
                case "GetImageBlock":
                    String[] p = readLine(in).split(",");
                    int x = Integer.parseInt(p[0].trim()), y = Integer.parseInt(p[1].trim());
                    int w = Integer.parseInt(p[2].trim()), h = Integer.parseInt(p[3].trim());
                    int rw = Integer.parseInt(p[4].trim()), rh = Integer.parseInt(p[5].trim());
                    int filter = Integer.parseInt(p[6].trim());
                    out.write(block(image, x, y, w, h, rw, rh, filter != POINT_FILTER));
                    out.flush();
                    break;
                case "Exit":
                    return;
                default:
                    break;
            }
        }
    }

    private static byte[] block(BufferedImage image, int x, int y, int w, int h, int rw, int rh, boolean smooth) {
        BufferedImage target = new BufferedImage(Math.max(rw, 1), Math.max(rh, 1), BufferedImage.TYPE_INT_RGB);
        if (image != null) {
            Graphics2D g = target.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, 0, 0, rw, rh, x, y, x + w, y + h, null);
            g.dispose();
        }
        byte[] bytes = new byte[rw * rh * 3];
        int i = 0;
        for (int r = 0; r < rh; r++) {
            for (int c = 0; c < rw; c++) {
                int rgb = target.getRGB(c, r);
                bytes[i++] = (byte) (rgb >> 16);
                bytes[i++] = (byte) (rgb >> 8);
                bytes[i++] = (byte) rgb;
            }
        }
        return bytes;
    }

    /** A line without its end, or null at the end of the input. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            buf.write(b);
        }
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString(StandardCharsets.UTF_8).replaceFirst("\r$", "");
    }
}
