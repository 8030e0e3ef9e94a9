/*
 * Server stand-in: not the platform's server. The client update files it serves under its
 * preview folder.
 */
package com.galvovex.cloudplatform.stub.server;

import java.io.File;

final class UpdateFiles {

    private UpdateFiles() {
    }

    static void write(State state, File previewRoot) {
    }
}
