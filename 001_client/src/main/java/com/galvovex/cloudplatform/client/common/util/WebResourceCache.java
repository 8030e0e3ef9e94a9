/*
 * Keeps local disk copies of web resources, each stored under the MD5 hex digest of its full URL
 * plus a recognised image or XML extension. getResourceFile joins a root URL and an optional
 * relative path, maps the URL to a file name through a shared map, and downloads only when that
 * file is not yet on disk. A download runs either as a download-manager task or as a direct HTTP
 * GET with the client of a ServiceFactory chosen for the server. Calls for the same URL lock the
 * same file-name String, so one thread fetches while the others wait.
 */
package com.galvovex.cloudplatform.client.common.util;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.service.ServiceFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javafx.concurrent.Task;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.util.EntityUtils;

//Web端资源文件的接口
public class WebResourceCache {
	
	private static final String[] FILE_EXT = {".jpg", ".png", ".tiff", ".tif", ".webp", ".xml"};
	private static WebResourceCache instance = null;

	public static synchronized WebResourceCache getInstance() {
		if ( instance == null ) {
			instance = new WebResourceCache();
		}
		return instance;
	}

	private File webResCacheDir;

	/**
	 * Remembers the file name for each URL, so the digest is computed once and every caller gets
	 * the same String instance, which getResourceFile locks on.
	 */
	private final Map<String, String> urlFileNameMap = new HashMap<String, String>();
	
	//构造方法
	private WebResourceCache() {
		webResCacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.WEB_RES_CACHE);
		webResCacheDir.mkdirs();
	}
	
	
	public Path getResourceFile(String url) throws IOException {
		return getResourceFile(url, null);
	}
	
	//获取本地文件资源的方法
	public Path getResourceFile(String rootUrl, String resourceRelativePath) throws IOException {
		boolean useDefaultServiceFactory = false;
		// With no root URL, the default ServiceFactory's target path is used, and the HTTP
		// download later reuses that same factory.
		if ( rootUrl == null ) {
			rootUrl = ServiceFactory.defaultInstance().getTarget().getPath();
			useDefaultServiceFactory = true;
		}
		
		StringJoiner sj = new StringJoiner("/", "", "");
		sj.add(rootUrl);
		if ( resourceRelativePath != null ) {
			sj.add(resourceRelativePath);
		}
		String url = sj.toString();
		String fileName =getFileNameOfUrl(url);
		if(fileName == null ) {
			return null;
		}
		
		synchronized(fileName) {
			File resFile = new File(webResCacheDir, fileName);
			if( !resFile.exists()) {
				if(GlobalVars.isExternalDownloadToolUsable()) {
					downloadResourceFile(url, resFile);
				} else {
					downloadResourceFile(url, resFile, useDefaultServiceFactory);
				}
			}
			return resFile.toPath();
		}
	}

	//将字符串路径进行md5加密
	private String getFileNameOfUrl(String url) {
		synchronized ( urlFileNameMap ) {
			String fileName = urlFileNameMap.get(url);
			if ( fileName != null ) {
				return fileName;
			}
		}
		
		//加密
		try { 
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(url.getBytes(StandardCharsets.UTF_8));  //UTF-8编码
			String fileName = Util.toHexString(digest.digest());
			
			// Only the first matching suffix is added, so the cached file keeps its type. For
			// example, a URL ending ".png" gives the digest plus ".png", and any other URL gets
			// the bare digest.
			for ( String ext : FILE_EXT ) {
				if ( url.endsWith(ext) ) {
					fileName += ext;
					break;
				}
			}

			synchronized ( urlFileNameMap ) {
				// Another thread may have stored a name between the two locked blocks; keeping the
				// first entry makes all callers share one String object.
				if ( !urlFileNameMap.containsKey(url) ) {
					urlFileNameMap.put(url, fileName);
				}
				return urlFileNameMap.get(url);
			}

		} catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	//下载的链接（url）
	private void downloadResourceFile(String resUrl, File resFile) throws IOException {
			
		URL url = Util.createUrl(resUrl);
		Task<FileDownloadManager.DownloadResult> task = FileDownloadManager.getInstance().createDownloadFileTask(
			url,
			resFile,  //保存到指定文件中
			false,
			true,
			3,
			null, null);
			
		try {
			// run() executes the task in the calling thread, so get() returns at once with the
			// finished result.
			task.run();  //运行方法
			FileDownloadManager.DownloadResult result = task.get();
			if(result.getCode() != 0 ) {
				throw new IOException("Download resource file failed, resUrl:" + resUrl + ", resFile: " + resFile.getAbsolutePath() + ", retCode: " + result.getCode());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			Util.getLogger("WebResourceCache").severe("Download Resource fail, url=" + url); //日志提示
			throw new IOException(ex);
		}
	}
	
	private void downloadResourceFile(String resUrl, File resFile, boolean useDefaultServiceFactory) throws IOException {
		ServiceFactory serviceFactory;
		if ( useDefaultServiceFactory ) {
			serviceFactory = ServiceFactory.defaultInstance();
		} else {
			try {
				URI serverUrl = new URI(Util.urlEncodePath(resUrl)).resolve("/");
				serviceFactory = ServiceFactory.getServiceFactory(serverUrl.toString());
			} catch ( URISyntaxException e ) {
				throw new IOException(e);
			}
		}
		
		HttpEntity entity = null;
		try {
			RequestBuilder reqBuilder = RequestBuilder.create("GET").setUri(new URI(Util.urlEncodePath(resUrl)));
			HttpUriRequest req = reqBuilder.build();
			CloseableHttpResponse response = serviceFactory.getHttpClient().execute(req);
			
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			entity = response.getEntity();
			if ( statusCode == HttpStatus.SC_OK ) {
				try {
					// A partly written file is deleted so the existence check in getResourceFile
					// does not later take it as cached.
					Files.copy(entity.getContent(), resFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch ( IOException e ) {
					resFile.delete();
					throw e;
				}
			} else {
				Util.getLogger("WebResourceCache").severe("Download Resource fail, HTTP Response status code=" + statusCode + ", url=" + resUrl);
				// Any status other than 200 is logged and raised as HttpResponseException, and no
				// file is written.
				throw new HttpResponseException(statusCode, resUrl);
			}	
		} catch ( URISyntaxException e ) {
			throw new FileNotFoundException(resUrl);
		} finally {
			if ( entity != null ) {
				try {
					// Consuming the entity drains and closes its content stream so the connection
					// can be released, on success and failure alike.
					EntityUtils.consume(entity);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
