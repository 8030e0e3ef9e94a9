/*
 * Server stand-in: not the platform's server, whose compare engine is not rebuilt. A plain
 * stand-in that does the compare jobs of the proof-file window from the two files' own pages, in
 * the formats the client's readers parse:
 * - page digests for pairing (size, MD5 and a 64-bit DCT pHash of each page image), written next
 *   to the page images;
 * - pixel compare: the two page images laid over each other as the pair's alignment says,
 *   compared in 8-pixel blocks (the pixel blocks that differ, and each block's mean and spread of
 *   the difference), one result file per page pair;
 * - text compare: the characters of each page with their positions, read from the file's PDF with
 *   PDFBox and compared with java-diff-utils, page N with page N; the boxes of each side and the
 *   list of differing texts, one file each per page;
 * - material compare: the same text compare with a material file of the component on the old
 *   side; a material is read as a PDF, or else as plain text (pages split at form feeds) put on
 *   pages of a PDF made here; its pages are drawn for the client from that PDF;
 * - the compare parameters the client saves, and the compare reports it uploads.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.DiffTextListResult;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.MaterialCompareFilePage;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FileCompareParamJson;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfComparePageResult;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDefectBox;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDiffTextBox;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelComparePagePair;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareRequest;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareProgressJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class Compares {


    /** Block size of the pixel compare, in image pixels. */
    static final int BLOCK = 8;
    /** The AC and DC values of a block that differs wholly (the client's maxima). */
    private static final float MAX_DC = 1215f;
    private static final float MAX_AC = 4725f;
    /** A pixel block differs when one pixel differs by more than this in a colour channel. */
    private static final int PIXEL_TOLERANCE = 48;

    /** A compare parameter the client saved, for a proof file against another file. */
    public static class SavedParam {
        public int fileProofRecordId;
        public int otherFileId;
        public FileCompareParamJson param;
    }

    /** A compare report uploaded for a proof file. */
    static class Report {
        int fileProofId;
        ProofFileReportJson json;
        File dir;
    }

    /** A pixel compare task: the page pairs done since the client last asked, until none is left. */
    static class PixelTask {
        final Map<String, String> done = new LinkedHashMap<>();
        int left;
        volatile boolean cancelled;
    }

    /** A text or material compare job; its results lie in dir once finished. */
    static class TextJob {
        int id;
        String key;
        File dir;
        volatile int status;
        volatile int progress;
        volatile int error;
    }

    /** Holds the pixel job before each page pair while a test has put it on, to see the job's progress and cancel it. */
    public final Hold pixelHold = new Hold();

    /** Seed (none by default): saved compare parameters. */
    public List<SavedParam> params = new ArrayList<>();

    /** A seeded node of a book's material files: a folder (fileId 0) or a material with its text. */
    public static class Material {
        public BookFsApiJson node;
        public String text;
    }

    /** Seed: the material files of the books' components, each in a folder named after its component. */
    public List<Material> materials = new ArrayList<>();

    private File previewRoot;
    private final ExecutorService jobs = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in compare job");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Integer> pixelRecords = new LinkedHashMap<>();
    private final Map<String, PixelTask> pixelTasks = new LinkedHashMap<>();
    private final Map<Integer, TextJob> textJobs = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private int nextId = 1;

    /** Writes the digests of the seeded files' pages, next to the page images already drawn. */
    void start(State state, File previewRoot) {
        this.previewRoot = previewRoot;
        List<FileProofRecordJson> files;
        synchronized (state) {
            files = new ArrayList<>(state.files);
        }
        files.forEach(this::writeDigests);
    }

    // ---- the compare view's choices ----

    static ClientResponse<List<BookComponentJson>> components(State state, long bookId) {
        synchronized (state) {
            return Replies.ok(state.components.stream().filter(c -> c.getBookId() == bookId).map(c -> {
                BookComponentJson json = new BookComponentJson();
                json.setId(c.getId());
                json.setComName(c.getComName());
                return json;
            }).collect(Collectors.toList()));
        }
    }

    /** The versions of a component, the oldest first. */
    static ClientResponse<List<com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson>> versions(State state, long compId) {
        synchronized (state) {
            BookComponentApiJson component = state.findComponent((int) compId);
            if (component == null) {
                return Replies.error(1, "部件不存在");
            }
            return Replies.ok(state.versions.stream().filter(v -> v.getCompId() == compId)
                    .sorted((a, b) -> Long.compare(a.getId(), b.getId())).collect(Collectors.toList()));
        }
    }

    /** The saved parameters; the files' pages get their digests (uploaded files have none yet) before the view pairs them. */
    ClientResponse<List<FileCompareParamJson>> getParams(State state, int fileProofRecordId, int otherFileId, int paramType) {
        for (int id : new int[]{fileProofRecordId, otherFileId}) {
            FileProofRecordJson file = ProofViewer.file(state, id);
            if (file != null) {
                writeDigests(file);
            }
        }
        synchronized (this) {
            return Replies.ok(params.stream().filter(p -> p.fileProofRecordId == fileProofRecordId && p.otherFileId == otherFileId
                && p.param.getType() == paramType).map(p -> p.param).collect(Collectors.toList()));
        }
    }

    /** Keeps one parameter per page pair and type; with deleteOld the pair's old one goes; empty text removes it. */
    synchronized ClientResponse<String> saveParams(int fileProofRecordId, int otherFileId, int pageNo, int otherPageNo,
            int paramType, boolean deleteOld, String text) {
        if (deleteOld || text == null || text.isEmpty()) {
            params.removeIf(p -> p.fileProofRecordId == fileProofRecordId && p.otherFileId == otherFileId
                    && p.param.getType() == paramType && p.param.getPageNo() == pageNo && p.param.getOtherPageNo() == otherPageNo);
        }
        if (text != null && !text.isEmpty()) {
            SavedParam saved = new SavedParam();
            saved.fileProofRecordId = fileProofRecordId;
            saved.otherFileId = otherFileId;
            saved.param = new FileCompareParamJson();
            saved.param.setPageNo(pageNo);
            saved.param.setOtherPageNo(otherPageNo);
            saved.param.setType(paramType);
            saved.param.setParams(text);
            params.add(saved);
        }
        return Replies.ok("");
    }

    // ---- page digests ----

    private File pageImage(FileProofRecordJson file, FilePageJson page) {
        String name = page.getPageUUID() == null ? String.valueOf(page.getPageNo()) : page.getPageNo() + "_" + page.getPageUUID();
        return new File(previewRoot, "pages/" + file.getBookfsId() + "/" + file.getFileId() + "/preview/" + name + ".jpg");
    }

    /** Writes the digest of each page that has an image and no digest yet. */
    synchronized void writeDigests(FileProofRecordJson file) {
        if (previewRoot == null || file.getPages() == null) {
            return;
        }
        for (FilePageJson page : file.getPages()) {
            File image = pageImage(file, page);
            File digest = new File(image.getPath() + ".digest");
            if (!image.isFile() || digest.isFile()) {
                continue;
            }
            try {
                byte[] bytes = Files.readAllBytes(image.toPath());
                BufferedImage img = ImageIO.read(image);
                File temp = new File(digest.getPath() + ".tmp");
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                    out.writeInt(img.getWidth());
                    out.writeInt(img.getHeight());
                    out.write(MessageDigest.getInstance("MD5").digest(bytes));
                    out.write(pHash(img));
                }
                Files.move(temp.toPath(), digest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The 64-bit perceptual hash: the 8x8 lowest DCT frequencies of the 32x32 grey image (each
     * pixel the average of its area of the page, so that a line of text is not missed or hit by
     * chance) against their median.
     */
    static byte[] pHash(BufferedImage img) {
        BufferedImage small = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.drawImage(img.getScaledInstance(32, 32, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        double[][] px = new double[32][32];
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                px[y][x] = small.getRaster().getSample(x, y, 0);
            }
        }
        double[] low = new double[64];
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int y = 0; y < 32; y++) {
                    for (int x = 0; x < 32; x++) {
                        sum += px[y][x] * Math.cos((2 * x + 1) * u * Math.PI / 64) * Math.cos((2 * y + 1) * v * Math.PI / 64);
                    }
                }
                low[v * 8 + u] = sum;
            }
        }
        double[] sorted = Arrays.copyOfRange(low, 1, 64);
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        byte[] hash = new byte[8];
        for (int i = 0; i < 64; i++) {
            if (low[i] > median) {
                hash[i / 8] |= (byte) (1 << (7 - i % 8));
            }
        }
        return hash;
    }

    // ---- pixel compare ----

    synchronized ClientResponse<Integer> pixelJob(State state, int oldFileId, int newFileId) {
        if (fileById(state, oldFileId) == null || fileById(state, newFileId) == null) {
            return Replies.error(1, "文件不存在");
        }
        return Replies.ok(pixelRecords.computeIfAbsent(oldFileId + "_" + newFileId, k -> nextId++));
    }

    /** Compares the request's page pairs one after the other, in the background. */
    ClientResponse<String> submitPixel(State state, int compareRecordId, PixelCompareRequest request) {
        FileProofRecordJson oldFile = fileById(state, request.getOldFileId());
        FileProofRecordJson newFile = fileById(state, request.getNewFileId());
        synchronized (this) {
            if (!pixelRecords.getOrDefault(request.getOldFileId() + "_" + request.getNewFileId(), -1).equals(compareRecordId)) {
                return Replies.error(1, "对比记录不存在");
            }
        }
        if (oldFile == null || newFile == null) {
            return Replies.error(1, "文件不存在");
        }
        String uid = UUID.randomUUID().toString();
        PixelTask task = new PixelTask();
        task.left = request.getPagePairs().size();
        synchronized (this) {
            pixelTasks.put(uid, task);
        }
        File dir = pixelDir(request.getOldFileId(), request.getNewFileId());
        jobs.submit(() -> {
            for (PixelComparePagePair pair : request.getPagePairs()) {
                pixelHold.step();
                if (task.cancelled) {
                    return null;
                }
                String error = null;
                try {
                    comparePixels(page(oldFile, pair.getOldFilePageNo()), oldFile, page(newFile, pair.getNewFilePageNo()), newFile,
                            pair, new File(dir, pixelResultName(request.getOldFileId(), request.getNewFileId(), pair)));
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "对比失败: " + e.getMessage();
                }
                synchronized (this) {
                    task.done.put(pair.getPagePairUid(), error);
                    task.left--;
                }
            }
            return null;
        });
        return Replies.ok(uid);
    }

    /** The pairs done since the last call; null once every pair is done and answered. */
    synchronized ClientResponse<Map<String, String>> pixelProgress(String taskUid) {
        PixelTask task = pixelTasks.get(taskUid);
        if (task == null) {
            return Replies.error(1, "任务不存在");
        }
        if (task.left == 0 && task.done.isEmpty()) {
            pixelTasks.remove(taskUid);
            return Replies.ok(null);
        }
        Map<String, String> done = new LinkedHashMap<>(task.done);
        task.done.clear();
        return Replies.ok(done);
    }

    synchronized ClientResponse<String> cancelPixel(String taskUid) {
        PixelTask task = pixelTasks.remove(taskUid);
        if (task == null) {
            return Replies.error(1, "任务不存在");
        }
        task.cancelled = true;
        return Replies.ok(taskUid);
    }

    private File pixelDir(int oldFileId, int newFileId) {
        File dir = new File(previewRoot, "compare/pixel/" + oldFileId + "_" + newFileId);
        dir.mkdirs();
        return dir;
    }

    /** The result file's name, as the client names its cache file of the pair. */
    static String pixelResultName(int oldFileId, int newFileId, PixelComparePagePair pair) {
        DecimalFormat df = new DecimalFormat("0.###");
        return "PixelCompareResult_File[" + oldFileId + "," + newFileId + "]"
                + "_Page[" + pair.getOldFilePageNo() + "," + pair.getNewFilePageNo() + "]"
                + "_Align[" + pair.getPageAlignment().name() + "]"
                + "_Offset[" + df.format(pair.getPageXOffset()) + "," + df.format(pair.getPageYOffset()) + "].dat";
    }

    /**
     * Lays the new page over the old one (the new page placed by the alignment and offsets, both
     * in the frame that holds them), and writes the blocks of that frame where they differ.
     */
    private void comparePixels(FilePageJson oldPage, FileProofRecordJson oldFile, FilePageJson newPage, FileProofRecordJson newFile,
            PixelComparePagePair pair, File result) throws IOException {
        if (oldPage == null || newPage == null) {
            throw new IOException("页面不存在");
        }
        BufferedImage oldImg = ImageIO.read(pageImage(oldFile, oldPage));
        BufferedImage newImg = ImageIO.read(pageImage(newFile, newPage));
        if (oldImg == null || newImg == null) {
            throw new IOException("页面图片不存在");
        }
        double oldScale = oldPage.getPageWidthInPt() / oldImg.getWidth();
        double newScale = newPage.getPageWidthInPt() / newImg.getWidth();
        // points per pixel of the frame: the old page's
        double scale = oldScale;
        PageAlignment alignment = pair.getPageAlignment() == null ? PageAlignment.CENTER : pair.getPageAlignment();
        double[] top = alignment.alignRect(oldPage.getPageWidthInPt(), oldPage.getPageHeightInPt(),
                newPage.getPageWidthInPt(), newPage.getPageHeightInPt(), pair.getPageXOffset(), pair.getPageYOffset());
        double newX = Math.max(top[0], 0);
        double newY = Math.max(top[1], 0);
        double oldX = Math.max(-top[0], 0);
        double oldY = Math.max(-top[1], 0);
        double frameW = Math.max(oldX + oldPage.getPageWidthInPt(), newX + newPage.getPageWidthInPt());
        double frameH = Math.max(oldY + oldPage.getPageHeightInPt(), newY + newPage.getPageHeightInPt());
        int w = (int) Math.ceil(frameW / scale);
        int h = (int) Math.ceil(frameH / scale);

        List<int[]> pixelBlocks = new ArrayList<>();
        List<float[]> acDcBlocks = new ArrayList<>();
        int n = BLOCK * BLOCK;
        float[][] d = new float[3][n];
        for (int by = 0; by < h; by += BLOCK) {
            for (int bx = 0; bx < w; bx += BLOCK) {
                boolean pixelDiff = false;
                int i = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++, i++) {
                        int o = rgbAt(oldImg, (x * scale - oldX) / oldScale, (y * scale - oldY) / oldScale);
                        int nw = rgbAt(newImg, (x * scale - newX) / newScale, (y * scale - newY) / newScale);
                        for (int c = 0; c < 3; c++) {
                            int shift = 16 - 8 * c;
                            d[c][i] = ((nw >> shift) & 0xff) - ((o >> shift) & 0xff);
                            pixelDiff |= Math.abs(d[c][i]) > PIXEL_TOLERANCE;
                        }
                    }
                }
                float dc = 0;
                float ac = 0;
                for (int c = 0; c < 3; c++) {
                    float mean = 0;
                    for (int k = 0; k < n; k++) {
                        mean += d[c][k];
                    }
                    mean /= n;
                    float spread = 0;
                    for (int k = 0; k < n; k++) {
                        spread += Math.abs(d[c][k] - mean);
                    }
                    spread /= n;
                    dc = Math.max(dc, Math.abs(mean) / 255f * MAX_DC);
                    ac = Math.max(ac, Math.min(1f, spread / 127.5f) * MAX_AC);
                }
                if (pixelDiff) {
                    pixelBlocks.add(new int[]{bx, by});
                }
                if (ac > 0 || dc > 0) {
                    acDcBlocks.add(new float[]{bx, by, ac, dc});
                }
            }
        }
        File temp = new File(result.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(0xFFFF0001);
            out.writeInt(BLOCK);
            out.writeFloat((float) scale);
            out.writeInt(pixelBlocks.size());
            for (int[] b : pixelBlocks) {
                out.writeInt(b[0]);
                out.writeInt(b[1]);
            }
            out.writeInt(acDcBlocks.size());
            for (float[] b : acDcBlocks) {
                out.writeInt((int) b[0]);
                out.writeInt((int) b[1]);
                out.writeFloat(b[2]);
                out.writeFloat(b[3]);
            }
        }
        Files.move(temp.toPath(), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The colour at an image position; white off the page. */
    private static int rgbAt(BufferedImage img, double x, double y) {
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        return ix < 0 || iy < 0 || ix >= img.getWidth() || iy >= img.getHeight() ? 0xffffff : img.getRGB(ix, iy);
    }

    // ---- text compare ----

    private static String textKey(int compareType, int oldFileId, int newFileId, String hash) {
        return compareType + "_" + oldFileId + "_" + newFileId + "_" + (hash == null ? "" : hash);
    }

    private synchronized TextJob textJob(String key) {
        return textJobs.values().stream().filter(j -> j.key.equals(key)).reduce((a, b) -> b).orElse(null);
    }

    /** True when the same compare (files, type and parameters) has finished and its results are kept. */
    ClientResponse<Boolean> checkText(State state, long oldBookFsId, long newBookFsId, int compareType, TextCompareParamsSet set) {
        int oldFileId = oldFileId(state, oldBookFsId, compareType);
        FileProofRecordJson newFile = ProofViewer.fileByBookFs(state, newBookFsId);
        if (oldFileId == 0 || newFile == null) {
            return Replies.ok(false);
        }
        TextJob job = textJob(textKey(compareType, oldFileId, newFile.getFileId(), set == null ? null : set.calcParamHash()));
        return Replies.ok(job != null && job.status == FileProcessStatus.COMPARE_FINISH.getValue() && job.dir.isDirectory());
    }

    ClientResponse<Integer> createText(State state, long oldBookFsId, long newBookFsId, int compareType, TextCompareParamsSet set) {
        if (compareType != PageCompareType.TEXT.getValue() && compareType != PageCompareType.MATERIAL.getValue()) {
            return Replies.error(1, "不支持的对比类型");
        }
        int oldFileId = oldFileId(state, oldBookFsId, compareType);
        FileProofRecordJson newFile = ProofViewer.fileByBookFs(state, newBookFsId);
        if (oldFileId == 0 || newFile == null) {
            return Replies.error(1, "文件不存在");
        }
        TextCompareParamsSet params = set == null ? new TextCompareParamsSet() : set;
        String hash = params.calcParamHash();
        TextJob job = new TextJob();
        synchronized (this) {
            job.id = nextId++;
            job.key = textKey(compareType, oldFileId, newFile.getFileId(), hash);
            job.dir = new File(previewRoot, "compare/text/" + job.id);
            textJobs.put(job.id, job);
        }
        boolean material = compareType == PageCompareType.MATERIAL.getValue();
        File newPdf = sourcePdf(state, newFile);
        jobs.submit(() -> {
            try {
                File oldPdf = material ? materialPdf(state, oldBookFsId) : sourcePdf(state, ProofViewer.fileByBookFs(state, oldBookFsId));
                compareTexts(job, oldPdf, newPdf, params);
                if (material) {
                    drawMaterialPages(job, oldPdf, oldFileId);
                }
                job.status = FileProcessStatus.COMPARE_FINISH.getValue();
            } catch (Exception e) {
                e.printStackTrace();
                job.error = 801;
                job.status = FileProcessStatus.COMPARE_ERROR.getValue();
            }
        });
        return Replies.ok(job.id);
    }

    synchronized ClientResponse<TextCompareProgressJson> textProgress(int jobId) {
        TextJob job = textJobs.get(jobId);
        if (job == null) {
            return Replies.error(1, "任务不存在");
        }
        TextCompareProgressJson json = new TextCompareProgressJson();
        json.setStatus(job.status);
        json.setProgress(job.progress);
        json.setCompareResult(job.error);
        return Replies.ok(json);
    }

    /** Where a finished compare's result files are, under the preview root: the pixel results of two files, or a text job's folder. */
    ClientResponse<String> resultUrl(int oldFileId, int newFileId, int compareType, String paramHash) {
        if (compareType == PageCompareType.PIXEL.getValue()) {
            pixelDir(oldFileId, newFileId);
            return Replies.ok(previewUrl("compare/pixel/" + oldFileId + "_" + newFileId + "/"));
        }
        TextJob job = textJob(textKey(compareType, oldFileId, newFileId, paramHash));
        if (job == null || job.status != FileProcessStatus.COMPARE_FINISH.getValue()) {
            return Replies.error(1, "对比结果不存在");
        }
        return Replies.ok(previewUrl("compare/text/" + job.id + "/"));
    }

    // ---- material compare ----

    /** The old side's file id: a proof file's, or for a material compare the material's. */
    private int oldFileId(State state, long oldBookFsId, int compareType) {
        if (compareType == PageCompareType.MATERIAL.getValue()) {
            BookFsApiJson material = allMaterials(state).stream().filter(m -> m.getId() == oldBookFsId && m.getFileId() > 0)
                    .findFirst().orElse(null);
            return material == null ? 0 : material.getFileId();
        }
        FileProofRecordJson oldFile = ProofViewer.fileByBookFs(state, oldBookFsId);
        return oldFile == null ? 0 : oldFile.getFileId();
    }

    /** The seeded material nodes and the materials uploaded through the collect page. */
    private List<BookFsApiJson> allMaterials(State state) {
        List<BookFsApiJson> all;
        synchronized (this) {
            all = materials.stream().map(m -> m.node).collect(Collectors.toList());
        }
        synchronized (state.uploads) {
            all.addAll(state.uploads.materials);
        }
        return all;
    }

    /** The seeded material files that sit in the given folders. */
    synchronized List<BookFsApiJson> materialFiles(List<BookFsApiJson> folders) {
        Set<Long> ids = folders.stream().map(BookFsApiJson::getId).collect(Collectors.toSet());
        return materials.stream().map(m -> m.node).filter(n -> ids.contains(n.getParentId())).collect(Collectors.toList());
    }

    /** The material as a PDF: a PDF material itself, or its plain text put on A5 pages (a form feed starts a page). */
    private File materialPdf(State state, long bookFsId) throws IOException {
        String text;
        File source = null;
        synchronized (this) {
            text = materials.stream().filter(m -> m.node.getId() == bookFsId).map(m -> m.text).findFirst().orElse(null);
        }
        if (text == null) {
            synchronized (state.uploads) {
                source = state.uploads.materials.stream().filter(m -> m.getId() == bookFsId && m.getPath() != null)
                        .map(m -> new File(m.getPath())).findFirst().orElseThrow(() -> new IOException("素材文件不存在"));
            }
            byte[] bytes = Files.readAllBytes(source.toPath());
            if (new String(bytes, 0, Math.min(5, bytes.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                return source;
            }
            text = new String(bytes, StandardCharsets.UTF_8);
        }
        File pdf = new File(previewRoot, "compare/materials/" + bookFsId + ".pdf");
        pdf.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (String pageText : text.split("\f", -1)) {
                PDPage page = new PDPage(PDRectangle.A5);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 18);
                    content.setLeading(24);
                    content.newLineAtOffset(40, PDRectangle.A5.getHeight() - 60);
                    for (String line : pageText.split("\r?\n")) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            doc.save(pdf);
        }
        return pdf;
    }

    /** Draws the material's pages into the job's folder (0001.jpg, ...) and lists them in src_pages.json. */
    private void drawMaterialPages(TextJob job, File pdf, int fileId) throws IOException {
        File dir = new File(job.dir, "pages");
        dir.mkdirs();
        List<MaterialCompareFilePage> pages = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                ImageIO.write(renderer.renderImageWithDPI(i, 100), "jpg", new File(dir, String.format("%04d.jpg", i + 1)));
                MaterialCompareFilePage page = new MaterialCompareFilePage();
                page.setFileId(fileId);
                page.setPageNo(i + 1);
                page.setPageWidthInPt(doc.getPage(i).getMediaBox().getWidth());
                page.setPageHeightInPt(doc.getPage(i).getMediaBox().getHeight());
                page.setCompareRecordId(job.id);
                pages.add(page);
            }
        }
        Util.getObjectMapper().writeValue(new File(job.dir, "src_pages.json"), pages);
    }

    /** Where a material compare job's page images are. */
    synchronized ClientResponse<String> materialImageRoot(int compareRecordId) {
        TextJob job = textJobs.get(compareRecordId);
        if (job == null || !new File(job.dir, "pages").isDirectory()) {
            return Replies.error(1, "对比记录不存在");
        }
        return Replies.ok(previewUrl("compare/text/" + job.id + "/pages"));
    }

    /** The PDF the file's pages were drawn from: the uploaded one, or the one made for a seeded file. */
    private File sourcePdf(State state, FileProofRecordJson file) {
        Uploads.JobFile jobFile = state.uploads.jobFile(file.getId());
        if (jobFile != null && jobFile.assembled != null && jobFile.assembled.getName().toLowerCase().endsWith(".pdf")) {
            return jobFile.assembled;
        }
        return new File(previewRoot, "pages/" + file.getBookfsId() + "/" + file.getFileId() + "/source.pdf");
    }

    /** A character of a page and its box, in points from the page's top left. */
    static class Glyph {
        final String text;
        final String key;
        final float x, y, w, h;

        Glyph(String text, String key, float x, float y, float w, float h) {
            this.text = text;
            this.key = key;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /** The characters of each page of a PDF, as the parameters say to compare them, within the page's area {x, y, width, height} if set. */
    static List<List<Glyph>> glyphs(File pdf, TextCompareParams params, CompareRects rects) throws IOException {
        boolean ignoreSpace = params != null && params.isIgnoreSpace();
        boolean ignoreCase = params != null && params.isIgnoreSbcDbcCase();
        List<List<Glyph>> pages = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                List<Glyph> page = new ArrayList<>();
                float[] rect = rects == null ? null : rects.getCompareRectOfPage(p);
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String text, List<TextPosition> positions) {
                        for (TextPosition t : positions) {
                            String s = t.getUnicode();
                            if (s == null || (ignoreSpace && s.isBlank())) {
                                continue;
                            }
                            float x = t.getXDirAdj();
                            float y = t.getYDirAdj() - t.getHeightDir();
                            if (rect != null && (x < rect[0] || y < rect[1] || x > rect[0] + rect[2] || y > rect[1] + rect[3])) {
                                continue;
                            }
                            String key = ignoreCase ? Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase() : s;
                            page.add(new Glyph(s, key, x, y, t.getWidthDirAdj(), t.getHeightDir()));
                        }
                    }
                };
                stripper.setSortByPosition(true);
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                stripper.getText(doc);
                pages.add(page);
            }
        }
        return pages;
    }

    /** Compares page N with page N and writes each side's boxes and the new pages' difference lists. */
    private void compareTexts(TextJob job, File oldPdf, File newPdf, TextCompareParamsSet set) throws IOException {
        List<List<Glyph>> oldPages = glyphs(oldPdf, set.getParams(), set.getOldCompareRects());
        List<List<Glyph>> newPages = glyphs(newPdf, set.getParams(), set.getNewCompareRects());
        job.dir.mkdirs();
        int count = Math.max(oldPages.size(), newPages.size());
        for (int i = 0; i < count; i++) {
            List<Glyph> oldGlyphs = i < oldPages.size() ? oldPages.get(i) : null;
            List<Glyph> newGlyphs = i < newPages.size() ? newPages.get(i) : null;
            int pageNo = i + 1;
            PdfComparePageResult oldResult = new PdfComparePageResult();
            PdfComparePageResult newResult = new PdfComparePageResult();
            List<PdfCompareDiffTextBox> list = new ArrayList<>();
            List<AbstractDelta<Glyph>> deltas = DiffUtils.diff(oldGlyphs == null ? List.of() : oldGlyphs,
                    newGlyphs == null ? List.of() : newGlyphs, (a, b) -> a.key.equals(b.key)).getDeltas();
            for (AbstractDelta<Glyph> delta : deltas) {
                int type = delta.getType() == DeltaType.DELETE ? -1 : delta.getType() == DeltaType.INSERT ? 1 : 0;
                List<Glyph> oldRun = delta.getSource().getLines();
                List<Glyph> newRun = delta.getTarget().getLines();
                PdfCompareDiffTextBox oldBox = oldGlyphs == null ? null
                        : box(oldRun, oldGlyphs, delta.getSource().getPosition(), type, true, pageNo);
                PdfCompareDiffTextBox newBox = newGlyphs == null ? null
                        : box(newRun, newGlyphs, delta.getTarget().getPosition(), type, false, pageNo);
                if (oldBox != null) {
                    oldResult.getBoxes().add(oldBox);
                }
                if (newBox != null) {
                    newResult.getBoxes().add(newBox);
                    if (oldBox != null) {
                        PdfCompareDiffTextBox entry = copy(newBox);
                        entry.setTplBox(copy(oldBox));
                        list.add(entry);
                    }
                }
            }
            if (oldGlyphs != null) {
                Util.getObjectMapper().writeValue(new File(job.dir, "tpl_page_" + pageNo + ".json"), oldResult);
            }
            if (newGlyphs != null) {
                Util.getObjectMapper().writeValue(new File(job.dir, "test_page_" + pageNo + ".json"), newResult);
                DiffTextListResult diffList = new DiffTextListResult();
                diffList.setDpi(72);
                diffList.setBoxes(list);
                Util.getObjectMapper().writeValue(new File(job.dir, "diff_text_page_" + pageNo + ".json"), diffList);
            }
            job.progress = (i + 1) * 100 / count;
        }
    }

    /**
     * The box of a run of characters; for a run with none, a narrow box where they are missing
     * (after the character before, or before the one after).
     */
    private static PdfCompareDiffTextBox box(List<Glyph> run, List<Glyph> page, int position, int type, boolean tpl, int pageNo) {
        PdfCompareDiffTextBox box = new PdfCompareDiffTextBox();
        box.setType(type);
        box.setTpl(tpl);
        box.setPageNo(pageNo);
        if (run.isEmpty()) {
            Glyph near = position > 0 ? page.get(position - 1) : page.isEmpty() ? null : page.get(0);
            float x = near == null ? 0 : position > 0 ? near.x + near.w : near.x;
            box.setX(Math.round(x));
            box.setY(near == null ? 0 : Math.round(near.y));
            box.setW(2);
            box.setH(near == null ? 12 : Math.max(1, Math.round(near.h)));
            box.setDiffText("");
            return box;
        }
        float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
        StringBuilder text = new StringBuilder();
        for (Glyph g : run) {
            x1 = Math.min(x1, g.x);
            y1 = Math.min(y1, g.y);
            x2 = Math.max(x2, g.x + g.w);
            y2 = Math.max(y2, g.y + g.h);
            text.append(g.text);
        }
        box.setX((int) Math.floor(x1));
        box.setY((int) Math.floor(y1));
        box.setW(Math.max(1, (int) Math.ceil(x2 - x1)));
        box.setH(Math.max(1, (int) Math.ceil(y2 - y1)));
        box.setDiffText(text.toString());
        return box;
    }

    private static PdfCompareDiffTextBox copy(PdfCompareDiffTextBox from) {
        PdfCompareDiffTextBox box = new PdfCompareDiffTextBox();
        box.setX(from.getX());
        box.setY(from.getY());
        box.setW(from.getW());
        box.setH(from.getH());
        box.setType(from.getType());
        box.setTpl(from.isTpl());
        box.setPageNo(from.getPageNo());
        box.setDiffText(from.getDiffText());
        return box;
    }

    // ---- compare reports ----

    /** The compare reports of a proof file of the listed types (a comma list of compare types). */
    synchronized ClientResponse<List<ProofFileReportJson>> reports(State state, int fileProofId, String reportTypes) {
        if (ProofViewer.file(state, fileProofId) == null) {
            return Replies.error(1, "文件不存在");
        }
        Set<String> types = reportTypes == null || reportTypes.isBlank() ? null
                : Arrays.stream(reportTypes.split(",")).map(String::trim).collect(Collectors.toSet());
        return Replies.ok(reports.stream().filter(r -> r.fileProofId == fileProofId)
                .filter(r -> types == null || types.contains(String.valueOf(r.json.getType())))
                .map(r -> r.json).collect(Collectors.toList()));
    }

    /** Keeps the uploaded report page under the preview folder, by the signed-in user. */
    boolean upload(State state, int fileProofId, int reportType, File file) {
        if (ProofViewer.file(state, fileProofId) == null || file == null || !file.isFile()) {
            return false;
        }
        Report report = new Report();
        report.fileProofId = fileProofId;
        String uid = UUID.randomUUID().toString();
        report.dir = new File(previewRoot, "reports/compare/" + uid);
        report.dir.mkdirs();
        try {
            Files.copy(file.toPath(), new File(report.dir, "report.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        report.json = new ProofFileReportJson();
        report.json.setUid(uid);
        report.json.setType(reportType);
        report.json.setUserId(Session.current().user().account.getId());
        report.json.setUrl("reports/compare/" + uid + "/report.html");
        report.json.setCreateTime(new Date());
        synchronized (this) {
            reports.add(report);
        }
        return true;
    }

    /** Removes a report of the signed-in user. */
    boolean delete(int fileProofId, String reportUid) {
        Report report;
        synchronized (this) {
            report = reports.stream().filter(r -> r.fileProofId == fileProofId && r.json.getUid().equals(reportUid)).findFirst().orElse(null);
            if (report == null || report.json.getUserId() != Session.current().user().account.getId()) {
                return false;
            }
            reports.remove(report);
        }
        File[] files = report.dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        report.dir.delete();
        return true;
    }

    // ---- helpers ----

    private static FileProofRecordJson fileById(State state, int fileId) {
        synchronized (state) {
            return state.files.stream().filter(f -> f.getFileId() == fileId).findFirst().orElse(null);
        }
    }

    private static FilePageJson page(FileProofRecordJson file, int pageNo) {
        return file.getPages().stream().filter(p -> p.getPageNo() == pageNo).findFirst().orElse(null);
    }

    /**
     * The full address of a path of the preview folder, as the client reached the stand-in: roots
     * the client fetches through its service factory must be absolute (it keeps only their path).
     */
    static String previewUrl(String path) {
        com.sun.net.httpserver.HttpExchange exchange = Session.EXCHANGE.get();
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/preview/" + path;
    }
}
