// Stands in for the survey server the app syncs with (the offline/... API), for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DateFormatter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the offline/... calls at the root path from a data folder, and keeps what the app
 * uploads in memory so later calls return it. Netty is used rather than the JDK server because
 * the client reads reason phrases (e.g. 404 "Respondent not found"), which the JDK server cannot
 * set.
 */
public class SurveyServer {

    private static final int PAGE_SIZE = 100;
    private static final String JSON = "application/json; charset=utf-8";
    // DispositionCode names by ordinal, as the client sends the ordinal and reads the name.
    private static final String[] DISPOSITIONS = {"Empty", "Completed", "Dropped", "ScreenedOut", "Interrupted", "OutOfQuota", "Reset"};
    private static final String[] RESPONDENT_FIELDS = {"OfflineUUID", "Email", "Phone", "Language", "TimeZone", "FirstAnsweredQuestion", "LastAnsweredQuestion"};

    private final File dataDir;
    private final JsonArray users;
    private final JsonArray surveys;
    private final JsonArray contacts;
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<Long, Date> readOn = new HashMap<>();
    private final Map<Long, Date> deletedOn = new HashMap<>();
    private final Map<Long, Map<Long, JsonObject>> respondents = new HashMap<>();
    private final Map<Long, JsonArray> answers = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private long nextRespondentId = 1;
    private long nextMessageId = 1;
    private long maxFileSize = Long.MAX_VALUE;
    private EventLoopGroup group;
    private Channel channel;

    public SurveyServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        users = readArray(new File(dataDir, "users.json"));
        surveys = readArray(new File(dataDir, "surveys.json"));
        contacts = readArray(new File(dataDir, "contacts.json"));
        for (JsonElement message : readArray(new File(dataDir, "messages.json"))) {
            messages.add(message.getAsJsonObject());
            nextMessageId = Math.max(nextMessageId, message.getAsJsonObject().get("Id").getAsLong() + 1);
        }
        for (JsonElement survey : surveys) {
            long surveyId = survey.getAsJsonObject().get("Id").getAsLong();
            Map<Long, JsonObject> list = new LinkedHashMap<>();
            for (JsonElement respondent : readArray(new File(surveyDir(surveyId), "respondents.json"))) {
                long id = respondent.getAsJsonObject().get("Id").getAsLong();
                list.put(id, respondent.getAsJsonObject());
                nextRespondentId = Math.max(nextRespondentId, id + 1);
            }
            respondents.put(surveyId, list);
            for (JsonElement answer : readArray(new File(surveyDir(surveyId), "answers.json"))) {
                answers.put(answer.getAsJsonObject().get("RespondentId").getAsLong(), answer.getAsJsonObject().getAsJsonArray("Answers"));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        SurveyServer server = new SurveyServer(new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Survey server at http://127.0.0.1:" + server.start(Integer.parseInt(args[0])) + "/");
    }

    /**
     * Binds to 127.0.0.1 on the given port (0 picks a free one) and returns the bound port.
     */
    public int start(int port) throws InterruptedException {
        group = new NioEventLoopGroup(1);
        channel = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 * 1024 * 1024), new Handler());
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
        return getPort();
    }

    public int getPort() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    public void stop() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 0, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /**
     * Respondents of a survey as the respondents call lists them, seeded ones first.
     */
    public synchronized List<JsonObject> getRespondents(long surveyId) {
        return new ArrayList<>(respondents.get(surveyId).values());
    }

    /**
     * Answers last uploaded (or seeded) for a server respondent id, or null.
     */
    public synchronized JsonArray getAnswers(long respondentId) {
        return answers.get(respondentId);
    }

    /**
     * Uploaded bytes by key: "files/{surveyId}/{respondentId}/{fileName}",
     * "audio/{surveyId}/{respondentId}/{variableName}" and "logs/{deviceUuid}/{fileName}".
     */
    public synchronized Map<String, byte[]> getUploads() {
        return new LinkedHashMap<>(uploads);
    }

    public synchronized List<JsonObject> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * Drops a respondent from its survey, as when it is deleted on the server.
     */
    public synchronized void removeRespondent(long surveyId, long respondentId) {
        respondents.get(surveyId).remove(respondentId);
    }

    /**
     * Respondent files larger than this are refused with 404 "Not Found", as IIS's request limit
     * does; the client reads that as "File size too large".
     */
    public synchronized void setMaxFileSize(long bytes) {
        maxFileSize = bytes;
    }

