/*
 * Hands out HTTP service access for a target base URL. It builds request URLs, creates a
 * proxy-aware HttpClient with the shared persistent cookie store, and keeps a small daemon thread
 * pool. The default instance derives one cached factory per root URL, and every factory gets its
 * own client, pool and event registration but shares the parent's cookie store. Service interfaces
 * are implemented by dynamic proxies backed by ServiceInvocationHandler, one per interface per
 * factory. Certain setting-change events drop the client so the next getHttpClient rebuilds it;
 * dispose unregisters the listener and releases the client and pool.
 */
package com.galvovex.cloudplatform.client.service;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ServiceFactory implements EventListener<SystemSettingChangedEvent> {
    
    private static final int MAX_THREAD = 5;
    
    /**
     * Created with no target; factories for real URLs come from derive.
     */
    private static final ServiceFactory instance = new ServiceFactory();
    
    /**
     * Keyed by the root URL string exactly as given, so differently spelled but equal URLs get
     * separate factories. Guarded by the static synchronized getServiceFactory.
     */
    private static Map<String, ServiceFactory> rootUrlServiceFactoryMap = new HashMap<>();
    
    private Map<Class<?>, Object> interfaceInstanceCache = new HashMap<>();
    
    /**
     * Null means the next getHttpClient builds a fresh client.
     */
    private CloseableHttpClient httpClient = null;
    
    /**
     * Static, so thread names keep counting across the pools of all factories.
     */
    private static int threadSn = 0;
    
    private ExecutorService executor;
    
    private static ExecutorService createExecutor() {
        // Daemon threads do not keep the JVM alive once other threads finish.
        return Executors.newFixedThreadPool(MAX_THREAD, runnable -> {
            Thread thread = new Thread(runnable, "Web Request Thread - " + threadSn++);
            thread.setDaemon(true);
            return thread;
        });
    }
    
    private Logger logger = Util.getLogger("ServerFactory");
    
    private URL target;
    
    /**
     * Replaced by derive with the parent's store, so all derived factories share one cookie jar.
     */
    private PersistentCookieStore cookieStore = new PersistentCookieStore();
    
    private EventListenerRegistration systemSettingEventReg;
    
    {
        // Instance initializer, so every factory, derived ones included, registers itself as a
        // listener until dispose.
        systemSettingEventReg = EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, this, null);
    }
    
    @Override
    public void onEvent(SystemSettingChangedEvent event) {
        // Only change codes 0 and 1 reset the client. Locking on this matches getHttpClient, so a
        // reset cannot interleave with a build.
        if (event.getChanged() == 0 || event.getChanged() == 1) {
            synchronized (this) {
                // 代理设置改变后，下次使用时按新的代理重新创建httpClient
                httpClient = null;
            }
        }
    }
    
    public static ServiceFactory defaultInstance() {
        return instance;
    }
    
    public static synchronized ServiceFactory getServiceFactory(String rootUrl) {
        if (!rootUrlServiceFactoryMap.containsKey(rootUrl)) {
            // A new factory derived from the default one shares its cookie store.
            rootUrlServiceFactoryMap.put(rootUrl, defaultInstance().derive(Util.createUrl(rootUrl)));
        }
        return rootUrlServiceFactoryMap.get(rootUrl);
    }
    
    public PersistentCookieStore getCookieStore() {
        return cookieStore;
    }
    
    public InetSocketAddress getProxyInetSocketAddress() {
        InetSocketAddress address = null;
        try {
            List<Proxy> proxyList = ProxySelector.getDefault().select(target.toURI());
            // Only the first proxy the selector returns is used; NO_PROXY or an empty list yields
            // null, meaning a direct connection.
            if (proxyList != null && !proxyList.isEmpty() && proxyList.get(0) != Proxy.NO_PROXY) {
                Proxy proxy = proxyList.get(0);

                address = (InetSocketAddress) proxy.address();
                logger.info("使用代理 " + address.getHostName() + ":" + address.getPort());
            }
        } catch (URISyntaxException e) {
            address = null;
            logger.warning("检测代理设置失败!");
        }
        return address;
    }
    
    private void createHttpClient() {
        HttpHost proxy = null;
        InetSocketAddress address = getProxyInetSocketAddress();
        if (address != null) {
            proxy = new HttpHost(address.getHostString(), address.getPort());
        }
        
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .useSystemProperties()
                .disableAutomaticRetries();
        httpClientBuilder.setProxy(proxy);
        
        if (cookieStore != null) {
            // Cookies set by responses flow into the persistent store, and from there into
            // preferences if they carry an expiry.
            httpClientBuilder.setDefaultCookieStore(cookieStore);
        }
        
        httpClient = httpClientBuilder.build();
    }
    
    public synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            createHttpClient();
        }
        return httpClient;
    }
    
    public synchronized void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }
    
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = createExecutor();
        }
        return executor;
    }
    
    public synchronized URL getTarget() {
        return target;
    }
    
    public synchronized void setTarget(URL target) {
        this.target = target;
    }
    
    @SuppressWarnings("unchecked")
    public <T> T getServiceImpl(Class<T> interfaceClass) {
        if (interfaceClass == null) throw new NullPointerException();
        Object instance = interfaceInstanceCache.get(interfaceClass);
        // Each interface gets one proxy per factory, so repeated calls return the same object.
        if (instance == null) {
            instance = java.lang.reflect.Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                    new Class[] { interfaceClass }, new ServiceInvocationHandler(this, interfaceClass));
            interfaceInstanceCache.put(interfaceClass, instance);
        }
        return (T) instance;
    }
    
    /**
     * Only the target and cookie store carry over. The new factory builds its own client and
     * executor on demand.
     */
    public ServiceFactory derive(URL target) {
        ServiceFactory newFactory = new ServiceFactory();
        newFactory.target = target;
        newFactory.cookieStore = cookieStore;
        return newFactory;
    }
    
    public void dispose() {
        if (systemSettingEventReg != null) {
            systemSettingEventReg.removeEventListener();
            systemSettingEventReg = null;
        }
        
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (executor != null) {
            // shutdown lets already submitted requests finish but accepts no new ones.
            executor.shutdown();
        }
    }
    
    public URL getServiceUrl(String servicePath, Map<String, Object> params) {
        
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme(target.getProtocol());
        uriBuilder.setHost(target.getHost());
        uriBuilder.setPort(target.getPort());
        // Joins the target path and servicePath with exactly one slash between them. For example,
        // target path "/api/" with "users" gives "/api/users", and target path "" with "/users"
        // gives "/users".
        StringBuilder pathBuf = new StringBuilder(target.getPath());
        int bufLen = pathBuf.length();
        if (bufLen > 0 && pathBuf.charAt(bufLen - 1) == '/') {
            pathBuf.setLength(bufLen - 1);
        }
        if (!servicePath.startsWith("/")) {
            pathBuf.append('/');
        }
        pathBuf.append(servicePath);
        uriBuilder.setPath(pathBuf.toString());
        
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String paramName = entry.getKey();
                // Null parameter values are sent as empty strings.
                String paramValue = Objects.toString(entry.getValue(), "");
                uriBuilder.addParameter(paramName, paramValue);
            }
        }
        try {
            return uriBuilder.build().toURL();
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
            // Callers get null when the parts do not form a valid URL.
            return null;
        }
    }
}
