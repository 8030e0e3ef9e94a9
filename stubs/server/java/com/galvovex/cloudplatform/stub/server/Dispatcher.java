/*
 * Server stand-in: not the platform's server. It maps each HTTP request to the method of a client
 * service interface by the interface's own JAX-RS annotations, decodes the arguments the way
 * the client's ServiceInvocationHandler encodes them, calls the stand-in implementation and writes
 * its answer with the client's Util.getObjectMapper().
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

import org.apache.http.HttpEntity;

public class Dispatcher implements HttpHandler {

    /** Thrown by a stand-in method to answer with an HTTP status instead of a body. */
    public static class StatusException extends RuntimeException {
        final int status;

        public StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Route {
        String httpMethod;
        String[] segments;
        Method method;
        Object target;
        boolean open;

        int literalCount() {
            int n = 0;
            for (String s : segments) {
                if (!s.startsWith("{")) {
                    n++;
                }
            }
            return n;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    /** Answers what no service method does (the server's web pages). */
    private HttpHandler fallback;
    private final String contextPath;
    private final Sessions sessions;

    public Dispatcher(String contextPath, Sessions sessions) {
        this.contextPath = contextPath;
        this.sessions = sessions;
    }

    public void setFallback(HttpHandler fallback) {
        this.fallback = fallback;
    }

    /**
     * Registers every annotated method of the interface. Methods named in openMethods answer
     * without a session (sign-in); all others need one.
     */
    public void register(Class<?> serviceInterface, Object target, String... openMethods) {
        Path interfacePath = serviceInterface.getAnnotation(Path.class);
        for (Method method : serviceInterface.getMethods()) {
            String httpMethod = null;
            for (Annotation annotation : method.getAnnotations()) {
                HttpMethod hm = annotation.annotationType().getAnnotation(HttpMethod.class);
                if (hm != null) {
                    httpMethod = hm.value();
                }
            }
            Path methodPath = method.getAnnotation(Path.class);
            if (methodPath == null && interfacePath == null) {
                continue;
            }
            Route route = new Route();
            // The client sends GET when a method has no HTTP method annotation.
            route.httpMethod = httpMethod == null ? "GET" : httpMethod;
            List<String> segments = new ArrayList<>();
            for (Path p : new Path[]{interfacePath, methodPath}) {
                if (p != null) {
                    for (String s : p.value().split("/")) {
                        if (!s.isEmpty()) {
                            segments.add(s);
                        }
                    }
                }
            }
            route.segments = segments.toArray(new String[0]);
            route.method = method;
            route.target = target;
            route.open = List.of(openMethods).contains(method.getName());
            routes.add(route);
        }
        routes.sort(Comparator.comparingInt(Route::literalCount).reversed());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String relative = path.replaceFirst("^/+", "");
            if (relative.regionMatches(true, 0, contextPath, 0, contextPath.length())) {
                relative = relative.substring(contextPath.length());
            }
            String[] requestSegments = relative.replaceFirst("^/+", "").split("/");
            for (Route route : routes) {
                if (fallback != null && route.literalCount() == 0) {
                    // A route of variables only ({path}) would take every path, the server's web
                    // pages too; the files such methods fetch are served under /preview/.
                    continue;
                }
                Map<String, String> pathVars = match(route, requestSegments);
                if (pathVars != null && route.httpMethod.equalsIgnoreCase(exchange.getRequestMethod())) {
                    invoke(route, pathVars, exchange);
                    return;
                }
            }
            if (fallback != null) {
                fallback.handle(exchange);
            } else {
                reply(exchange, 404, null);
            }
        } catch (StatusException e) {
            reply(exchange, e.status, null);
        } catch (UnsupportedOperationException e) {
            reply(exchange, 501, null);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> match(Route route, String[] request) {
        String[] template = route.segments;
        boolean lastIsVar = template.length > 0 && template[template.length - 1].startsWith("{");
        if (request.length != template.length && !(lastIsVar && request.length > template.length)) {
            return null;
        }
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < template.length; i++) {
            String t = template[i];
            if (t.startsWith("{")) {
                // The last variable takes the rest of the path, as a path argument with slashes
                // is sent unescaped.
                String value = i == template.length - 1 ? String.join("/", List.of(request).subList(i, request.length)) : request[i];
                vars.put(t.substring(1, t.length() - 1), decode(value));
            } else if (!t.equals(request[i])) {
                return null;
            }
        }
        return vars;
    }

    private void invoke(Route route, Map<String, String> pathVars, HttpExchange exchange) throws Exception {
        Session session = sessions.find(exchange);
        if (session == null && !route.open) {
            // The client treats 420 as "signed out" and 423 as "signed in elsewhere" (ServiceInvocationHandler, MainUI).
            throw new StatusException(sessions.endedElsewhere(exchange) ? 423 : 420, "no session");
        }
        Map<String, String> query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Object> form = new HashMap<>();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            form.putAll(Multipart.parse(body, contentType));
        }

        ObjectMapper mapper = Util.getObjectMapper();
        Method method = route.method;
        Type[] types = method.getGenericParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        Object[] callbackResult = new Object[1];
        for (int i = 0; i < types.length; i++) {
            Annotation a = annotations[i].length > 0 ? annotations[i][0] : null;
            if (a instanceof QueryParam) {
                args[i] = convert(query.get(((QueryParam) a).value()), types[i]);
            } else if (a instanceof FormParam) {
                args[i] = convertForm(form, ((FormParam) a).value(), types[i]);
            } else if (a instanceof HeaderParam) {
                args[i] = convert(exchange.getRequestHeaders().getFirst(((HeaderParam) a).value()), types[i]);
            } else if (a instanceof PathParam) {
                args[i] = convert(pathVars.get(((PathParam) a).value()), types[i]);
            } else if (InvocationCallback.class.isAssignableFrom(method.getParameterTypes()[i])) {
                args[i] = new InvocationCallback<Object>() {
                    @Override
                    public void completed(Object response) {
                        callbackResult[0] = response;
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        throw new IllegalStateException(throwable);
                    }
                };
            } else {
                JavaType javaType = mapper.getTypeFactory().constructType(types[i]);
                // a text/plain body is the string itself (FileCompareParamService.saveFileCompareParams)
                args[i] = body.length == 0 ? null : types[i] == String.class && contentType != null && contentType.startsWith("text/plain")
                        ? new String(body, StandardCharsets.UTF_8) : mapper.readValue(body, javaType);
            }
        }

        Object result;
        Session.CURRENT.set(session);
        Session.EXCHANGE.set(exchange);
        try {
            result = method.invoke(route.target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            Session.CURRENT.remove();
            Session.EXCHANGE.remove();
        }
        if (method.getReturnType() == void.class) {
            result = callbackResult[0];
        }
        if (result instanceof HttpEntity) {
            HttpEntity entity = (HttpEntity) result;
            exchange.getResponseHeaders().set("Content-Type",
                    entity.getContentType() == null ? "application/octet-stream" : entity.getContentType().getValue());
            exchange.sendResponseHeaders(200, entity.getContentLength() < 0 ? 0 : entity.getContentLength());
            try (OutputStream out = exchange.getResponseBody()) {
                entity.writeTo(out);
            }
            return;
        }
        boolean hasBody = method.getReturnType() != void.class || callbackResult[0] != null;
        reply(exchange, 200, hasBody ? mapper.writeValueAsBytes(result) : null);
    }

    private static Object convertForm(Map<String, Object> form, String name, Type type) {
        Class<?> raw = rawClass(type);
        if (Collection.class.isAssignableFrom(raw)) {
            // The client sends a collection as name0, name1, ... (ServiceInvocationHandler).
            Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
            List<Object> list = new ArrayList<>();
            for (int n = 0; form.containsKey(name + n); n++) {
                Object value = form.get(name + n);
                list.add(value instanceof String ? convert((String) value, element) : value);
            }
            return list;
        }
        Object value = form.get(name);
        if (value instanceof String && InputStream.class.isAssignableFrom(raw)) {
            // A stream part whose bytes were UTF-8 text (Multipart) gives back the same bytes.
            return new ByteArrayInputStream(((String) value).getBytes(StandardCharsets.UTF_8));
        }
        if (value instanceof String || value == null) {
            return convert((String) value, type);
        }
        if (value instanceof File && InputStream.class.isAssignableFrom(raw)) {
            try {
                return new ByteArrayInputStream(Files.readAllBytes(((File) value).toPath()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    /**
     * Decodes one text argument. The client sends null as an empty string, dates as
     * "yyyy-MM-dd HH:mm:ss" and every other object through toString().
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(String value, Type type) {
        Class<?> raw = rawClass(type);
        boolean empty = value == null || value.isEmpty();
        if (raw == String.class) {
            return value;
        }
        if (raw.isPrimitive()) {
            if (raw == boolean.class) {
                return !empty && Boolean.parseBoolean(value);
            }
            if (empty) {
                value = "0";
            }
        } else if (empty) {
            return null;
        }
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (raw == long.class || raw == Long.class) {
            return Long.valueOf(value.trim());
        } else if (raw == double.class || raw == Double.class) {
            return Double.valueOf(value.trim());
        } else if (raw == float.class || raw == Float.class) {
            return Float.valueOf(value.trim());
        } else if (raw == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum) constant).name().equals(value) || constant.toString().equals(value)) {
                    return constant;
                }
            }
            throw new StatusException(400, "no constant " + value);
        } else if (raw == Date.class || raw == Calendar.class) {
            Matcher m = DATE_TIME.matcher(value);
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.find() ? m.group() : value);
                if (raw == Date.class) {
                    return date;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            } catch (java.text.ParseException e) {
                throw new StatusException(400, "bad date " + value);
            }
        }
        try {
            return Util.getObjectMapper().readValue(value, Util.getObjectMapper().getTypeFactory().constructType(type));
        } catch (IOException e) {
            throw new StatusException(400, "bad argument " + value);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    static Map<String, String> parseUrlEncoded(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String decode(String pathSegment) {
        return URLDecoder.decode(pathSegment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, body == null || head ? -1 : body.length);
        if (body != null && !head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