    private class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            FullHttpResponse response;
            try {
                response = handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = error(500, "Internal Server Error");
            }
            response.headers().set(HttpHeaderNames.DATE, DateFormatter.format(new Date()));
            if (!response.headers().contains(HttpHeaderNames.CONTENT_LENGTH))
                HttpUtil.setContentLength(response, response.content().readableBytes());
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setKeepAlive(response, keepAlive);
            ChannelFuture future = ctx.writeAndFlush(response);
            if (!keepAlive)
                future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private synchronized FullHttpResponse handle(FullHttpRequest request) throws IOException, ParseException {
        QueryStringDecoder query = new QueryStringDecoder(request.uri());
        String route = request.method().name() + " " + query.path();
        byte[] body = ByteBufUtil.getBytes(request.content());
        Matcher m;

        if ((m = match(route, "POST /offline/authentication/user")) != null) {
            QueryStringDecoder form = new QueryStringDecoder(new String(body, StandardCharsets.UTF_8), false);
            return login(param(form, "username"), param(form, "password"));
        }
        if ((m = match(route, "(GET|HEAD) /media/(.+)")) != null)
            return media(m.group(2), m.group(1).equals("HEAD"));

        String authorization = request.headers().get(HttpHeaderNames.AUTHORIZATION, "");
        JsonObject user = tokens.get(authorization.replaceFirst("^Client ", ""));
        if (user == null)
            return error(401, "Unauthorized");

        if ((m = match(route, "GET /offline/survey")) != null)
            return json(200, "OK", surveys);
        if ((m = match(route, "GET /offline/survey/export/(questionnaire|translation|theme)/(\\d+)")) != null)
            return surveyFile(Long.parseLong(m.group(2)), m.group(1).equals("questionnaire") ? "survey.csv" : m.group(1) + ".csv", "text/csv; charset=utf-8", request);
        if ((m = match(route, "GET /offline/survey/render/theme/css/(\\d+)")) != null) {
            String block = param(query, "blockname");
            return surveyFile(Long.parseLong(m.group(1)), block == null ? "theme.css" : "theme_" + block + ".css", "text/css; charset=utf-8", request);
        }
        if ((m = match(route, "GET /offline/survey/render/theme/javascript/(\\d+)")) != null)
            return surveyFile(Long.parseLong(m.group(1)), "theme.js", "application/javascript; charset=utf-8", request);
        if ((m = match(route, "GET /offline/survey/render/theme/head/(\\d+)")) != null)
            return surveyFile(Long.parseLong(m.group(1)), "head.html", "text/html; charset=utf-8", request);
        if ((m = match(route, "GET /offline/quotas/(\\d+)")) != null)
            return quotas(Long.parseLong(m.group(1)));
        if ((m = match(route, "GET /offline/respondents/answer/(\\d+)")) != null)
            return respondentAnswers(Long.parseLong(m.group(1)), query.parameters().get("ids"));
        if ((m = match(route, "GET /offline/respondents/(\\d+)")) != null)
            return respondentsPage(Long.parseLong(m.group(1)), param(query, "pagestart"));
        if ((m = match(route, "POST /offline/respondents/(\\d+)/setdevice")) != null)
            return setDevice(Long.parseLong(m.group(1)), parse(body).getAsJsonArray());
        if ((m = match(route, "(POST|PUT) /offline/respondent/answer/(\\d+)")) != null)
            return interview(Long.parseLong(m.group(2)), m.group(1).equals("POST"), param(query, "_respId"), parse(body).getAsJsonObject(), user);
        if ((m = match(route, "PUT /offline/respondent/file/(\\d+)")) != null)
            return respondentUpload(Long.parseLong(m.group(1)), param(query, "respondentId"), "files", param(query, "fileName"), -1, 0, body);
        if ((m = match(route, "PUT /offline/audiorecording(/multipart)?/(\\d+)")) != null)
            return respondentUpload(Long.parseLong(m.group(2)), param(query, "respondentId"), "audio", param(query, "variableName"),
                    m.group(1) == null ? -1 : Integer.parseInt(param(query, "streamPosition")), Integer.parseInt(param(query, "totalSize")), body);
        if ((m = match(route, "GET /offline/lookuptable/get")) != null)
            return lookupTable(param(query, "tableName"), null);
        if ((m = match(route, "GET /offline/lookuptable/getdata")) != null)
            return lookupTable(null, param(query, "tableId"));
        if ((m = match(route, "GET /offline/contact/(\\d+)")) != null)
            return json(200, "OK", contacts);
        if ((m = match(route, "GET /offline/message")) != null)
            return getMessages(param(query, "from"), user);
        if ((m = match(route, "POST /offline/message")) != null)
            return sendMessage(parse(body).getAsJsonObject(), user);
        if ((m = match(route, "PUT /offline/message")) != null)
            return updateMessages(parse(body).getAsJsonObject(), user);
        if ((m = match(route, "POST /offline/mobilelogs")) != null) {
            uploads.put("logs/" + param(query, "deviceUuid") + "/" + param(query, "fileName"), body);
            return reply(200, "OK", new byte[0], null);
        }
        return error(404, "Not Found");
    }

