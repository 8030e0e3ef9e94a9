/*
 * Takes one camera frame on a background thread and looks for a barcode whose text passes the Luhn
 * check. It turns that text into a PageInfo through a per-file cache or a service call, rotates
 * the frame, and saves it as a JPEG in the temp directory. The result carries the frame, a small
 * thumbnail, the saved file and the page data. Two static fields are shared by every task: the
 * PageInfo cache and the rectangle around the last barcode found. That rectangle narrows the next
 * capture's first decode attempt.
 */
package com.galvovex.cloudplatform.client.ui.common.smartnotation;

import com.galvovex.cloudplatform.client.common.cam.CamDevice;
import com.galvovex.cloudplatform.client.common.print.BarCodeUtil;
import com.galvovex.cloudplatform.client.common.print.Luhn;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

public class SnapshotTask extends Task<SnapshotTask.PicResult> {

    /**
     * The result of one capture. pageId and pageInfo are null when no barcode passed the check,
     * and pageInfo is also null when the lookup fails.
     */
    public static class PicResult {
        private String pageId;
        private Image image;
        private Image thumbnailImage;
        private File imageFile;
        private PageInfo pageInfo;

        public PicResult(String pageId, Image image, Image thumbnailImage, File imageFile, PageInfo pageInfo) {
            this.pageId = pageId;
            this.image = image;
            this.thumbnailImage = thumbnailImage;
            this.imageFile = imageFile;
            this.pageInfo = pageInfo;
        }

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public Image getImage() {
            return image;
        }

        public Image getThumbnailImage() {
            return thumbnailImage;
        }

        public File getImageFile() {
            return imageFile;
        }

        public PageInfo getPageInfo() {
            return pageInfo;
        }

        public void setPageInfo(PageInfo pageInfo) {
            this.pageInfo = pageInfo;
        }
    }

    private CamDevice camDevice;
    /**
     * Degrees to turn the frame before saving: 0, 90, 180 or 270, or -1 to derive the turn from
     * where the barcode sits.
     */
    private int imageRotation;
    private File tempDir;

    /**
     * Keyed by file proof id, so a file has one entry, not one per page. The map is static, so
     * every task shares it, and the shown code only adds entries.
     */
    private static Map<Integer, PageInfo> fileInfoCache = new HashMap<>();
    /**
     * The decode region for the next capture, taken from the last good barcode. Null means no
     * region is passed.
     */
    private static Rectangle2D targetRect;

    /**
     * A cache hit returns the stored file entry projected to the requested page, so getPageInfo
     * makes no service call for further pages of a file it has seen.
     */
    private static PageInfo findPageInfoInCache(int fileId, int pageNumber) {
        PageInfo pageInfo = fileInfoCache.get(fileId);
        if (pageInfo != null) {
            //投影缓存
            pageInfo = pageInfo.derive(pageNumber);
        }
        return pageInfo;
    }

    /**
     * Null is not stored, so a failed lookup is tried again at the next scan of that file.
     */
    private static void addPageInfoToCache(PageInfo pageInfo) {
        if (pageInfo != null)
            fileInfoCache.put(pageInfo.getFileProofId(), pageInfo);
    }

    public SnapshotTask(CamDevice camDevice, int imageRotation, File tempDir) {
        this.camDevice = camDevice;
        this.imageRotation = imageRotation;
        this.tempDir = tempDir;
    }

