/*
 * Handles one job: the gzip tar named by the job's "file" value is unpacked into a folder beside
 * it, every XML file in that folder is read into FtpList records, and each record is posted as
 * JSON to the configured URL. When a reply's result text has a TYPE entry, a signed JSON event
 * carrying that text is published through ProducerNode. The job's "scheme" and "time" values reach
 * sendXmlContent through thread-locals that execute sets, so sendXmlContent needs execute to run
 * first on the same thread. The folder is then removed through ProcessTask.
 */
package com.syviren.ftp.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ftp.dto.FtpList;
import com.syviren.ftp.dto.SendData;
import com.syviren.ftp.service.IProcess;
import com.syviren.utils.CodeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

@Service
public class u_ih implements IProcess {

    private static final Logger logger = LoggerFactory.getLogger(u_ih.class);

    /**
     * Set by execute from each job and read by sendXmlContent, per thread, so jobs that run at
     * the same time on the consumer's threads each read their own values.
     */
    static ThreadLocal<String> scheme = ThreadLocal.withInitial(() -> "");
    /**
     * Job "time" value for the current thread; sendXmlContent writes it after TIME= in every
     * published event, so it is empty unless execute set it first on that thread.
     */
    static ThreadLocal<String> fTime = ThreadLocal.withInitial(() -> "");

    List<SendData> sendlist = new ArrayList<>();

    /**
     * Base URL from crwurl.url, empty when unset; each request goes to this value, a slash, then
     * func from crwurl.func.
     */
    @Value("${crwurl.url:}")
    private String crwurl;
    @Value("${crwurl.func:}")
    private String func;

    /**
     * Publishes the events built by send0052.
     */
    @Autowired
    ProducerNode producerNode;
    /**
     * Supplies device IDs for records and removes the extracted folder.
     */
    @Autowired
    ProcessTask processTask;

    /**
     * Runs one job end to end; the thread-locals are set only after extraction returns a path,
     * because sendXmlContent reads them for every record.
     */
    @Override
    public void execute(JSONObject jobj) {
        String extractPath = dotarGz(jobj.getString("file"));
        // dotarGz returns the literal "" when the archive file does not exist, and then nothing is
        // parsed, sent or deleted.
        if (extractPath==null||extractPath=="") {
            return;
        }
        scheme.set(jobj.getString("scheme"));
        fTime.set(jobj.getString("time"));
        List<FtpList> al = parseXml(extractPath);
        sendXmlContent(al);
        logger.info("=====start to delete "+extractPath);
        // The folder is removed, then after a ten-second pause removed again; an interrupt during
        // the pause is only logged and the second removal still runs.
        processTask.deleteDirectory(extractPath);
        try {
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            logger.error("",e);
        }
        logger.info("=====start to delete2 "+extractPath);
        processTask.deleteDirectory(extractPath);
    }

