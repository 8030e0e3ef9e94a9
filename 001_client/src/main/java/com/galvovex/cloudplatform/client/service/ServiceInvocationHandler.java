/*
 * Turns each call on a JAX-RS annotated interface proxy into an Apache HttpClient request against
 * the factory's target URL, and maps the response body back to the method's return type with the
 * shared Jackson mapper. On the first call for a method, getMethodInfo reads its annotations once
 * into a cached MethodInfo, which maps path, query, header and form names to argument indexes and
 * records the body argument and callback argument. invoke then builds the URI, headers and POST
 * entity from the current arguments. Calls without an InvocationCallback argument run and block on
 * the caller's thread; calls with one run on the factory's executor, and the outcome is handed to
 * the callback on the JavaFX thread.
 */
package com.galvovex.cloudplatform.client.service;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Turns calls on a JAX-RS annotated service interface into HTTP requests.
 */
public class ServiceInvocationHandler implements InvocationHandler {

	private static final Logger logger = Util.getLogger("service");
	
	/**
	 * Response logging is on only when the system property named after this class plus ".logging"
	 * is exactly "true"; any other value or absence leaves it off.
	 */
	private static final boolean LOGGING_ENABLED = System.getProperty(ServiceInvocationHandler.class.getName() + ".logging", "false")
			.equals("true");
	
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private ServiceFactory serviceFactory;
	private Class<?> interfaceClass;
	/**
	 * Cache of parsed annotation data per interface method, filled lazily and guarded by the
	 * synchronized getMethodInfo.
	 */
	private Map<Method, MethodInfo> methodPathMap = new HashMap<>();

	public ServiceInvocationHandler(ServiceFactory serviceFactory, Class<?> interfaceClass) {
		super();
		this.serviceFactory = serviceFactory;
		this.interfaceClass = interfaceClass;
	}

