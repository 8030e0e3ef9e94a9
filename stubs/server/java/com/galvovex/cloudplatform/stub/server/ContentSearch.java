/*
 * Server stand-in: not the platform's server, whose search index is not rebuilt. The proof-file
 * window's content search: the text of a file's pages (an uploaded PDF's text, or the one line
 * the stand-in draws on a seeded file's pages) and its annotations are searched for the keywords;
 * a hit's detail gives one box per character of each keyword on the page, in image pixels.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.contentsearch.AnnotationInfo;
import com.galvovex.mrp.web.jsonEntity.contentsearch.BookPageInfo;
import com.galvovex.mrp.web.jsonEntity.contentsearch.SearchResults;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class ContentSearch {

    /** A seeded file's page line: where and how Revisions draws it (Helvetica 18 at x 40, 60 pt from the top). */
    private static final float SEED_X = 40, SEED_FROM_TOP = 60, SEED_SIZE = 18;
    private static final Pattern HIT = Pattern.compile("<em>(.*?)</em>");

    /** One character of a page's text: its box in pt, from the page's top left. */
    private static final class Glyph {
        final char c;
        final double x, y, w, h;

        Glyph(char c, double x, double y, double w, double h) {
            this.c = c;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Pages of the file (bookfs id) holding the keywords, the page given or all pages for -1,
     * with their matching lines (keywords marked) and, as asked, annotations whose content, type
     * name or author holds them.
     */
    static ClientResponse<List<SearchResults>> search(State state, long bookFsId, int pageNumber, String keywords,
            boolean annoType, boolean annoContent, boolean annoUser, boolean ignoreSpace) {
        FileProofRecordJson file = ProofViewer.fileByBookFs(state, bookFsId);
        if (file == null) {
            return Replies.error(1, "文件不存在");
        }
        if (keywords == null || keywords.isBlank()) {
            return Replies.error(1, "请输入检索内容");
        }
        String key = ignoreSpace ? keywords.replace(" ", "") : keywords;
        List<PageAnnotationJson> annotations = state.viewer.fileAnnotations(state, file.getId(),
                com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType.NO_BOOK_MARK).getData();
        List<SearchResults> results = new ArrayList<>();
        for (FilePageJson page : file.getPages()) {
            if (pageNumber != -1 && page.getPageNo() != pageNumber) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            for (String line : lines(state, file, page)) {
                String marked = mark(line, key, ignoreSpace);
                if (marked != null) {
                    lines.add(marked);
                }
            }
            List<AnnotationInfo> annoHits = new ArrayList<>();
            for (PageAnnotationJson a : annotations) {
                if (a.getPageNo() != page.getPageNo()) {
                    continue;
                }
                String typeName = typeName(a.getType());
                boolean byContent = annoContent && contains(a.getComment(), key);
                boolean byType = annoType && contains(typeName, key);
                boolean byUser = annoUser && contains(a.getAuthorName(), key);
                if (byContent || byType || byUser) {
                    AnnotationInfo info = new AnnotationInfo();
                    info.setAnnoId(a.getId());
                    info.setAnnoType(byType ? typeName : "");
                    info.setAnnoOperator(byUser ? a.getAuthorName() : "");
                    info.setComment(a.getComment());
                    annoHits.add(info);
                }
            }
            if (lines.isEmpty() && annoHits.isEmpty()) {
                continue;
            }
            results.add(result(state, file, page, lines, annoHits));
        }
        return Replies.ok(results);
    }

    /** The boxes of each marked keyword of the hit's line on its page, one box per character, in image pixels. */
    static ClientResponse<BookPageInfo> detail(State state, String content, String esId) {
        String[] ids = esId == null ? new String[0] : esId.split("_");
        FileProofRecordJson file = ids.length == 2 ? ProofViewer.file(state, Integer.parseInt(ids[0])) : null;
        FilePageJson page = file == null ? null : file.getPage(Integer.parseInt(ids[1]));
        if (page == null) {
            return Replies.error(1, "检索结果不存在");
        }
        Matcher m = HIT.matcher(content == null ? "" : content);
        List<String> keys = new ArrayList<>();
        while (m.find()) {
            keys.add(m.group(1));
        }
        double scaleX = page.getWidth() / page.getPageWidthInPt();
        double scaleY = page.getHeight() / page.getPageHeightInPt();
        List<int[][]> positions = new ArrayList<>();
        List<Glyph> glyphs = glyphs(state, file, page);
        StringBuilder text = new StringBuilder();
        glyphs.forEach(g -> text.append(g.c));
        for (String key : keys) {
            for (int at = text.indexOf(key); at >= 0 && !key.isEmpty(); at = text.indexOf(key, at + key.length())) {
                int[][] boxes = new int[key.length()][];
                for (int i = 0; i < key.length(); i++) {
                    Glyph g = glyphs.get(at + i);
                    boxes[i] = new int[]{(int) Math.round(g.x * scaleX), (int) Math.round(g.y * scaleY),
                            (int) Math.max(1, Math.round(g.w * scaleX)), (int) Math.max(1, Math.round(g.h * scaleY))};
                }
                positions.add(boxes);
            }
        }
        BookPageInfo info = new BookPageInfo();
        info.setContPosition(positions);
        info.setNewPosition(positions);
        return Replies.ok(info);
    }

    private static SearchResults result(State state, FileProofRecordJson file, FilePageJson page, List<String> lines,
            List<AnnotationInfo> annoHits) {
        SearchResults r = new SearchResults();
        r.setId(file.getId() + "_" + page.getPageNo());
        ProofVersionJson version;
        BookComponentApiJson component;
        synchronized (state) {
            version = state.versions.stream().filter(v -> v.getId() == file.getVersionId()).findFirst().orElse(null);
            component = state.components.stream().filter(c -> c.getId() == file.getCompId()).findFirst().orElse(null);
        }
        r.setBookName(component == null ? "" : component.getBookName());
        r.setComponentName(component == null ? "" : component.getComName());
        r.setProofVersionName(version == null ? "" : version.getVersionNo());
        r.setFileType(version == null ? 1 : 0);
        r.setFileName(file.getBookfsName());
        r.setPageNumber(page.getPageNo());
        r.setPixelPageWidth(page.getWidth());
        r.setPixelPageHeight(page.getHeight());
        r.setHighlightContent(lines);
        r.setAnnoHightlightcontent(annoHits);
        return r;
    }

    /** The line with each occurrence of the keywords marked, or null without one. */
    private static String mark(String line, String key, boolean ignoreSpace) {
        String text = ignoreSpace ? line.replace(" ", "") : line;
        if (!text.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) {
            return null;
        }
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;");
        return Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE).matcher(escaped).replaceAll(r -> "<em>" + Matcher.quoteReplacement(r.group()) + "</em>");
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
    }

    private static String typeName(int type) {
        return Arrays.stream(AnnotationType.values()).filter(t -> t.getValue() == type).map(AnnotationType::getDisplayName)
                .findFirst().orElse("");
    }

    private static List<String> lines(State state, FileProofRecordJson file, FilePageJson page) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (Glyph g : glyphs(state, file, page)) {
            if (g.c == '\n') {
                lines.add(line.toString());
                line.setLength(0);
            } else {
                line.append(g.c);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /** The page's characters with their boxes; a line break ends each line. */
    private static List<Glyph> glyphs(State state, FileProofRecordJson file, FilePageJson page) {
        Uploads.JobFile upload = state.uploads.jobFile(file.getId());
        if (upload != null && upload.assembled != null && upload.assembled.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            return pdfGlyphs(upload.assembled, page.getPageNo());
        }
        List<Glyph> glyphs = new ArrayList<>();
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        String text = file.getBookfsName() + "  page " + page.getPageNo();
        double x = SEED_X;
        double top = SEED_FROM_TOP - font.getFontDescriptor().getCapHeight() / 1000 * SEED_SIZE;
        double height = (font.getFontDescriptor().getCapHeight() - font.getFontDescriptor().getDescent()) / 1000 * SEED_SIZE;
        for (char c : text.toCharArray()) {
            double w;
            try {
                w = font.getStringWidth(String.valueOf(c)) / 1000 * SEED_SIZE;
            } catch (IOException | IllegalArgumentException e) {
                w = SEED_SIZE / 2;
            }
            glyphs.add(new Glyph(c, x, top, w, height));
            x += w;
        }
        return glyphs;
    }

    private static List<Glyph> pdfGlyphs(java.io.File pdf, int pageNo) {
        List<Glyph> glyphs = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    for (TextPosition p : positions) {
                        for (char c : p.getUnicode().toCharArray()) {
                            glyphs.add(new Glyph(c, p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(), p.getWidthDirAdj(), p.getHeightDir()));
                        }
                    }
                }

                @Override
                protected void writeLineSeparator() {
                    glyphs.add(new Glyph('\n', 0, 0, 0, 0));
                }

                @Override
                protected void writeWordSeparator() {
                    glyphs.add(new Glyph(' ', 0, 0, 0, 0));
                }
            };
            stripper.setStartPage(pageNo);
            stripper.setEndPage(pageNo);
            stripper.getText(doc);
        } catch (IOException e) {
            return Collections.emptyList();
        }
        return glyphs;
    }
}
