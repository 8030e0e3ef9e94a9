/*
 * Supplies the parsed header of a page's digest file. It uses a local cache directory when the
 * file is there, and otherwise downloads the file from the page's picture server. The download
 * first tries the PREVIEW directory and retries in ORIGINAL on HTTP 404. Downloaded content is
 * wrapped in a DigestCacheInputStream together with its cache path. All callers share one
 * instance.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

/**
 * 管理所有页面digest文件本地缓存。
 */
public class DigestFileManager {

    private static DigestFileManager instance = new DigestFileManager();
    public static DigestFileManager getInstance() { return instance; }

    /**
     * The cache root is an isolated data directory of type PREVIEW_IMAGE_DIGEST_CACHE.
     */
    private Path digestFileCacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PREVIEW_IMAGE_DIGEST_CACHE).toPath();

    /**
     * Synchronized, so only one lookup runs at a time across all callers. Returns null when the
     * page is null or no content could be obtained.
     */
    public synchronized PagePreviewImageDigestFile getDigestFile(FilePageJson page) {
        if (page == null) return null;
        InputStream stream = getDigestFileContent(page);
        if (stream != null) {
            return PagePreviewImageDigestFile.readHeaderFromStream(stream);
        }
        return null;
    }

    /**
     * Returns null on any I/O failure. The only retry is the ORIGINAL lookup after a 404 from
     * PREVIEW.
     */
    private InputStream getDigestFileContent(FilePageJson page) {
        try {
            return getDigestFileContent(page, PicUrlUtil.DirType.PREVIEW);
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                // preview目录下找不到时，改去original目录下查找。
                try {
                    return getDigestFileContent(page, PicUrlUtil.DirType.ORIGINAL);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
            // HTTP errors other than 404 end the lookup without a retry.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private InputStream getDigestFileContent(FilePageJson page, PicUrlUtil.DirType dirType) throws IOException {
        // 先查找本地缓存。如果找不到，就需要下载文件获取digest file。
        long bookFsId = page.getBookFsId();
        int fileId = page.getFileId();
        int pageNo = page.getPageNo();
        String pageUUID = page.getPageUUID();
        // The cache key is "<fileId>/<pageNo>.digest", which does not include dirType, bookFsId or
        // pageUUID. A cached entry is therefore returned whichever directory it came from.
        Path digestFile = this.digestFileCacheDir.resolve(fileId + "/" + pageNo + ".digest");
        if (Files.exists(digestFile)) {
            return new BufferedInputStream(Files.newInputStream(digestFile));
        }

        String rootUrl = PicUrlUtil.getPicRootUrl(bookFsId, fileId);
        PageCompareService svc = ServiceFactory.getServiceFactory(rootUrl).getServiceImpl(PageCompareService.class);
        String digestFileUrl = PicUrlUtil.getPicRelativeUrl(fileId, pageNo, pageUUID, dirType,
                PicUrlUtil.FileType.DIGEST);

        HttpEntity entity = svc.downloadFile(digestFileUrl);
        // The stream is returned unread. The caller reads the header from it.
        return new DigestCacheInputStream(entity.getContent(), digestFile);
    }
}
