/*
 * Builds download URLs for page images and resolves them to local files. For regular file pages, a
 * per-book root URL is fetched from the preview image service and cached through ResourceUrlUtil.
 * That root is joined with a relative path made of the file ID, a directory segment from DirType,
 * the page name and a suffix from FileType. Material-compare pages instead use a root URL cached
 * per compare record plus a file name. loadPageImageFile passes the resulting URL to
 * WebResourceCache to get a local path.
 */
package com.galvovex.cloudplatform.client.ui.common;

import com.galvovex.cloudplatform.client.common.print.PreviewImageService;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.common.util.WebResourceCache;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.MaterialCompareFilePage;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.StringJoiner;

public class PicUrlUtil {

    /**
     * Directory segment placed between the file ID and the page name in a relative URL.
     */
    public enum DirType {
        ORIGINAL("original"), PREVIEW("preview"),

        THUMBNAIL("thumbnail");

        private String type;

        DirType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Suffix appended directly after the page name, so DIGEST gives names ending in ".jpg.digest"
     * rather than a separate extension.
     */
    public enum FileType {
        /**
         * JPG格式图片
         */
        JPG(".jpg"),
        /**
         * PNG格式图片
         */
        PNG(".png"),
        /**
         * 图片数字摘要文件
         */
        DIGEST(".jpg.digest"),

        /**
         * 单通道黑白Tif原文件
         */
        ONE_BIT_TIFF("_Gray.tif");

        private String ext;

        FileType(String ext) {
            this.ext = ext;
        }

        public String getExt() {
            return ext;
        }
    }

    /**
     * Caches under PREVIEW_IMAGE with the key "bookFsId_fileId", but only bookFsId is sent to the
     * service. A null response or a non-zero code makes the supplier yield null. The value is
     * wrapped into a preview address by ResourceUrlUtil before it is cached.
     */
    public static synchronized String getPicRootUrl(long bookFsId, int fileId) {
        String cacheKey = bookFsId + "_" + fileId;
        String resRootUrl = ResourceUrlUtil.getResourceAccessibleUrl(ResourceUrlUtil.ResourceCacheType.PREVIEW_IMAGE, cacheKey, () -> {
            PreviewImageService previewImageSrv = ServiceFactory.defaultInstance().getServiceImpl(PreviewImageService.class);
            ClientResponse<String> urlResp = previewImageSrv.getPicRootUrl(bookFsId);
            return urlResp != null && urlResp.getCode() == 0 ? urlResp.getData() : null;
        });
        return resRootUrl;
    }

    /**
     * 获取图片下载的相对URL地址。<br>
     * 原始图片的相对路径,格式:请求文件ID"/original/"页码"_"UUID+扩展名,如17717/original/2_6043139936.jpg。<br>
     * 高清图片的相对路径,格式:请求文件ID"/preview/"页码"_"UUID+扩展名,如17717/preview/2_6043139936.jpg。<br>
     * 缩略图的相对路径,格式:请求文件ID"/thumbnail/"页码"_"UUID+扩展名,如17717/thumbnail/2_6043139936.jpg。
     *
     * @param fileId   请求文件ID
     * @param page     页码
     * @param pageUUID 页UUID串
     * @param dirType      目录类型
     * @param fileType 文件类型
     * @return 图片相对下载路径
     */
    public static String getPicRelativeUrl(int fileId, int page, String pageUUID,
                                           DirType dirType, FileType fileType) {
        return fileId + "/" + dirType.getType() + "/" + pageName(page, pageUUID) + fileType.getExt();
    }

    /**
     * Without a UUID the name is only the page number, so page 2 of file 17717 in PREVIEW as JPG
     * becomes "17717/preview/2.jpg".
     */
    private static String pageName(int pageNo, String pageUUID) {
        return pageUUID == null ? String.valueOf(pageNo) : (pageNo + "_" + pageUUID);
    }

    /**
     * 获得页图像文件的URL地址
     *
     * @param page     页信息
     * @param dirType  文件目录类型
     * @param fileType 文件类型
     * @return 文件URL地址
     */
    public static String getResourceFilePageImageUrl(ResourceFilePage page, DirType dirType, FileType fileType) {
        // A null page yields null, and so does any page type other than the two handled below.
        if (page == null) {
            return null;
        }
        if (page instanceof FilePageJson) {
            FilePageJson p = (FilePageJson) page;

            String picRootUrl = PicUrlUtil.getPicRootUrl(p.getBookFsId(), p.getFileId());
            // A null root, from a failed service call or an exception caught in ResourceUrlUtil,
            // ends the lookup with null.
            if (picRootUrl == null) {
                return null;
            }

            String relativePath = PicUrlUtil.getPicRelativeUrl(p.getFileId(), page.getPageNo(), p.getPageUUID(), dirType, fileType);

            // Trims one slash on each side so the joiner puts exactly one "/" between root and
            // path; a root ending in "/" plus "17717/thumbnail/2.jpg" becomes the root, one "/",
            // then that path.
            if (picRootUrl.endsWith("/")) {
                picRootUrl = picRootUrl.substring(0, picRootUrl.length() - 1);
            }
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            StringJoiner sj = new StringJoiner("/", "", "");
            sj.add(picRootUrl);
            sj.add(relativePath);
            return sj.toString();
        } else if (page instanceof MaterialCompareFilePage) {
            MaterialCompareFilePage mp = (MaterialCompareFilePage) page;

            // dirType and fileType play no part in this branch; the root URL is cached per compare
            // record ID under MATERIAL_COMPARE_FILE_PAGE_IMAGE.
            String cacheKey = String.valueOf(mp.getCompareRecordId());
            String imgFileRootUrl = ResourceUrlUtil.getResourceAccessibleUrl(ResourceUrlUtil.ResourceCacheType.MATERIAL_COMPARE_FILE_PAGE_IMAGE, cacheKey, () -> {
                PageCompareService pageCompareService = ServiceFactory.defaultInstance().getServiceImpl(PageCompareService.class);
                ClientResponse<String> urlResp = pageCompareService.getMaterialCompareFilePageImageRootUrl(mp.getCompareRecordId());
                return urlResp != null && urlResp.getCode() == 0 ? urlResp.getData() : null;
            });
            if (imgFileRootUrl != null) {
                // Without a preview file name, the page number is zero-padded to four digits, so
                // page 7 gives "0007.jpg".
                return imgFileRootUrl + "/" + (Util.isNullOrEmpty(mp.getPreviewImageFileName()) ? String.format("%04d", mp.getPageNo()) + ".jpg" : mp.getPreviewImageFileName());
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * 获取页图像文件
     *
     * @param page     页信息
     * @param dirType  文件目录类型
     * @param fileType 文件类型
     * @return 图像文件路径
     */
    public static Path loadPageImageFile(ResourceFilePage page, DirType dirType, FileType fileType) {
        if (page == null) {
            return null;
        }

        // Returns null when no URL can be built. An IOException from the cache is printed and also
        // turned into null, so callers see a single failure value.
        String imgUrl = PicUrlUtil.getResourceFilePageImageUrl(page, dirType, fileType);
        try {
            return imgUrl == null ? null : WebResourceCache.getInstance().getResourceFile(imgUrl);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Private constructor; the class is used only through its static methods.
     */
    private PicUrlUtil() {
    }
}
