/*
 * Serves the shared tree over HTTP. main asks FileVideoFactory for one user's root, exits with
 * status 1 if none is made, then starts a server whose single handler takes every path. handle
 * routes a QueryContainer command to sendContainer, which renders a node's children as XML, and
 * routes a /TiVoConnect/ or /TiVoVideoDetails/ path to the node's own getResponse. Both routes
 * resolve nodes with find, which walks down from the Root one path segment at a time, and both
 * finish in send, which writes an HTTPResponse to the exchange.
 */
package com.torvatro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torvatro.calypso.CalypsoRequest;
import com.torvatro.calypso.Root;
import com.torvatro.calypso.TreeNode;
import com.torvatro.filevideo.FileVideoFactory;
import com.torvatro.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Loads FileVideo for a user and answers the DVRs over HTTP. Arguments: [user [port]].
 */
public class HTTPServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        String user = args.length > 0 ? args[0] : System.getProperty("user.name");
        // A non-numeric port makes parseInt throw before anything is started.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        // The root is not kept here; requests reach nodes only through Root.getRoot() in find.
        if (new FileVideoFactory().makePluginForUser(user) == null) {
            System.err.println("HTTPServer: unable to share videos for user " + user);
            System.exit(1);
        }
        // A backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new HTTPServer());
        // A cached pool gives each concurrent request its own thread, so a long download does not
        // hold up listings.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.err.println("HTTPServer: sharing for " + user + " on port " + port);
    }

    /**
     * Finds the node at a path from the Root down, by each URL-decoded component.
     */
    private static TreeNode find(String path) throws IOException {
        // Splitting comes before decoding, so an encoded slash stays inside its component. For
        // "/My+Share/a.mpg" the parts are "", "My+Share" and "a.mpg"; the empty one is skipped,
        // and "My+Share" decodes to "My Share" before it is matched against Root's items. For "/"
        // no non-empty part remains, so the Root itself is returned.
        TreeNode node = Root.getRoot();
        String[] components = path.split("/");
        for (int i = 0; i < components.length && node != null; i++) {
            if (components[i].length() == 0) {
                continue;
            }
            String component = URLDecoder.decode(components[i], "UTF-8");
            List items = node.getItems();
            // Clearing node first makes a component with no match end the walk with null. When
            // several items match, the last one wins, because the scan does not stop early.
            node = null;
            for (int j = 0; items != null && j < items.size(); j++) {
                if (((TreeNode)items.get(j)).hasPathComponent(component)) {
                    node = (TreeNode)items.get(j);
                }
            }
        }
        return node;
    }

    /**
     * The raw value of a query parameter, or null.
     */
    private static String parameter(String query, String name) {
        // Values come back raw, not URL-decoded, and only the first parameter with the name
        // counts. For "Command=QueryContainer&Container=/x", "Container" gives "/x"; a null query
        // gives null.
        String[] parameters = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].startsWith(name + "=")) {
                return parameters[i].substring(name.length() + 1);
            }
        }
        return null;
    }

    public void handle(HttpExchange exchange) throws IOException {
        // The raw path keeps its percent-escapes so that find can split before decoding.
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Debug.println(1, "HTTPServer: " + path + (query == null ? "" : "?" + query));
        try {
            if (path.equals("/TiVoConnect") && "QueryContainer".equals(parameter(query, "Command"))) {
                String container = parameter(query, "Container");
                // A missing Container lists the Root.
                sendContainer(exchange, find(container == null ? "/" : container));
            } else if (path.startsWith("/TiVoConnect/") || path.startsWith("/TiVoVideoDetails/")) {
                // Cuts off the first segment, so "/TiVoConnect/share/a.mpg" becomes
                // "/share/a.mpg". The request still gets the full path, so the node can see which
                // prefix was used.
                TreeNode node = find(path.substring(path.indexOf('/', 1)));
                if (node == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, node.getResponse(new CalypsoRequest(path, exchange.getRequestHeaders().getFirst("Range"))));
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            // Closing here ends every exchange, including 404s and thrown errors.
            exchange.close();
        }
    }

    private void sendContainer(HttpExchange exchange, TreeNode node) throws IOException {
        if (node == null || !node.isContainer()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        List items = node.getItems();
        // The whole listing is buffered so its byte length is known before the headers go out.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 matches the encoding named in the XML declaration.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "ISO-8859-1"));
        pw.print("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" +
            "<TiVoContainer>\n" +
            "  <Details>\n" +
            "    <Title>" + TreeNode.XMLEncode(node.getName()) + "</Title>\n" +
            "    <ContentType>" + node.getType() + "</ContentType>\n" +
            "    <SourceFormat>" + node.getType() + "</SourceFormat>\n" +
            "    <TotalItems>" + items.size() + "</TotalItems>\n" +
            "  </Details>\n");
        for (int i = 0; i < items.size(); i++) {
            ((TreeNode)items.get(i)).printAsItem(pw);
        }
        // ItemStart 0 and an ItemCount equal to TotalItems make the whole listing one page.
        pw.print("  <ItemStart>0</ItemStart>\n" +
            "  <ItemCount>" + items.size() + "</ItemCount>\n" +
            "</TiVoContainer>\n");
        // The flush pushes the writer's buffered text into out; without it, out.size() would
        // undercount.
        pw.flush();
        HTTPResponse response = new HTTPResponse();
        response.setReturnCode(200);
        response.setContentType("text/xml");
        response.setContentLength(out.size());
        response.setInputStream(new ByteArrayInputStream(out.toByteArray()));
        send(exchange, response);
    }

    /**
     * Sends a response's code, headers and the bytes of its stream (no body without one).
     */
    private void send(HttpExchange exchange, HTTPResponse response) throws IOException {
        // Headers must be set before sendResponseHeaders, which commits them.
        if (response.getContentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        }
        if (response.getContentRange() != null) {
            exchange.getResponseHeaders().set("Content-Range", response.getContentRange());
        }
        InputStream in = response.getInputStream();
        if (in == null) {
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(response.getReturnCode(), -1);
            return;
        }
        // The length comes from the response, e.g. 100 for bytes=900- of a 1000-byte file. A
        // length of 0 would make HttpServer use chunked encoding instead.
        exchange.sendResponseHeaders(response.getReturnCode(), response.getContentLength());
        OutputStream os = exchange.getResponseBody();
        byte[] buffer = new byte[65536];
        try {
            // Copies 64 KiB at a time; the body stream itself is closed by exchange.close() in
            // handle.
            for (int n; (n = in.read(buffer)) != -1; ) {
                os.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
