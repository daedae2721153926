/*
 * Stand-in for the payment gateway (cl.gardatec.com and client.example), which can't be had here.
 * It keeps the orders, banks and merchant users that its caller gives it and answers the SDK's
 * requests from them: HTTPS on port 443 and HTTP on port 80 of this machine's loopback address,
 * reached through the hosts file stubs/hosts. It approves nothing by itself: a payment needs the SMS
 * code that it puts in its outbox, which only its caller reads.
 */
package com.gardatec.stub;

import com.gardatec.android.jni.Encrypt;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Gateway implements Closeable {

    /** A bank the gateway can pay with. */
    public static final class Bank {
        public final String code, name;
        public final boolean credit;
        public boolean needCvv, needThru, disabled;
        public long onceLimit;

        Bank(String code, String name, boolean credit) {
            this.code = code;
            this.name = name;
            this.credit = credit;
            this.needCvv = credit;
            this.needThru = credit;
        }
    }

    /** A card bound to a merchant user. */
    public static final class Card {
        public final Bank bank;
        public final String number, serialNo;
        public String mobile;
        public boolean expired, closeToExpired, cardVerify;

        Card(Bank bank, String number, String mobile, String serialNo) {
            this.bank = bank;
            this.number = number;
            this.mobile = mobile;
            this.serialNo = serialNo;
        }
    }

    private static final class Order {
        final long totalFee;
        final String desc;
        boolean expired, paid;

        Order(long totalFee, String desc) {
            this.totalFee = totalFee;
            this.desc = desc;
        }
    }

    private static final class User {
        String uin;
        final List<Card> cards = new ArrayList<>();
        String secKey, seedTime, deviceSeed;
    }

    private static final class Session {
        final int transSeq;
        final String tokenId, userKey;

        Session(int transSeq, String tokenId, String userKey) {
            this.transSeq = transSeq;
            this.tokenId = tokenId;
            this.userKey = userKey;
        }
    }

    private static final class Pending {
        final String token = randomHex(8), transactionId = randomHex(10);
        String uin, code, mobile;
        Card card;
        Bank bank;
    }

    private static final String SAFETY_PERIOD_OVER = "66210007";
    private static final String WRONG_CODE = "66210017";
    private static final String REFUSED = "66210010";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Encrypt cipher = new Encrypt();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Bank> banks = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Pending> pendings = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, Map<String, String>> requests = new HashMap<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private int nextTransSeq = 100 + RANDOM.nextInt(800);
    private int nextUin = 10001;

    private Gateway() {
    }

    /** Starts the stand-in; its key store comes from -Dgateway.keyStore and -Dgateway.keyStorePassword. */
    public static Gateway start() throws Exception {
        Gateway gateway = new Gateway();
        char[] password = System.getProperty("gateway.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gateway.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        gateway.serve(tls.getServerSocketFactory().createServerSocket(), 443);
        gateway.serve(new ServerSocket(), 80);
        return gateway;
    }

    public synchronized void addOrder(String tokenId, long totalFeeInCents, String desc) {
        orders.put(tokenId, new Order(totalFeeInCents, desc));
    }

    /** Lets the order's safety period run out. */
    public synchronized void expireOrder(String tokenId) {
        orders.get(tokenId).expired = true;
    }

    public synchronized boolean isPaid(String tokenId) {
        return orders.get(tokenId).paid;
    }

    /** Adds a bank; a credit card bank asks for CVV and expiry, a debit card bank for neither. */
    public synchronized Bank addBank(String code, String name, boolean credit) {
        Bank bank = new Bank(code, name, credit);
        banks.put(code, bank);
        return bank;
    }

    public synchronized Card bindCard(String bargainorId, String userId, String bankCode, String number, String mobile) {
        User user = user(bargainorId + "/" + userId);
        Card card = new Card(banks.get(bankCode), number, mobile, randomHex(6));
        user.cards.add(card);
        return card;
    }

    public synchronized List<Card> cards(String bargainorId, String userId) {
        User user = users.get(bargainorId + "/" + userId);
        return user == null ? new ArrayList<Card>() : new ArrayList<>(user.cards);
    }

    /** The last SMS code sent to that phone number, or null. */
    public synchronized String smsCode(String mobile) {
        return outbox.get(mobile);
    }

    /** The fields of the last request to that cgi, decrypted. */
    public synchronized Map<String, String> lastRequest(String cgi) {
        return requests.get(cgi);
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private User user(String key) {
        User user = users.get(key);
        if (user == null) {
            user = new User();
            users.put(key, user);
        }
        if (user.uin == null) {
            user.uin = Integer.toString(nextUin++);
        }
        return user;
    }

    private void serve(ServerSocket server, int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        servers.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> exchange(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "gateway-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Reads one HTTP request from the socket and writes its answer; the connection is then closed. */
    private void exchange(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = requestLine[1];
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            Map<String, String> form = query < 0 ? new HashMap<>() : parse(target.substring(query + 1));
            form.putAll(parse(new String(body, StandardCharsets.ISO_8859_1)));
            String cgi = path.substring(path.lastIndexOf('/') + 1);
            byte[] answer;
            String type = "text/plain; charset=UTF-8";
            if (path.startsWith("/cgi-bin/")) {
                answer = answer(cgi, form).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/client/android/") && path.endsWith(".png")) {
                answer = image(cgi.substring(0, cgi.length() - 4));
                type = "image/png";
            } else {
                answer = fileBytes(path);
                type = "application/octet-stream";
            }
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: " + type + "\r\n");
            if (headers.getOrDefault("accept-encoding", "").contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(answer);
                }
                answer = zipped.toByteArray();
                head.append("Content-Encoding: gzip\r\n");
            }
            head.append("Content-Length: ").append(answer.length).append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Answers a cgi: the bank list in plain JSON, the others sealed like the SDK's own requests. */
    private synchronized String answer(String cgi, Map<String, String> form) throws JSONException {
        if (cgi.equals("wal_bank_query.cgi")) {
            requests.put(cgi, form);
            return bankList(form).toString();
        }
        Session session = null;
        int transSeq = 0;
        if (form.containsKey("skey")) {
            session = sessions.get(form.get("skey"));
            transSeq = session == null ? 0 : session.transSeq;
        }
        String text = form.get("req_text") == null ? null : cipher.b(transSeq, form.get("req_text"));
        JSONObject answer;
        if (text == null || (form.containsKey("skey") && session == null)) {
            answer = error(REFUSED, "请求无效");
        } else {
            Map<String, String> fields = parse(text);
            requests.put(cgi, fields);
            switch (cgi) {
                case "freepay_gate_card.cgi":
                    answer = gateCard(fields);
                    break;
                case "freepay_request_card.cgi":
                    answer = requestCard(session, fields);
                    break;
                case "freepay_verify_card.cgi":
                    answer = verifyCard(session, fields);
                    break;
                case "freepay_query_bind.cgi":
                case "freepay_close_bind.cgi":
                    answer = bind(cgi.equals("freepay_close_bind.cgi"), fields);
                    break;
                default:
                    answer = error(REFUSED, "未知请求");
            }
        }
        return cipher.a(transSeq, answer.toString());
    }

    private static JSONObject error(String retcode, String retmsg) throws JSONException {
        return new JSONObject().put("retcode", retcode).put("retmsg", retmsg);
    }

    private JSONObject gateCard(Map<String, String> fields) throws JSONException {
        Order order = orders.get(fields.get("token_id"));
        if (order == null) {
            return error(REFUSED, "订单不存在");
        }
        String userKey = fields.get("bargainor_id") + "/" + fields.get("user_id");
        Session session = new Session(nextTransSeq++, fields.get("token_id"), userKey);
        String skey = randomHex(16);
        sessions.put(skey, session);
        JSONObject answer = new JSONObject().put("retcode", "0").put("retmsg", "")
                .put("total_fee", Long.toString(order.totalFee)).put("desc", order.desc)
                .put("trans_seq", Integer.toString(session.transSeq)).put("skey", skey)
                .put("timestamp", Long.toString(System.currentTimeMillis() / 1000))
                .put("sign_seq", "bargainor_id|channel_id|bank_type|uin|total_fee|trans_seq")
                .put("show_savecheckbox", "1");
        JSONArray cards = new JSONArray();
        JSONArray users = new JSONArray();
        User user = this.users.get(userKey);
        String bankType = fields.get("bank_type");
        Bank selected = bankType == null ? null : banks.get(bankType);
        if (user != null) {
            for (Card card : user.cards) {
                if (selected == null || card.bank == selected) {
                    cards.put(cardJson(card, user));
                }
            }
        }
        if (cards.length() > 0) {
            JSONObject userJson = new JSONObject().put("uin", user.uin).put("udid", userKey);
            userJson.put("safe_type", user.deviceSeed == null ? "0" : "1");
            if (user.deviceSeed != null) {
                userJson.put("sec_key", user.secKey).put("seed_time", user.seedTime);
            }
            users.put(userJson);
        } else if (selected != null) {
            cards.put(bankJson(selected));
        }
        answer.put("needcvv", cards.length() > 0 ? cards.getJSONObject(0).optString("needcvv") : "0");
        return answer.put("cards", cards).put("users", users);
    }

    private static JSONObject bankJson(Bank bank) throws JSONException {
        return new JSONObject().put("name", bank.name).put("code", bank.code)
                .put("type", bank.credit ? "FASTPAY_CREDIT_UNBIND" : "FASTPAY_DEBIT_UNBIND")
                .put("needcvv", bank.needCvv ? "1" : "0").put("needthru", bank.needThru ? "1" : "0")
                .put("image_id", bank.code).put("disabled", bank.disabled ? "1" : "0")
                .put("pay_oncelimit", Long.toString(bank.onceLimit));
    }

    private static JSONObject cardJson(Card card, User user) throws JSONException {
        return bankJson(card.bank).put("name", card.bank.name + "-" + (card.bank.credit ? "信用卡" : "储蓄卡"))
                .put("type", card.bank.credit ? "CREDIT" : "DEBIT")
                .put("card_tail", card.number.substring(card.number.length() - 4))
                .put("bind_serialno", card.serialNo).put("uin", user.uin)
                .put("expired_flag", card.expired ? "1" : "0")
                .put("closetoexpired_flag", card.closeToExpired ? "1" : "0");
    }

    private JSONObject bankList(Map<String, String> form) throws JSONException {
        if (!orders.containsKey(form.get("token_id"))) {
            return error(REFUSED, "订单不存在");
        }
        JSONArray list = new JSONArray();
        for (Bank bank : banks.values()) {
            list.put(bankJson(bank));
        }
        return new JSONObject().put("retcode", "0").put("banklist", list);
    }

    private JSONObject requestCard(Session session, Map<String, String> fields) throws JSONException {
        Order order = orders.get(session.tokenId);
        if (order.expired) {
            return error(SAFETY_PERIOD_OVER, "付款安全期已过");
        }
        if (order.paid) {
            return error(REFUSED, "订单已支付");
        }
        // A send-again keeps the pending payment of the order and only sends a new code.
        Pending pending = pendings.get(session.tokenId);
        if (pending == null) {
            pending = new Pending();
        }
        User user = users.get(session.userKey);
        if (fields.containsKey("bind_serialno")) {
            Card card = null;
            for (Card bound : user == null ? new ArrayList<Card>() : user.cards) {
                if (bound.serialNo.equals(fields.get("bind_serialno"))) {
                    card = bound;
                }
            }
            if (card == null) {
                return error(REFUSED, "银行卡未绑定");
            }
            if ("1".equals(fields.get("reset_flag")) && fields.getOrDefault("valid_thru", "").length() == 4) {
                card.expired = false;
                card.closeToExpired = false;
            }
            if (card.expired) {
                return error(REFUSED, "银行卡已过期");
            }
            pending.card = card;
            pending.mobile = card.mobile;
            pending.uin = user.uin;
        } else {
            Bank bank = banks.get(fields.get("bank_type"));
            if (bank == null || bank.disabled) {
                return error(REFUSED, "不支持该银行");
            }
            if (fields.getOrDefault("bank_card_id", "").length() < 13 || (bank.needCvv && !fields.containsKey("cvv2"))) {
                return error(REFUSED, "银行卡信息有误");
            }
            pending.bank = bank;
            pending.mobile = fields.get("mobile");
            pending.uin = user != null && user.uin != null ? user.uin : Integer.toString(nextUin++);
        }
        pending.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        outbox.put(pending.mobile, pending.code);
        pendings.put(session.tokenId, pending);
        String mobile = pending.mobile;
        return new JSONObject().put("retcode", "0").put("retmsg", "").put("token", pending.token)
                .put("transaction_id", pending.transactionId).put("uin", pending.uin)
                .put("mobile", mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4))
                .put("card_verify", pending.card != null && pending.card.cardVerify ? "1" : "0")
                .put("business_type", "1").put("is_cftreguser", "0");
    }

    private JSONObject verifyCard(Session session, Map<String, String> fields) throws JSONException {
        Order order = orders.get(session.tokenId);
        Pending pending = pendings.get(session.tokenId);
        if (pending == null || !pending.token.equals(fields.get("token"))) {
            return error(REFUSED, "请求无效");
        }
        if (order.expired) {
            return error(SAFETY_PERIOD_OVER, "付款安全期已过");
        }
        if (!pending.code.equals(fields.get("verify_code"))) {
            return error(WRONG_CODE, "短信验证码错误，请重新输入");
        }
        if (pending.card != null && pending.card.cardVerify && !pending.card.number.equals(fields.get("bank_card_id"))) {
            return error(REFUSED, "银行卡号有误");
        }
        order.paid = true;
        pendings.remove(session.tokenId);
        JSONObject answer = new JSONObject().put("retcode", "0").put("retmsg", "支付成功");
        User user = users.get(session.userKey);
        if (pending.card == null && "1".equals(fields.get("is_saveuserinfo"))) {
            user = user(session.userKey);
            user.uin = pending.uin;
            user.cards.add(new Card(pending.bank, fields.get("bank_card_id"), pending.mobile, randomHex(6)));
        }
        if (user != null && !user.cards.isEmpty()) {
            user.secKey = randomHex(24);
            user.seedTime = Long.toString(System.currentTimeMillis() / 1000);
            user.deviceSeed = randomHex(16);
            answer.put("safe_type", "1").put("sec_key", user.secKey).put("seed_time", user.seedTime)
                    .put("device_seed", user.deviceSeed);
        }
        return answer;
    }

    private JSONObject bind(boolean close, Map<String, String> fields) throws JSONException {
        User user = users.get(fields.get("bargainor_id") + "/" + fields.get("user_id"));
        boolean bound = user != null && !user.cards.isEmpty();
        if (!close) {
            return new JSONObject().put("retcode", "0").put("retmsg", bound ? "已绑定" : "未绑定");
        }
        if (!bound) {
            return error("20270011", "该用户未绑定");
        }
        user.cards.clear();
        user.deviceSeed = null;
        return new JSONObject().put("retcode", "0").put("retmsg", "解绑成功");
    }

    /** A small PNG of one colour made from the name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** 64 KiB made from the path, for downloads. */
    private static byte[] fileBytes(String path) {
        byte[] seed = path.getBytes(StandardCharsets.UTF_8);
        byte[] file = new byte[64 * 1024];
        for (int i = 0; i < file.length; i++) {
            file[i] = seed[i % seed.length];
        }
        return file;
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