	@Override
	public Object invoke(Object proxy, Method method, final Object[] args) throws Throwable {
		final MethodInfo methodInfo = getMethodInfo(method);

		URL target = serviceFactory.getTarget();
		URIBuilder uriBuilder = new URIBuilder();
		uriBuilder.setScheme(target.getProtocol());
		uriBuilder.setHost(target.getHost());
		uriBuilder.setPort(target.getPort());
		uriBuilder.setPath(methodInfo.getPath(target.getPath(), args));
		methodInfo.fillQueryParameters(uriBuilder, args);

		final RequestBuilder reqBuilder = RequestBuilder.create(methodInfo.getMethod()).setUri(uriBuilder.build());
		methodInfo.fillHeaderParameters(reqBuilder, args);

		// Only POST requests get a body; other verbs send just the URI and headers, even if the
		// method has a body argument.
		if ("post".equalsIgnoreCase(methodInfo.getMethod())) {
			HttpEntity httpEntity = null;
			String contentType = methodInfo.getContentType();
			// A body argument takes precedence over @Consumes form types, so a method with both an
			// unannotated parameter and multipart content type still sends the body.
			if (methodInfo.hasPostData()) {
				reqBuilder.setHeader("Content-Type", contentType);

				Object postData = methodInfo.getPostData(args);

				if (contentType != null && contentType.startsWith("application/json")) {
					// The writer is bound to the parameter's declared generic type, so a List<Foo>
					// argument is serialized using its element type rather than the runtime class
					// alone.
					ObjectWriter objectWriter = Util.getObjectMapper().writerWithType(methodInfo.getPostDataType());
					httpEntity = new JsonObjectHttpEntity(postData, objectWriter);
				} else {
					httpEntity = new StringEntity(postData == null ? "" : postData.toString(),
							ContentType.parse(contentType));
				}
			}
			else if("multipart/form-data".equals(contentType)) {
				// No Content-Type header is set here, so the one carried by the built multipart
				// entity, including its boundary, is the one sent.
				MultipartEntityBuilder meb = MultipartEntityBuilder.create();
				methodInfo.fillMultipartFormParameters(meb, args);
				httpEntity = meb.build();
			}
			else if("application/x-www-form-urlencoded".equals(contentType)) {
				reqBuilder.setHeader("Content-Type", contentType);
				httpEntity = methodInfo.getUrlEncodedFormEntity(args);
			}
			else {
				// A POST with no body and no form content type still declares a zero length.
				reqBuilder.setHeader("Content-Length", "0");
			}
			
			if (httpEntity != null) {
				reqBuilder.setEntity(httpEntity);
			}
		}
		
		final HttpUriRequest uriReq = reqBuilder.build();
		logger.info(uriReq.getURI().toString());
		
		final InvocationCallback<Object> callback = methodInfo.getCallback(args);
		Callable<?> callable = () -> {
			// invoke in worker thread
			try {
				CloseableHttpResponse response = serviceFactory.getHttpClient().execute(uriReq);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				HttpEntity entity = response.getEntity();
				// These codes fire a LogoutEvent on the JavaFX thread and then still fall through
				// to the ordinary status check, so the call also fails.
				if(statusCode == 420 || statusCode == 421 || statusCode == 422 || statusCode == 423|| statusCode == 424 ||statusCode==1111) {
					try {
						Platform.runLater(() -> EventBus.getInstance().fireEvent(new LogoutEvent(statusCode)));//判定登出
					} catch(IllegalStateException e) {
						e.printStackTrace();
					}
				}
				if (statusCode < 200 || statusCode >= 300) {
					// Consuming the body before throwing releases the connection back to the
					// client's pool.
					EntityUtils.consume(entity);
					throw new HttpResponseException(statusCode, "url=" + uriReq.getURI().toString() + "\ncode=" + statusCode + "\nmessage="
							+ statusLine.getReasonPhrase());
				}

				JavaType returnType = methodInfo.getReturnType();
				// Void methods drain the body and return null.
				if (returnType == null) {
					EntityUtils.consume(entity);
					return null;
				}

				// For these raw return types the entity is returned unread, and the caller becomes
				// responsible for consuming it.
				if (HttpEntity.class.isAssignableFrom(returnType.getRawClass())) {
					return entity;
				}

				if (HttpUriRequest.class.isAssignableFrom(returnType.getRawClass())) {
					return uriReq;
				}

				if (RequestAndEntity.class.isAssignableFrom(returnType.getRawClass())) {
					return new RequestAndEntity(uriReq, entity);
				}
				

				// A response without a body yields a null result; a callback is told of it as a
				// failure below.
				if (entity == null && callback == null) {
					return null;
				}

				// The stream is closed by try-with-resources after Jackson has read it, whether or
				// not parsing succeeds.
				try (InputStream stream = LOGGING_ENABLED ? new LoggingInputStream(entity.getContent()) : entity.getContent()) {
					Object retValue = Util.getObjectMapper().readValue(stream, returnType);

					if (callback != null) {
						// Results and failures for callback calls are delivered on the JavaFX
						// thread, so callbacks may touch UI state directly.
						Platform.runLater(() -> ((InvocationCallback<Object>) callback).completed(retValue));
					}

					return retValue;
				}
			} catch (Exception e) {
				// With a callback, every exception is reported to failed() and swallowed; without
				// one, it propagates to the proxy caller.
				if (callback != null) {
					Platform.runLater(() -> callback.failed(e));
					return null;
				}
				throw e;
			}
		};

		if(callback == null) {
			// A blocking call runs on the caller's thread; an asynchronous call returns null to
			// the caller at once.
			return callable.call();
		} else {
			serviceFactory.getExecutor().submit(callable);
			return null;
		}
	}