    @Override
    protected PicResult call() throws Exception {
        // A missing device or an empty frame gives a null result instead of an exception.
        if (camDevice == null)
            return null;

        BufferedImage image = camDevice.captureImage(false);
        if (image == null)
            return null;

        List<Result> rawResults = BarCodeUtil.decode(image, targetRect);
        Result result = getDecodeResult(rawResults);
        // If nothing valid was found inside the remembered region, the region is dropped and the
        // same frame is decoded once more without it.
        if (result == null && targetRect != null) {
            targetRect = null;
            rawResults = BarCodeUtil.decode(image, targetRect);
            result = getDecodeResult(rawResults);
        }
        PageInfo pageInfo = null;
        String pageId = null;
        // A hit re-centres the region on this barcode for the next capture, and a miss clears it,
        // so a stale region is used at most once.
        if (result != null) {
            pageId = result.getText();
            pageInfo = getPageInfo(result.getText());
            targetRect = saveTargetRect(image, result.getResultPoints());
        } else {
            targetRect = null;
        }

        // The barcode is used for rotation only when imageRotation is -1.
        image = rotateImage(image, result);
        try {
            // The random name keeps captures from overwriting each other in the shared temp
            // directory. The file is kept and returned so it can be uploaded later.
            File savedFile = new File(tempDir, UUID.randomUUID() + ".jpg");
            ImageIO.write(image, "jpg", savedFile);
            try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(savedFile))) {
                // The thumbnail is decoded from the saved JPEG and scaled to fit 200×200, keeping
                // the aspect ratio, with smooth filtering.
                Image thumbImage = new Image(stream, 200, 200, true, true);

                return new PicResult(pageId, SwingFXUtils.toFXImage(image, null), thumbImage, savedFile, pageInfo);
            }
        } catch (IOException e) {
            // A failure to write or read the file gives the same null result as having no frame.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Worked example with a made-up id "3123456787": the first digit 3 gives a page number of
     * "123" from substring(1, 4), the file id is substring(4, 9) = "45678", and the last digit is
     * dropped. An id that is too short or not numeric throws, and from call() that fails the task.
     */
    public static PageInfo getPageInfo(String pageId) {
        // Layout: [digit count of page number][page number][file id][check digit]
        int pageNumberSize = Integer.parseInt(pageId.substring(0, 1));
        int pageNumber = Integer.parseInt(pageId.substring(1, pageNumberSize + 1));
        int fileId = Integer.parseInt(pageId.substring(pageNumberSize + 1, pageId.length() - 1));

        PageInfo pageInfo = findPageInfoInCache(fileId, pageNumber);
        if (pageInfo == null) {
            // On a cache miss the server is asked. Only a response with code 0 is used and cached.
            // Anything else returns null.
            PageInfoService fileInfoSvc = ServiceFactory.defaultInstance().getServiceImpl(PageInfoService.class);
            ClientResponse<PageInfo> resp = fileInfoSvc.getPageInfo(fileId, pageNumber);
            if (resp != null && resp.getCode() == 0) {
                pageInfo = resp.getData();
                addPageInfoToCache(pageInfo);
            }
        }

        return pageInfo;
    }

    /**
     * Returns the first decoded text, in BarCodeUtil's order, that passes the Luhn check. Other
     * barcodes in the frame are ignored.
     */
    private Result getDecodeResult(List<Result> rawResults) {
        if (rawResults == null || rawResults.isEmpty())
            return null;
        for (Result result : rawResults) {
            if (Luhn.check(result.getText())) {
                return result;
            }
        }
        return null;
    }

    /**
     * Builds a 400×400 square centred on the middle of the barcode's points and clamps it to the
     * frame. For a 1920×1080 frame with centre (1800, 100): x = 1600, y = 0, w = min(400, 320) =
     * 320, h = 400, so at an edge the square is shifted or shrunk. A non-null but empty point
     * array throws at getAsDouble.
     */
    private Rectangle2D saveTargetRect(BufferedImage image, ResultPoint[] points) {
        if (points != null) {
            double maxX = Arrays.stream(points).mapToDouble(ResultPoint::getX).max().getAsDouble();
            double maxY = Arrays.stream(points).mapToDouble(ResultPoint::getY).max().getAsDouble();
            double minX = Arrays.stream(points).mapToDouble(ResultPoint::getX).min().getAsDouble();
            double minY = Arrays.stream(points).mapToDouble(ResultPoint::getY).min().getAsDouble();
            double centerX = (maxX + minX) / 2;
            double centerY = (maxY + minY) / 2;
            double x = Math.max(0, centerX - 200);
            double y = Math.max(0, centerY - 200);
            double w = Math.min(400, image.getWidth() - x);
            double h = Math.min(400, image.getHeight() - y);
            return new Rectangle2D(x, y, w, h);
        }
        return null;
    }

    /**
     * With -1, the frame corner nearest the first result point chooses the turn: top-left gives 0,
     * top-right gives 270, bottom-left gives 90 and bottom-right gives 180. With -1 and no
     * barcode, the frame is not turned.
     */
    private BufferedImage rotateImage(BufferedImage image, Result result) {
        int rotation = imageRotation;
        // -1 means: derive the rotation from the corner nearest to the barcode
        if (rotation == -1 && result != null) {
            ResultPoint[] points = result.getResultPoints();
            if (points != null && points.length > 0) {
                ResultPoint resultPoint = points[0];
                Pos pos = Arrays.asList(Pos.TOP_LEFT, Pos.TOP_RIGHT, Pos.BOTTOM_LEFT, Pos.BOTTOM_RIGHT)
                        .stream()
                        .min((p1, p2) -> distance(image, p1, resultPoint) - distance(image, p2, resultPoint))
                        .get();
                switch (pos) {
                    case TOP_RIGHT:
                        rotation = 270;
                        break;
                    case BOTTOM_LEFT:
                        rotation = 90;
                        break;
                    case BOTTOM_RIGHT:
                        rotation = 180;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
        }
        if (rotation == -1)
            rotation = 0;
        if (rotation == 0)
            return image;

        int w = image.getWidth();
        int h = image.getHeight();
        // A quarter turn swaps width and height, so a 4000×3000 frame at 90 becomes a 3000×4000
        // canvas.
        if (rotation == 90 || rotation == 270) {
            int t = w;
            w = h;
            h = t;
        }
        BufferedImage newImg = new BufferedImage(w, h, image.getType());
        Graphics2D g = newImg.createGraphics();
        // Rotating about the origin moves the picture out of the canvas. The translate is applied
        // before the rotation and brings it back. At 90, the point (x, y) moves to (origHeight −
        // y, x), so pixel (0, 0) of a 4000×3000 frame lands at (3000, 0).
        AffineTransform xform = AffineTransform.getRotateInstance(Math.PI * rotation / 180.0);
        if (rotation == 180) {
            xform.translate(-w, -h);
        } else if (rotation == 90) {
            xform.translate(0, -w);
        } else {
            xform.translate(-h, 0);
        }

        g.drawImage(image, xform, null);
        g.dispose();
        return newImg;
    }

    /**
     * Squared distance from the given corner of the frame to the point, cut to an int. Only the
     * ordering matters to the caller.
     */
    private int distance(BufferedImage image, Pos pos, ResultPoint point) {
        double x = 0, y = 0;
        if (pos.getHpos() == HPos.RIGHT) {
            x = image.getWidth();
        }
        if (pos.getVpos() == VPos.BOTTOM) {
            y = image.getHeight();
        }
        double dx = x - point.getX();
        double dy = y - point.getY();
        return (int) (dx * dx + dy * dy);
    }
}