    /**
     * Unpacks a gzip tar into a folder beside it and returns that folder's path, or "" when the
     * archive is missing.
     */
    private static String dotarGz(String archivePath) {
        String extractPath = getFileName(archivePath);
        // Two extensions are stripped for .tar.gz names: /data/a.tar.gz becomes /data/a.tar, which
        // ends in .tar and so becomes /data/a; /data/a.tgz becomes /data/a after one step.
        if (extractPath.substring(extractPath.length() - 4, extractPath.length()).equals(".tar")) {
            extractPath = getFileName(extractPath);
        }
        File sourceFile = new File(archivePath);
        if (!sourceFile.exists()) {
            logger.error(archivePath + " not exist.");
            return "";
        }
        // Bytes flow from the file through the gzip decoder into the tar reader;
        // try-with-resources closes them once the loop ends or fails.
        try (TarArchiveInputStream fin = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(sourceFile)))) {
            File extractFolder = new File(extractPath);
            TarArchiveEntry entry = null;
            try {
                while ((entry = fin.getNextTarEntry()) != null) {
                    // Directory entries are skipped because each file's parent folders are created
                    // on demand below.
                    if (entry.isDirectory())
                    {
                        continue;
                    }
                    File curfile = new File(extractFolder, entry.getName());
                    // entries must stay inside the extraction folder
                    if (!curfile.getCanonicalPath().startsWith(extractFolder.getCanonicalPath() + File.separator)) {
                        logger.error("skip entry outside extract folder: " + entry.getName());
                        continue;
                    }
                    File parent = curfile.getParentFile();
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }
                    try (FileOutputStream out = new FileOutputStream(curfile)) {
                        // The tar stream reports end of data at the end of the current entry, so
                        // this copies exactly that entry's bytes.
                        IOUtils.copy(fin, out);
                    } catch (FileNotFoundException e) {
                        // A file that cannot be written is logged and the remaining entries are
                        // still extracted.
                        logger.error("",e);
                    } catch (IOException e) {
                        logger.error("",e);
                    }
                }
                return extractPath;
            } catch (IOException e) {
                logger.error("",e);
            }
        } catch (IOException e1) {
            logger.error("", e1);
        }
        // A read error part way through is logged and the path is still returned, so execute
        // parses whatever was written before it.
        return extractPath;
    }

    /**
     * Posts jsonParams as UTF-8 JSON with a new client that is closed in finally; on status 200 it
     * returns the first line of the body, which is null for an empty body, and otherwise the
     * status code as text, e.g. "404". An I/O error from the request propagates after the client
     * is closed.
     */
    public static String sendToCRWWithjson(String url, String jsonParams) throws IOException {
        String resultStr = "";
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost httpPost = new HttpPost(url);
        HttpEntity entityParam = new StringEntity(jsonParams, ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), "UTF-8"));
        httpPost.setEntity(entityParam);

        try {
            HttpResponse response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int responseCode = statusLine.getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream input = entity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(input, "utf-8"));
                resultStr = br.readLine();
                br.close();
                input.close();
            } else {
                resultStr = String.valueOf(responseCode);
            }
        } finally {
            try {
                httpClient.close();
            } catch (Exception e) {
                logger.error("",e);
            }
        }
        return resultStr;
    }

    /**
     * For each record: look up the device ID, build a JSON request whose packet form depends on
     * PT, MT and OBJ1, post it, and publish an event when the reply's result names a TYPE. An
     * exception affects only its own record, which is logged and skipped; the method always
     * returns true.
     */
    public boolean sendXmlContent(List<FtpList> al) {
        String result = "";
        String sendData = "";
        for (FtpList fl : al) {
            try {
                String dID = processTask.getDeviceID(fl.getDeviceAddress(), scheme.get(), fl.getPt());
                // A record whose device has no ID for this scheme is logged and gets no request.
                if (dID.equals("")) {
                    logger.info("AnlysizeEvent Warring: Device:" + fl.getDeviceAddress() + " Not defined:" + scheme.get());
                    continue;
                }

                JSONObject taskJson = new JSONObject();
                taskJson.put("scheme", dID);
                taskJson.put("dev", fl.getDeviceAddress());
                // PT other than "0" with no MT: parseXml already hex-encoded the value, and the
                // fixed prefix, the obis and that hex form the packet. When PT is "0" and MT is
                // blank none of the three cases match and the request carries no packet key.
                if (!fl.getPt().equals("0") && StringUtils.isBlank(fl.getMt())) {
                    taskJson.put("packet", "40465450" + fl.getObis() + fl.getData());
                }
                else if(StringUtils.isNotBlank(fl.getMt())&&StringUtils.isBlank(fl.getObj1())){
                    // With MT present the fields are joined with @ after an @FTPV2@ marker and the
                    // whole text is hex-encoded; the next case appends OBJ1 as one more @ field
                    // when it is present.
                    sendData = "@FTPV2@" + fl.getObis() + "@" + fl.getMt() + "@" + fl.getPt() + "@" + fl.getStr() + "@" + fl.getData();
                    String sendDataHex = asciiToHex(sendData);
                    taskJson.put("packet", sendDataHex);
                }
                else if(StringUtils.isNotBlank(fl.getMt())&&StringUtils.isNotBlank(fl.getObj1())){
                    sendData = "@FTPV2@" + fl.getObis() + "@" + fl.getMt() + "@" + fl.getPt() + "@" + fl.getStr() + "@" + fl.getData() + "@" + fl.getObj1();
                    String sendDataHex = asciiToHex(sendData);
                    taskJson.put("packet", sendDataHex);
                }
                result = sendToCRWWithjson(crwurl + "/" + func, taskJson.toString());
                // A null or empty reply, or a JSON reply without a result key, counts as failure:
                // it is logged and the record gets no event.
                if (result == null || result.equals("") || JSONObject.parseObject(result).getString("result") == null) {
                    logger.info("AnlysizeEvent failed - url:" + crwurl + "/" + func + " Content:" + sendData + " Msg:" + taskJson.toString() + " result:" + result);
                    continue;
                }
                logger.info("AnlysizeEvent success - url:" + crwurl + "/" + func + " Content:" + sendData + " Msg:" + taskJson.toString() + " result:" + JSONObject.parseObject(result).toString());
                JSONObject resultJSON = JSONObject.parseObject(result);
                // The result text is read as KEY=VALUE pairs separated by |, and the first TYPE
                // pair wins: A=1|TYPE=7|TYPE=8 gives type 7. TYPE= alone splits into one part and
                // is ignored, and TYPE=a=b gives a.
                String[] pairs = resultJSON.getString("result").split("\\|");
                String type = "";
                for (int m = 0; m <= pairs.length - 1; m++) {
                    String[] pair = pairs[m].split("=");
                    if ((pair.length >= 2) && pair[0].equals("TYPE")) {
                        type = pair[1];
                        break;
                    }
                }
                if (!type.equals("")) {
                    // The event data puts T=2 and the job time before the whole result, e.g.
                    // T=2|TIME=<time>|A=1|TYPE=7|TYPE=8.
                    send0052(fl.getDeviceAddress(), type, "T=2|TIME=" + fTime.get() + "|" + resultJSON.getString("result"));
                }
            } catch (Exception e) {
                logger.error("",e);
            }
        }
        return true;
    }

    /**
     * Publishes a $0052 JSON event to RocketMQ; failures of any kind are logged with the address,
     * type and data and never thrown.
     */
    public void send0052(String addr, String type, String data) {
        try {
            JSONObject _0052 = new JSONObject();
            _0052.put("cmd", "$0052");
            _0052.put("source", "inhe-ami-ftp");
            JSONObject content = new JSONObject();
            content.put("dev", addr);
            content.put("type", type);
            content.put("data", data);
            _0052.put("content", content);
            _0052.put("timestamp", System.currentTimeMillis());
            // The sign is the MD5 hex of the JSON text as serialized before sign is added, so a
            // checker must drop sign and serialize the rest the same way.
            _0052.put("sign", DigestUtils.md5Hex(_0052.toString()));
            // Topic ws_node, tag inhe-ami-event and a key from CodeUtil.getMqCode; the body bytes
            // use the platform default charset.
            Message msg_obj = new Message("ws_node", "inhe-ami-event", CodeUtil.getMqCode(), _0052.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            // Only SEND_OK is logged; any other status passes silently.
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.info("ftp-> event 0052 success." + _0052.toString());
            }
        } catch (Exception e) {
            logger.error("ftp send 0052 failed: " + addr + "-" + type + "-" + data, e);
        }
    }

    /**
     * Joins each char's lowercase hex code with no padding: "AB" gives "4142", but a char below
     * 0x10 gives one digit and one above 0xFF gives three or four, so the width per char is not
     * fixed.
     */
    private static String asciiToHex(String asciiStr) {
        char[] chars = asciiStr.toCharArray();
        StringBuilder hex = new StringBuilder();

        for (char ch : chars) {
            hex.append(Integer.toHexString(ch));
        }
        return hex.toString();
    }

    // SAX reader that does not resolve external entities or DTDs
    private static SAXReader newSaxReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If a feature is rejected, the ones after it are not set; the failure is logged and
            // the reader is still returned with the settings applied before it.
            logger.error("", e);
        }
        return reader;
    }

    /**
     * Reads every entry directly inside folderPath as XML, without descending into subfolders, and
     * walks root, group, item, reading; each reading yields one record per value in its DT1
     * attribute, copying item attributes DCU, PT, IT1 and STR and reading attributes MT, OBJ1, MA
     * and ST.
     */
    public List<FtpList> parseXml(String folderPath) {
        List<FtpList> alist = new ArrayList<>();
        File file = new File(folderPath);
        // listFiles gives null when the path is not a folder or cannot be read, which yields an
        // empty list.
        File array[] = file.listFiles();
        if (array == null) {
            return alist;
        }
        String pT = "";
        String obis = "";
        String readTime = "";
        String iDT = "";
        String iDU = "";
        String iMT = "";
        String str = "";
        String iOBJ1 = "";
        FtpList ftpL;
        for (int i = 0; i < array.length; i++) {
            SAXReader sax = newSaxReader();
            Document document;
            try {
                // A file that fails to parse is logged and the other files are still read.
                document = sax.read(array[i]);
                Element root = document.getRootElement();
                for (Iterator<?> ite = root.elementIterator(); ite.hasNext(); ) {
                    Element group = (Element) ite.next();

                    for (Iterator<?> it = group.elementIterator(); it.hasNext(); ) {
                        Element item = (Element) it.next();

                        for (Iterator<?> ie = item.elementIterator(); ie.hasNext(); ) {
                            // Item attributes are re-read for every reading because obis may be
                            // cut to eight characters below; re-reading restores the full IT1
                            // value for the next reading.
                            iDU = item.attributeValue("DCU");
                            pT = item.attributeValue("PT");
                            obis = item.attributeValue("IT1");
                            str = item.attributeValue("STR");
                            Element reading = (Element) ie.next();
                            iDT = reading.attributeValue("DT1");
                            iMT = reading.attributeValue("MT");
                            iOBJ1 = reading.attributeValue("OBJ1");
                            // A reading without PT or DT1, or with an ST shorter than yyMMddHHmm, is
                            // logged and produces no record.
                            if (pT == null || iDT == null || StringUtils.length(reading.attributeValue("ST")) < 10) {
                                logger.error("skip reading: " + reading.asXML());
                                continue;
                            }
                            // PT "0" with no MT attribute keeps only the first eight characters of
                            // IT1.
                            if (pT.equals("0") && iMT == null)
                                obis = obis.substring(0, 8);
                            // An empty DT1 produces no record.
                            if (iDT.equals(""))
                                continue;

                            // A ~ separated DT1 yields one record per part with identical other
                            // fields: "a~b" gives two; split drops trailing empties, so "a~b~"
                            // also gives two, while "~a" gives two with the first value empty.
                            if (iDT.contains("~")) {
                                String[] dtL = iDT.split("~");
                                for (int j = 0; j <= dtL.length - 1; j++) {
                                    ftpL = new FtpList();
                                    ftpL.setStr(str);
                                    ftpL.setMt(iMT);
                                    ftpL.setConCode(iDU);
                                    ftpL.setPt(pT);
                                    ftpL.setObis(obis);
                                    ftpL.setObj1(iOBJ1);
                                    // The value is hex-encoded only when PT is not "0" and MT is
                                    // absent, matching the branch in sendXmlContent that prefixes
                                    // hex data; otherwise it is stored as given.
                                    if (!pT.equals("0") && iMT == null) {
                                        ftpL.setData(asciiToHex(dtL[j]));
                                    } else {
                                        ftpL.setData(dtL[j]);
                                    }
                                    ftpL.setDeviceAddress(reading.attributeValue("MA"));
                                    readTime = reading.attributeValue("ST");
                                    // ST yyMMddHHmm becomes 20yy-MM-dd HH:mm:00; characters after
                                    // the tenth are ignored, and the length check above guarantees
                                    // the ten needed.
                                    readTime = "20" + readTime.substring(0, 2) + "-" + readTime.substring(2, 4) + "-"
                                            + readTime.substring(4, 6) + " " + readTime.substring(6, 8)
                                            + ":" + readTime.substring(8, 10) + ":00";
                                    ftpL.setReadTime(readTime);
                                    alist.add(ftpL);
                                }
                                continue;
                            }
                            // Single-value DT1: the same record building as the loop above, done
                            // once.
                            ftpL = new FtpList();
                            ftpL.setStr(str);
                            ftpL.setMt(iMT);
                            ftpL.setConCode(iDU);
                            ftpL.setPt(pT);
                            ftpL.setObis(obis);
                            ftpL.setObj1(iOBJ1);
                            if (!pT.equals("0") && iMT == null)
                                ftpL.setData(asciiToHex(iDT));
                            else {
                                ftpL.setData(iDT);
                            }

                            ftpL.setDeviceAddress(reading.attributeValue("MA"));
                            readTime = reading.attributeValue("ST");
                            readTime = "20" + readTime.substring(0, 2) + "-" + readTime.substring(2, 4) + "-"
                                    + readTime.substring(4, 6) + " " + readTime.substring(6, 8)
                                    + ":" + readTime.substring(8, 10) + ":00";
                            ftpL.setReadTime(readTime);
                            alist.add(ftpL);
                        }

                    }
                }
            } catch (DocumentException e) {
                logger.error("",e);
            }
        }
        return alist;
    }

    /**
     * Text after the last dot, or "" when there is no dot, the dot is first or the dot is last:
     * "a.tar.gz" gives "gz", while ".cfg" and "a." give "".
     */
    public static String getExtension(String name) {
        String ext = "";
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            ext = name.substring(i + 1);
        }
        return ext;
    }

    /**
     * Text before the last dot under the same rules, so "a.tar.gz" gives "a.tar" and a name
     * without a usable dot gives ""; the last dot anywhere in the path counts, so /data.v/file
     * gives /data.
     */
    public static String getFileName(String name) {
        String fname = "";
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            fname = name.substring(0, i);
        }
        return fname;
    }
}