	/**
	 * Synchronized because proxies may be called from several threads while the HashMap cache is
	 * being filled.
	 */
	private synchronized MethodInfo getMethodInfo(Method method) {
		MethodInfo methodInfo = methodPathMap.get(method);
		if (methodInfo == null) {
			methodInfo = new MethodInfo();

			Type returnType = method.getGenericReturnType();
			// Set first from the declared return type; an InvocationCallback<T> parameter found
			// below replaces it with T, since async methods return nothing useful.
			methodInfo.setReturnType(returnType);

			for (Annotation annotation : method.getAnnotations()) {
				HttpMethod httpMethod = annotation.annotationType().getAnnotation(HttpMethod.class);
				if (httpMethod != null) {
					methodInfo.setMethod(httpMethod.value());
					break;
				}
			}

			Consumes consumes = method.getAnnotation(Consumes.class);
			if (consumes != null) {
				methodInfo.setContentType(consumes.value()[0]);
			}

			Annotation[][] parameterAnnotations = method.getParameterAnnotations();
			Class<?>[] parameterTypes = method.getParameterTypes();
			Type[] genericParameterTypes = method.getGenericParameterTypes();
			int i = 0;
			// Each parameter is classified by its annotations: unannotated ones are the callback
			// or the body (a later body parameter replaces an earlier one), and @PathParam-only
			// ones are resolved later by addPathElement.
			for (Annotation[] pas : parameterAnnotations) {
				if (pas == null || pas.length == 0) {
					if (InvocationCallback.class.isAssignableFrom(parameterTypes[i])) {
						methodInfo.setCallbackArgIndex(i);

						Type[] gpts = method.getGenericParameterTypes();
						ParameterizedType pt = (ParameterizedType) gpts[i];

						methodInfo.setReturnType(pt.getActualTypeArguments()[0]);
					} else {
						methodInfo.initPostDataInfo(i, genericParameterTypes[i]);
					}
				} else {
					// Only the first query, header or form annotation on a parameter is used.
					for (Annotation annotation : pas) {
						if (annotation instanceof QueryParam) {
							methodInfo.addQueryParam(((QueryParam) annotation).value(), i);
							break;
						} else if(annotation instanceof HeaderParam) {
							methodInfo.addHeaderParam(((HeaderParam) annotation).value(), i);
							break;
						} else if(annotation instanceof FormParam) {
							methodInfo.addFormParam(((FormParam) annotation).value(), i);
							break;
						} 
					}
				}
				i++;
			}

			Path interfacePath = interfaceClass.getAnnotation(Path.class);
			if (interfacePath != null) {
				// The interface path is added before the method path, so it becomes the prefix,
				// e.g. "users" plus "{id}" gives the elements "users" and the index of id.
				methodInfo.addPathElement(trim(interfacePath.value()), parameterAnnotations);
			}

			Path methodPath = method.getAnnotation(Path.class);
			if (methodPath != null) {
				methodInfo.addPathElement(trim(methodPath.value()), parameterAnnotations);
			}

			// Must run after both path parts are added, since it may freeze them into a fixed
			// string.
			methodInfo.initPath();

			methodPathMap.put(method, methodInfo);
		}

		return methodInfo;
	}

	/**
	 * Strips at most one leading and one trailing slash: "/a/b/" becomes "a/b".
	 */
	private static String trim(String str) {
		if (str.startsWith("/")) {
			str = str.substring(1);
		}

		if (str.endsWith("/")) {
			str = str.substring(0, str.length() - 1);
		}

		return str;
	}

	/**
	 * Null becomes an empty string, so a null query or header argument is still sent with an empty
	 * value.
	 */
	public String argToString(Object object) {
		if(object == null) {
			return "";
		}
		
		if(object instanceof Date) {
			// Date and Calendar are rendered in the system default zone as "yyyy-MM-dd HH:mm:ss";
			// other temporal values must carry both date and time fields for this pattern.
			return LocalDateTime.ofInstant(((Date)object).toInstant(), ZoneId.systemDefault()).format(dateTimeFormatter);
		} else if(object instanceof Calendar) {
			return LocalDateTime.ofInstant(((Calendar)object).toInstant(), ZoneId.systemDefault()).format(dateTimeFormatter);
		} else if(object instanceof TemporalAccessor) {
			return dateTimeFormatter.format((TemporalAccessor)object);
		} 
		
		return object.toString();
	}

