/*
 * Server stand-in: not the platform's server, whose page renderer is not rebuilt. At start it
 * renders the pages of each seeded proof file's PDF (the one FileDownloads serves) with PDFBox into
 * the preview folder, where getOrignalUrl's root (rootUrl) points the client:
 * pages/<bookFsId>/<fileId>/{original,preview,thumbnail}/<pageNo>_<pageUUID>.jpg, at the page's
 * seeded pixel size (width x height; thumbnails 1/5 of it). The same PDF is the file's normalized
 * PDF (NORMALIZED_PDF_PATH, the path DownloadPdfFileUtil asks for).
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

final class PageImages {

    static final String NORMALIZED_PDF_PATH = "api/downloadNormalizedPdfFile.action";

    /**
     * The absolute root of a file's page images on this server: the client reaches it through its
     * preview/ proxy form, and checks pages with HEAD on the root's path.
     */
    static String rootUrl(long bookFsId) {
        InetSocketAddress local = Session.EXCHANGE.get().getLocalAddress();
        return "http://" + local.getHostString() + ":" + local.getPort() + "/preview/pages/" + bookFsId;
    }

    static void write(State state, FileDownloads downloads, File previewRoot) throws IOException {
        synchronized (state) {
            for (FileProofRecordJson record : state.files) {
                File pdf = downloads.file(record.getBookfsId());
                if (pdf == null || record.getPages() == null) {
                    continue;
                }
                try (PDDocument document = Loader.loadPDF(pdf)) {
                    PDFRenderer renderer = new PDFRenderer(document);
                    for (FilePageJson page : record.getPages()) {
                        if (page.getPageNo() < 1 || page.getPageNo() > document.getNumberOfPages()) {
                            continue;
                        }
                        PDRectangle box = document.getPage(page.getPageNo() - 1).getCropBox();
                        int width = page.getWidth() > 0 ? page.getWidth() : Math.round(box.getWidth());
                        float scale = width / box.getWidth();
                        BufferedImage image = renderer.renderImage(page.getPageNo() - 1, scale, ImageType.RGB);
                        File fileDir = new File(previewRoot, "pages/" + record.getBookfsId() + "/" + page.getFileId());
                        String name = page.getPageUUID() == null ? page.getPageNo() + ".jpg" : page.getPageNo() + "_" + page.getPageUUID() + ".jpg";
                        save(image, new File(fileDir, "original/" + name));
                        save(image, new File(fileDir, "preview/" + name));
                        BufferedImage thumb = renderer.renderImage(page.getPageNo() - 1, scale / 5, ImageType.RGB);
                        save(thumb, new File(fileDir, "thumbnail/" + name));
                    }
                }
            }
        }
    }

    private static void save(BufferedImage image, File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
    }

    private PageImages() {
    }
}
