// Stand-in for the exchange-rate services (the NBP API, the ECB data API and the
// NBP daily table files), serving every rate from a CSV file of lines "date,code,mid"
// where mid is the PLN mid rate for one unit of the currency.
package hoststub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class RateServer {

    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyMMdd");
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /** date -> (currency code -> PLN mid rate per one unit). */
    private final TreeMap<LocalDate, TreeMap<String, BigDecimal>> rates = new TreeMap<>();
    /** date -> sequence number of that date within its year among the CSV dates. */
    private final Map<LocalDate, Integer> sequence = new HashMap<>();
    /** table file name (without extension) -> date. */
    private final TreeMap<String, LocalDate> files = new TreeMap<>();
    private final HttpServer server;

    private RateServer(Path csv) throws IOException {
        for (String line : Files.readAllLines(csv, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("date")) {
                continue;
            }
            String[] parts = line.split(",");
            LocalDate date = LocalDate.parse(parts[0].trim());
            String code = parts[1].trim().toUpperCase();
            rates.computeIfAbsent(date, d -> new TreeMap<>()).put(code, new BigDecimal(parts[2].trim()));
        }
        int previousYear = -1;
        int seq = 0;
        for (LocalDate date : rates.keySet()) {
            seq = date.getYear() == previousYear ? seq + 1 : 1;
            previousYear = date.getYear();
            sequence.put(date, seq);
            files.put(fileName(date), date);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RateServer start(Path csv) throws IOException {
        return new RateServer(csv);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String[] seg = path.split("/");
            // Any table letter gets the CSV mid rates and the date range has no limit, whereas the
            // NBP API gives bid and ask rates instead of mid for table C and rejects ranges longer
            // than 93 days.
            if (path.startsWith("/api/exchangerates/rates/") && seg.length == 8) {
                nbpApi(exchange, seg[4], seg[5].toUpperCase(), LocalDate.parse(seg[6]), LocalDate.parse(seg[7]));
            } else if (path.startsWith("/service/data/EXR/D.") && seg.length == 5) {
                // Only the currency segment of the series key is read, and other segments are
                // ignored, whereas the ECB service answers for the whole key.
                ecb(exchange, seg[4].split("\\.")[1].toUpperCase(), query);
            } else if (path.equals("/dir.txt")) {
                StringBuilder body = new StringBuilder();
                // Only type A file names are listed, whereas NBP's list also holds files of its
                // other table types.
                rates.keySet().forEach(d -> body.append(fileName(d)).append('\n'));
                send(exchange, 200, "text/plain", body.toString());
            } else if (path.endsWith(".xml") && files.containsKey(path.substring(1, path.length() - 4))) {
                table(exchange, files.get(path.substring(1, path.length() - 4)));
            } else {
                send(exchange, 404, "text/plain", "404 NotFound");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "400 BadRequest - " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void nbpApi(HttpExchange exchange, String table, String code, LocalDate start, LocalDate end)
            throws IOException {
        String letter = table.toUpperCase();
        StringBuilder items = new StringBuilder();
        for (var day : rates.subMap(start, true, end, true).entrySet()) {
            BigDecimal mid = day.getValue().get(code);
            if (mid != null) {
                items.append(items.length() == 0 ? "" : ",")
                        .append("{\"no\":\"").append(tableNumber(day.getKey(), letter))
                        .append("\",\"effectiveDate\":\"").append(day.getKey())
                        .append("\",\"mid\":").append(mid.toPlainString()).append('}');
            }
        }
        if (items.length() == 0) {
            send(exchange, 404, "text/plain", "404 NotFound - Not Found - Brak danych");
            return;
        }
        // The "currency" field repeats the code here, whereas the NBP API puts the currency's name
        // there.
        send(exchange, 200, "application/json", "{\"table\":\"" + letter + "\",\"currency\":\"" + code
                + "\",\"code\":\"" + code + "\",\"rates\":[" + items + "]}");
    }

    private void ecb(HttpExchange exchange, String code, String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        LocalDate start = LocalDate.parse(params.getOrDefault("startPeriod", rates.isEmpty() ? "2000-01-01"
                : rates.firstKey().toString()));
        LocalDate end = LocalDate.parse(params.getOrDefault("endPeriod", LocalDate.MAX.toString()));
        StringBuilder obs = new StringBuilder();
        for (var day : rates.subMap(start, true, end, true).entrySet()) {
            BigDecimal eur = day.getValue().get("EUR");
            // ECB publishes its reference rates directly, but the stub derives each one as the EUR
            // rate divided by the currency's rate; for example, EUR 4.30 and USD 4.00 give 1.0750.
            BigDecimal mid = code.equals("PLN") ? BigDecimal.ONE : day.getValue().get(code);
            if (eur != null && mid != null && mid.signum() != 0) {
                obs.append("<generic:Obs><generic:ObsDimension value=\"").append(day.getKey())
                        .append("\"/><generic:ObsValue value=\"")
                        .append(eur.divide(mid, 4, RoundingMode.HALF_UP).toPlainString())
                        .append("\"/></generic:Obs>\n");
            }
        }
        if (obs.length() == 0) {
            send(exchange, 404, "text/plain", "No results found.");
            return;
        }
        String body = XML_HEAD
                + "<message:GenericData xmlns:message=\"http://www.sdmx.org/resources/sdmxml/schemas/v2_1/message\""
                + " xmlns:generic=\"http://www.sdmx.org/resources/sdmxml/schemas/v2_1/data/generic\">\n"
                + "<message:DataSet>\n<generic:Series>\n<generic:SeriesKey>"
                + "<generic:Value id=\"FREQ\" value=\"D\"/>"
                + "<generic:Value id=\"CURRENCY\" value=\"" + code + "\"/>"
                + "<generic:Value id=\"CURRENCY_DENOM\" value=\"EUR\"/>"
                + "<generic:Value id=\"EXR_TYPE\" value=\"SP00\"/>"
                + "<generic:Value id=\"EXR_SUFFIX\" value=\"A\"/></generic:SeriesKey>\n"
                + obs
                + "</generic:Series>\n</message:DataSet>\n</message:GenericData>\n";
        send(exchange, 200, "application/xml", body);
    }

    private void table(HttpExchange exchange, LocalDate date) throws IOException {
        StringBuilder body = new StringBuilder(XML_HEAD)
                .append("<tabela_kursow typ=\"A\">\n")
                .append("<numer_tabeli>").append(tableNumber(date, "A")).append("</numer_tabeli>\n")
                .append("<data_publikacji>").append(date).append("</data_publikacji>\n");
        for (var rate : rates.get(date).entrySet()) {
            body.append("<pozycja>\n")
                    .append("<nazwa_waluty>").append(rate.getKey()).append("</nazwa_waluty>\n")
                    .append("<przelicznik>1</przelicznik>\n")
                    .append("<kod_waluty>").append(rate.getKey()).append("</kod_waluty>\n")
                    .append("<kurs_sredni>").append(rate.getValue().toPlainString().replace('.', ','))
                    .append("</kurs_sredni>\n")
                    .append("</pozycja>\n");
        }
        body.append("</tabela_kursow>\n");
        send(exchange, 200, "application/xml", body.toString());
    }

    private String tableNumber(LocalDate date, String letter) {
        return String.format("%03d/%s/NBP/%d", sequence.get(date), letter, date.getYear());
    }

    private String fileName(LocalDate date) {
        return String.format("a%03dz%s", sequence.get(date), date.format(FILE_DATE));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