	/**
	 * Per-method request template built once by getMethodInfo and read on every invoke; argument
	 * indexes refer to positions in the args array.
	 */
	class MethodInfo {
		private String contentType = "application/json; charset=utf-8";
		private JavaType returnType;

		private String method = "GET";

		private String path;
		/**
		 * Holds literal segments as Strings and path variables as Integer argument indexes; set to
		 * null by initPath when every segment is literal.
		 */
		private List<Object> pathElements = new LinkedList<>();

		private LinkedHashMap<String, Integer> queryParamNameIndexMap;

		private LinkedHashMap<String, Integer> formParamNameIndexMap;

		private HashMap<String, Integer> headerParamNameIndexMap;

		private JavaType postDataType;
		private int postDataArgIndex = -1;
		private int callbackArgIndex = -1;
		
		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public UrlEncodedFormEntity getUrlEncodedFormEntity(Object[] args) {
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			if(formParamNameIndexMap != null) {
				for(Map.Entry<String, Integer> entry : formParamNameIndexMap.entrySet()) {
					String name = entry.getKey();
					Object value = args[entry.getValue()];
					// Null form arguments are left out of the encoded form rather than sent empty.
					if(value != null) {
						nameValuePairs.add(new BasicNameValuePair(name, argToString(value)));
					}
				}
			}			
			
			return new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8);
		}
		
		public void fillMultipartFormParameters(MultipartEntityBuilder builder, Object[] args) {
			if(formParamNameIndexMap != null) {
				// Lax mode and UTF-8 are set only when form parameters exist.
				builder.setLaxMode();
				builder.setCharset(StandardCharsets.UTF_8);
				for(Map.Entry<String, Integer> entry : formParamNameIndexMap.entrySet()) {
					String name = entry.getKey();
					Object value = args[entry.getValue()];
					if(value != null) {
						addFormEntity(builder, name, value);
					}
				}
			}			
		}

		private void addFormEntity(MultipartEntityBuilder builder, String name, Object value) {
			if(value instanceof String) {
				builder.addTextBody(name, (String)value);
			} else if(value instanceof File) {
				builder.addBinaryBody(name, (File)value);
			} else if(value instanceof InputStream) {
				builder.addBinaryBody(name, (InputStream)value);
			} else if(value instanceof ContentBody) {
				builder.addPart(name, (ContentBody)value);
			} else if(value instanceof Collection) {
				int n = 0;
				for(Object objInCollection : ((Collection)value)) {
					addFormEntity(builder, name+n++, objInCollection);
				}
			} else {
				builder.addTextBody(name, value.toString());
			}
		}

		public String getContentType() {
			return contentType;
		}

		public void addPathElement(String pathElement, Annotation[][] parameterAnnotations) {
			// Tokenizing on "/" drops empty segments, so "a//b" yields just "a" and "b".
			StringTokenizer st = new StringTokenizer(pathElement, "/");
			while (st.hasMoreTokens()) {
				String pathElementToken = st.nextToken();

				if (pathElementToken.startsWith("{") && pathElementToken.endsWith("}")) {
					String pathVarName = pathElementToken.substring(1, pathElementToken.length() - 1);
					boolean found = false;
					// Searches every parameter for a @PathParam of the same name; if several
					// match, each one's index is added.
					for (int i = 0; i < parameterAnnotations.length; i++) {
						Annotation[] pas = parameterAnnotations[i];
						if (pas == null || pas.length <= 0) {
							continue;
						}

						for (Annotation annotation : pas) {
							if (annotation instanceof PathParam) {
								String pathParamName = ((PathParam) annotation).value();
								if (pathVarName.equals(pathParamName)) {
									found = true;
									pathElements.add(i);
									break;
								}
							}
						}
					}
					// A template variable with no matching @PathParam fails at the first call of
					// the method.
					if (!found) {
						throw new IllegalArgumentException("@Path 中包含的名为 " + pathVarName + "的变量找不到对应的方法变量声明!");
					}
				} else {
					pathElements.add(pathElementToken);
				}
			}
		}

		public boolean hasPostData() {
			return postDataArgIndex >= 0;
		}

