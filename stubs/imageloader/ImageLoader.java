/*
 * Stand-in for the external ImageLoader program (not the platform's own build, which cannot be
 * had): it does the work common/image/NativeImageLoader asks of it over stdin and stdout.
 *
 *   LoadImage\n<image file path>\n      -> "<width>,<height>\n"
 *   GetImageBlock\nx,y,w,h,rw,rh,filter\n -> rw*rh*3 bytes: the region x,y,w,h of the image scaled to
 *                                         rw by rh, row by row, R G B per pixel (filter: the
 *                                         ordinal of FilterType; 1, PointFilter, samples the
 *                                         nearest pixel, the others interpolate)
 *   Exit\n                              -> ends the program
 *
 * Run with the JDK's single-file source launcher by the ImageLoader script next to it.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class ImageLoader {

    public static void main(String[] args) throws IOException {
        InputStream in = System.in;
        OutputStream out = new BufferedOutputStream(System.out, 1 << 16);
        BufferedImage image = null;
        String command;
        while ((command = readLine(in)) != null) {
            switch (command) {
                case "LoadImage": {
                    String path = readLine(in);
                    image = path == null ? null : ImageIO.read(new File(path));
                    if (image == null) {
                        System.err.println("ImageLoader: cannot read " + path);
                        out.write("0,0\n".getBytes(StandardCharsets.US_ASCII));
                    } else {
                        out.write((image.getWidth() + "," + image.getHeight() + "\n").getBytes(StandardCharsets.US_ASCII));
                    }
                    out.flush();
                    break;
                }
                case "GetImageBlock": {
                    String[] p = readLine(in).split(",");
                    int x = Integer.parseInt(p[0].trim()), y = Integer.parseInt(p[1].trim());
                    int w = Integer.parseInt(p[2].trim()), h = Integer.parseInt(p[3].trim());
                    int rw = Integer.parseInt(p[4].trim()), rh = Integer.parseInt(p[5].trim());
                    int filter = Integer.parseInt(p[6].trim());
                    out.write(block(image, x, y, w, h, rw, rh, filter));
                    out.flush();
                    break;
                }
                case "Exit":
                    out.flush();
                    return;
                default:
                    System.err.println("ImageLoader: unknown command " + command);
            }
        }
    }

    /** The region scaled to rw by rh as RGB bytes; outside the image (or without one) is white. */
    static byte[] block(BufferedImage image, int x, int y, int w, int h, int rw, int rh, int filter) {
        BufferedImage scaled = new BufferedImage(Math.max(rw, 1), Math.max(rh, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, rw, rh);
        if (image != null && w > 0 && h > 0) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter == 1
                    ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, rw, rh, x, y, x + w, y + h, null);
        }
        g.dispose();
        byte[] bytes = new byte[rw * rh * 3];
        int[] row = new int[rw];
        for (int j = 0, n = 0; j < rh; j++) {
            scaled.getRGB(0, j, rw, 1, row, 0, rw);
            for (int rgb : row) {
                bytes[n++] = (byte) (rgb >> 16);
                bytes[n++] = (byte) (rgb >> 8);
                bytes[n++] = (byte) rgb;
            }
        }
        return bytes;
    }

    /** A line without its end (\n, or \r\n); null at the end of the input. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            buf.write(b);
        }
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        String line = buf.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }
}
