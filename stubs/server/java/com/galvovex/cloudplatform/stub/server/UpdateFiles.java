/*
 * Server stand-in: not the platform's server. The client update files it serves under its
 * preview folder: for each client type's update root (".../Client Update/update/<build>"), a
 * small build of the stand-in's own with its descriptor.js and the lists of platform-only files.
 * The files are signed with SHA1withRSA by a key the stand-in makes at each start, not with the
 * platform's key, so the client's signature check refuses every one of them.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.client.UpdateDescriptor;
import com.galvovex.mrp.web.jsonEntity.client.UpdateEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UpdateFiles {

    private static final List<String> WINDOWS_FILES = Arrays.asList("Client.exe");
    private static final List<String> MAC_OS_FILES = Arrays.asList("Client.command");
    private static final List<String> LINUX_FILES = Arrays.asList("Client");

    private UpdateFiles() {
    }

    static void write(State state, File previewRoot) throws IOException {
        PrivateKey key;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            key = keyPair.getPrivate();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        for (Map.Entry<String, String> root : state.updateRoots.entrySet()) {
            String rootPath = root.getValue().replaceAll("/+$", "");
            long buildNumber = Long.parseLong(rootPath.substring(rootPath.lastIndexOf('/') + 1));
            File rootDir = new File(previewRoot, rootPath);
            rootDir.mkdirs();

            UpdateDescriptor descriptor = new UpdateDescriptor();
            descriptor.setBuildNumber(buildNumber);
            List<UpdateEntry> entries = new ArrayList<>();
            for (Map.Entry<String, String> file : buildFiles(root.getKey(), buildNumber).entrySet()) {
                byte[] content = file.getValue().getBytes(StandardCharsets.UTF_8);
                Files.write(new File(rootDir, file.getKey()).toPath(), content);
                UpdateEntry entry = new UpdateEntry();
                entry.setName(file.getKey());
                entry.setSig(sign(key, content));
                entries.add(entry);
            }
            descriptor.setEntries(entries);
            Util.getObjectMapper().writeValue(new File(rootDir, "descriptor.js"), descriptor);
            Util.getObjectMapper().writeValue(new File(rootDir, "windows_specific_files.json"), WINDOWS_FILES);
            Util.getObjectMapper().writeValue(new File(rootDir, "mac_os_specific_files.json"), MAC_OS_FILES);
            Util.getObjectMapper().writeValue(new File(rootDir, "linux_specific_files.json"), LINUX_FILES);
        }
    }

    /** The files of the build, in the order the descriptor lists them: platform-only ones first. */
    private static Map<String, String> buildFiles(String clientName, long buildNumber) {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("Client.exe", "stand-in build " + buildNumber + " of " + clientName + " (Windows launcher)\n");
        files.put("Client.command", "#!/bin/sh\nexec \"$(dirname \"$0\")/Client\" \"$@\"\n");
        files.put("buildnumber", String.valueOf(buildNumber));
        files.put("Client.config", "mainclass com.galvovex.cloudplatform.client.Main\n");
        files.put("Loader.config", "windows.var:redirectTo ${exeFileDir}\\Client.exe\n"
                + "osx.var:redirectTo ${exeFileDir}/Client\n"
                + "linux.var:redirectTo ${exeFileDir}/Client\n");
        files.put("Client", "#!/bin/sh\nexec java com.galvovex.cloudplatform.client.Main \"$@\"\n");
        return files;
    }

    private static String sign(PrivateKey key, byte[] content) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(content);
            return Util.toHexString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
