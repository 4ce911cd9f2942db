/*
 * Checks profile features of a logged-in account: the display name, icon upload with its cache
 * file and bulk fetch, local refusal of empty arguments, and user data kept per key. Each
 * asynchronous call is paired with an Outcome that await blocks on, and the image and icons
 * adapters carry bitmap results.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class ProfileTest extends CalrinexTestBase {

    @Test
    public void displayNameIsUpdatedAndFetched() {
        String me = autoLogin();
        Outcome update = new Outcome();
        Calrinex.asyncUpdateDisplayName("Rider", simple(update));
        await(update).ok();
        Outcome fetch = new Outcome();
        Calrinex.asyncFetchDisplayName(me, new OnFetchDisplayNameCallback() {
            @Override public void onSuccess(String calrinexId, String displayName) { fetch.success(calrinexId, displayName); }
            @Override public void onError(CalrinexError error, String message) { fetch.failure(error, message); }
        });
        assertEquals("Rider", await(fetch).ok().value(1));
    }

    @Test
    public void iconIsUpdatedFetchedAndCached() throws Exception {
        String me = autoLogin();
        Outcome none = new Outcome();
        Calrinex.asyncFetchIcon(me, image(none));
        // Before any upload, fetching the account's icon fails with ObjectNotFound.
        await(none).failed(CalrinexError.ObjectNotFound);

        // An 8x8 bitmap filled with one colour lets a single pixel of the fetched copy show that
        // the round trip worked.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        Outcome update = new Outcome();
        Calrinex.asyncUpdateIcon(icon, simple(update));
        await(update).ok();

        Outcome fetch = new Outcome();
        Calrinex.asyncFetchIcon(me, image(fetch));
        Bitmap fetched = await(fetch).ok().value(1);
        assertEquals(Color.BLUE, fetched.getPixel(3, 3));
        // After the fetch, the icon has a cache file with a non-empty path and content.
        String path = Calrinex.getIconCacheFilePath(me);
        assertNotNull(path);
        assertTrue(new File(path).length() > 0);

        Outcome all = new Outcome();
        Calrinex.asyncFetchAllIcons(Arrays.asList(me, "999"), icons(all));
        Map<String, Bitmap> icons = await(all).ok().value(0);
        // The id "999" has no icon, so the map holds only the caller's own entry.
        assertEquals(1, icons.size());
        assertEquals(8, icons.get(me).getWidth());

        // With the server stopped, the bulk fetch reports ServerTooBusy. The finally block
        // restarts the server even if the assertion fails, so later tests still have one.
        gameServer.stop();
        try {
            Outcome unreachable = new Outcome();
            Calrinex.asyncFetchAllIcons(Arrays.asList(me), icons(unreachable));
            await(unreachable).failed(CalrinexError.ServerTooBusy);
        } finally {
            gameServer.start();
        }
    }

    @Test
    public void emptyIconAndIdAreRefusedAtOnce() {
        autoLogin();
        Outcome icon = new Outcome();
        Calrinex.asyncUpdateIcon(null, simple(icon));
        // A null icon and a null id are both refused by the time the call returns.
        assertTrue(icon.done);
        icon.failed(CalrinexError.InvalidAPIParameter);
        Outcome id = new Outcome();
        Calrinex.asyncFetchIcon(null, image(id));
        assertTrue(id.done);
        id.failed(CalrinexError.InvalidAPIParameter);
        // An id whose icon was never fetched has no cache path.
        assertNull(Calrinex.getIconCacheFilePath("42"));
    }

    @Test
    public void userDataIsKeptPerKey() {
        autoLogin();
        Outcome send = new Outcome();
        Calrinex.asyncSendUserData("save1", "{\"coins\":12}", simple(send));
        await(send).ok();
        Outcome page = new Outcome();
        // Updating the access page between the send and the receive leaves the stored data under
        // "save1" unchanged.
        Calrinex.asyncUpdateUserAccessPage("shop", simple(page));
        await(page).ok();
        Outcome receive = new Outcome();
        Calrinex.asyncRecieveUserData("save1", new OnFetchUserDataCallback() {
            @Override public void onSuccess(String data) { receive.success(data); }
            @Override public void onError(CalrinexError error, String message) { receive.failure(error, message); }
        });
        assertEquals("{\"coins\":12}", await(receive).ok().value(0));
    }
}