    private FullHttpResponse login(String username, String password) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("UserName").getAsString().equalsIgnoreCase(username) && user.get("Password").getAsString().equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JsonObject result = user.deepCopy();
                result.remove("Password");
                result.addProperty("Token", token);
                return json(200, "OK", result);
            }
        }
        return error(401, "Invalid username or password");
    }

    /**
     * Serves a file of the survey folder; {{BaseUrl}} in it becomes this server's URL, so media
     * links keep the port.
     */
    private FullHttpResponse surveyFile(long surveyId, String name, String contentType, FullHttpRequest request) throws IOException {
        if (!respondents.containsKey(surveyId))
            return error(404, "Survey not found");
        File file = new File(surveyDir(surveyId), name);
        if (!file.isFile())
            return error(404, "File not found");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{{BaseUrl}}", "http://" + request.headers().get(HttpHeaderNames.HOST));
        return reply(200, "OK", text.getBytes(StandardCharsets.UTF_8), contentType);
    }

    private FullHttpResponse quotas(long surveyId) throws IOException {
        if (!respondents.containsKey(surveyId))
            return error(404, "Survey not found");
        return json(200, "OK", readArray(new File(surveyDir(surveyId), "quotas.json")));
    }

    private FullHttpResponse respondentsPage(long surveyId, String pageStart) {
        if (!respondents.containsKey(surveyId))
            return error(404, "Survey not found");
        List<JsonObject> list = new ArrayList<>(respondents.get(surveyId).values());
        int start = pageStart == null ? 0 : Integer.parseInt(pageStart);
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(start + PAGE_SIZE, list.size()); i++)
            page.add(list.get(i));
        return json(200, "OK", page);
    }

    /**
     * Returns the answers of the asked ids that are respondents of the survey, and only those.
     */
    private FullHttpResponse respondentAnswers(long surveyId, List<String> ids) {
        if (!respondents.containsKey(surveyId))
            return error(404, "Survey not found");
        JsonArray result = new JsonArray();
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            long respondentId = Long.parseLong(id);
            if (!respondents.get(surveyId).containsKey(respondentId))
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("RespondentId", respondentId);
            item.add("Answers", answers.containsKey(respondentId) ? answers.get(respondentId) : new JsonArray());
            result.add(item);
        }
        return json(200, "OK", result);
    }

    private FullHttpResponse setDevice(long surveyId, JsonArray ids) {
        if (!respondents.containsKey(surveyId))
            return error(404, "Survey not found");
        for (JsonElement id : ids) {
            JsonObject respondent = respondents.get(surveyId).get(id.getAsLong());
            if (respondent != null)
                respondent.addProperty("Location", "Device");
        }
        return reply(200, "OK", new byte[0], null);
    }

    /**
     * POST creates a respondent with a new id, unless one with the same OfflineUUID exists; PUT
     * updates the one named by _respId (or the body's Id).
     */
    private FullHttpResponse interview(long surveyId, boolean post, String respId, JsonObject interview, JsonObject user) {
        if (!respondents.containsKey(surveyId))
            return error(404, "Survey not found");
        Map<Long, JsonObject> list = respondents.get(surveyId);
        JsonObject respondent = null;
        if (post) {
            for (JsonObject item : list.values())
                if (interview.has("OfflineUUID") && interview.get("OfflineUUID").equals(item.get("OfflineUUID")))
                    respondent = item;
        } else {
            long id = respId != null && !respId.equals("null") ? Long.parseLong(respId) : interview.has("Id") ? interview.get("Id").getAsLong() : 0;
            respondent = list.get(id);
            if (respondent == null)
                return error(404, "Respondent not found");
        }

        boolean created = respondent == null;
        if (created) {
            respondent = new JsonObject();
            respondent.addProperty("Id", nextRespondentId++);
            respondent.add("OfflineUserId", user.get("Id"));
            respondent.add("OfflineUserName", user.get("UserName"));
            respondent.add("Columns", new JsonArray());
            respondent.addProperty("Active", true);
            respondent.addProperty("Location", "Device");
            respondent.addProperty("Simulated", false);
            list.put(respondent.get("Id").getAsLong(), respondent);
        }
        for (String field : RESPONDENT_FIELDS) {
            if (interview.has(field))
                respondent.add(field, interview.get(field));
            else
                respondent.remove(field);
        }
        if (interview.has("Appointment"))
            respondent.add("AppointmentDate", interview.get("Appointment"));
        else
            respondent.remove("AppointmentDate");
        respondent.addProperty("Disposition", DISPOSITIONS[interview.get("DispositionCode").getAsInt()]);
        respondent.addProperty("LastActivity", iso(new Date()));
        respondent.addProperty("ModifiedOn", iso(new Date()));
        answers.put(respondent.get("Id").getAsLong(), interview.has("Answers") ? interview.getAsJsonArray("Answers") : new JsonArray());
        return created ? json(201, "Created", respondent) : json(200, "OK", respondent);
    }

    /**
     * Stores a respondent file or audio recording; an audio part (streamPosition >= 0) is written
     * at its offset into a buffer of totalSize bytes.
     */
    private FullHttpResponse respondentUpload(long surveyId, String respondentId, String kind, String name, int streamPosition, int totalSize, byte[] body) {
        if (!respondents.containsKey(surveyId))
            return error(404, "Survey not found");
        if (!respondents.get(surveyId).containsKey(Long.parseLong(respondentId)))
            return error(404, "Respondent not found");
        if (kind.equals("files") && body.length > maxFileSize)
            return error(404, "Not Found");
        String key = kind + "/" + surveyId + "/" + respondentId + "/" + name;
        if (streamPosition < 0) {
            uploads.put(key, body);
        } else {
            byte[] whole = uploads.get(key);
            if (whole == null || whole.length != totalSize)
                whole = new byte[totalSize];
            System.arraycopy(body, 0, whole, streamPosition, body.length);
            uploads.put(key, whole);
        }
        return reply(200, "OK", new byte[0], null);
    }

    /**
     * Tables are the CSV files of the lookuptables folder, with ids 1, 2... in name order. Returns
     * the metadata of the named table, or the data of the table with the given id.
     */
    private FullHttpResponse lookupTable(String name, String tableId) throws IOException {
        File[] files = new File(dataDir, "lookuptables").listFiles((dir, file) -> file.endsWith(".csv"));
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String tableName = files[i].getName().replaceFirst("\\.csv$", "");
            if (tableId != null && tableId.equals(String.valueOf(i + 1)))
                return reply(200, "OK", Files.readAllBytes(files[i].toPath()), "text/csv; charset=utf-8");
            if (tableId == null && tableName.equals(name)) {
                JsonObject table = new JsonObject();
                table.addProperty("Id", i + 1);
                table.addProperty("Name", tableName);
                table.addProperty("RowCount", Files.readAllLines(files[i].toPath()).size() - 1);
                table.addProperty("ModificationDate", iso(new Date(files[i].lastModified())));
                return json(200, "OK", table);
            }
        }
        return error(404, "Lookup table not found");
    }

    /**
     * Messages of the user added, read or deleted at or after the given time, to the second.
     * Added lists received messages only: the client keeps its own copy of those it sent.
     */
    private FullHttpResponse getMessages(String from, JsonObject user) throws ParseException {
        Date since = from == null ? new Date(0) : isoFormat().parse(from);
        JsonArray added = new JsonArray();
        JsonArray read = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (JsonObject message : messages) {
            if (!isMine(message, user))
                continue;
            long id = message.get("Id").getAsLong();
            boolean sent = message.getAsJsonObject("Sender").get("Id").getAsLong() == user.get("Id").getAsLong();
            if (!sent && !message.get("Deleted").getAsBoolean() && !isoFormat().parse(message.get("CreatedOn").getAsString()).before(since))
                added.add(message);
            if (readOn.containsKey(id) && !readOn.get(id).before(since))
                read.add(id);
            if (deletedOn.containsKey(id) && !deletedOn.get(id).before(since))
                deleted.add(id);
        }
        JsonObject result = new JsonObject();
        result.add("Added", added);
        result.add("Read", read);
        result.add("Deleted", deleted);
        return json(200, "OK", result);
    }

    private FullHttpResponse sendMessage(JsonObject model, JsonObject user) {
        JsonArray recipients = new JsonArray();
        for (JsonElement recipientId : model.getAsJsonArray("RecipientIds")) {
            JsonObject recipient = null;
            for (JsonElement contact : contacts)
                if (contact.getAsJsonObject().get("Id").getAsLong() == recipientId.getAsLong())
                    recipient = contact.getAsJsonObject();
            if (recipient == null)
                return error(400, "Recipient not found");
            recipients.add(recipient);
        }
        JsonObject sender = new JsonObject();
        sender.add("Id", user.get("Id"));
        sender.addProperty("Name", user.get("FirstName").getAsString() + " " + user.get("LastName").getAsString());
        JsonObject message = new JsonObject();
        message.addProperty("Id", nextMessageId++);
        message.add("Sender", sender);
        message.add("Recipients", recipients);
        message.add("Body", model.get("Body"));
        message.addProperty("Read", false);
        message.addProperty("Deleted", false);
        message.addProperty("Sending", false);
        message.addProperty("CreatedOn", iso(new Date()));
        message.addProperty("Synced", true);
        messages.add(message);
        return json(201, "Created", message);
    }

    private FullHttpResponse updateMessages(JsonObject update, JsonObject user) {
        for (JsonObject message : messages) {
            if (!isMine(message, user))
                continue;
            JsonElement id = message.get("Id");
            if (update.has("Read") && update.getAsJsonArray("Read").contains(id)) {
                message.addProperty("Read", true);
                readOn.put(id.getAsLong(), new Date());
            }
            if (update.has("Deleted") && update.getAsJsonArray("Deleted").contains(id)) {
                message.addProperty("Deleted", true);
                deletedOn.put(id.getAsLong(), new Date());
            }
        }
        return reply(200, "OK", new byte[0], null);
    }

    private boolean isMine(JsonObject message, JsonObject user) {
        long userId = user.get("Id").getAsLong();
        if (message.getAsJsonObject("Sender").get("Id").getAsLong() == userId)
            return true;
        for (JsonElement recipient : message.getAsJsonArray("Recipients"))
            if (recipient.getAsJsonObject().get("Id").getAsLong() == userId)
                return true;
        return false;
    }

    /**
     * Files under the data folder's media, with Last-Modified; HEAD gives the headers only.
     */
    private FullHttpResponse media(String path, boolean head) throws IOException {
        File mediaDir = new File(dataDir, "media").getCanonicalFile();
        File file = new File(mediaDir, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(mediaDir.getPath() + File.separator))
            return error(404, "Media not found");
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        FullHttpResponse response = reply(200, "OK", head ? new byte[0] : Files.readAllBytes(file.toPath()), contentType == null ? "application/octet-stream" : contentType);
        response.headers().set(HttpHeaderNames.LAST_MODIFIED, DateFormatter.format(new Date(file.lastModified())));
        if (head)
            HttpUtil.setContentLength(response, file.length());
        return response;
    }

    private File surveyDir(long surveyId) {
        return new File(dataDir, "surveys/" + surveyId);
    }

    private static JsonArray readArray(File file) throws IOException {
        if (!file.isFile())
            return new JsonArray();
        return parse(Files.readAllBytes(file.toPath())).getAsJsonArray();
    }

    private static JsonElement parse(byte[] json) {
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
    }

    private static String param(QueryStringDecoder query, String name) {
        List<String> values = query.parameters().get(name);
        return values == null ? null : values.get(0);
    }

    private static Matcher match(String route, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(route);
        return matcher.matches() ? matcher : null;
    }

    /**
     * The client's ISO format: "yyyy-MM-dd'T'HH:mm:ss" in UTC.
     */
    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String iso(Date date) {
        return isoFormat().format(date);
    }

    private static FullHttpResponse json(int code, String reason, JsonElement body) {
        return reply(code, reason, body.toString().getBytes(StandardCharsets.UTF_8), JSON);
    }

    private static FullHttpResponse error(int code, String reason) {
        return reply(code, reason, reason.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private static FullHttpResponse reply(int code, String reason, byte[] body, String contentType) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(code, reason), Unpooled.wrappedBuffer(body));
        if (contentType != null)
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        return response;
    }
}
