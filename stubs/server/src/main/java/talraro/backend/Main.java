// Backend stand-in: replaces the app's own server with REST on 127.0.0.1:8000 and a WAMP router on 127.0.0.1:8080.
package talraro.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Media are generated, not read from files: a drawn QR code per bought ticket, a one-line PDF for
 * any PDF name and one grey 64-pixel square for every other PNG. Each showing's seat list goes out
 * on WAMP at each change and again every two seconds.
 */
public class Main {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static Store store;
    private static byte[] png;

    public static void main(String[] args) throws Exception {
        store = new Store(JSON.readTree(new File(args.length > 0 ? args[0] : "data.json")));
        png = placeholderPng();

        WampRouter router = new WampRouterBuilder().addRealm("talraro").build();
        new SimpleWampWebsocketListener(router, URI.create("ws://127.0.0.1:8080/ws"), null).start();
        WampClient client = new WampClientBuilder()
                .withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri("ws://127.0.0.1:8080/ws")
                .withRealm("talraro")
                .withInfiniteReconnects()
                .withReconnectInterval(1, TimeUnit.SECONDS)
                .build();
        client.open();
        store.onSeatsChanged(id -> client.publish("projection:" + id, store.occupied(id)));
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> {
            for (int id : store.projectionIds())
                client.publish("projection:" + id, store.occupied(id));
        }, 2, 2, TimeUnit.SECONDS);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", Main::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend stand-in: REST http://127.0.0.1:8000/, WAMP ws://127.0.0.1:8080/ws realm talraro");
    }

    private static void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if (path.matches("/media/qr-\\d{1,9}\\.png")) {
                String code = store.ticketCode(Integer.parseInt(path.substring(10, path.length() - 4)));
                status = code == null ? 404 : 200;
                out = code == null ? null : qrPng(code);
                type = "image/png";
            } else if (path.startsWith("/media/") && path.endsWith(".png")) {
                status = 200;
                out = png;
                type = "image/png";
            } else if (path.startsWith("/media/") && path.endsWith(".pdf")) {
                status = 200;
                // The PDF prints only the name's letters, digits and hyphens, so ticket-12.pdf
                // reads Talraro ticket-12, with no seat or showing.
                out = pdf(path.substring(7, path.length() - 4).replaceAll("[^A-Za-z0-9-]", ""));
                type = "application/pdf";
            } else {
                byte[] in = ex.getRequestBody().readAllBytes();
                JsonNode body = in.length == 0 ? JSON.createObjectNode() : JSON.readTree(in);
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String key = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
                Store.Reply reply = store.handle(method, path, key, body);
                status = reply.status;
                out = reply.body == null ? null : JSON.writeValueAsBytes(reply.body);
            }
        } catch (IOException e) {
            status = 400;
            out = JSON.writeValueAsBytes(JSON.createObjectNode().put("detail", "JSON non valido."));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = JSON.writeValueAsBytes(JSON.createObjectNode().put("detail", String.valueOf(e)));
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + status);
        if (out == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static byte[] placeholderPng() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x9E9E9E));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return encodePng(image);
    }

    /** The QR code of a ticket, 4 modules of white border, 4 pixels a module. */
    private static byte[] qrPng(String code) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0);
            int size = (matrix.getWidth() + 8) * 4;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size, size);
            g.setColor(Color.BLACK);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    if (matrix.get(x, y))
                        g.fillRect((x + 4) * 4, (y + 4) * 4, 4, 4);
            g.dispose();
            return encodePng(image);
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    private static byte[] encodePng(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static byte[] pdf(String name) {
        String stream = "BT /F1 14 Tf 20 50 Td (Talraro " + name + ") Tj ET";
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", s.length()));
            s.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = s.length();
        s.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
