/*
 * Pairs the pages of two file versions for side-by-side comparison as a JavaFX background task.
 * The constructor copies both page lists. call() diffs the copies with DiffUtils, treating two
 * pages as equal when comparePages finds their perceptual-hash digests close. It then pads the
 * shorter side of each unequal delta with null entries so that matching pages end up at the same
 * index. The padded lists are zipped into PagePair rows, and progress is reported from inside the
 * comparator while the diff runs.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

public class PagePairingTask extends Task<List<PagePair>> {

    /**
     * Mutable copies: call() inserts null placeholders into these, so the lists held by the source
     * records are not touched.
     */
    private List<FilePageJson> leftPages;
    private List<FilePageJson> rightPages;
    private DigestFileManager digestFileManager;
    /**
     * Highest page number seen by comparePages; it only grows, so the reported progress never
     * moves backwards.
     */
    private int progress = 0;
    private int maxPageCount;

    public PagePairingTask(FileProofRecordJson leftFile, FileProofRecordJson rightFile,
                           DigestFileManager digestFileManager) {
        this.leftPages = new ArrayList<>(leftFile.getPages());
        this.rightPages = new ArrayList<>(rightFile.getPages());
        this.digestFileManager = digestFileManager;

        this.maxPageCount = Math.max(leftPages.size(), rightPages.size());
    }

    @Override
    protected List<PagePair> call() throws Exception {
        updateProgress(0, maxPageCount);

        Patch<FilePageJson> diff = DiffUtils.diff(leftPages, rightPages, this::comparePages);

        List<AbstractDelta<FilePageJson>> deltas = diff.getDeltas();
        // Delta positions refer to the original lists, so each offset counts the nulls already
        // inserted into that side to map later positions onto the padded list.
        int leftOffset = 0;
        int rightOffset = 0;
        for (AbstractDelta<FilePageJson> delta : deltas) {
            Chunk<FilePageJson> leftChunk = delta.getSource();
            Chunk<FilePageJson> rightChunk = delta.getTarget();

            int leftPos = leftChunk.getPosition();
            int rightPos = rightChunk.getPosition();
            int leftSize = leftChunk.getLines().size();
            int rightSize = rightChunk.getLines().size();
            // Example: left [A,B,C] and right [A,X,Y,B,C] give one delta at left 1 size 0, right 1
            // size 2; two nulls go in at left index 1, giving [A,null,null,B,C], and leftOffset
            // becomes 2.
            if (leftSize != rightSize) {
                int pageCountDelta = Math.abs(leftSize - rightSize);
                for (int i = 0; i < pageCountDelta; i++) {
                    if (leftSize < rightSize) {
                        // Nulls go before the chunk's first page, so in a change delta the shorter
                        // side's pages line up with the last pages of the longer side's chunk.
                        leftPages.add(leftPos + leftOffset, null);
                    } else {
                        rightPages.add(rightPos + rightOffset, null);
                    }
                }

                if (leftSize < rightSize) {
                    leftOffset += pageCountDelta;
                } else {
                    rightOffset += pageCountDelta;
                }
            }
        }

        List<PagePair> pairs = new ArrayList<>();
        // Any length mismatch still left is covered by the bounds checks below, which pair
        // leftover pages with null.
        int pageListItemCount = Math.max(leftPages.size(), rightPages.size());
        for (int i = 0; i < pageListItemCount; i++) {
            FilePageJson leftPage = i < leftPages.size() ? leftPages.get(i) : null;
            FilePageJson rightPage = i < rightPages.size() ? rightPages.get(i) : null;
            PagePair pair = new PagePair(leftPage, rightPage, null);
            pairs.add(pair);
        }

        return pairs;
    }

    private boolean comparePages(FilePageJson page1, FilePageJson page2) {
        // Progress is the largest page number compared so far out of the larger page count;
        // Task.updateProgress may be called from the worker thread.
        progress = Math.max(progress, Math.max(page1.getPageNo(), page2.getPageNo()));
        updateProgress(progress, maxPageCount);

        PagePreviewImageDigestFile digestFile1 = digestFileManager.getDigestFile(page1);
        PagePreviewImageDigestFile digestFile2 = digestFileManager.getDigestFile(page2);
        // A page with no digest on either side never compares equal, so it always ends up inside a
        // delta.
        if (digestFile1 != null && digestFile2 != null) {
            double dist = digestFile1.imagePHashDistance(digestFile2);
            // At most 19 of the 64 hash bits may differ: 19/64 ≈ 0.297 passes, 20/64 ≈ 0.313
            // fails.
            return dist <= 0.3;
        } else {
            return false;
        }
    }
}
