package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Plain local stand-in for a home cloud device as a tunnel reaches it (a device that can't be had):
 * on the local ports of a call it gives the owner a token (sg/member/obtaintoken, for the access
 * code that the sign-in stand-in's area list names) and answers the WebStorage API over the
 * device's folder, FOLDER/homecloud/OWNER/DEVICE (an AwsServer whose owner's MySyncFolder is that
 * folder; its info relay is "127.0.0.1/device", its web relay and search server 127.0.0.1).
 */
public class HomeDeviceServer {
    private static final String INFO_PATH = "/device";

    private final String owner;
    private final String deviceId;
    private final File work;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
    /** The family folder that the device shares; kept with its tokens. */
    private final File family;
    private AwsServer aws;

    /**
     * Serves the device deviceId of FOLDER/homecloud, owned by the user of its folder, on each
     * port; with tls, a port takes TLS connections too (as the call's HTTPS port does, for the
     * code that names https:// itself) besides plain HTTP.
     */
    public HomeDeviceServer(File folder, String deviceId, javax.net.ssl.SSLContext tls, int... ports) throws IOException {
        File device = null;
        File[] owners = new File(folder, "homecloud").listFiles(File::isDirectory);
        for (int i = 0; owners != null && i < owners.length && device == null; i++) {
            File d = new File(owners[i], deviceId);
            device = d.isDirectory() ? d : null;
        }
        if (device == null) {
            throw new IOException("no device " + deviceId);
        }
        this.owner = device.getParentFile().getName();
        this.deviceId = deviceId;
        // the tokens and entry numbers of the device are kept beside the devices, from call to call
        work = new File(folder, "homecloud-tunnel/" + deviceId);
        File space = new File(work, "aws/" + owner);
        space.mkdirs();
        if (!Files.isSymbolicLink(new File(space, "MySyncFolder").toPath())) {
            Files.createSymbolicLink(new File(space, "MySyncFolder").toPath(), device.getAbsoluteFile().toPath());
        }
        family = new File(space, "CircleFolder");
        family.mkdirs();
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", tls == null ? port : 0), 0);
            serve(server);
            if (tls != null) {
                com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(
                        new InetSocketAddress("127.0.0.1", 0), 0);
                https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
                serve(https);
                sniff(port, server.getAddress(), https.getAddress());
            }
        }
        // numbered first, so a new device's MySyncFolder is 1 and its family folder 2
        aws.id(new File(space, "MySyncFolder"));
        aws.id(family);
    }

    private void serve(HttpServer server) throws IOException {
        if (aws == null) {
            aws = new AwsServer(server, work, INFO_PATH);
        } else {
            aws.serveOn(server);
        }
        server.createContext("/sg/member/obtaintoken/", this::obtainToken);
        server.start();
        servers.add(server);
    }

    /** Takes the connections of port and hands each on: a TLS one to https, any other to http. */
    private void sniff(int port, InetSocketAddress http, InetSocketAddress https) throws IOException {
        final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        sockets.add(socket);
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    daemon(() -> {
                        try {
                            PushbackInputStream in = new PushbackInputStream(client.getInputStream(), 1);
                            int first = in.read();
                            if (first < 0) {
                                client.close();
                                return;
                            }
                            in.unread(first);
                            Socket device = new Socket();
                            // a TLS connection starts with a handshake record, 0x16
                            device.connect(first == 0x16 ? https : http);
                            daemon(() -> pump(in, device));
                            pump(device.getInputStream(), client);
                        } catch (IOException e) {
                            // the connection broke off
                        }
                    });
                } catch (IOException e) {
                    // stopped
                }
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies in to the socket to until in ends, then ends what goes to it. */
    private static void pump(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side went away
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        for (ServerSocket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void obtainToken(HttpExchange ex) throws IOException {
        try {
            Element in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            String user = in.getElementsByTagName("userid").item(0).getTextContent().trim();
            String code = in.getElementsByTagName("accesscode").item(0).getTextContent().trim();
            String answer;
            if (user.equals(owner) && code.equals(SignInServer.md5(owner + deviceId))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                try (OutputStream out = new FileOutputStream(new File(work, "tokens.properties"), true)) {
                    out.write(("\n" + token + "=" + owner + "\n").getBytes(StandardCharsets.UTF_8));
                }
                SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
                long free = new File(work, "aws").getUsableSpace() >> 20;
                answer = "<obtaintoken><status>0</status><token>" + token + "</token><inforelay>127.0.0.1" + INFO_PATH
                        + "</inforelay><webrelay>127.0.0.1</webrelay><searchserver>127.0.0.1</searchserver><expire>"
                        + rfc3339.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L))
                        + "</expire><diskfreespace>" + free + "</diskfreespace><teamfolderid>" + aws.id(family)
                        + "</teamfolderid></obtaintoken>";
            } else {
                answer = "<obtaintoken><status>2</status></obtaintoken>";
            }
            Http.send(ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
}
