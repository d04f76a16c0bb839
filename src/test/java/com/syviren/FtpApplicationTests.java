/*
 * Drives the report path from end to end: a $0178 command published through ProducerNode is
 * consumed, its archive is parsed, each reading is looked up and analysed over HTTP, and the
 * resulting events are read back from ws_node. The local HTTP server records every body in
 * requests and answers from answers, so tests can check both what was sent and what was published.
 * Both maps and the broker outlive a test, so each test prefixes its devices with a nanoTime run
 * tag and filters on it.
 */
package com.syviren;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ftp.dto.FtpList;
import com.syviren.ftp.service.impl.u_ih;
import com.syviren.ftp.service.impl.u_kf;
import com.syviren.ftp.service.impl.u_ws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/**
 * Runs against the RocketMQ broker from stubs/rocketmq; a small HTTP server here plays the centre
 * (/device) and the CRW analysis server (/analysis).
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class FtpApplicationTests {

    /**
     * Every body the local server received, with its URL path added under "path"; readers filter
     * it by device prefix.
     */
    static final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** The analysis answer for a device; other devices get TYPE=T<dev>. */
    static final Map<String, String> answers = new ConcurrentHashMap<>();

    /**
     * Runs before the context starts, so the application's URLs already point here. Port 0 lets
     * the OS pick a free port, which is read back to build the URLs.
     */
    @DynamicPropertySource
    static void crwServer(DynamicPropertyRegistry registry) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            request.put("path", exchange.getRequestURI().getPath());
            requests.add(request);
            String dev = request.getString("dev");
            // Look-ups and analysis requests share one context and are told apart only by the pt
            // key. Example: a look-up for "R5A" gets {"id":"IDR5A"} and one for "R5UNKNOWN" gets
            // {}. An analysis for "R5A" with no entry in answers gets DEV=R5A|TYPE=TR5A.
            String answer = request.containsKey("pt") ? (dev.endsWith("UNKNOWN") ? "{}" : "{\"id\":\"ID" + dev + "\"}")
                    : answers.getOrDefault(dev, "{\"result\":\"DEV=" + dev + "|TYPE=T" + dev + "\"}");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The assertions later expect analysis calls on /analysis, built from crwurl.url and
        // crwurl.func.
        registry.add("cen.crwurl", () -> url + "/device");
        registry.add("crwurl.url", () -> url);
        registry.add("crwurl.func", () -> "analysis");
    }

    @Autowired
    u_ih uih;
    @MockitoSpyBean
    u_ws uws;
    @MockitoSpyBean
    u_kf ukf;
    @MockitoSpyBean
    ProducerNode producerNode;

    @TempDir
    Path dir;

    /**
     * Lower-case hex of the ASCII bytes, e.g. "12" gives "3132", the form the expected packets
     * use.
     */
    static String hex(String text) {
        return HexFormat.of().formatHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The entry size must be set before putArchiveEntry because it goes into the tar header.
     * Closing the outer stream writes the tar and gzip trailers.
     */
    void writeTarGz(File archive, String xml) throws Exception {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)))) {
            TarArchiveEntry entry = new TarArchiveEntry("readings.xml");
            entry.setSize(bytes.length);
            tar.putArchiveEntry(entry);
            tar.write(bytes);
            tar.closeArchiveEntry();
        }
    }

    /**
     * Snapshot of this process's open descriptors from Linux /proc. A descriptor that closes
     * between listing and readlink throws and is skipped.
     */
    static List<Path> openFiles() throws Exception {
        List<Path> open = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open.add(Files.readSymbolicLink(fd));
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return open;
    }

    List<JSONObject> requestsFor(String dev) {
        return requests.stream().filter(r -> r.getString("dev").startsWith(dev)).collect(Collectors.toList());
    }

    /**
     * The PT=1 item's DT1 splits on ~ into two readings, and the PT=2 item has three readings, one
     * of them a device the look-up lacks. The command list also carries other codes, an unknown
     * code and an entry without a code.
     */
    @Test
    void cmd0178ReachesEachHandlerAndReportsEvents(CapturedOutput output) throws Exception {
        String run = "R" + System.nanoTime();
        File archive = dir.resolve("report.tar.gz").toFile();
        writeTarGz(archive, "<ROOT><GROUP>"
                + "<ITEM DCU=\"D1\" PT=\"1\" IT1=\"0100010800FF\"><R MA=\"" + run + "A\" DT1=\"12~34\" ST=\"2612161030\"/></ITEM>"
                + "<ITEM DCU=\"D1\" PT=\"2\" IT1=\"0102\" STR=\"15\"><R MA=\"" + run + "B\" DT1=\"8.5\" ST=\"2612161030\" MT=\"01\"/>"
                + "<R MA=\"" + run + "C\" DT1=\"9\" ST=\"2612161030\" MT=\"02\" OBJ1=\"X\"/>"
                + "<R MA=\"" + run + "UNKNOWN\" DT1=\"1\" ST=\"2612161030\" MT=\"01\"/></ITEM></GROUP></ROOT>");

        List<JSONObject> events = new CopyOnWriteArrayList<>();
        // A new group per run, starting from the first offset, sees the whole topic; the
        // run-prefix filter drops events left by earlier runs.
        DefaultMQPushConsumer eventReader = new DefaultMQPushConsumer("test-" + run);
        eventReader.setNamesrvAddr("127.0.0.1:9876");
        eventReader.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        eventReader.subscribe("ws_node", "inhe-ami-event");
        eventReader.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            msgs.stream().map(m -> JSONObject.parseObject(new String(m.getBody(), StandardCharsets.UTF_8)))
                    .filter(e -> e.getJSONObject("content").getString("dev").startsWith(run)).forEach(events::add);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        eventReader.start();
        try {
            JSONArray content = JSONArray.parseArray("[{\"code\":\"0\",\"scheme\":\"S1\",\"time\":\"2026-12-16 10:30:00\"},"
                    + "{\"code\":\"14\"},{\"code\":\"66\"},{\"code\":\"67\"},{\"code\":\"99\"},{\"nocode\":\"1\"}]");
            content.getJSONObject(0).put("file", archive.getPath());
            producerNode.send(new Message("ftp_node", ("{\"cmd\":\"$0178\",\"content\":" + content + "}").getBytes(StandardCharsets.UTF_8)));
            producerNode.send(new Message("ftp_node", "{\"cmd\":\"$9999\"}".getBytes(StandardCharsets.UTF_8)));
            // Consumption is asynchronous, so the test waits on log lines and the event count
            // rather than on send returning.
            await().atMost(Duration.ofSeconds(90)).until(() -> output.getOut().contains("EndProcess")
                    && output.getOut().contains("no processor for cmd=$9999") && events.size() >= 4);
        } finally {
            eventReader.shutdown();
        }

        assertThat(output.getOut()).contains("StartProcess", "can't process this report type=99",
                "fie process checkTask fail", "Device:" + run + "UNKNOWN Not defined:S1", "no processor for cmd=$9999");
        verify(uws).execute(content(14));
        verify(uws).execute(content(67));
        verify(ukf).execute(content(66));
        // No folder named after the archive may remain, and the archive must not still be held
        // open.
        assertThat(dir.resolve("report")).doesNotExist();
        assertThat(openFiles()).doesNotContain(archive.getCanonicalFile().toPath());

        List<JSONObject> lookUps = requestsFor(run).stream().filter(r -> r.getString("path").equals("/device")).toList();
        // Five look-ups for the four devices, all carrying scheme S1 from the code 0 entry.
        assertThat(lookUps).hasSize(5).allMatch(r -> r.getString("scheme").equals("S1"));
        // Each analysis request must carry its look-up's id as scheme. toMap throws on a repeated
        // packet, so this also checks that no packet is sent twice.
        Map<String, String> packets = requestsFor(run).stream().filter(r -> r.getString("path").equals("/analysis"))
                .peek(r -> assertThat(r.getString("scheme")).isEqualTo("ID" + r.getString("dev")))
                .collect(Collectors.toMap(r -> r.getString("packet"), r -> r.getString("dev")));
        // PT=1 packets are a fixed prefix, then IT1, then the hex of one split value. PT=2 packets
        // are the hex of @FTPV2@IT1@MT@PT@STR@DT1, plus @OBJ1 when present. The UNKNOWN device
        // gets no analysis.
        assertThat(packets).containsOnly(
                Map.entry("404654500100010800FF" + hex("12"), run + "A"),
                Map.entry("404654500100010800FF" + hex("34"), run + "A"),
                Map.entry(hex("@FTPV2@0102@01@2@15@8.5"), run + "B"),
                Map.entry(hex("@FTPV2@0102@02@2@15@9@X"), run + "C"));

        assertThat(events).hasSize(4);
        for (JSONObject event : events) {
            // sign is removed first because it is the MD5 of the event's JSON text without it.
            String sign = (String) event.remove("sign");
            assertThat(sign).isEqualTo(DigestUtils.md5Hex(event.toString()));
            String dev = event.getJSONObject("content").getString("dev");
            assertThat(event.getString("cmd")).isEqualTo("$0052");
            assertThat(event.getJSONObject("content").getString("type")).isEqualTo("T" + dev);
            // data is T=2 and the code 0 time, followed by the analysis result as returned.
            assertThat(event.getJSONObject("content").getString("data")).isEqualTo("T=2|TIME=2026-12-16 10:30:00|DEV=" + dev + "|TYPE=T" + dev);
        }
    }

    @Test
    void firstTypeWinsAndAnswersWithoutTypeOrResultPublishNothing() throws Exception {
        String run = "T" + System.nanoTime();
        answers.put(run + "first", "{\"result\":\"A=1|TYPE=7|TYPE=9\"}");
        answers.put(run + "none", "{\"result\":\"A=1|TYPE\"}");
        answers.put(run + "noresult", "{\"other\":\"1\"}");
        List<FtpList> readings = answers.keySet().stream().filter(dev -> dev.startsWith(run)).map(dev -> {
            FtpList reading = new FtpList();
            reading.setDeviceAddress(dev);
            reading.setPt("1");
            reading.setObis("01");
            reading.setData("30");
            return reading;
        }).toList();

        uih.sendXmlContent(readings);

        assertThat(requestsFor(run)).filteredOn(r -> r.getString("path").equals("/analysis")).hasSize(3);
        ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
        // atLeast(0) captures every send, including other tests', without requiring any.
        verify(producerNode, atLeast(0)).send(sent.capture());
        assertThat(sent.getAllValues()).map(m -> JSONObject.parseObject(new String(m.getBody(), StandardCharsets.UTF_8)).getJSONObject("content"))
                .filteredOn(c -> c.getString("dev").startsWith(run))
                .singleElement().satisfies(c -> {
                    assertThat(c.getString("dev")).isEqualTo(run + "first");
                    assertThat(c.getString("type")).isEqualTo("7");
                });
    }

    @Test
    void missingArchiveSendsNothingAndReadingsFollowTheParseRules() throws Exception {
        int before = requests.size();
        uih.execute(JSONObject.parseObject("{\"code\":\"0\",\"file\":\"" + dir.resolve("missing.tar.gz") + "\"}"));
        assertThat(requests).hasSize(before);

        // Only MA=2 is kept; each other reading differs from it in one way: an empty DT1, no DT1,
        // an eight-digit ST, or an ITEM without PT.
        Files.writeString(dir.resolve("r.xml"), "<ROOT><GROUP><ITEM DCU=\"D\" PT=\"0\" IT1=\"0100010800FF\">"
                + "<R MA=\"1\" DT1=\"\" ST=\"2612161030\"/><R MA=\"2\" DT1=\"5\" ST=\"2612161030\"/>"
                + "<R MA=\"3\" ST=\"2612161030\"/><R MA=\"4\" DT1=\"6\" ST=\"26121610\"/></ITEM>"
                + "<ITEM DCU=\"D\" IT1=\"0100010800FF\"><R MA=\"5\" DT1=\"7\" ST=\"2612161030\"/></ITEM></GROUP></ROOT>");
        assertThat(uih.parseXml(dir.toString())).singleElement().satisfies(r -> {
            assertThat(r.getDeviceAddress()).isEqualTo("2");
            // The OBIS is the first eight characters of IT1. ST is read as yyMMddHHmm, so
            // 2612161030 becomes 2026-12-16 10:30:00.
            assertThat(r.getObis()).isEqualTo("01000108");
            assertThat(r.getData()).isEqualTo("5");
            assertThat(r.getReadTime()).isEqualTo("2026-12-16 10:30:00");
        });
    }

    /**
     * A Mockito matcher on the code field. Like any argThat it returns null and only means
     * something inside verify.
     */
    static JSONObject content(int code) {
        return argThat(j -> j.getString("code").equals(String.valueOf(code)));
    }
}
