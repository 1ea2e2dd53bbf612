/*
 * GameServer: a plain stand-in for the app's game server, for local runs and tests. It is not
 * the real server. It is one JDK HttpServer bound to 127.0.0.1, answering the app's calls under
 * /api/ and serving photos under /photos/ (files beside the seed) and /uploads/ (uploaded in
 * memory). Every reply is computed from the request and the in-memory state. The state is seeded
 * from stubs/server/seed.json (system property "seed"), and its public fields may be read or set
 * by tests. reset() puts the state back to the seed.
 *
 *   java -cp gson.jar:classes gameserver.GameServer [port]      (default port 18089)
 */
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class GameServer {

    // ---------------------------------------------------------------- state types

    public static class User {
        public int id;
        public String username, password, name, email, phone, sex, location, description, photo, level, path, network, referral;
        public int soloPoints, bragPoints, bragPlay, bragWin, bragLose;
        public Map<String, String> school; // {secondarysch, class, university} or null
    }

    public static class Celeb {
        public int id, points;
        public String username, location, photo, sex, description;
    }

    public static class Contender {
        public int authusersId, round, regNumb, countPredict; // round: the furthest round reached
        public String username, school, gamestatus, bragClass, location, photo, sex, path;
    }

    public static class Question {
        public String question, optiona, optionb, optionc, optiond, section, answer;
    }

    /** One player's quiz: kind "solo" (15 questions), "brag" or "z2h" (7). */
    public static class Exam {
        public int id, userId, total, answered, correct, wrong, round;
        public String kind, subject;
        public long startTime, taken; // taken: ms from the start to the last answer
        public boolean done;
        public List<Question> served = new ArrayList<>(); // served.get(answered) is the question being asked
    }

    /** A brag between challenger (subject, status, exam) and challenged (subject2, status2, exam2). */
    public static class Brag {
        public int id, challenger, challenged;
        public String subject = "", subject2 = "", status = "pending", status2 = "pending"; // pending, ready, done
        public Exam exam, exam2;
        public boolean seen, seen2, settled; // seen: the side has been shown the final result
    }

    public static class Friendship {
        public int from, to;
        public boolean accepted;
    }

    public static class Message {
        public int from, to;
        public String text;
        public boolean seen;
    }

    /** A talk-zone post, an mchat post (postId 0) or an mchat response (postId = the post). */
    public static class Post {
        public int id, userId, postId;
        public String text;
        public boolean seen;
    }

    public static class Prediction {
        public int userId, contenderId, round;
        public String message;
    }

    static class Seed {
        List<User> users;
        Map<String, Integer> tokens;
        Celeb celeb;
        int z2hRound, predictionsPerRound;
        boolean predictOpen;
        List<Contender> contenders;
        Map<String, List<Question>> questions;
    }

    // ---------------------------------------------------------------- state (public for tests)

    public List<User> users;
    public Map<String, Integer> tokens;             // token -> user id
    public Celeb celeb;
    public List<Contender> contenders;
    public Map<String, List<Question>> questions;  // subject key -> bank
    public int z2hRound;                            // current zero2hero round, from 1
    public boolean predictOpen;                     // predict-and-win open
    public int predictionsPerRound;
    public List<Exam> exams = new ArrayList<>();
    public List<Brag> brags = new ArrayList<>();
    public List<Friendship> friendships = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Post> talkPosts = new ArrayList<>(), chatPosts = new ArrayList<>(), chatResponses = new ArrayList<>();
    public List<Prediction> predictions = new ArrayList<>();
    public Map<String, byte[]> uploads = new HashMap<>(); // "uploads/<name>.png" -> bytes
    public int nextId = 1;
    public String lastQuery;                        // the raw URL query of the last call

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String CREATED = "Yep! Test was successfully created";
    static final String[] CLASSES = {"Paper", "Wood", "Iron", "Bronze", "Silver", "Gold", "Diamond"};
    static final int[] CLASS_LIMITS = {20, 40, 60, 80, 150, 210};
    static final String[] Z2H_SUBJECTS = {"english", "mathematics", "physics", "chemistry", "biology", "economics", "government"};
    static final int BRAG_WIN_POINTS = 10;

    private final Path seedPath;
    private HttpServer server;

    public GameServer(String seedPath) {
        this.seedPath = Paths.get(seedPath);
        reset();
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the seed of system property "seed". */
    public static GameServer start(int port) {
        GameServer gs = new GameServer(System.getProperty("seed", "stubs/server/seed.json"));
        try {
            gs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        gs.server.createContext("/", gs::handle);
        gs.server.start();
        return gs;
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Puts the state back to the seed file. */
    public synchronized void reset() {
        Seed s;
        try {
            s = GSON.fromJson(new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        users = s.users;
        tokens = new HashMap<>(s.tokens == null ? Map.of() : s.tokens);
        celeb = s.celeb;
        contenders = s.contenders;
        questions = s.questions;
        questions.values().forEach(l -> l.forEach(q -> { if (q.section == null) q.section = ""; }));
        z2hRound = Math.max(1, s.z2hRound);
        predictOpen = s.predictOpen;
        predictionsPerRound = s.predictionsPerRound > 0 ? s.predictionsPerRound : 3;
        exams.clear(); brags.clear(); friendships.clear(); messages.clear(); talkPosts.clear();
        chatPosts.clear(); chatResponses.clear(); predictions.clear(); uploads.clear();
        nextId = 1;
    }

    public static void main(String[] args) {
        GameServer gs = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        System.out.println("Game server stand-in on http://127.0.0.1:" + gs.port() + "/ (api under /api/, seed "
                + gs.seedPath + ")");
    }

    public User user(String username) {
        return users.stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    public User user(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    public Contender contender(int authusersId) {
        return contenders.stream().filter(c -> c.authusersId == authusersId).findFirst().orElse(null);
    }

    public static String soloTitle(int points) {
        return points < 20 ? "Cadet" : points < 60 ? "Explorer" : points < 120 ? "Warrior" : "Hero";
    }

    /** The brag class, or "" while the solo title is Cadet. */
    public static String bragClass(User u) {
        if (u.soloPoints < 20) return "";
        int i = 0;
        while (i < CLASS_LIMITS.length && u.bragPoints >= CLASS_LIMITS[i]) i++;
        return CLASSES[i];
    }

    /** Brag points still needed for the next class; -120 in Diamond (the app then shows "at the top"). */
    public static int threshold(User u) {
        for (int limit : CLASS_LIMITS) if (u.bragPoints < limit) return limit - u.bragPoints;
        return -120;
    }

    // ---------------------------------------------------------------- HTTP

    /** Answers an api call, a seed photo or an upload; anything else (a null reply) is the one 404. */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes(), image = null;
            Object reply = null;
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type")))
                query(new String(body, StandardCharsets.UTF_8)).forEach(q::putIfAbsent); // a form body, as the profile save sends
            synchronized (this) {
                lastQuery = ex.getRequestURI().getRawQuery();
                if (path.startsWith("/api/")) reply = api(path.substring(5), q, body);
                else image = uploads.get(path.substring(1));
            }
            Path file = seedPath.toAbsolutePath().getParent().resolve("photos/" + path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/photos/") && Files.isRegularFile(file)) image = Files.readAllBytes(file);
            if (image != null) send(ex, 200, "image/png", image);
            else send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
                    GSON.toJson(reply == null ? msg("Not found") : reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(msg("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Query parameters, %-decoded where they decode (the app sends some values unencoded). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // keep the raw text
            }
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> msg(String text) {
        return obj("message", text);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double r2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---------------------------------------------------------------- routing

    private Object api(String p, Map<String, String> q, byte[] body) {
        String[] seg = p.split("/", 2);
        String base = seg[0], sub = seg.length > 1 && !seg[1].isEmpty() ? seg[1] : null;
        String fn = q.getOrDefault("function", "");
        if (base.equals("login")) return login(q);
        Integer uid = q.get("token") == null ? null : tokens.get(q.get("token"));
        User me = uid == null ? null : user(uid);
        if (me == null) return msg("Invalid token");
        switch (base) {
            case "userdata": return userdata(me);
            case "solomode": return solo(me, sub, fn, q);
            case "brag": return brag(me, sub, fn, q);
            case "friendfinder": return friends(me, sub, fn, q);
            case "directmessage": return directMessage(me, fn, q);
            case "talkzone": return talkZone(me, fn, q);
            case "mchat": return mchat(me, sub, fn, q);
            case "profile": return profile(me, fn, q, body);
            default: return zeroToHero(me, sub, fn, q);
        }
    }

    private Object login(Map<String, String> q) {
        User u = q.get("username") == null ? null : user(q.get("username").trim());
        if (u == null || !u.password.equals(q.get("password"))) return msg("Wrong username or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return obj("message", "Success", "token", token);
    }

    private Object userdata(User me) {
        long dm = messages.stream().filter(m -> m.to == me.id && !m.seen).count();
        long reactivated = chatResponses.stream().filter(r -> !r.seen && r.userId != me.id
                && chatPosts.stream().anyMatch(p -> p.id == r.postId && p.userId == me.id)).count();
        long requests = friendships.stream().filter(f -> f.to == me.id && !f.accepted).count();
        long unseen = brags.stream().filter(b -> bothDone(b)
                && (b.challenger == me.id && !b.seen || b.challenged == me.id && !b.seen2)).count();
        long tagged = brags.stream().filter(b -> b.challenged == me.id && b.status2.equals("pending")).count();
        return obj("user", userShape(me),
                "celebSplash", obj("id", celeb.id, "points", celeb.points, "username", celeb.username, "location",
                        celeb.location, "photo", celeb.photo, "sex", celeb.sex, "description", celeb.description),
                "countDM", (int) dm, "postReactivated", (int) reactivated, "countFriendRequest", (int) requests,
                "countUnseenResult", (int) unseen, "countYouWereTag", (int) tagged);
    }

    private Map<String, Object> userShape(User u) {
        return obj("id", u.id, "username", u.username, "solostatus", soloTitle(u.soloPoints), "bragstatus", bragClass(u),
                "photo", u.photo, "phone", u.phone, "email", u.email, "sex", u.sex);
    }

    private Map<String, Object> listShape(User u, String gamestatus) {
        return obj("authusersId", u.id, "username", u.username, "photo", u.photo, "sex", u.sex, "location", u.location,
                "gamestatus", gamestatus);
    }

    // ---------------------------------------------------------------- quizzes (shared)

    private Exam newExam(User me, String kind, String subject, int total) {
        Exam e = new Exam();
        e.id = nextId++;
        e.userId = me.id;
        e.kind = kind;
        e.subject = subject;
        e.total = total;
        e.round = z2hRound;
        e.startTime = System.currentTimeMillis();
        exams.add(e);
        return e;
    }

    private Exam exam(User me, String kind, int id) {
        return exams.stream().filter(e -> e.id == id && e.userId == me.id && e.kind.equals(kind)).findFirst().orElse(null);
    }

    /** The question being asked (served from the subject's bank, cycling, when none is outstanding). */
    private Map<String, Object> asked(Exam e, Map<String, Object> currentResult) {
        if (e.served.size() == e.answered) {
            List<Question> bank = questions.get(e.subject);
            e.served.add(bank.get((e.id + e.answered) % bank.size()));
        }
        JsonObject details = GSON.toJsonTree(e.served.get(e.answered)).getAsJsonObject();
        if (!e.kind.equals("solo")) details.remove("answer"); // only the solo review shows the right answer
        return obj("questionDetails", details, "questionCount", String.valueOf(e.answered + 1),
                "startTime", String.valueOf(e.startTime), "currentResult", currentResult);
    }

    /** Marks the option against the outstanding question, if any; true once the exam is finished. */
    private static boolean answer(Exam e, String option) {
        if (e.served.size() > e.answered) {
            if (e.served.get(e.answered).answer.equalsIgnoreCase(option == null ? "" : option.trim())) e.correct++;
            else e.wrong++;
            e.answered++;
            e.taken = System.currentTimeMillis() - e.startTime;
            e.done = e.answered >= e.total;
        }
        return e.done;
    }

    // ---------------------------------------------------------------- solo

    private Object solo(User me, String sub, String fn, Map<String, String> q) {
        if (sub != null) {
            Exam e = exam(me, "solo", num(sub));
            return asked(e, obj("correct", e.correct, "wrong", e.wrong));
        }
        switch (fn) {
            case "createExams": {
                String subject = q.get("subject");
                Exam e = newExam(me, "solo", subject, 15);
                return obj("message", CREATED, "examDetails", List.of(obj("id", e.id, "subject1", subject)));
            }
            case "handleExamroom": {
                Exam e = exam(me, "solo", num(q.getOrDefault("examnub", "")));
                if (!answer(e, q.get("option"))) return asked(e, obj("correct", e.correct, "wrong", e.wrong));
                me.soloPoints += e.correct;
                double secs = Math.max(1, (System.currentTimeMillis() - e.startTime) / 1000.0);
                long below = users.stream().filter(u -> u.soloPoints <= me.soloPoints).count();
                return obj("myResult", obj("score", e.correct, "overall_speed", r2(secs / e.total),
                                "accuracy_speed", e.correct == 0 ? 0 : r2(secs / e.correct), // sec per right answer
                                "accuracy", r2(e.correct * 100.0 / e.total),
                                "ranking", r2(below * 100.0 / users.size())),
                        "userDetails", userShape(me));
            }
            case "solotable":
                return users.stream().sorted(Comparator.comparingInt((User u) -> -u.soloPoints)).map(u -> {
                    Map<String, Object> m = listShape(u, soloTitle(u.soloPoints));
                    m.put("points", u.soloPoints);
                    return m;
                }).collect(Collectors.toList());
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- brag

    private static boolean bothDone(Brag b) {
        return b.status.equals("done") && b.status2.equals("done");
    }

    private Brag openBrag(int a, int b) {
        Brag found = null;
        for (Brag x : brags)
            if (!bothDone(x) && (x.challenger == a && x.challenged == b || x.challenger == b && x.challenged == a)) found = x;
        return found;
    }

    private Map<String, Object> bragDetails(Brag b, User me) {
        return obj("id", b.id, "subject", b.subject, "subject2", b.subject2, "status", b.status, "status2", b.status2,
                "typeofuser", b.challenger == me.id ? "challenger" : "challenged");
    }

    private Object brag(User me, String sub, String fn, Map<String, String> q) {
        if ("create".equals(sub)) {
            Brag b = openBrag(me.id, num(q.getOrDefault("challenged", "")));
            boolean challenger = b != null && b.challenger == me.id;
            switch (fn) {
                case "examboard4brag":
                    if (b != null && !(challenger ? b.subject : b.subject2).isEmpty()
                            && !(challenger ? b.status : b.status2).equals("done"))
                        return obj("message", "has pending exam", "examDetails", List.of(bragDetails(b, me)));
                    return msg("no pending exam");
                case "createExams": {
                    String subject = q.get("subject");
                    if (b == null) return msg("Tag this user first");
                    if (challenger) {
                        if (b.status.equals("done")) return msg("You have already played this brag");
                        b.subject = subject; b.status = "ready"; b.exam = null;
                    } else {
                        if (b.status2.equals("done")) return msg("You have already played this brag");
                        b.subject2 = subject; b.status2 = "ready"; b.exam2 = null;
                    }
                    return obj("message", CREATED, "examDetails", List.of(bragDetails(b, me)));
                }
                default:
                    return null;
            }
        }
        if (sub != null) {
            int n = num(sub);
            if (fn.equals("bragstatus")) {
                User u = user(n);
                if (u == null) return msg("No such user");
                long open = brags.stream().filter(b -> !bothDone(b) && (b.challenger == n || b.challenged == n)).count();
                return List.of(obj("play", u.bragPlay, "win", u.bragWin, "lose", u.bragLose, "points", u.bragPoints,
                        "bragrite", String.valueOf(u.bragPlay + open), "gamestatus", bragClass(u)));
            }
            return bragQuiz(me, n, null);
        }
        switch (fn) {
            case "bragwithfriends":
            case "youweretagged": {
                boolean mine = fn.equals("bragwithfriends");
                List<Object> rows = new ArrayList<>();
                for (int i = brags.size() - 1; i >= 0; i--) {
                    Brag b = brags.get(i);
                    if ((mine ? b.challenger : b.challenged) != me.id) continue;
                    User other = user(mine ? b.challenged : b.challenger);
                    rows.add(obj("id", b.id, "photo", other.photo, "opponent", other.id, "username", other.username,
                            "opponentclass", bragClass(other), "status", b.status, "status2", b.status2));
                }
                return rows;
            }
            case "handleExamroom":
                return bragQuiz(me, num(q.getOrDefault("examnub", "")), q.getOrDefault("option", ""));
            case "taguserlist":
                return users.stream().filter(u -> u.id != me.id && !bragClass(u).isEmpty() && openBrag(me.id, u.id) == null)
                        .map(u -> listShape(u, bragClass(u))).collect(Collectors.toList());
            case "taguser": {
                if (bragClass(me).isEmpty()) return msg("Reach Explorer to brag");
                Brag b = new Brag();
                b.id = nextId++;
                b.challenger = me.id;
                b.challenged = num(q.getOrDefault("tagged", ""));
                brags.add(b);
                return msg("User tagged");
            }
            case "bragresults": {
                List<Object> rows = new ArrayList<>();
                for (int i = brags.size() - 1; i >= 0; i--) {
                    Brag b = brags.get(i);
                    if (!bothDone(b) || b.challenger != me.id && b.challenged != me.id) continue;
                    boolean challenger = b.challenger == me.id;
                    if (challenger) b.seen = true; else b.seen2 = true;
                    User other = user(challenger ? b.challenged : b.challenger);
                    int mine = (challenger ? b.exam : b.exam2).correct, theirs = (challenger ? b.exam2 : b.exam).correct;
                    rows.add(obj("username", other.username, "photo", other.photo, "subject", challenger ? b.subject : b.subject2,
                            "score", mine, "score2", theirs, "status", challengerWins(b) == challenger ? "WINNER" : "LOSER"));
                }
                return rows;
            }
            case "bragtable":
                return users.stream().filter(u -> !bragClass(u).isEmpty())
                        .sorted(Comparator.comparingInt((User u) -> -u.bragPoints)).map(u -> {
                            Map<String, Object> m = listShape(u, bragClass(u));
                            m.put("points", u.bragPoints);
                            return m;
                        }).collect(Collectors.toList());
            default:
                return null;
        }
    }

    /** Whether the challenger won a finished brag: more right answers, else less time taken, else the challenger. */
    private static boolean challengerWins(Brag b) {
        return b.exam.correct != b.exam2.correct ? b.exam.correct > b.exam2.correct : b.exam.taken <= b.exam2.taken;
    }

    /** brag examroom (option == null) and handleExamroom for brag record n. */
    private Object bragQuiz(User me, int n, String option) {
        Brag b = brags.stream().filter(x -> x.id == n && (x.challenger == me.id || x.challenged == me.id)).findFirst().get();
        boolean challenger = b.challenger == me.id;
        Exam mine = challenger ? b.exam : b.exam2;
        if (mine == null) {
            mine = newExam(me, "brag", challenger ? b.subject : b.subject2, 7);
            if (challenger) b.exam = mine; else b.exam2 = mine;
        }
        Exam theirs = challenger ? b.exam2 : b.exam;
        if (option == null || !answer(mine, option))
            return asked(mine, obj("myresult", mine.correct, "opponentresult", String.valueOf(theirs == null ? 0 : theirs.correct)));
        if (challenger) b.status = "done"; else b.status2 = "done";
        String status = "WAITING";
        int score2 = theirs == null ? 0 : theirs.correct;
        if (bothDone(b)) {
            status = challengerWins(b) == challenger ? "WINNER" : "LOSER";
            if (challenger) b.seen = true; else b.seen2 = true;
            if (!b.settled) {
                b.settled = true;
                User other = user(challenger ? b.challenged : b.challenger);
                me.bragPlay++;
                other.bragPlay++;
                User winner = status.equals("WINNER") ? me : other, loser = winner == me ? other : me;
                winner.bragPoints += BRAG_WIN_POINTS;
                winner.bragWin++;
                loser.bragLose++;
            }
        }
        List<User> braggers = users.stream().filter(u -> !bragClass(u).isEmpty()).collect(Collectors.toList());
        long below = braggers.stream().filter(u -> u.bragPoints <= me.bragPoints).count();
        return obj("myResult", obj("score", mine.correct, "ranking", r2(below * 100.0 / Math.max(1, braggers.size()))),
                "displayResults", obj("status", status, "score", mine.correct, "score2", score2,
                        "subjranking", r2(mine.correct * 100.0 / mine.total), "subjranking2", r2(score2 * 100.0 / mine.total),
                        "threshold", threshold(me)),
                "userDetails", userShape(me));
    }

    // ---------------------------------------------------------------- friends

    private Friendship relation(int a, int b) {
        return friendships.stream().filter(f -> f.from == a && f.to == b || f.from == b && f.to == a).findFirst().orElse(null);
    }

    private Object friends(User me, String sub, String fn, Map<String, String> q) {
        if (sub != null) {
            User u = user(num(sub));
            if (u == null) return msg("No such user");
            Map<String, String> s = u.school;
            return obj("myData", List.of(obj("level", u.level, "name", u.name, "username", u.username, "photo", u.photo,
                            "description", u.description, "solostatus", soloTitle(u.soloPoints), "bragstatus", bragClass(u))),
                    "myProfile", s == null ? List.of() : List.of(obj("secondarysch", s.getOrDefault("secondarysch", ""),
                            "class", s.getOrDefault("class", ""), "university", s.getOrDefault("university", ""))),
                    "overallResult", u.soloPoints + " solo points, " + u.bragWin + " of " + u.bragPlay + " brags won");
        }
        switch (fn) {
            case "findfriends":
                return users.stream().filter(u -> u.id != me.id && relation(me.id, u.id) == null)
                        .map(u -> listShape(u, soloTitle(u.soloPoints))).collect(Collectors.toList());
            case "myfriends":
                return users.stream().filter(u -> u.id != me.id && relation(me.id, u.id) != null && relation(me.id, u.id).accepted)
                        .map(u -> listShape(u, soloTitle(u.soloPoints))).collect(Collectors.toList());
            case "friendrequests":
                return friendships.stream().filter(f -> f.to == me.id && !f.accepted).map(f -> user(f.from))
                        .map(u -> listShape(u, soloTitle(u.soloPoints))).collect(Collectors.toList());
            case "sendrequest": {
                Friendship f = new Friendship();
                f.from = me.id;
                f.to = num(q.getOrDefault("friend", ""));
                friendships.add(f);
                return msg("Friend request sent");
            }
            case "acceptrequest": {
                int from = num(q.getOrDefault("friend", ""));
                Friendship f = friendships.stream().filter(x -> x.from == from && x.to == me.id && !x.accepted).findFirst().orElse(null);
                if (f == null) return msg("No such request");
                f.accepted = true;
                return msg("Friend request accepted");
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- messages, talk zone, chats

    private Object directMessage(User me, String fn, Map<String, String> q) {
        switch (fn) {
            case "inbox": {
                List<Object> rows = new ArrayList<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Message m = messages.get(i);
                    if (m.from != me.id && m.to != me.id) continue;
                    if (m.to == me.id) m.seen = true;
                    User from = user(m.from);
                    rows.add(obj("sender", from.username, "receiver", user(m.to).username, "message", m.text, "photo", from.photo));
                }
                return rows;
            }
            case "send": {
                User to = q.get("to") == null ? null : user(q.get("to").trim());
                if (to == null) return msg("No such user");
                if (blank(q.get("message"))) return msg("Message is empty");
                Message m = new Message();
                m.from = me.id;
                m.to = to.id;
                m.text = q.get("message");
                messages.add(m);
                return msg("Message sent");
            }
            default:
                return null;
        }
    }

    private Post newPost(List<Post> list, User me, int postId, String text) {
        Post p = new Post();
        p.id = nextId++;
        p.userId = me.id;
        p.postId = postId;
        p.text = text;
        list.add(p);
        return p;
    }

    private Map<String, Object> postShape(Post p) {
        User u = user(p.userId);
        return obj("id", p.id, "username", u.username, "photo", u.photo, "message", p.text);
    }

    private Object talkZone(User me, String fn, Map<String, String> q) {
        switch (fn) {
            case "posts": {
                List<Object> rows = new ArrayList<>();
                for (int i = talkPosts.size() - 1; i >= 0; i--) rows.add(postShape(talkPosts.get(i)));
                return rows;
            }
            case "post":
                if (blank(q.get("message"))) return msg("Message is empty");
                newPost(talkPosts, me, 0, q.get("message"));
                return msg("Posted");
            default:
                return null;
        }
    }

    private Object mchat(User me, String sub, String fn, Map<String, String> q) {
        if (sub != null) {
            int id = num(sub);
            Post post = chatPosts.stream().filter(p -> p.id == id).findFirst().orElse(null);
            if (post == null) return msg("No such post");
            List<Object> rows = new ArrayList<>();
            for (Post r : chatResponses) {
                if (r.postId != id) continue;
                if (post.userId == me.id) r.seen = true;
                rows.add(postShape(r));
            }
            return obj("post", postShape(post), "responses", rows);
        }
        switch (fn) {
            case "posts": {
                List<Object> rows = new ArrayList<>();
                for (int i = chatPosts.size() - 1; i >= 0; i--) {
                    Post p = chatPosts.get(i);
                    Map<String, Object> m = postShape(p);
                    m.put("countResponse", (int) chatResponses.stream().filter(r -> r.postId == p.id).count());
                    rows.add(m);
                }
                return rows;
            }
            case "post":
                if (blank(q.get("message"))) return msg("Message is empty");
                newPost(chatPosts, me, 0, q.get("message"));
                return msg("Posted");
            case "respond": {
                int id = num(q.getOrDefault("postID", ""));
                if (chatPosts.stream().noneMatch(p -> p.id == id)) return msg("No such post");
                if (blank(q.get("message"))) return msg("Message is empty");
                newPost(chatResponses, me, id, q.get("message"));
                return msg("Response posted");
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- profile

    private Object profile(User me, String fn, Map<String, String> q, byte[] body) {
        switch (fn) {
            case "profile": {
                String name = q.get("username");
                if (!blank(name)) {
                    User other = user(name.trim());
                    if (other != null && other != me) return msg("Username already taken");
                    me.username = name.trim();
                }
                if (q.containsKey("name")) me.name = q.get("name");
                if (q.containsKey("location")) me.location = q.get("location");
                if (q.containsKey("description")) me.description = q.get("description");
                if (q.containsKey("phone")) me.phone = q.get("phone");
                if (q.containsKey("network")) me.network = q.get("network");
                if (q.containsKey("sex")) me.sex = q.get("sex");
                if (q.containsKey("email")) me.email = q.get("email");
                if (q.containsKey("referral")) me.referral = q.get("referral");
                return obj("message", "Success", "users", userShape(me));
            }
            case "uploadphoto": {
                if (body.length == 0) return msg("No photo received");
                String path = "uploads/" + me.username + "-" + nextId++ + ".png";
                uploads.put(path, body);
                me.photo = path;
                return obj("message", "Success", "photo", path);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- zero2hero and predict-and-win

    private int myPredictions(User me, int round) {
        return (int) predictions.stream().filter(p -> p.userId == me.id && p.round == round).count();
    }

    /** Whether a contender this user predicted in an earlier round has reached the current round. */
    private boolean advanced(int userId) {
        return predictions.stream().anyMatch(p -> p.userId == userId && p.round < z2hRound
                && contender(p.contenderId) != null && contender(p.contenderId).round >= z2hRound);
    }

    private Object zeroToHero(User me, String sub, String fn, Map<String, String> q) {
        if (sub != null) {
            Exam e = exam(me, "z2h", num(sub));
            return asked(e, obj("correct", e.correct));
        }
        Contender mine = contender(me.id);
        switch (fn) {
            case "register": {
                if (mine != null) return msg("You are already registered");
                Contender c = new Contender();
                c.authusersId = me.id;
                c.username = me.username;
                c.round = z2hRound;
                c.regNumb = 1000 + me.id;
                c.school = me.school == null ? "" : me.school.getOrDefault("secondarysch", "");
                c.gamestatus = soloTitle(me.soloPoints);
                c.bragClass = bragClass(me);
                c.location = me.location;
                c.photo = me.photo;
                c.sex = me.sex;
                c.path = me.path == null ? "" : me.path;
                contenders.add(c);
                return msg("You are registered for Zero2Hero");
            }
            case "createExams": {
                if (mine == null) return msg("Register for Zero2Hero first");
                if (mine.round < z2hRound) return msg("You are out of Zero2Hero");
                Exam e = exams.stream().filter(x -> x.userId == me.id && x.kind.equals("z2h") && x.round == z2hRound)
                        .findFirst().orElse(null);
                if (e != null && e.done) return msg("You have already played this round");
                if (e == null) e = newExam(me, "z2h", Z2H_SUBJECTS[(z2hRound - 1) % Z2H_SUBJECTS.length], 7);
                return obj("message", CREATED, "examDetails", List.of(obj("id", e.id, "subject", e.subject)));
            }
            case "handleExamroom": {
                Exam e = exam(me, "z2h", num(q.getOrDefault("examnub", "")));
                if (!answer(e, q.get("option"))) return asked(e, obj("correct", e.correct));
                return obj("myResult", obj("score", e.correct), "userDetails", userShape(me));
            }
            case "examboard":
                return exams.stream().filter(e -> e.kind.equals("z2h") && e.round == z2hRound && e.done)
                        .sorted(Comparator.comparingInt((Exam e) -> -e.correct))
                        .map(e -> obj("username", user(e.userId).username, "score", e.correct, "round", e.round))
                        .collect(Collectors.toList());
            case "predictionzone": {
                if (!predictOpen) return obj("status", "closed");
                String made = String.valueOf(myPredictions(me, z2hRound));
                if (z2hRound <= 1) return obj("status", "activeRD1", "prediction", made);
                long winners = predictions.stream().map(p -> p.userId).distinct().filter(this::advanced).count();
                return obj("status", advanced(me.id) ? "activeRDNext" : "busted", "prediction", made,
                        "round", String.valueOf(z2hRound), "nextRoundPredicter", String.valueOf(winners));
            }
            case "predictandwin": {
                int left = Math.max(0, predictionsPerRound - myPredictions(me, z2hRound));
                return obj("allContenders", contenders.stream().filter(c -> c.round >= z2hRound).map(c -> obj(
                                "username", c.username, "authusersId", c.authusersId, "round", c.round, "regNumb", c.regNumb,
                                "countPredict", c.countPredict, "school", c.school, "gamestatus", c.gamestatus,
                                "location", c.location, "photo", c.photo, "sex", c.sex, "path", c.path))
                                .collect(Collectors.toList()),
                        "limit", !predictOpen ? "Predict and win has closed for this week"
                                : "You have " + left + (left == 1 ? " prediction left" : " predictions left"));
            }
            case "handleMyprediction": {
                Contender c = contender(num(q.getOrDefault("contenderID", "")));
                if (blank(q.get("message"))) return msg("Add a message to your prediction");
                if (predictions.stream().anyMatch(p -> p.userId == me.id && p.contenderId == c.authusersId && p.round == z2hRound))
                    return msg("You already predicted " + c.username + " this round");
                if (myPredictions(me, z2hRound) >= predictionsPerRound) return msg("You have no predictions left");
                Prediction p = new Prediction();
                p.userId = me.id;
                p.contenderId = c.authusersId;
                p.round = z2hRound;
                p.message = q.get("message");
                predictions.add(p);
                c.countPredict++;
                return msg("Your prediction for " + c.username + " was recorded");
            }
            case "showmyprediction": {
                List<Object> rows = new ArrayList<>();
                for (Prediction p : predictions) {
                    Contender c = contender(p.contenderId);
                    if (p.userId != me.id || c == null) continue;
                    String status = c.round > p.round ? "Advanced" : p.round == z2hRound && c.round == p.round ? "Pending" : "Busted";
                    rows.add(obj("username", c.username, "round", p.round, "soloTitle", c.gamestatus, "bragClass", c.bragClass,
                            "countPredict", c.countPredict, "status", status, "photo", c.photo));
                }
                return rows.isEmpty() ? msg("You have not made any prediction") : obj("holdMyPrediction", rows);
            }
            default:
                return null;
        }
    }
}
