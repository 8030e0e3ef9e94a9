/*
 * Server stand-in: not the platform's server. Where the page images of a book file are served:
 * a folder of the stand-in's preview files.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.print.PreviewImageService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.File;

public class PreviewImageServiceStub implements PreviewImageService {

    private final File previewRoot;

    public PreviewImageServiceStub(File previewRoot) {
        this.previewRoot = previewRoot;
    }

    @Override
    public ClientResponse<String> getPicRootUrl(long bookFsId) {
        return Replies.ok(Compares.previewUrl("pages/" + bookFsId));
    }

    @Override
    public ClientResponse<String> getProofPreviewUrl(long bookFsId) {
        return Replies.ok(Compares.previewUrl("pages/" + bookFsId));
    }

    @Override
    public void checkFile(String imageName) {
        if (!new File(previewRoot, imageName).isFile()) {
            throw new Dispatcher.StatusException(404, imageName);
        }
    }
}
