/*
 * Runs one pass of the Calrinex client under Robolectric. A local GameServer is started and its
 * base URL is stored in the calrinex.baseHost property, then Calrinex is initialised with the same
 * key and token the server was built with. Each async call (auto login, two score sends, two
 * ranking fetches) is followed by waitForAnswer, which pumps the main looper until a callback
 * calls done and sets the shared answered flag. The calls therefore run strictly one after
 * another. Teardown destroys Calrinex before it stops the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calrinex.Calrinex;
import com.calrinex.CalrinexError;
import com.calrinex.OnFetchRankingCallback;
import com.calrinex.OnLoginCallback;
import com.calrinex.OnSendScoreCallback;
import com.calrinex.RankingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import standin.GameServer;

/**
 * The library's example: the app registers against the game-server stand-in, sends scores and
 * reads its rankings. Run with: mvn -q test -Dtest=CalrinexExample
 */
@RunWith(RobolectricTestRunner.class)
public class CalrinexExample {
    /**
     * One answer per wait: a call that answered twice would let the next waitForAnswer return
     * before its own callback.
     */
    private volatile boolean answered;

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer("example-key", "example-token");
        server.start();
        System.setProperty("calrinex.baseHost", server.baseUrl());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calrinex.initialize(activity, "example-key", "example-token");

        Calrinex.asyncAutoLogin(new OnLoginCallback() {
            @Override public void onSuccess(String calrinexId) { done("logged in as " + calrinexId); }
            @Override public void onError(CalrinexError error, String message) { done("login failed: " + error); }
        });
        waitForAnswer();

        Calrinex.asyncSendScore(1200, "first run", printScores("score sent"));
        waitForAnswer();
        // Null comment. The stage "stage1" is the one the stage ranking fetch reads back.
        Calrinex.asyncSendScoreWithStage(450, "stage1", null, printScores("stage score sent"));
        waitForAnswer();

        Calrinex.asyncFetchRankingCurrent(printRanking("current ranking"));
        waitForAnswer();
        Calrinex.asyncFetchRankingStage("stage1", printRanking("stage1 ranking"));
        waitForAnswer();

        Calrinex.onDestroy();
        server.stop();
    }

    private OnSendScoreCallback printScores(final String title) {
        return new OnSendScoreCallback() {
            @Override public void onSuccess(List<RankingItem> items, Date nextUpdateRank) {
                done(title + ", ranking closes " + nextUpdateRank + describe(items));
            }
            @Override public void onError(CalrinexError error, String message) { done(title + " failed: " + error); }
        };
    }

    private OnFetchRankingCallback printRanking(final String title) {
        return new OnFetchRankingCallback() {
            @Override public void onSuccess(List<RankingItem> items, Date nextUpdate) { done(title + describe(items)); }
            @Override public void onError(CalrinexError error, String message) { done(title + " failed: " + error); }
        };
    }

    /**
     * Example: one item with rank 1, score 1200 and isSelf true gives "\n  #1 1200 (you)". An
     * empty list gives "", so only the title prints.
     */
    private static String describe(List<RankingItem> items) {
        StringBuilder text = new StringBuilder();
        for (RankingItem item : items) {
            text.append("\n  #").append(item.getRank()).append(' ').append(item.getScore())
                    .append(item.isSelf() ? " (you)" : "");
        }
        return text.toString();
    }

    private void done(String text) {
        System.out.println(text);
        answered = true;
    }

    private void waitForAnswer() throws InterruptedException {
        while (!answered) {
            // Idling runs the queued main-looper tasks, which is where callbacks arrive. The sleep
            // lets other work progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        answered = false;
    }
}
