// Stand-in for the tester API / Pusher: the endpoints of the tester API (../shared/GAPS.md section 5) on an in-memory state
// seeded from stubs/server/seed.json; every answer is computed from that state and the request.
package io.test.stubserver;

import io.test.stubserver.StubServer.ApiError;
import io.test.stubserver.StubServer.Req;
import io.test.stubserver.StubServer.Res;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static io.test.stubserver.Json.copy;
import static io.test.stubserver.Json.list;
import static io.test.stubserver.Json.map;
import static io.test.stubserver.Json.num;
import static io.test.stubserver.Json.obj;
import static io.test.stubserver.Json.str;

final class TesterApi {
    private static final String PREFIX = "/tester/v1";
    private static final long MAX_UPLOAD = 25L * 1024 * 1024;
    private static final Pattern TIME = Pattern.compile("@(now|secs)((?:[+-]\\d+[dhms])*)");
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d+)([dhms])");

    private interface Handler {
        Object handle(Req req, Matcher m);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final Map<String, Object> state;
    private final PusherStub pusher;
    private final String defaultBase;
    private final Map<Long, byte[]> files = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private long nextId = 100000;

    TesterApi(Map<String, Object> seed, PusherStub pusher, String defaultBase) {
        this.state = map(resolveTimes(copy(seed), System.currentTimeMillis()));
        this.pusher = pusher;
        this.defaultBase = defaultBase;
        List<Object> seeded = list(state.get("attachments"));
        for (int i = 0; i < seeded.size(); i++) {
            files.put(num(map(seeded.get(i)).get("id")), png(i));
        }
        // Retrofit (BaseApiService)
        route("POST", "/auth", false, this::login);
        route("POST", "/testers/signup", false, this::signUp);
        route("GET", "/referrals", true, this::referrals);
        route("GET", "/qr/auth", false, this::qrAuth);
        route("GET", "/tester_invitations/accepted", true, this::acceptedInvitations);
        route("GET", "/tester_invitations/(\\d+)", true, this::invitationDetails);
        route("POST", "/tester_invitations/(\\d+)/unlock_access_data", true, this::unlockInvitation);
        route("GET", "/test_cycles/(\\d+)/chat_messages", true, this::chatMessages);
        route("POST", "/test_cycles/(\\d+)/chat_messages", true, this::sendChatMessage);
        route("GET", "/bug_reproduction_invitations/needing_reproduction", true, this::needingReproduction);
        route("GET", "/bug_fix_confirmations/available", true, this::availableConfirmations);
        route("GET", "/test_cycles/(\\d+)/bugs", true, this::bugs);
        route("GET", "/test_cycles/(\\d+)/bugs/filters", true, this::bugFilters);
        route("GET", "/bugs/(\\d+)", true, this::bugReport);
        route("GET", "/test_sessions/lengths", true, (req, m) -> copy(state.get("session_lengths")));
        route("GET", "/test_sessions/active", true, this::activeSession);
        route("GET", "/test_sessions", true, this::sessions);
        route("POST", "/test_sessions", true, this::createSession);
        route("PUT", "/bug_reproduction_invitations/(\\d+)/decline", true, this::declineReproduction);
        route("POST", "/test_sessions/finish", true, this::finishSession);
        route("POST", "/test_sessions/extend", true, this::extendSession);
        // Fuel (TesterAPI)
        route("PUT", "/bug_reproduction_invitations/(\\d+)/accept", true, this::acceptReproduction);
        route("POST", "/attachments", true, this::upload);
        route("POST", "/bugs/(\\d+)/reproduce", true, this::submitReproduction);
        route("GET", "/bug_reproduction_invitations/(\\d+)", true, this::reproductionInvitation);
        route("GET", "/bugs/(\\d+)/reproduce", true, this::reproductionDevices);
        route("POST", "/device_registration_tokens", true, this::deviceToken);
        route("GET", "/bug_fix_confirmations/(\\d+)", true, this::confirmation);
        route("POST", "/bug_fix_confirmations/(\\d+)/bug_fix_confirmation_executions", true, this::startExecution);
        route("PUT", "/bug_fix_confirmation_executions/(\\d+)/cancel", true, this::cancelExecution);
        route("PUT", "/bug_fix_confirmation_executions/(\\d+)/submit", true, this::submitExecution);
        // Pusher auth (HttpAuthorizer)
        route("POST", "/pusher/auth", true, this::pusherAuth);
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    String defaultBase() {
        return defaultBase;
    }

    synchronized List<Map<String, Object>> snapshot(String collection) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(state.get(collection))) {
            out.add(copy(map(o)));
        }
        return out;
    }

    synchronized Res handle(Req req) {
        if (req.method.equals("GET") && req.path.startsWith("/uploads/")) {
            return file(req.path);
        }
        failIf(!req.path.startsWith(PREFIX + "/"), 404, "Not found: " + req.path);
        String path = req.path.substring(PREFIX.length());
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            if (route.auth) {
                req.tester = authenticate(req);
            }
            Object answer = route.handler.handle(req, m);
            Res res = answer instanceof Res ? (Res) answer : new Res(200, answer);
            return res.bytes != null ? res : new Res(res.status, withBase(res.json, req.base));
        }
        failIf(pathKnown, 405, req.method + " is not allowed on " + req.path);
        throw new ApiError(404, "Not found: " + req.path);
    }

    private Map<String, Object> authenticate(Req req) {
        String header = req.header("Authorization");
        failIf(header == null || !header.startsWith("token "), 401, "Missing API token");
        String token = header.substring("token ".length()).trim();
        return first("testers", tester -> token.equals(tester.get("api_token")), 401, "Invalid API token");
    }

    // login, sign-up, referrals

    private Object login(Req req, Matcher m) {
        Map<String, Object> body = req.json();
        String email = text(body.get("email"));
        String password = text(body.get("password"));
        failIf(email.isEmpty(), 422, "Email can't be blank");
        failIf(password.isEmpty(), 422, "Password can't be blank");
        return obj("user", user(first("testers", tester -> email.equalsIgnoreCase(str(tester.get("email")))
                && password.equals(tester.get("password")), 401, "Invalid email or password")));
    }

    private Object qrAuth(Req req, Matcher m) {
        String code = text(req.q("code"));
        failIf(code.isEmpty(), 422, "QR code can't be blank");
        return obj("user", user(first("testers", tester -> code.equals(tester.get("qr_code")), 401, "Invalid QR code")));
    }

    private Object signUp(Req req, Matcher m) {
        Map<String, Object> body = req.json();
        String firstName = text(body.get("first_name"));
        String lastName = text(body.get("last_name"));
        String email = text(body.get("email"));
        failIf(firstName.isEmpty(), 422, "First name can't be blank");
        failIf(lastName.isEmpty(), 422, "Last name can't be blank");
        failIf(email.isEmpty(), 422, "Email can't be blank");
        failIf(!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 422, "Email is invalid");
        failIf(!Boolean.TRUE.equals(body.get("terms")), 422, "Terms must be accepted");
        failIf(first("testers", tester -> email.equalsIgnoreCase(str(tester.get("email"))), 0, null) != null, 422,
                "Email has already been taken");
        long id = newId();
        Map<String, Object> tester = obj("id", id, "first_name", firstName, "last_name", lastName,
                "display_name", firstName + " " + lastName, "email", email, "password", null,
                "api_token", UUID.randomUUID().toString(), "qr_code", "QR-" + id,
                "avatar_url", "{base}/uploads/9001/avatar.png", "terms", true,
                "referrals", obj("code", "T" + id, "testers_signed_up", 0L, "testers_met_condition", 0L, "bonus", 5L),
                "device_configurations", new ArrayList<>());
        list(state.get("testers")).add(tester);
        return new Res(201, obj("tester", obj("id", id, "first_name", firstName, "last_name", lastName, "email", email)));
    }

    private Object referrals(Req req, Matcher m) {
        Map<String, Object> referrals = map(req.tester.get("referrals"));
        long metCondition = num(referrals.get("testers_met_condition"));
        long bonus = num(referrals.get("bonus"));
        return obj("invitation_link", "{base}/r/" + referrals.get("code"),
                "testers_signed_up", num(referrals.get("testers_signed_up")),
                "testers_met_condition", metCondition,
                "money_earned", metCondition * bonus,
                "bonus", bonus);
    }

    private static Map<String, Object> user(Map<String, Object> tester) {
        return obj("api_token", tester.get("api_token"), "id", tester.get("id"), "display_name", tester.get("display_name"),
                "avatar_url", tester.get("avatar_url"), "email", tester.get("email"));
    }

    // tester invitations

    private Object acceptedInvitations(Req req, Matcher m) {
        return obj("tester_invitations", where("tester_invitations",
                invitation -> mine(req, invitation) && "accepted".equals(invitation.get("status")), this::invitation));
    }

    private Object invitationDetails(Req req, Matcher m) {
        return obj("tester_invitation", invitation(myInvitation(req, id(m))));
    }

    private Object unlockInvitation(Req req, Matcher m) {
        Map<String, Object> invitation = myInvitation(req, id(m));
        failIf(!"accepted".equals(invitation.get("status")), 400, "Only accepted invitations can be unlocked");
        if (invitation.get("access_id") == null) {
            invitation.put("access_id", newId());
        }
        return obj("tester_invitation_access", obj("id", invitation.get("access_id")));
    }

    private Map<String, Object> myInvitation(Req req, long id) {
        Map<String, Object> invitation = find("tester_invitations", id);
        failIf(invitation == null || !mine(req, invitation), 404, "Tester invitation " + id + " not found");
        return invitation;
    }

    private Map<String, Object> invitation(Map<String, Object> invitation) {
        boolean unlocked = invitation.get("access_id") != null;
        List<Object> devices = new ArrayList<>();
        for (Object requirementId : list(invitation.get("requirement_ids"))) {
            Map<String, Object> requirement = find("requirements", num(requirementId));
            devices.add(obj("test_scenario_requirement_id", requirementId, "requirement", copy(requirement)));
        }
        return obj("id", invitation.get("id"), "status", invitation.get("status"),
                "tester_invitation_access", unlocked ? obj("id", invitation.get("access_id")) : null,
                "test_cycle", testCycle(find("test_cycles", num(invitation.get("test_cycle_id"))), unlocked),
                "requested_devices", devices);
    }

    private Map<String, Object> testCycle(Map<String, Object> cycle, boolean unlocked) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[]{"id", "title", "testing_type", "end_at", "start_at", "company_name", "goal",
                "out_of_scope", "additional_requirements", "logo", "category_icon_name", "category"}) {
            out.put(key, cycle.get(key));
        }
        out.put("customer_test_environment", environment(cycle, unlocked));
        out.put("tester_payout", copy(cycle.get("tester_payout")));
        out.put("test_features", copy(cycle.get("test_features")));
        return out;
    }

    /** The customer test environment; its access data (username, password, access) once unlocked or where orders are allowed. */
    private static Map<String, Object> environment(Map<String, Object> cycle, boolean unlocked) {
        Map<String, Object> environment = copy(map(cycle.get("customer_test_environment")));
        if (!unlocked && !Boolean.TRUE.equals(environment.get("allow_orders"))) {
            environment.remove("username");
            environment.remove("password");
            environment.remove("access");
        }
        return environment;
    }

    /** The caller's accepted invitation to the test cycle; 404 without one. */
    private Map<String, Object> cycleInvitation(Req req, long cycleId) {
        return first("tester_invitations", invitation -> mine(req, invitation)
                && num(invitation.get("test_cycle_id")) == cycleId && "accepted".equals(invitation.get("status")),
                404, "Test cycle " + cycleId + " not found");
    }

    // chat

    private Object chatMessages(Req req, Matcher m) {
        long cycleId = id(m);
        cycleInvitation(req, cycleId);
        long limit = intParam(req, "limit", 15, 1, 100);
        String beforeText = req.q("before_id");
        Long beforeId = beforeText == null || beforeText.isEmpty() ? null : num(beforeText);
        failIf(beforeText != null && !beforeText.isEmpty() && beforeId == null, 422, "before_id must be a number");
        List<Object> messages = where("chat_messages", message -> num(message.get("test_cycle_id")) == cycleId
                && (beforeId == null || num(message.get("id")) < beforeId), this::chatMessage);
        messages.sort(Comparator.comparingLong(message -> num(map(message).get("id"))));
        return obj("chat_messages", messages.subList((int) Math.max(0, messages.size() - limit), messages.size()));
    }

    private Object sendChatMessage(Req req, Matcher m) {
        long cycleId = id(m);
        cycleInvitation(req, cycleId);
        Map<String, Object> sent = map(req.json().get("chat_message"));
        failIf(sent == null, 422, "chat_message is missing");
        String body = text(sent.get("body"));
        failIf(body.isEmpty(), 422, "Message can't be blank");
        long id = all("chat_messages").stream().mapToLong(message -> num(message.get("id"))).max().orElse(0);
        Map<String, Object> message = obj("id", id + 1, "test_cycle_id", cycleId, "author_id", req.tester.get("id"),
                "body", body, "timestamp", System.currentTimeMillis() / 1000,
                "uid", sent.get("uid") != null ? str(sent.get("uid")) : UUID.randomUUID().toString());
        list(state.get("chat_messages")).add(message);
        Map<String, Object> out = chatMessage(message);
        Map<String, Object> author = map(out.get("author"));
        String payload = Json.write(obj("id", message.get("id"), "html_body", html(body),
                "author", obj("id", author.get("id"), "name", author.get("name"), "role", author.get("type")),
                "timestamp", message.get("timestamp"), "uid", message.get("uid")));
        pusher.trigger("presence-test_cycle_" + cycleId, "message", payload);
        return new Res(201, obj("chat_message", out));
    }

    private Map<String, Object> chatMessage(Map<String, Object> message) {
        return obj("id", message.get("id"), "body", message.get("body"), "author", author(num(message.get("author_id"))),
                "timestamp", message.get("timestamp"), "uid", message.get("uid"));
    }

    private Map<String, Object> author(long id) {
        Map<String, Object> tester = find("testers", id);
        if (tester != null) {
            return obj("id", id, "type", "tester", "name", tester.get("display_name"));
        }
        Map<String, Object> moderator = find("moderators", id);
        return obj("id", id, "type", "moderator", "name", moderator == null ? "Moderator" : moderator.get("name"));
    }

    private Object pusherAuth(Req req, Matcher m) {
        Map<String, List<String>> form = req.form();
        String socketId = form.containsKey("socket_id") ? form.get("socket_id").get(0) : "";
        String channel = form.containsKey("channel_name") ? form.get("channel_name").get(0) : "";
        failIf(socketId.isEmpty() || channel.isEmpty(), 422, "socket_id and channel_name are required");
        Matcher cycle = Pattern.compile("(?:presence|private)-test_cycle_(\\d+)").matcher(channel);
        failIf(!cycle.matches(), 403, "No access to channel " + channel);
        try {
            cycleInvitation(req, Long.parseLong(cycle.group(1)));
        } catch (ApiError e) {
            throw new ApiError(403, "No access to channel " + channel);
        }
        if (channel.startsWith("private-")) {
            return obj("auth", PusherStub.auth(socketId, channel, null));
        }
        String channelData = Json.write(obj("user_id", str(req.tester.get("id")),
                "user_info", obj("name", req.tester.get("display_name"))));
        return obj("auth", PusherStub.auth(socketId, channel, channelData), "channel_data", channelData);
    }

    // bugs

    private Object bugs(Req req, Matcher m) {
        long cycleId = id(m);
        cycleInvitation(req, cycleId);
        long page = intParam(req, "page", 1, 1, Integer.MAX_VALUE);
        long perPage = intParam(req, "per_page", 25, 1, 100);
        Set<String> featureIds = new HashSet<>(req.qs("filter[feature_ids][]"));
        featureIds.remove("");
        Set<String> severities = new HashSet<>(req.qs("filter[severities][]"));
        severities.remove("");
        String submitter = req.q("filter[submitter]");
        failIf(!Arrays.asList(null, "", "all", "me").contains(submitter), 422, "filter[submitter] must be all or me");
        String order = req.q("order");
        failIf(!Arrays.asList(null, "", "asc", "desc").contains(order), 422, "order must be asc or desc");
        String query = text(req.q("query")).toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = where("bugs", bug -> num(bug.get("test_cycle_id")) == cycleId
                && (featureIds.isEmpty() || featureIds.contains(str(bug.get("feature_id"))))
                && (severities.isEmpty() || severities.contains(str(bug.get("severity"))))
                && (!"me".equals(submitter) || bug.get("author_id").equals(req.tester.get("id")))
                && (query.isEmpty() || searchText(bug).contains(query)));
        // "asc" is the app's NEWEST option (newest first), "desc" its OLDEST; newest first by default
        Comparator<Map<String, Object>> byCreation = Comparator.comparingLong(bug -> time(str(bug.get("created_at"))));
        found.sort("desc".equals(order) ? byCreation : byCreation.reversed());
        List<Object> out = new ArrayList<>();
        long from = (page - 1) * perPage;
        for (long i = from; i < Math.min(found.size(), from + perPage); i++) {
            out.add(bug(found.get((int) i)));
        }
        return obj("bugs", out);
    }

    private static String searchText(Map<String, Object> bug) {
        StringBuilder text = new StringBuilder(str(bug.get("id")));
        for (String key : new String[]{"title", "location", "expected_result", "actual_result", "suggestion"}) {
            text.append('\n').append(text(bug.get(key)));
        }
        for (Object step : list(bug.get("steps"))) {
            text.append('\n').append(step);
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private Object bugFilters(Req req, Matcher m) {
        long cycleId = id(m);
        cycleInvitation(req, cycleId);
        Map<String, Object> cycle = find("test_cycles", cycleId);
        List<Object> features = new ArrayList<>();
        for (Object feature : list(cycle.get("test_features"))) {
            features.add(obj("key", str(map(feature).get("feature_id")), "name", map(feature).get("title")));
        }
        List<Object> submitters = new ArrayList<>();
        submitters.add(obj("key", "all", "name", "All testers"));
        submitters.add(obj("key", "me", "name", "Me"));
        return obj("filter", obj("features", features, "severities", copy(state.get("severities")),
                "submitters", submitters));
    }

    private Object bugReport(Req req, Matcher m) {
        return obj("bug", bugReport(bugOr404(id(m))));
    }

    private Map<String, Object> bugOr404(long id) {
        Map<String, Object> bug = find("bugs", id);
        failIf(bug == null, 404, "Bug " + id + " not found");
        return bug;
    }

    /** The list shape (data.model.Bug and the legacy BugLegacy). */
    private Map<String, Object> bug(Map<String, Object> bug) {
        Map<String, Object> cycle = find("test_cycles", num(bug.get("test_cycle_id")));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[]{"id", "title", "severity", "language", "location", "expected_result", "actual_result"}) {
            if (bug.get(key) != null) {
                out.put(key, bug.get(key));
            }
        }
        out.put("status_for_tester", option("bug_statuses", "key", str(bug.get("status_for_tester"))).get("name"));
        out.put("created_at", bug.get("created_at"));
        out.put("steps", copy(bug.get("steps")));
        out.put("attachments", attachments(bug.get("attachment_ids")));
        out.put("product", copy(cycle.get("product")));
        out.put("test", copy(cycle.get("test")));
        out.put("feature", feature(cycle, num(bug.get("feature_id"))));
        out.put("author", author(num(bug.get("author_id"))));
        return out;
    }

    /** The details shape (data.model.BugReport). */
    private Map<String, Object> bugReport(Map<String, Object> bug) {
        Map<String, Object> cycle = find("test_cycles", num(bug.get("test_cycle_id")));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[]{"id", "title", "severity", "location", "suggestion", "expected_result",
                "actual_result", "created_at"}) {
            if (bug.get(key) != null) {
                out.put(key, bug.get(key));
            }
        }
        out.put("steps", copy(bug.get("steps")));
        out.put("attachments", attachments(bug.get("attachment_ids")));
        Map<String, Object> author = find("testers", num(bug.get("author_id")));
        List<Object> devices = new ArrayList<>();
        for (Object configurationId : list(bug.get("device_configuration_ids"))) {
            Map<String, Object> configuration = configuration(author, num(configurationId));
            if (configuration != null) {
                devices.add(reportedDevice(configuration, bug.get("browser_ids")));
            }
        }
        List<Object> positive = new ArrayList<>();
        List<Object> negative = new ArrayList<>();
        for (Map<String, Object> reproduction : where("reproductions", done -> done.get("bug_id").equals(bug.get("id")))) {
            Map<String, Object> configuration = configuration(find("testers", num(reproduction.get("tester_id"))),
                    num(reproduction.get("device_configuration_id")));
            if (configuration != null) {
                (Boolean.TRUE.equals(reproduction.get("positive")) ? positive : negative)
                        .add(reportedDevice(configuration, reproduction.get("browser_ids")));
            }
        }
        out.put("devices", devices);
        out.put("positive_reproduction_devices", positive);
        out.put("negative_reproduction_devices", negative);
        out.put("test", copy(cycle.get("test")));
        out.put("feature", feature(cycle, num(bug.get("feature_id"))));
        out.put("author", author(num(bug.get("author_id"))));
        out.put("status_for_tester", option("bug_statuses", "key", str(bug.get("status_for_tester"))));
        out.put("bug_type", option("bug_types", "name", str(bug.get("bug_type"))));
        return out;
    }

    private static Map<String, Object> feature(Map<String, Object> cycle, long featureId) {
        for (Object feature : list(cycle.get("test_features"))) {
            if (num(map(feature).get("feature_id")) == featureId) {
                return obj("id", featureId, "title", map(feature).get("title"));
            }
        }
        return obj("id", featureId, "title", "");
    }

    private List<Object> attachments(Object ids) {
        List<Object> out = new ArrayList<>();
        for (Object id : list(ids)) {
            Map<String, Object> attachment = find("attachments", num(id));
            if (attachment != null) {
                out.add(attachment(attachment));
            }
        }
        return out;
    }

    private static Map<String, Object> attachment(Map<String, Object> attachment) {
        String url = "{base}/uploads/" + attachment.get("id") + "/" + attachment.get("name");
        String contentType = str(attachment.get("content_type"));
        String fileType = contentType.startsWith("image/") ? "image" : contentType.startsWith("video/") ? "video" : "other";
        Map<String, Object> thumbnails = new LinkedHashMap<>();
        for (String size : new String[]{"50x50", "150x150", "200x200", "x250", "50x36"}) {
            thumbnails.put(size, url);
        }
        return obj("id", attachment.get("id"), "content_type", contentType, "file_type", fileType, "url", url,
                "thumbnail_urls", thumbnails);
    }

    /** data.model.ReportedDevice from a tester's device configuration (browsers: only the given ids, if any). */
    private static Map<String, Object> reportedDevice(Map<String, Object> configuration, Object browserIds) {
        List<Object> browsers = new ArrayList<>();
        Set<Long> wanted = new HashSet<>();
        for (Object id : list(browserIds)) {
            wanted.add(num(id));
        }
        for (Object browser : list(configuration.get("browsers"))) {
            if (wanted.isEmpty() || wanted.contains(num(map(browser).get("id")))) {
                browsers.add(copy(browser));
            }
        }
        return obj("id", configuration.get("id"), "category", copy(configuration.get("category")),
                "device", copy(configuration.get("device")), "browsers", browsers,
                "vendor", copy(configuration.get("vendor")), "operating_system", copy(configuration.get("operating_system")),
                "min_operating_system_version", copy(configuration.get("operating_system_version")),
                "max_operating_system_version", copy(configuration.get("operating_system_version")));
    }

    private static Map<String, Object> configuration(Map<String, Object> tester, long id) {
        if (tester == null) {
            return null;
        }
        for (Object configuration : list(tester.get("device_configurations"))) {
            if (num(map(configuration).get("id")) == id) {
                return map(configuration);
            }
        }
        return null;
    }

    private boolean isWebBug(Map<String, Object> bug) {
        Map<String, Object> cycle = find("test_cycles", num(bug.get("test_cycle_id")));
        return "website".equals(map(cycle.get("product")).get("app_type"));
    }

    /** The caller's device configurations fitting the bug: with browsers for a web bug, without for an app bug. */
    private List<Map<String, Object>> fittingConfigurations(Map<String, Object> tester, Map<String, Object> bug) {
        boolean web = isWebBug(bug);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object configuration : list(tester.get("device_configurations"))) {
            if (web != list(map(configuration).get("browsers")).isEmpty()) {
                out.add(map(configuration));
            }
        }
        return out;
    }

    // bug reproductions

    private Object needingReproduction(Req req, Matcher m) {
        long page = intParam(req, "page", 1, 1, Integer.MAX_VALUE);
        long perPage = intParam(req, "per_page", 20, 1, 100);
        return obj("bug_reproduction_invitations", page(where("bug_reproduction_invitations", invitation -> mine(req, invitation)
                && ("pending".equals(invitation.get("status")) || "accepted".equals(invitation.get("status"))),
                this::reproductionInvitation), page, perPage));
    }

    private Object reproductionInvitation(Req req, Matcher m) {
        return obj("bug_reproduction_invitation", reproductionInvitation(myReproductionInvitation(req, id(m))));
    }

    private Map<String, Object> myReproductionInvitation(Req req, long id) {
        Map<String, Object> invitation = find("bug_reproduction_invitations", id);
        failIf(invitation == null || !mine(req, invitation), 404, "Bug reproduction invitation " + id + " not found");
        return invitation;
    }

    private Map<String, Object> reproductionInvitation(Map<String, Object> invitation) {
        return obj("id", invitation.get("id"), "bug_id", invitation.get("bug_id"), "status", invitation.get("status"),
                "accepted_at", invitation.get("accepted_at"), "declined_at", invitation.get("declined_at"),
                "reset_at", invitation.get("reset_at"), "expire_at", invitation.get("expire_at"),
                "bug", bug(find("bugs", num(invitation.get("bug_id")))));
    }

    private static boolean expired(Map<String, Object> invitation) {
        String expireAt = str(invitation.get("expire_at"));
        return expireAt != null && time(expireAt) <= System.currentTimeMillis();
    }

    private Object acceptReproduction(Req req, Matcher m) {
        Map<String, Object> invitation = myReproductionInvitation(req, id(m));
        String status = str(invitation.get("status"));
        failIf(status.equals("declined"), 400, "The invitation was declined");
        failIf(status.equals("submitted"), 400, "The reproduction was already submitted");
        failIf(expired(invitation), 400, "The invitation has expired");
        if (status.equals("accepted")) {
            return obj("bug_reproduction_invitation", reproductionInvitation(invitation));
        }
        Map<String, Object> bug = find("bugs", num(invitation.get("bug_id")));
        failIf(takenByOthers(bug, req.tester.get("id")), 400, "Another tester already took this reproduction");
        long now = System.currentTimeMillis();
        invitation.put("status", "accepted");
        invitation.put("accepted_at", date(now));
        invitation.put("expire_at", date(now + num(state.get("reproduction_window_minutes")) * 60_000));
        return obj("bug_reproduction_invitation", reproductionInvitation(invitation));
    }

    /** Reproductions done plus accepted (unexpired) invitations of other testers reach what the bug needs. */
    private boolean takenByOthers(Map<String, Object> bug, Object testerId) {
        Predicate<Map<String, Object>> other = item -> item.get("bug_id").equals(bug.get("id"))
                && !item.get("tester_id").equals(testerId);
        return where("reproductions", other).size() + where("bug_reproduction_invitations", other.and(invitation ->
                "accepted".equals(invitation.get("status")) && !expired(invitation))).size() >= num(bug.get("reproductions_needed"));
    }

    private Object declineReproduction(Req req, Matcher m) {
        Map<String, Object> invitation = myReproductionInvitation(req, id(m));
        failIf("submitted".equals(invitation.get("status")), 400, "The reproduction was already submitted");
        invitation.put("status", "declined");
        invitation.put("declined_at", date(System.currentTimeMillis()));
        return obj("bug_reproduction_invitation", reproductionInvitation(invitation));
    }

    private Object reproductionDevices(Req req, Matcher m) {
        Map<String, Object> bug = bugOr404(id(m));
        boolean web = isWebBug(bug);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> configuration : fittingConfigurations(req.tester, bug)) {
            Map<String, Object> device = map(configuration.get("device"));
            Map<String, Object> item = obj("id", configuration.get("id"));
            if (web) {
                List<Object> browsers = new ArrayList<>();
                for (Object browser : list(configuration.get("browsers"))) {
                    browsers.add(obj("id", map(browser).get("id"), "name", map(browser).get("name")));
                }
                item.put("browsers", browsers);
            }
            item.put("device", obj("name", device.get("name"),
                    "vendor", obj("name", map(configuration.get("vendor")).get("name")),
                    "operating_system", obj("name", map(configuration.get("operating_system")).get("name")),
                    "category", obj("name", map(configuration.get("category")).get("name"))));
            item.put("operating_system_version", obj("name", map(configuration.get("operating_system_version")).get("name")));
            out.add(item);
        }
        return out;
    }

    private Object submitReproduction(Req req, Matcher m) {
        Map<String, Object> bug = bugOr404(id(m));
        Map<String, Object> invitation = first("bug_reproduction_invitations",
                candidate -> mine(req, candidate) && candidate.get("bug_id").equals(bug.get("id")), 0, null);
        failIf(invitation == null || "declined".equals(invitation.get("status")), 400,
                "You are not invited to reproduce this bug");
        failIf("submitted".equals(invitation.get("status")), 400, "The reproduction was already submitted");
        failIf(!"accepted".equals(invitation.get("status")), 400, "Accept the invitation first");
        failIf(expired(invitation), 400, "The invitation has expired");
        Map<String, Object> reproduction = map(req.json().get("reproduction"));
        failIf(reproduction == null, 422, "reproduction is missing");
        failIf(!(reproduction.get("positive") instanceof Boolean), 422, "positive must be true or false");
        List<Long> browserIds = deviceChoice(req.tester, bug, map(reproduction.get("device_configuration")));
        List<Long> attachmentIds = myAttachments(req, reproduction.get("attachments"));
        Map<String, Object> stored = obj("id", newId(), "bug_id", bug.get("id"), "tester_id", req.tester.get("id"),
                "positive", reproduction.get("positive"),
                "device_configuration_id", num(map(reproduction.get("device_configuration")).get("id")),
                "browser_ids", new ArrayList<Object>(browserIds), "attachment_ids", new ArrayList<Object>(attachmentIds),
                "created_at", date(System.currentTimeMillis()));
        list(state.get("reproductions")).add(stored);
        invitation.put("status", "submitted");
        return new Res(201, obj("reproduction", obj("id", stored.get("id"), "bug_id", bug.get("id"),
                "positive", stored.get("positive"), "device_configuration", copy(reproduction.get("device_configuration")),
                "attachments", attachments(stored.get("attachment_ids")), "created_at", stored.get("created_at"))));
    }

    /** Checks {"id": configuration, "browsers": [{"id"}]} against the caller's fitting configurations; the browser ids. */
    private List<Long> deviceChoice(Map<String, Object> tester, Map<String, Object> bug, Map<String, Object> choice) {
        failIf(choice == null || num(choice.get("id")) == null, 422, "device_configuration is missing");
        Map<String, Object> configuration = null;
        for (Map<String, Object> candidate : fittingConfigurations(tester, bug)) {
            if (num(candidate.get("id")).equals(num(choice.get("id")))) {
                configuration = candidate;
            }
        }
        failIf(configuration == null, 422, "Device configuration " + choice.get("id") + " does not fit this bug");
        List<Long> browserIds = new ArrayList<>();
        for (Object browser : list(choice.get("browsers"))) {
            Long browserId = map(browser) == null ? null : num(map(browser).get("id"));
            boolean known = false;
            for (Object own : list(configuration.get("browsers"))) {
                known |= num(map(own).get("id")).equals(browserId);
            }
            failIf(!known, 422, "Browser " + browserId + " is not part of device configuration " + choice.get("id"));
            browserIds.add(browserId);
        }
        failIf(isWebBug(bug) && browserIds.isEmpty(), 422, "Choose a browser for this web bug");
        return browserIds;
    }

    private List<Long> myAttachments(Req req, Object attachments) {
        List<Long> ids = new ArrayList<>();
        for (Object attachment : list(attachments)) {
            Long id = map(attachment) == null ? null : num(map(attachment).get("id"));
            Map<String, Object> stored = id == null ? null : find("attachments", id);
            failIf(stored == null || !req.tester.get("id").equals(stored.get("tester_id")), 422, "Unknown attachment " + id);
            ids.add(id);
        }
        return ids;
    }

    // bug fix confirmations

    private void expireExecutions() {
        for (Map<String, Object> execution : where("bug_fix_confirmation_executions", execution ->
                "running".equals(execution.get("status")) && executionEnd(execution) <= System.currentTimeMillis())) {
            execution.put("status", "expired");
            find("bug_fix_confirmations", num(execution.get("bug_fix_confirmation_id"))).put("status", "pending");
        }
    }

    private long executionEnd(Map<String, Object> execution) {
        return time(str(execution.get("started_at"))) + num(state.get("execution_minutes")) * 60_000;
    }

    private Map<String, Object> runningExecution(Map<String, Object> confirmation) {
        return first("bug_fix_confirmation_executions", execution -> "running".equals(execution.get("status"))
                && execution.get("bug_fix_confirmation_id").equals(confirmation.get("id")), 0, null);
    }

    private Object availableConfirmations(Req req, Matcher m) {
        expireExecutions();
        long page = intParam(req, "page", 1, 1, Integer.MAX_VALUE);
        long limit = intParam(req, "limit", 20, 1, 100);
        return obj("bug_fix_confirmations", page(where("bug_fix_confirmations", confirmation -> {
            Map<String, Object> running = runningExecution(confirmation);
            return !"completed".equals(confirmation.get("status"))
                    && (running == null || running.get("tester_id").equals(req.tester.get("id")));
        }, confirmation -> confirmation(req, confirmation)), page, limit));
    }

    private Object confirmation(Req req, Matcher m) {
        expireExecutions();
        return obj("bug_fix_confirmation", confirmation(req, confirmationOr404(id(m))));
    }

    private Map<String, Object> confirmationOr404(long id) {
        Map<String, Object> confirmation = find("bug_fix_confirmations", id);
        failIf(confirmation == null, 404, "Bug fix confirmation " + id + " not found");
        return confirmation;
    }

    private Map<String, Object> confirmation(Req req, Map<String, Object> confirmation) {
        Map<String, Object> bug = find("bugs", num(confirmation.get("bug_id")));
        Map<String, Object> cycle = find("test_cycles", num(bug.get("test_cycle_id")));
        Map<String, Object> running = runningExecution(confirmation);
        boolean mineRunning = running != null && running.get("tester_id").equals(req.tester.get("id"));
        return obj("id", confirmation.get("id"), "type", confirmation.get("type"), "status", confirmation.get("status"),
                "additional_requirement", confirmation.get("additional_requirement"),
                "customer_test_environment", environment(cycle, true),
                "bug", bug(bug),
                "running_bug_fix_confirmation_execution", mineRunning ? execution(req, running) : null);
    }

    private Map<String, Object> execution(Req req, Map<String, Object> execution) {
        boolean running = "running".equals(execution.get("status"));
        long end = executionEnd(execution);
        Map<String, Object> confirmation = find("bug_fix_confirmations", num(execution.get("bug_fix_confirmation_id")));
        Map<String, Object> bug = find("bugs", num(confirmation.get("bug_id")));
        List<Object> configurations = new ArrayList<>();
        for (Map<String, Object> configuration : fittingConfigurations(req.tester, bug)) {
            List<Object> browsers = new ArrayList<>();
            for (Object browser : list(configuration.get("browsers"))) {
                browsers.add(obj("id", map(browser).get("id"), "name", map(browser).get("name")));
            }
            configurations.add(obj("id", configuration.get("id"),
                    "name", map(configuration.get("vendor")).get("name") + " " + map(configuration.get("device")).get("name")
                            + " | " + map(configuration.get("operating_system")).get("name") + " "
                            + map(configuration.get("operating_system_version")).get("name"),
                    "category", obj("key", map(configuration.get("category")).get("key")),
                    "operating_system", obj("key", map(configuration.get("operating_system")).get("key")),
                    "browsers", browsers));
        }
        Map<String, Object> out = obj("id", execution.get("id"), "status", execution.get("status"),
                "time_left", running ? Math.max(0, (end - System.currentTimeMillis()) / 1000) : null,
                "expire_at", running ? end : null,
                "requirements", obj("device_configurations", configurations),
                "created_at", execution.get("started_at"));
        if (execution.get("status_event") != null) {
            out.put("status_event", execution.get("status_event"));
            out.put("comment", execution.get("comment"));
            out.put("device_configuration", copy(execution.get("device_configuration")));
            out.put("attachments", attachments(execution.get("attachment_ids")));
        }
        return out;
    }

    private Object startExecution(Req req, Matcher m) {
        expireExecutions();
        Map<String, Object> confirmation = confirmationOr404(id(m));
        failIf("completed".equals(confirmation.get("status")), 400, "This bug fix confirmation is already completed");
        Map<String, Object> running = runningExecution(confirmation);
        if (running != null) {
            failIf(!running.get("tester_id").equals(req.tester.get("id")), 400,
                    "Another tester already took this bug fix confirmation");
            return obj("bug_fix_confirmation_execution", execution(req, running));
        }
        Map<String, Object> execution = obj("id", newId(), "bug_fix_confirmation_id", confirmation.get("id"),
                "tester_id", req.tester.get("id"), "status", "running", "started_at", date(System.currentTimeMillis()),
                "status_event", null, "comment", null, "device_configuration", null, "attachment_ids", new ArrayList<>());
        list(state.get("bug_fix_confirmation_executions")).add(execution);
        confirmation.put("status", "running");
        return new Res(201, obj("bug_fix_confirmation_execution", execution(req, execution)));
    }

    private Map<String, Object> runningExecution(Req req, long id) {
        expireExecutions();
        Map<String, Object> execution = find("bug_fix_confirmation_executions", id);
        failIf(execution == null || !execution.get("tester_id").equals(req.tester.get("id")), 404,
                "Bug fix confirmation execution " + id + " not found");
        failIf(!"running".equals(execution.get("status")), 400,
                "The execution is " + execution.get("status") + ", not running");
        return execution;
    }

    private Object cancelExecution(Req req, Matcher m) {
        Map<String, Object> execution = runningExecution(req, id(m));
        execution.put("status", "cancelled");
        find("bug_fix_confirmations", num(execution.get("bug_fix_confirmation_id"))).put("status", "pending");
        return obj("bug_fix_confirmation_execution", execution(req, execution));
    }

    private Object submitExecution(Req req, Matcher m) {
        Map<String, Object> execution = runningExecution(req, id(m));
        Map<String, Object> body = map(req.json().get("execution"));
        failIf(body == null, 422, "execution is missing");
        String event = text(body.get("status_event"));
        Map<String, String> statuses = new HashMap<>();
        statuses.put("pass", "passed");
        statuses.put("block", "blocked");
        statuses.put("fail", "failed");
        failIf(!statuses.containsKey(event), 422, "status_event must be pass, block or fail");
        Map<String, Object> confirmation = find("bug_fix_confirmations", num(execution.get("bug_fix_confirmation_id")));
        Map<String, Object> bug = find("bugs", num(confirmation.get("bug_id")));
        deviceChoice(req.tester, bug, map(body.get("device_configuration")));
        List<Long> attachmentIds = myAttachments(req, body.get("attachments"));
        execution.put("status", statuses.get(event));
        execution.put("status_event", event);
        execution.put("comment", body.get("comment"));
        execution.put("device_configuration", copy(body.get("device_configuration")));
        execution.put("attachment_ids", new ArrayList<Object>(attachmentIds));
        execution.put("submitted_at", date(System.currentTimeMillis()));
        confirmation.put("status", "completed");
        return obj("bug_fix_confirmation_execution", execution(req, execution));
    }

    // test sessions

    private void finishElapsedSessions() {
        where("test_sessions", session -> "active".equals(session.get("status"))
                && time(str(session.get("ends_at"))) <= System.currentTimeMillis()).forEach(s -> s.put("status", "finished"));
    }

    private Map<String, Object> activeSessionOf(Req req) {
        finishElapsedSessions();
        return first("test_sessions", session -> mine(req, session) && "active".equals(session.get("status")), 0, null);
    }

    private Map<String, Object> session(Map<String, Object> session) {
        long start = time(str(session.get("started_at")));
        long end = time(str(session.get("ends_at")));
        long bugCount = where("bugs", bug -> bug.get("author_id").equals(session.get("tester_id"))
                && bug.get("test_cycle_id").equals(session.get("test_cycle_id"))
                && time(str(bug.get("created_at"))) >= start && time(str(bug.get("created_at"))) <= end).size();
        return obj("id", session.get("id"), "annotations", session.get("annotations"), "ends_at", session.get("ends_at"),
                "bug_count", bugCount, "user_story_count", 0L, "test_cycle_id", session.get("test_cycle_id"),
                "length", session.get("length"), "tester_invitation_id", session.get("tester_invitation_id"),
                "extention_reason", session.get("extention_reason"));
    }

    private Object activeSession(Req req, Matcher m) {
        Map<String, Object> session = activeSessionOf(req);
        failIf(session == null, 404, "No active test session");
        return obj("test_session", session(session));
    }

    private Object sessions(Req req, Matcher m) {
        finishElapsedSessions();
        List<Map<String, Object>> mine = where("test_sessions", session -> mine(req, session));
        mine.sort(Comparator.comparingLong((Map<String, Object> session) -> time(str(session.get("started_at")))).reversed());
        return obj("test_sessions", mine.stream().map(this::session).collect(Collectors.toList()));
    }

    private Map<String, Object> sessionBody(Req req) {
        Map<String, Object> body = map(req.json().get("test_session"));
        failIf(body == null, 422, "test_session is missing");
        return body;
    }

    private long length(Map<String, Object> body) {
        Long length = num(body.get("length"));
        for (Object option : list(state.get("session_lengths"))) {
            if (length != null && length.equals(num(map(option).get("key")))) {
                return length;
            }
        }
        throw new ApiError(422, "length must be one of the session lengths");
    }

    private Object createSession(Req req, Matcher m) {
        Map<String, Object> body = sessionBody(req);
        Long cycleId = num(body.get("test_cycle_id"));
        Map<String, Object> invitation;
        if (cycleId != null) {
            invitation = cycleInvitation(req, cycleId);
        } else if (num(body.get("tester_invitation_id")) != null) {
            invitation = myInvitation(req, num(body.get("tester_invitation_id")));
        } else {
            throw new ApiError(422, "test_cycle_id is missing");
        }
        long length = length(body);
        failIf(activeSessionOf(req) != null, 400, "Another test session is still active");
        long now = System.currentTimeMillis();
        Map<String, Object> session = obj("id", newId(), "tester_id", req.tester.get("id"),
                "test_cycle_id", invitation.get("test_cycle_id"), "tester_invitation_id", invitation.get("id"),
                "length", length, "status", "active", "started_at", date(now), "ends_at", date(now + length * 1000),
                "annotations", body.get("annotations"), "extention_reason", null);
        list(state.get("test_sessions")).add(session);
        return new Res(201, obj("test_session", session(session)));
    }

    private Object extendSession(Req req, Matcher m) {
        Map<String, Object> body = sessionBody(req);
        Map<String, Object> session = activeSessionOf(req);
        failIf(session == null, 400, "No active test session to extend");
        long length = length(body);
        session.put("ends_at", date(time(str(session.get("ends_at"))) + length * 1000));
        session.put("length", num(session.get("length")) + length);
        if (body.get("extention_reason") != null) {
            session.put("extention_reason", body.get("extention_reason"));
        }
        return obj("test_session", session(session));
    }

    private Object finishSession(Req req, Matcher m) {
        Map<String, Object> body = sessionBody(req);
        Map<String, Object> session = activeSessionOf(req);
        failIf(session == null, 400, "No active test session to finish");
        long now = System.currentTimeMillis();
        session.put("status", "finished");
        session.put("ends_at", date(now));
        session.put("length", (now - time(str(session.get("started_at")))) / 1000);
        String annotations = text(body.get("annotations"));
        if (!annotations.isEmpty()) {
            session.put("annotations", annotations);
        }
        return obj("test_session", session(session));
    }

    // uploads, device tokens

    private Object upload(Req req, Matcher m) {
        Matcher boundary = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)")
                .matcher(text(req.header("Content-Type")));
        failIf(!boundary.find(), 422, "Send the file as multipart/form-data");
        Object[] part = filePart(req.body, boundary.group(1).trim());
        failIf(part == null, 422, "The file part is missing");
        byte[] data = (byte[]) part[2];
        failIf(data.length == 0, 422, "The file is empty");
        failIf(data.length >= MAX_UPLOAD, 422, "Attachment size too big");
        long id = newId();
        String name = text(part[0]).isEmpty() ? "file" : text(part[0]).replaceAll("[^A-Za-z0-9._-]", "_");
        String type = part[1] == null || "application/octet-stream".equals(part[1])
                ? URLConnection.guessContentTypeFromName(name) : str(part[1]);
        Map<String, Object> attachment = obj("id", id, "tester_id", req.tester.get("id"), "name", name,
                "content_type", type == null ? "application/octet-stream" : type);
        list(state.get("attachments")).add(attachment);
        files.put(id, data);
        return new Res(201, obj("attachment", attachment(attachment)));
    }

    private Res file(String path) {
        Matcher m = Pattern.compile("/uploads/(\\d+)/(.+)").matcher(path);
        if (m.matches()) {
            Map<String, Object> attachment = find("attachments", Long.parseLong(m.group(1)));
            if (attachment != null && m.group(2).equals(attachment.get("name")) && files.containsKey(num(attachment.get("id")))) {
                return new Res(200, null, files.get(num(attachment.get("id"))), str(attachment.get("content_type")));
            }
        }
        throw new ApiError(404, "File not found: " + path);
    }

    /** The multipart part named "file": {fileName, contentType, data}, or null. */
    private static Object[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : text.split("\r\n--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
            Matcher disposition = Pattern.compile("(?im)^content-disposition:.*[;\\s]name=\"file\"(?:.*filename=\"([^\"]*)\")?")
                    .matcher(headers);
            if (disposition.find()) {
                Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
                return new Object[]{disposition.group(1), type.find() ? type.group(1) : null,
                        part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1)};
            }
        }
        return null;
    }

    private Object deviceToken(Req req, Matcher m) {
        Map<String, Object> body = req.json();
        String token = text(body.get("token"));
        failIf(token.isEmpty(), 422, "token can't be blank");
        Map<String, Object> stored = first("device_registration_tokens", item -> token.equals(item.get("token")), 0, null);
        if (stored == null) {
            stored = obj("id", newId(), "token", token);
            list(state.get("device_registration_tokens")).add(stored);
        }
        stored.put("tester_id", req.tester.get("id"));
        stored.put("device_model", body.get("device_model"));
        stored.put("os_version", body.get("os_version"));
        stored.put("updated_at", date(System.currentTimeMillis()));
        return new Res(201, obj("device_registration_token", copy(stored)));
    }

    // helpers

    private static void failIf(boolean condition, int status, String message) {
        if (condition) {
            throw new ApiError(status, message);
        }
    }

    private long newId() {
        return ++nextId;
    }

    private List<Map<String, Object>> where(String collection, Predicate<Map<String, Object>> test) {
        return all(collection).stream().filter(test).collect(Collectors.toList());
    }

    private List<Object> where(String collection, Predicate<Map<String, Object>> test,
                               Function<Map<String, Object>, Object> answer) {
        return where(collection, test).stream().map(answer).collect(Collectors.toList());
    }

    /** The first item passing the test; none: null, or fails with status and message when status is not 0. */
    private Map<String, Object> first(String collection, Predicate<Map<String, Object>> test, int status, String message) {
        List<Map<String, Object>> found = where(collection, test);
        failIf(found.isEmpty() && status != 0, status, message);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> all(String collection) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(state.get(collection))) {
            out.add((Map<String, Object>) o);
        }
        return out;
    }

    private Map<String, Object> find(String collection, Long id) {
        return first(collection, item -> id != null && id.equals(num(item.get("id"))), 0, null);
    }

    /** The {key, name, icon_name} item whose field has the value. */
    private Map<String, Object> option(String collection, String field, String value) {
        Map<String, Object> item = first(collection, candidate -> candidate.get(field).equals(value), 0, null);
        return item != null ? copy(item) : obj("key", value, "icon_name", "", "name", value);
    }

    private static boolean mine(Req req, Map<String, Object> item) {
        return req.tester.get("id").equals(item.get("tester_id"));
    }

    private static long id(Matcher m) {
        return Long.parseLong(m.group(1));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static long intParam(Req req, String name, long fallback, long min, long max) {
        String value = req.q(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        Long number = num(value);
        failIf(number == null || number < min || number > max, 422, name + " must be a number from " + min + " to " + max);
        return number;
    }

    private static List<Object> page(List<Object> items, long page, long perPage) {
        long from = (page - 1) * perPage;
        if (from >= items.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(items.subList((int) from, (int) Math.min(items.size(), from + perPage)));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String date(long millis) {
        return format().format(new java.util.Date(millis));
    }

    static long time(String date) {
        if (date == null) {
            return Long.MIN_VALUE;
        }
        try {
            return format().parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException("Bad date in the state: " + date, e);
        }
    }

    /** "@now+2d-3h" → a date string, "@secs-1d" → epoch seconds (Long), in the seed. */
    @SuppressWarnings("unchecked")
    private static Object resolveTimes(Object value, long now) {
        if (value instanceof String) {
            Matcher m = TIME.matcher((String) value);
            if (!m.matches()) {
                return value;
            }
            long millis = now;
            Matcher offset = OFFSET.matcher(m.group(2));
            while (offset.find()) {
                long amount = Long.parseLong(offset.group(2));
                long unit = offset.group(3).equals("d") ? 86_400_000L : offset.group(3).equals("h") ? 3_600_000L
                        : offset.group(3).equals("m") ? 60_000L : 1000L;
                millis += (offset.group(1).equals("-") ? -1 : 1) * amount * unit;
            }
            return m.group(1).equals("now") ? date(millis) : (Object) (millis / 1000);
        }
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                e.setValue(resolveTimes(e.getValue(), now));
            }
        } else if (value instanceof List) {
            List<Object> items = (List<Object>) value;
            for (int i = 0; i < items.size(); i++) {
                items.set(i, resolveTimes(items.get(i), now));
            }
        }
        return value;
    }

    /** A copy of an answer with "{base}" in its strings replaced by the server's http://host:port. */
    @SuppressWarnings("unchecked")
    private static Object withBase(Object value, String base) {
        if (value instanceof String) {
            return ((String) value).replace("{base}", base);
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), withBase(e.getValue(), base));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                out.add(withBase(o, base));
            }
            return out;
        }
        return value;
    }

    /** The PNG served for seeded attachment number {@code index}: one solid disc on white, in a colour of its own. */
    private static byte[] png(int index) {
        int[] colours = {0x1e88e5, 0xe53935, 0x43a047, 0x8e24aa, 0xfb8c00, 0x00897b};
        int size = 128;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int dx = x - size / 2, dy = y - size / 2;
                image.setRGB(x, y, dx * dx + dy * dy < 48 * 48 ? colours[index % colours.length] : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
