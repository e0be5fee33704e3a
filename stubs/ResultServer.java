// Stand-in for the results server at http://api.example/result: answers the posted usn in its JSON.
// java stubs/ResultServer.java PORT [USN SEMESTER]... : the USNs whose results are out, with their semester.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class ResultServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/result", exchange -> {
            String usn = new String(exchange.getRequestBody().readAllBytes()).replaceAll(".*usn=([^&]*).*", "$1").toUpperCase();
            String json = "{\"code\":0,\"desc\":\"Results not out yet\"}";
            for (int i = 1; i + 1 < args.length; i += 2) {
                if (args[i].equalsIgnoreCase(usn)) json = "{\"code\":200,\"desc\":\"Results out\",\"details\":{\"usn\":\"" + usn + "\",\"sem\":\"" + args[i + 1] + "\"}}";
            }
            if (!usn.matches("\\d[A-Z]{2}\\d{2}[A-Z]{2}\\d{3}")) json = "{\"code\":2,\"desc\":\"Invalid USN\"}";
            exchange.sendResponseHeaders(200, json.length());
            exchange.getResponseBody().write(json.getBytes());
            exchange.close();
        });
        server.start();
    }
}
