/*
 * Serves every request under one lock shared with the synchronized public methods: handle takes
 * the path after /v1.0, looks the access-token header up among issued tokens, and lets a
 * maintenance message override everything else. Icon uploads read the raw body, icon and banner
 * paths answer bytes, and all other paths go through answer, where only register, login and the
 * two phone paths work without a token. An exception thrown while answering becomes a status ng
 * reply carrying its text, still with HTTP 200. start must run before baseUrl or addRelatedPage,
 * which read the running server's port.
 */
package standin;

import com.calrinex.security.AESCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * Stand-in for the game's server, which cannot be had here: an HTTP server on 127.0.0.1 that
 * answers the paths com.calrinex.API posts to under /v1.0/. It keeps accounts (by uci and
 * password), access tokens, the friend graph, the scores per period and stage, names, icons,
 * presents, invite codes and user data in memory, and computes every reply from what was sent. It
 * holds an RSA key pair, sends the public key at login and refuses a score whose encrypted copy
 * does not match it. Related items and invitation rewards are the game's master data, which the
 * example or test adds; their banners are plain generated images.
 */
public class GameServer {
    private static final String TOKEN_HEADER = "x_calrinex_access_token";
    private static final String CURRENT = "current";
    private static final String PREVIOUS = "previous";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final String gameKey;
    private final String gameToken;
    private final KeyPair keyPair;
    private HttpServer http;
    private int port;

    private final Map<String, Account> accountsByUci = new HashMap<String, Account>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final List<Account> accounts = new ArrayList<Account>();
    private Map<String, Map<Account, Score>> current = new HashMap<String, Map<Account, Score>>();
    private Map<String, Map<Account, Score>> previous = new HashMap<String, Map<Account, Score>>();
    private final List<JSONObject> relatedItems = new ArrayList<JSONObject>();
    private final List<Reward> rewards = new ArrayList<Reward>();
    private final Set<String> usedInviteCodes = new HashSet<String>();
    private final Map<String, String> smsSecrets = new HashMap<String, String>();
    private int presentCount;
    private long periodEnd;
    private String maintenance;
    private String token;

    private static class Account {
        final int id;
        final Set<String> ucis = new LinkedHashSet<String>();
        final Set<String> graph = new HashSet<String>();
        final Map<String, Score> lastScores = new HashMap<String, Score>();
        final String inviteCode;
        final List<Present> presents = new ArrayList<Present>();
        final Map<String, String> userData = new HashMap<String, String>();
        final Set<String> rewardsTaken = new HashSet<String>();
        String displayName = "";
        String lastStage = "";
        String pushId = "";
        String accessPage = "";
        String inviteCodeV2;
        Account invitedBy;
        Account invitedByV2;
        int invitationsV2;
        byte[] icon = new byte[0];
        long iconUpdatedAt;
        String passwordChangeCode;

        Account(int id) {
            this.id = id;
            this.inviteCode = "INV" + id + UUID.randomUUID().toString().substring(0, 4).toUpperCase(Locale.US);
        }
    }

    private static class Present {
        final String id;
        final Account from;
        final String category;
        final String content;
        final long at = System.currentTimeMillis();
        boolean deleted;

        Present(String id, Account from, String category, String content) {
            this.id = id;
            this.from = from;
            this.category = category;
            this.content = content;
        }
    }

    private static class Reward {
        final String appId;
        final String rewardId;
        final int invitations;

        Reward(String appId, String rewardId, int invitations) {
            this.appId = appId;
            this.rewardId = rewardId;
            this.invitations = invitations;
        }
    }

    private static class Score {
        final Account account;
        final int value;
        final long at = System.currentTimeMillis();
        String comment;

        Score(Account account, int value, String comment) {
            this.account = account;
            this.value = value;
            this.comment = comment;
        }
    }

    public GameServer(String gameKey, String gameToken) {
        this.gameKey = gameKey;
        this.gameToken = gameToken;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        reset();
    }

