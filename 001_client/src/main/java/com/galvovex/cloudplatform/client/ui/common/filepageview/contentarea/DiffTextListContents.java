/*
 * Holds everything needed to show one entry of the text comparison result list: old and new page
 * lists, proof version strings, page counts and the diff result. The constructor stores every
 * argument as given and each getter returns the stored reference, so lists are shared with the
 * caller rather than copied.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.DiffTextListResult;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.util.List;

/**
 * 文本比对结果列表的内容项
 */
public class DiffTextListContents
{
    private final List<ResourceFilePage> oldFilePages;

    private final List<ResourceFilePage> newFilePages;

    private final String oldFileProofVersion;

    private final String newFileProofVersion;

    /**
     * Page counts are stored separately from the page lists; nothing here checks that they match
     * the list sizes.
     */
    private final int oldFilePageCount;

    private final int newFilePageCount;

    /**
     * The comparison result passed in at construction and returned unchanged by
     * getDiffTextListResult.
     */
    private final DiffTextListResult diffTextListResult;

    public DiffTextListContents(List<ResourceFilePage> oldFilePages,
                                List<ResourceFilePage> newFilePages,
                                String oldFileProofVersion, String newFileProofVersion, int oldFilePageCount, int newFilePageCount,
                                DiffTextListResult diffTextListResult)
    {
        this.oldFilePages = oldFilePages;
        this.newFilePages = newFilePages;
        this.oldFileProofVersion = oldFileProofVersion;
        this.newFileProofVersion = newFileProofVersion;
        this.oldFilePageCount = oldFilePageCount;
        this.newFilePageCount = newFilePageCount;
        this.diffTextListResult = diffTextListResult;
    }

    public List<ResourceFilePage> getOldFilePages()
    {
        return this.oldFilePages;
    }

    public List<ResourceFilePage> getNewFilePages()
    {
        return this.newFilePages;
    }

    public String getOldFileProofVersion()
    {
        return this.oldFileProofVersion;
    }

    public String getNewFileProofVersion()
    {
        return this.newFileProofVersion;
    }

    public int getOldFilePageCount()
    {
        return this.oldFilePageCount;
    }

    public int getNewFilePageCount()
    {
        return this.newFilePageCount;
    }

    public DiffTextListResult getDiffTextListResult()
    {
        return this.diffTextListResult;
    }
}