		public JavaType getPostDataType() {
			return postDataType;
		}

		public void setReturnType(Type type) {
			// A void return type is stored as null, which invoke treats as "discard the body".
			this.returnType = type == void.class ? null : TypeFactory.defaultInstance().constructType(type);
		}

		public JavaType getReturnType() {
			return returnType;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public String getMethod() {
			return method;
		}

		public void fillQueryParameters(URIBuilder uriBuilder, Object[] args) {
			if (queryParamNameIndexMap != null) {
				for (Map.Entry<String, Integer> entry : queryParamNameIndexMap.entrySet()) {
					uriBuilder.addParameter(entry.getKey(), argToString(args[entry.getValue()]));
				}
			}
		}

		public void fillHeaderParameters(RequestBuilder reqBuilder, Object[] args) {
			if (headerParamNameIndexMap != null) {
				for (Map.Entry<String, Integer> entry : headerParamNameIndexMap.entrySet()) {
					// setHeader replaces any earlier value of the same name, and the HashMap gives
					// no fixed order among headers.
					reqBuilder.setHeader(entry.getKey(), argToString(args[entry.getValue()]));
				}
			}
		}

		public String getPath(String rootPath, Object[] args) {
			// The prefix makes every result absolute; with an empty root and a fixed path "users"
			// the result is "/users".
			StringJoiner sj = new StringJoiner("/", "/", "");
			// The target's path starts with "/": joined bare, so no "//" reaches a proxy.
			String root = rootPath.replaceAll("^/+|/+$", "");
			if (!root.isEmpty()) {
				sj.add(root);
			}

			// A precomputed path skips the per-call loop; otherwise variables are substituted from
			// the arguments, e.g. elements ["users", 0] with args[0]=7 give "users/7".
			if (path != null) {
				sj.add(path);
			} else {
				for (Object pathElement : pathElements) {
					if (pathElement instanceof Integer) {
						int argIndex = (Integer) pathElement;
						sj.add(argToString(args[argIndex]));
					} else {
						sj.add((String) pathElement);
					}
				}
			}

			return sj.toString();
		}

		public void initPath() {
			StringJoiner sj = new StringJoiner("/");
			for (Object pathElement : pathElements) {
				if (pathElement instanceof Integer) {
					// A single variable segment keeps the element list and leaves path null, so
					// getPath substitutes on each call.
					return;
				}

				sj.add((String) pathElement);
			}

			this.path = sj.toString();
			pathElements = null;
		}

		public void initPostDataInfo(int postDataArgIndex, Type postDataType) {
			this.postDataArgIndex = postDataArgIndex;
			this.postDataType = TypeFactory.defaultInstance().constructType(postDataType);
		}

		public Object getPostData(Object[] args) {
			return postDataArgIndex < 0 ? null : args[postDataArgIndex];
		}

		public void setCallbackArgIndex(int callbackArgIndex) {
			this.callbackArgIndex = callbackArgIndex;
		}

		public InvocationCallback<Object> getCallback(Object[] args) {
			// The argument is cast unchecked; its actual type parameter was used only to pick the
			// return type.
			return callbackArgIndex < 0 ? null : (InvocationCallback<Object>) args[callbackArgIndex];
		}

		public void addFormParam(String name, int argIndex) {
			if(formParamNameIndexMap == null) {
				formParamNameIndexMap = new LinkedHashMap<>();
			}
			
			// Insertion order is kept, so query and form fields are sent in parameter declaration
			// order; a repeated name keeps the latest index.
			formParamNameIndexMap.put(name, argIndex);
		}
		
		public void addQueryParam(String name, int argIndex) {
			if(queryParamNameIndexMap == null) {
				queryParamNameIndexMap = new LinkedHashMap<>();
			}
			
			queryParamNameIndexMap.put(name, argIndex);
		}

		public void addHeaderParam(String name, int argIndex) {
			if(headerParamNameIndexMap == null) {
				headerParamNameIndexMap = new HashMap<>();
			}
			
			headerParamNameIndexMap.put(name, argIndex);
		}
	}

}