    /** Listens on a free port of 127.0.0.1, and on the same port when started again. */
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = http.getAddress().getPort();
        http.createContext("/v1.0/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The value for Config.baseHost (the calrinex.baseHost property). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Forgets every account, token and score; the ranking period starts again. */
    public synchronized void reset() {
        accountsByUci.clear();
        passwords.clear();
        tokens.clear();
        accounts.clear();
        current = new HashMap<String, Map<Account, Score>>();
        previous = new HashMap<String, Map<Account, Score>>();
        relatedItems.clear();
        rewards.clear();
        usedInviteCodes.clear();
        smsSecrets.clear();
        presentCount = 0;
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        do {
            monday.add(Calendar.DAY_OF_MONTH, 1);
        } while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        periodEnd = monday.getTimeInMillis();
        maintenance = null;
    }

    /** While a message is set, every call answers maintenance with it. */
    public synchronized void setMaintenance(String message) {
        maintenance = message;
    }

    /** Closes the weekly ranking: the current scores become the previous ones. */
    public synchronized void startNewRanking() {
        previous = current;
        current = new HashMap<String, Map<Account, Score>>();
        periodEnd += 7 * DAY;
    }

    /** The push id that the player's device registered last ("" for none). */
    public synchronized String pushIdOf(String calrinexId) {
        return account(calrinexId).pushId;
    }

    /** The secret that verifyPhoneNumber last sent by SMS to that number, as the phone reads it. */
    public synchronized String smsTo(String phoneNumber) {
        return smsSecrets.get(phoneNumber);
    }

    /** Master data: another app of the maker, with a banner for each aspect. */
    public synchronized void addRelatedApp(String appId, String packageName, String className) throws JSONException {
        relatedItems.add(relatedItem("app", appId)
                .put("androidPackageName", packageName)
                .put("androidClassName", className));
    }

    /** Master data: a web page ("site"), a news page ("whatsnew") or a game mode ("mode"). */
    public synchronized void addRelatedPage(String type, String id, String url) throws JSONException {
        JSONObject banner = new JSONObject()
                .put("landscape", baseUrl() + "v1.0/appBanner/" + id + "/landscape")
                .put("portrait", baseUrl() + "v1.0/appBanner/" + id + "/portrait");
        relatedItems.add(relatedItem(type, id).put("url", url).put("bannerUrl", banner).put("bannerUrlHighResolution", banner));
    }

    private JSONObject relatedItem(String type, String id) throws JSONException {
        long now = System.currentTimeMillis();
        return new JSONObject().put("type", type).put("id", id)
                .put("position", relatedItems.size()).put("size", 2)
                .put("showUntil", now + 30 * DAY).put("showAsNewUntil", now + 7 * DAY);
    }

    /** Master data: the reward of an app that a player takes after that many invitations (v2). */
    public synchronized void addInvitationReward(String appId, String rewardId, int invitations) {
        rewards.add(new Reward(appId, rewardId, invitations));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath().substring("/v1.0".length());
            byte[] body = readAll(exchange.getRequestBody());
            token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
            Account me = tokens.get(token);
            Object answer;
            if (maintenance != null) {
                answer = fail("maintenance", maintenance);
            } else if (path.equals("/updateIcon")) {
                answer = updateIcon(me, body);
            } else if (path.startsWith("/icon/") || path.startsWith("/appBanner/") || path.equals("/allIcons")) {
                answer = image(path, parseForm(new String(body, StandardCharsets.UTF_8)), me);
            } else {
                answer = answer(path, parseForm(new String(body, StandardCharsets.UTF_8)), me);
            }
            if (answer instanceof byte[]) {
                reply = (byte[]) answer;
                type = "application/octet-stream";
            } else {
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | JSONException | GeneralSecurityException | IOException e) {
            reply = ("{\"status\":\"ng\",\"message\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private Object answer(String path, Map<String, String> form, Account me)
            throws JSONException, GeneralSecurityException {
        switch (path) {
            case "/register":
                return register(form);
            case "/login":
                return login(form);
            case "/registerPhoneNumberBySecret":
                if (!form.get("code").equals(smsSecrets.get(form.get("phoneNumber")))) {
                    return fail("ng", "invalid password");
                }
                smsSecrets.remove(form.get("phoneNumber"));
                return register(form);
            case "/verifyPhoneNumber":
                if (!gameKey.equals(form.get("gameKey")) || !gameToken.equals(form.get("gameToken"))) {
                    return fail("ng", "invalid gametoken");
                }
                smsSecrets.put(form.get("phoneNumber"), String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000)));
                return ok();
        }
        if (me == null) {
            return fail("ng", "auth failed");
        }
        switch (path) {
            case "/registerDevice":
                me.pushId = form.get("pushId");
                return ok();
            case "/updateGraph":
                for (String uci : form.get("ucis").split(",")) {
                    if (uci.length() > 0) {
                        me.graph.add(uci);
                    }
                }
                return ok();
            case "/friends":
                return ok().put("friends", friendList(me));
            case "/rankingPeriod":
                return ok().put("currentRankingTimeLimit", timeLimit())
                        .put("ranking", ranking(me, board(form.get("type"), ""), false));
            case "/rankingGlobal":
                return ok().put("currentRankingTimeLimit", timeLimit())
                        .put("ranking", ranking(me, board(form.get("type"), form.get("stage")), true));
            case "/rankingStage":
                return ok().put("ranking", ranking(me, board(CURRENT, form.get("stage")), false));
            case "/friendLastScores":
                return ok().put("scores", lastScores(me, form.get("stage")));
            case "/addCommentToLastScore": {
                Score last = me.lastScores.get(form.get("stage"));
                if (last == null) {
                    return fail("ng", "not exist");
                }
                last.comment = form.get("comment");
                return ok();
            }
            case "/sendScore":
                return sendScore(me, form);
            case "/addUciForLogin": {
                String uci = form.get("uci");
                Account holder = accountsByUci.get(uci);
                if (holder != null && holder != me) {
                    return fail("ng", "already binded");
                }
                bind(me, uci);
                passwords.put(uci, form.get("password"));
                return ok().put("accessToken", token);
            }
            case "/unbindUci": {
                String uci = form.get("uci");
                if (!me.ucis.contains(uci) || me.ucis.size() < 2) {
                    return fail("ng", "invalid parameter");
                }
                me.ucis.remove(uci);
                accountsByUci.remove(uci);
                passwords.remove(uci);
                return ok();
            }
            case "/passwordChangeCode":
                if (!me.ucis.contains(form.get("uci"))) {
                    return fail("ng", "invalid parameter");
                }
                me.passwordChangeCode = UUID.randomUUID().toString().substring(0, 8);
                return ok().put("code", me.passwordChangeCode);
            case "/updateDisplayName":
                me.displayName = form.get("displayName");
                return ok();
            case "/displayName": {
                Account account = account(form.get("calrinexId"));
                return account == null ? fail("ng", "not exist") : ok().put("displayName", account.displayName);
            }
            case "/sendPresent":
                return sendPresent(me, form);
            case "/presents":
                return ok().put("presents", presents(me));
            case "/deletePresent":
            case "/receivePresent":
            case "/restorePresents":
                return changePresents(me, path, form.get("present"));
            case "/registerInvitationCode":
                return registerInvitationCode(me, form.get("code"));
            case "/inviteCodeV2GetCode":
                return ok().put("invite_code_v2", inviteCodeV2(me));
            case "/inviteCodeV2Input":
                return inputInviteCodeV2(me, form.get("code"));
            case "/inviteCodeV2GetData":
                return inviteCodeV2Data(me);
            case "/inviteCodeV2GetReward":
                return takeReward(me, form.get("reward_id"));
            case "/relatedItems":
                return relatedItems(me, form.get("packageName"));
            case "/sendUserData":
                me.userData.put(form.get("id"), form.get("serialized"));
                return ok();
            case "/recieveUserData": {
                String data = me.userData.get(form.get("id"));
                return data == null ? fail("ng", "not exist") : ok().put("data", data);
            }
            case "/updateUserAccessPage":
                me.accessPage = form.get("page");
                return ok();
            default:
                return fail("ng", "invalid parameter");
        }
    }

    private Account account(String calrinexId) {
        for (Account account : accounts) {
            if (String.valueOf(account.id).equals(calrinexId)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject updateIcon(Account me, byte[] png) throws JSONException {
        if (me == null) {
            return fail("ng", "auth failed");
        }
        if (png.length == 0) {
            return fail("ng", "invalid parameter");
        }
        me.icon = png;
        me.iconUpdatedAt = System.currentTimeMillis();
        return ok();
    }

    /** Binary answers; an empty body is the client's "not found". Banners need no token. */
    private byte[] image(String path, Map<String, String> form, Account me) throws JSONException, IOException {
        String[] parts = path.split("/");
        if (path.startsWith("/appBanner/")) {
            return parts.length == 4 && hasRelatedItem(parts[2]) ? banner(parts[2], parts[3]) : new byte[0];
        }
        if (me == null) {
            return new byte[0];
        }
        if (path.startsWith("/icon/")) {
            Account account = account(parts[2]);
            return account == null ? new byte[0] : account.icon;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Account> found = new ArrayList<Account>();
        for (String id : form.get("calrinexIds").split(",")) {
            if (account(id) != null) {
                found.add(account(id));
            }
        }
        writeInt(out, found.size());
        for (Account account : found) {
            writeInt(out, account.id);
            writeInt(out, account.icon.length);
            out.write(account.icon);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }

    private boolean hasRelatedItem(String id) throws JSONException {
        for (JSONObject item : relatedItems) {
            if (item.getString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** A plain banner: one solid colour per item, wide for landscape and tall for portrait. */
    private static byte[] banner(String id, String aspect) throws IOException {
        boolean portrait = "portrait".equals(aspect);
        BufferedImage image = new BufferedImage(portrait ? 50 : 320, portrait ? 320 : 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject sendPresent(Account me, Map<String, String> form) throws JSONException {
        Account to = account(form.get("to"));
        if (to == null) {
            return fail("ng", "not exist");
        }
        to.presents.add(new Present(String.valueOf(++presentCount), me, form.get("category"), form.get("content")));
        return ok();
    }

    private JSONArray presents(Account me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Present present : me.presents) {
            if (!present.deleted) {
                list.put(new JSONObject().put("id", present.id).put("category", present.category)
                        .put("content", present.content).put("presentAt", present.at)
                        .put("friend", member(me, present.from)));
            }
        }
        return list;
    }

    /**
     * The client posts its "receive" to /deletePresent and its "delete" to /receivePresent; each
     * path is served as the client uses it. A received present is gone; a deleted one comes back
     * with /restorePresents.
     */
    private JSONObject changePresents(Account me, String path, String presentId) throws JSONException {
        for (Present present : new ArrayList<Present>(me.presents)) {
            if (path.equals("/restorePresents")) {
                present.deleted = false;
            } else if (present.id.equals(presentId) && !present.deleted) {
                if (path.equals("/deletePresent")) {
                    me.presents.remove(present);
                } else {
                    present.deleted = true;
                }
                return ok();
            }
        }
        return path.equals("/restorePresents") ? ok() : fail("ng", "not exist");
    }

    /** v1: each login's invite code can be entered once, by one other player, once per player. */
    private JSONObject registerInvitationCode(Account me, String code) throws JSONException {
        Account owner = null;
        for (Account account : accounts) {
            if (account.inviteCode.equals(code)) {
                owner = account;
            }
        }
        if (owner == null) {
            return fail("ng", "not exist");
        } else if (owner == me) {
            return fail("ng", "own code");
        } else if (me.invitedBy != null) {
            return fail("ng", "already invited");
        } else if (usedInviteCodes.contains(code)) {
            return fail("ng", "already used");
        }
        usedInviteCodes.add(code);
        me.invitedBy = owner;
        return ok();
    }

    private static String inviteCodeV2(Account me) {
        if (me.inviteCodeV2 == null) {
            me.inviteCodeV2 = "V2-" + me.id + "-" + UUID.randomUUID().toString().substring(0, 6);
        }
        return me.inviteCodeV2;
    }

    /** v2: a code counts the players who entered it; each player enters one code. */
    private JSONObject inputInviteCodeV2(Account me, String code) throws JSONException {
        Account owner = null;
        for (Account account : accounts) {
            if (code.equals(account.inviteCodeV2)) {
                owner = account;
            }
        }
        if (owner == null) {
            return fail("ng", "not exist");
        } else if (owner == me) {
            return fail("ng", "own code");
        } else if (me.invitedByV2 != null) {
            return fail("ng", "already invited");
        }
        me.invitedByV2 = owner;
        owner.invitationsV2++;
        return ok();
    }

    private JSONObject inviteCodeV2Data(Account me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Reward reward : rewards) {
            list.put(new JSONObject().put("app_id", reward.appId).put("reward_id", reward.rewardId)
                    .put("invite_cnt", reward.invitations)
                    .put("is_got_reward", me.rewardsTaken.contains(reward.rewardId)));
        }
        return ok().put("invite_code_v2", inviteCodeV2(me))
                .put("invite_cnt", String.valueOf(me.invitationsV2))
                .put("reward_info", list);
    }

    private JSONObject takeReward(Account me, String rewardId) throws JSONException {
        for (Reward reward : rewards) {
            if (reward.rewardId.equals(rewardId)) {
                if (me.rewardsTaken.contains(rewardId)) {
                    return fail("ng", "already used");
                } else if (me.invitationsV2 < reward.invitations) {
                    return fail("ng", "uncompleted");
                }
                me.rewardsTaken.add(rewardId);
                return ok();
            }
        }
        return fail("ng", "no master data");
    }

    /** The game's own entry is in use by the asking app, and lists the player's friends. */
    private JSONObject relatedItems(Account me, String packageName) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject template : relatedItems) {
            JSONObject item = new JSONObject(template.toString());
            if (item.getString("type").equals("app")) {
                boolean using = item.getString("androidPackageName").equals(packageName);
                JSONArray friends = new JSONArray();
                if (using) {
                    for (Account friend : friendsOf(me)) {
                        friends.put(member(me, friend));
                    }
                }
                item.put("isUsing", using).put("friends", friends);
            }
            items.put(item);
        }
        return ok().put("nextUpdateAt", System.currentTimeMillis() + 60 * 60 * 1000).put("items", items);
    }

    private JSONObject register(Map<String, String> form) throws JSONException {
        if (!gameKey.equals(form.get("gameKey")) || !gameToken.equals(form.get("gameToken"))) {
            return fail("ng", "invalid gametoken");
        }
        String uci = form.get("id");
        if (uci.length() < 1) {
            return fail("ng", "invalid parameter");
        }
        Account account = accountsByUci.get(uci);
        if (account != null && !"force".equals(form.get("force"))) {
            return fail("ng", "already registered");
        }
        if (account == null) {
            account = new Account(accounts.size() + 1);
            accounts.add(account);
            bind(account, uci);
        }
        passwords.put(uci, form.get("password"));
        return loginPayload(account, form, false);
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        if (!gameKey.equals(form.get("gameKey")) || !gameToken.equals(form.get("gameToken"))) {
            return fail("ng", "invalid gametoken");
        }
        String uci = form.get("id");
        Account account = accountsByUci.get(uci);
        if (account == null) {
            return fail("ng", "not registered");
        }
        String code = form.get("changePasswordCode");
        if (code.length() > 0 && code.equals(account.passwordChangeCode)) {
            account.passwordChangeCode = null;
            passwords.put(uci, form.get("password"));
        } else if (!passwords.get(uci).equals(form.get("password"))) {
            return fail("ng", "invalid password");
        }
        return loginPayload(account, form, true);
    }

    private void bind(Account account, String uci) {
        account.ucis.add(uci);
        accountsByUci.put(uci, account);
    }

    private JSONObject loginPayload(Account account, Map<String, String> form, boolean login) throws JSONException {
        if (form.get("pushId").length() > 0) {
            account.pushId = form.get("pushId");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        JSONObject reply = ok()
                .put("accessToken", token)
                .put("calrinexId", account.id)
                .put("inviteCode", account.inviteCode)
                .put("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()))
                .put("lastIconUpdatedAt", account.iconUpdatedAt)
                .put("rankingPeriodType", "weekly")
                .put("rankingCloseDay", 1)
                .put("rankingCloseDayOfWeek", Calendar.MONDAY)
                .put("rankingCloseTime", "00:00:00")
                .put("rankingTimesStartNotificationDaily", 3)
                .put("rankingTimesStartNotificationWeekly", 2)
                .put("rankingTimesStartNotificationMonthly", 1)
                .put("templateStartNewRanking1", "A new weekly ranking has started.")
                .put("templateStartNewRanking2", "A new weekly ranking has started. Can you beat %s?")
                .put("ucis", new JSONArray(account.ucis));
        if (login) {
            reply.put("friendCount", friendsOf(account).size());
        }
        return reply;
    }

    private JSONObject sendScore(Account me, Map<String, String> form) throws JSONException, GeneralSecurityException {
        String score = form.get("score");
        String plain;
        if ("rsa".equals(form.get("auth"))) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] sealed = Base64.getMimeDecoder().decode(form.get("code"));
            plain = new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } else {
            plain = AESCipher.decrypt(String.valueOf(me.id), form.get("code"));
        }
        if (!score.equals(plain)) {
            return fail("ng", "invalid parameter");
        }
        String stage = form.get("stage");
        Score sent = new Score(me, Integer.parseInt(score), form.get("object"));
        me.lastScores.put(stage, sent);
        me.lastStage = stage;
        Map<Account, Score> board = board(CURRENT, stage);
        Score best = board.get(me);
        if (best == null || best.value < sent.value) {
            board.put(me, sent);
        }
        return ok().put("currentRankingTimeLimit", timeLimit()).put("ranking", ranking(me, board, false));
    }

    private Map<Account, Score> board(String period, String stage) {
        Map<String, Map<Account, Score>> boards = PREVIOUS.equals(period) ? previous : current;
        Map<Account, Score> board = boards.get(stage);
        if (board == null) {
            board = new HashMap<Account, Score>();
            boards.put(stage, board);
        }
        return board;
    }

    private JSONArray ranking(Account me, Map<Account, Score> board, boolean global) throws JSONException {
        Set<Account> friends = friendsOf(me);
        List<Score> scores = new ArrayList<Score>();
        for (Score score : board.values()) {
            if (global || score.account == me || friends.contains(score.account)) {
                scores.add(score);
            }
        }
        return rankingItems(me, scores, friends, false);
    }

    private JSONArray lastScores(Account me, String stage) throws JSONException {
        Set<Account> players = friendsOf(me);
        List<Score> scores = new ArrayList<Score>();
        for (Account account : players) {
            if (account.lastScores.containsKey(stage)) {
                scores.add(account.lastScores.get(stage));
            }
        }
        if (me.lastScores.containsKey(stage)) {
            scores.add(me.lastScores.get(stage));
        }
        return rankingItems(me, scores, players, true);
    }

    /** Competition ranking: equal scores share a rank, the earlier score is listed first. */
    private JSONArray rankingItems(Account me, List<Score> scores, Set<Account> friends, boolean withComment)
            throws JSONException {
        Collections.sort(scores, (a, b) -> a.value != b.value ? Integer.compare(b.value, a.value) : Long.compare(a.at, b.at));
        JSONArray items = new JSONArray();
        int rank = 0;
        for (int i = 0; i < scores.size(); i++) {
            Score score = scores.get(i);
            if (i == 0 || scores.get(i - 1).value != score.value) {
                rank = i + 1;
            }
            JSONObject player = member(me, score.account).put("option", "");
            if (withComment) {
                player.put("comment", score.comment);
            }
            items.put(new JSONObject()
                    .put("rank", rank)
                    .put("score", score.value)
                    .put("lastStage", score.account.lastStage)
                    .put("isFriend", friends.contains(score.account))
                    .put("friend", player));
        }
        return items;
    }

    private JSONArray friendList(Account me) throws JSONException {
        JSONArray list = new JSONArray();
        Set<String> known = new HashSet<String>();
        for (Account friend : friendsOf(me)) {
            list.put(member(me, friend).put("option", "").put("usingApp", true));
            known.addAll(friend.ucis);
        }
        for (String uci : me.graph) {
            if (!known.contains(uci)) {
                list.put(new JSONObject().put("uci", uci).put("displayName", "").put("calrinexId", 0)
                        .put("lastIconUpdatedAt", 0).put("option", "").put("usingApp", false));
            }
        }
        return list;
    }

    /** A player as the viewer knows him: under the uci of the viewer's graph where there is one. */
    private JSONObject member(Account viewer, Account account) throws JSONException {
        String uci = account.ucis.iterator().next();
        for (String known : account.ucis) {
            if (viewer.graph.contains(known)) {
                uci = known;
            }
        }
        return new JSONObject()
                .put("uci", uci)
                .put("displayName", account.displayName)
                .put("calrinexId", account.id)
                .put("lastIconUpdatedAt", account.iconUpdatedAt);
    }

    /** Friends both ways: either side's graph holds one of the other's ucis. */
    private Set<Account> friendsOf(Account me) {
        Set<Account> friends = new HashSet<Account>();
        for (Account other : accounts) {
            if (other != me && (intersects(me.graph, other.ucis) || intersects(other.graph, me.ucis))) {
                friends.add(other);
            }
        }
        return friends;
    }

    private static boolean intersects(Collection<String> a, Collection<String> b) {
        return !Collections.disjoint(a, b);
    }

    private String timeLimit() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(periodEnd);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject fail(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Form fields; a field sent without a value (a null on the client) reads as "". */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new DefaultingMap();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** A missing field reads as "", as one sent empty. */
    private static class DefaultingMap extends HashMap<String, String> {
        @Override
        public String get(Object key) {
            String value = super.get(key);
            return value == null ? "" : value;
        }
    }
}
