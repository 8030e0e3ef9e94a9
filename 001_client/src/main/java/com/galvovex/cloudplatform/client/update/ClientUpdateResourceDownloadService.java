/*
 * Declares the HTTP GET endpoints that client updates read, relative to a base location. These are
 * the update descriptor, three per-platform file lists for Windows, macOS and Linux, and single
 * files fetched by path as raw HTTP entities.
 */
package com.galvovex.cloudplatform.client.update;

import com.galvovex.mrp.web.jsonEntity.client.UpdateDescriptor;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.http.HttpEntity;

public interface ClientUpdateResourceDownloadService {
    @GET
    @Path("/descriptor.js")
    UpdateDescriptor getUpdateDescriptor();

    @GET
    @Path("/windows_specific_files.json")
    List<String> getWindowsSpecificFiles();

    @GET
    @Path("/mac_os_specific_files.json")
    List<String> getMacOsSpecificFiles();

    @GET
    @Path("/linux_specific_files.json")
    List<String> getLinuxSpecificFiles();

    /**
     * The caller's relative resource path is put into the URL template as the {path} segment.
     */
    @Path("{path}")
    HttpEntity downloadFile(@PathParam("path") String resourcePath) throws IOException;
}
