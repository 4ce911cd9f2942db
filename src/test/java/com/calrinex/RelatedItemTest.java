/*
 * Tests the related-items list the server builds from registered apps and pages: how each kind of
 * item reacts to a click, how the list is served from cache until it expires, and how banner
 * images are fetched by aspect. Clicks are observed through Robolectric's shadow of the activity,
 * which hands back the next intent started.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RelatedItemTest extends CalrinexTestBase {

    private List<RelatedItem> fetch() {
        Outcome o = new Outcome();
        Calrinex.asyncFetchRelatedItems(new OnFetchRelatedItemsCallback() {
            @Override public void onSuccess(List<RelatedItem> items) { o.success(items); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        });
        return await(o).ok().value(0);
    }

    @Test
    public void relatedItemsAreListedAndClicked() throws Exception {
        // The app is registered under the test activity's own package name, which is why isUsing
        // reports true for it.
        gameServer.addRelatedApp("app1", activity.getPackageName(), "com.ansca.corona.CoronaActivity");
        gameServer.addRelatedPage("site", "site1", "https://www.example.com/news");
        // A page with an empty URL comes back as a MainGameMode, whose click goes to a callback
        // instead of opening a link.
        gameServer.addRelatedPage("mode", "mode1", "");
        autoLogin();
        List<RelatedItem> items = fetch();
        // Items keep the order they were added: app, site, mode.
        assertEquals(3, items.size());
        RelatedApp app = (RelatedApp) items.get(0);
        assertTrue(app.isUsing());
        assertEquals(RelatedItem.RelatedItemType.RelatedSite, items.get(1).getType());

        app.click(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Clicking an app opens its store page as a VIEW intent with a market URL built from the
        // package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        items.get(1).click(activity);
        assertEquals("https://www.example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());

        MainGameMode mode = (MainGameMode) items.get(2);
        final List<RelatedItem> clicked = new ArrayList<RelatedItem>();
        mode.setOnClickCallback(new OnClickRelatedItemCallback() {
            @Override public void onClick(RelatedItem item) { clicked.add(item); }
        });
        mode.click(activity);
        assertSame(mode, clicked.get(0));
    }

    @Test
    public void relatedItemsComeFromTheCacheUntilTheirUpdateTime() throws Exception {
        gameServer.addRelatedPage("whatsnew", "news1", "https://www.example.com/1");
        autoLogin();
        assertEquals(1, fetch().size());
        gameServer.addRelatedPage("whatsnew", "news2", "https://www.example.com/2");
        // The second page doesn't show yet because the list still comes from the cache.
        assertEquals(1, fetch().size());
        // Moving the expiry one millisecond into the past makes the next fetch ask the server,
        // which now returns both pages.
        Calrinex.getLocalDB().setCachedRelatedItemsExpired(System.currentTimeMillis() - 1);
        assertEquals(2, fetch().size());
    }

    @Test
    public void bannersAreFetchedPerAspect() throws Exception {
        gameServer.addRelatedApp("app1", "com.example.other", "Main");
        gameServer.addRelatedPage("site", "site1", "https://www.example.com/");
        autoLogin();
        Outcome landscape = new Outcome();
        Calrinex.asyncFetchAppBanner("app1", image(landscape));
        // Without an aspect the banner is landscape, 320 pixels wide, while the portrait one is
        // 320 high.
        assertEquals(320, ((Bitmap) await(landscape).ok().value(1)).getWidth());
        Outcome portrait = new Outcome();
        Calrinex.asyncFetchAppBanner("app1", "portrait", image(portrait));
        assertEquals(320, ((Bitmap) await(portrait).ok().value(1)).getHeight());

        Outcome banner = new Outcome();
        // A site's banner is fetched by its landscape URL and is 50 pixels high.
        Calrinex.asyncFetchBanner(fetch().get(1).getBannerUrlLandscape(), image(banner));
        assertEquals(50, ((Bitmap) await(banner).ok().value(1)).getHeight());

        Outcome square = new Outcome();
        Calrinex.asyncFetchAppBanner("app1", "square", image(square));
        // An unknown aspect such as "square" is refused by the time the call returns, while an
        // unknown app id is refused by the server.
        assertTrue(square.done);
        square.failed(CalrinexError.InvalidAPIParameter);
        Outcome unknown = new Outcome();
        Calrinex.asyncFetchAppBanner("app9", image(unknown));
        await(unknown).failed(CalrinexError.ObjectNotFound);
    }
}
