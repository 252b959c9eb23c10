import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game maker's online service (the one ServiceRequest talks to): a small HTTP
 * server on this machine that keeps accounts, avatars, scores and cafes in memory. It answers
 * POST requests under /services/adapter/1061/, whose body is a table in Transport's encoding; a
 * "*chain*" entry lists several endpoints that run in turn into one answer. Every answer holds
 * "retc" (0 done, else refused, with "msg"). Run: java OnlineService [port] (or -Donline.port),
 * default 8765; the program's string 12 must point at it.
 */
public final class OnlineService {
    private static final String ROOT = "/services/adapter/1061";
    /** Points a level takes, level 1 to 4; level 5 is the last. */
    private static final int[] LEVEL_SPANS = {0, 28500, 48000, 60000, 120000};

    private final HttpServer server;
    private final List<Hashtable> accounts = new ArrayList<Hashtable>();
    private final List<String> cafes = new ArrayList<String>();
    private final Random random = new Random();
    /** The last validation code sent, as the text message would carry it. */
    public String lastCode;

    public OnlineService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("online.port", 8765);
        OnlineService service = new OnlineService(port);
        System.out.println("online service stand-in on http://127.0.0.1:" + service.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Hashtable request = Transport.read(new DataInputStream(exchange.getRequestBody()));
        String[] chain = (String[]) request.get("*chain*");
        if (chain == null) {
            chain = new String[]{exchange.getRequestURI().getPath().substring(ROOT.length())};
        }
        Hashtable answer = new Hashtable();
        synchronized (this) {
            Hashtable me = find("uid", (String) request.get("uid"));
            for (int i = 0; i < chain.length && !answer.containsKey("retc"); i++) {
                me = serve(chain[i].substring(1), request, me, answer);
            }
        }
        if (!answer.containsKey("retc")) {
            answer.put("retc", 0);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Transport.write(new DataOutputStream(body), answer);
        exchange.sendResponseHeaders(200, body.size());
        OutputStream out = exchange.getResponseBody();
        out.write(body.toByteArray());
        out.close();
    }

    /**
     * Runs one endpoint for the account me (null before log in) and returns the account that the
     * rest of the chain runs for; a refusal puts retc and msg into the answer.
     */
    private Hashtable serve(String endpoint, Hashtable in, Hashtable me, Hashtable out) {
        String name = (String) in.get("nm");
        if (endpoint.equals("reg/newAccount")) {
            if (name == null || name.length() < 3) {
                return refuse(out, 2, "Please choose a longer name.");
            }
            if (find("nm", name) != null) {
                return refuse(out, 2, "The name " + name + " is taken.");
            }
            me = new Hashtable();
            me.put("nm", name);
            me.put("uid", "u" + (1000 + accounts.size()));
            me.put("pin", String.valueOf(1000 + random.nextInt(9000)));
            me.put("code", Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase());
            me.put("ast", 0);
            me.put("cafe", "");
            accounts.add(me);
            out.put("pin", me.get("pin"));
            putAccount(me, out);
            return me;
        }
        if (endpoint.equals("account/login")) {
            Hashtable account = find("nm", name);
            if (account == null) {
                return refuse(out, 3, "There is no player called " + name + ".");
            }
            if (!account.get("pin").equals(in.get("pin"))) {
                return refuse(out, 4, "Wrong PIN.");
            }
            putAccount(account, out);
            return account;
        }
        if (me == null) {
            return refuse(out, 1, "Please log in first.");
        }
        if (endpoint.equals("account/validateAccountWithPhoneNumber")) {
            String phone = (String) in.get("ph");
            if (phone == null || phone.length() < 5) {
                return refuse(out, 5, "Please enter your phone number.");
            }
            lastCode = String.valueOf(1000 + random.nextInt(9000));
            me.put("vc", lastCode);
            me.put("ast", 2);
            System.out.println("text message to " + phone + ": your code is " + lastCode);
            putAccount(me, out);
        } else if (endpoint.equals("account/isAccountValidated")) {
            if (in.get("vc") != null && !in.get("vc").equals(me.get("vc"))) {
                return refuse(out, 5, "Wrong code.");
            }
            if (in.get("vc") != null) {
                me.put("ast", 3);
            }
            putAccount(me, out);
        } else if (endpoint.equals("avatar/createAvatar") || endpoint.equals("avatar/updateAvatar")) {
            Hashtable avatar = new Hashtable();
            String[] keys = {"gen", "cig", "sfg", "sc", "scr", "ss", "ps", "st", "hr", "ht"};
            for (int i = 0; i < keys.length; i++) {
                if (in.get(keys[i]) != null) {
                    avatar.put(keys[i], in.get(keys[i]));
                }
            }
            me.put("avatar", avatar);
        } else if (endpoint.equals("avatar/getAvatar")) {
            if (me.get("avatar") != null) {
                out.putAll((Hashtable) me.get("avatar"));
            }
        } else if (endpoint.equals("stats/reportStats")) {
            me.put("pts", in.get("pts") != null ? in.get("pts") : 0);
            me.put("scr", in.get("scr") != null ? in.get("scr") : 0);
        } else if (endpoint.equals("stats/getLeaderBoardList")) {
            Hashtable boards = new Hashtable();
            boards.put("pts", table("tl", "Points"));
            boards.put("scr", table("tl", "Best score"));
            out.put("lb", boards);
            out.put("lo", table("0", "pts", "1", "scr"));
        } else if (endpoint.equals("stats/getLeaderBoard")) {
            out.put("lt", board((String) in.get("lb"), me));
        } else if (endpoint.equals("cafe/createCafe")) {
            String cafe = (String) in.get("cn");
            if (cafe == null || cafe.length() == 0) {
                return refuse(out, 6, "Please enter a cafe name.");
            }
            if (cafes.contains(cafe)) {
                return refuse(out, 6, "The cafe " + cafe + " exists already.");
            }
            cafes.add(cafe);
            me.put("cafe", cafe);
        } else if (endpoint.equals("cafe/joinCafe")) {
            String cafe = (String) in.get("cn");
            Hashtable friend = find("nm", cafe);
            if (cafe != null && cafe.length() > 0 && !cafes.contains(cafe)) {
                if (friend == null || "".equals(friend.get("cafe"))) {
                    return refuse(out, 7, "There is no cafe called " + cafe + ".");
                }
                cafe = (String) friend.get("cafe");
            }
            me.put("cafe", cafe == null ? "" : cafe);
        } else if (endpoint.equals("cafe/getCafe")) {
            putCafe(me, out);
        } else {
            return refuse(out, 9, "Unknown service " + endpoint + ".");
        }
        return me;
    }

    private static Hashtable refuse(Hashtable out, int code, String message) {
        out.put("retc", code);
        out.put("msg", message);
        return null;
    }

    private Hashtable find(String key, String value) {
        for (Hashtable account : accounts) {
            if (value != null && value.equals(account.get(key))) {
                return account;
            }
        }
        return null;
    }

    private static void putAccount(Hashtable account, Hashtable out) {
        out.put("uid", account.get("uid"));
        out.put("nm", account.get("nm"));
        out.put("code", account.get("code"));
        out.put("ast", account.get("ast"));
    }

    private static int points(Hashtable account) {
        return account.get("pts") != null ? (Integer) account.get("pts") : 0;
    }

    /**
     * The cafe's name, level and progress from its members' points (a player without a cafe
     * counts alone), and its members with their avatars.
     */
    private void putCafe(Hashtable me, Hashtable out) {
        String cafe = (String) me.get("cafe");
        Hashtable members = new Hashtable();
        int total = 0;
        for (Hashtable account : accounts) {
            if (account == me || cafe.length() > 0 && cafe.equals(account.get("cafe"))) {
                total += points(account);
                if (cafe.length() > 0) {
                    Hashtable member = new Hashtable();
                    if (account.get("avatar") != null) {
                        member.putAll((Hashtable) account.get("avatar"));
                    }
                    member.put("nm", account.get("nm"));
                    members.put("" + members.size(), member);
                }
            }
        }
        int level = 1;
        while (level < 5 && total >= LEVEL_SPANS[level]) {
            total -= LEVEL_SPANS[level];
            level++;
        }
        out.put("cn", cafe);
        out.put("lv", level);
        out.put("tt", level < 5 ? LEVEL_SPANS[level] : 0);
        out.put("cu", level < 5 ? total : 0);
        out.put("mb", members);
    }

    /**
     * The top five by the board's key, then the asking player's own row when it is further down.
     */
    private Hashtable board(String key, Hashtable me) {
        if (!"pts".equals(key) && !"scr".equals(key)) {
            key = "pts";
        }
        final String by = key;
        List<Hashtable> ranked = new ArrayList<Hashtable>(accounts);
        ranked.sort((a, b) -> value(b, by) - value(a, by));
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[]{"rank", "name", "score"});
        for (int i = 0; i < ranked.size(); i++) {
            if (i < 5 || ranked.get(i) == me) {
                rows.add(new String[]{"" + (i + 1), (String) ranked.get(i).get("nm"), "" + value(ranked.get(i), by)});
            }
        }
        Hashtable table = table("tl", "pts".equals(by) ? "Points" : "Best score");
        table.put("td", rows.toArray(new String[0][]));
        return table;
    }

    private static int value(Hashtable account, String key) {
        return account.get(key) != null ? (Integer) account.get(key) : 0;
    }

    private static Hashtable table(String... pairs) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put(pairs[i], pairs[i + 1]);
        }
        return table;
    }
}
