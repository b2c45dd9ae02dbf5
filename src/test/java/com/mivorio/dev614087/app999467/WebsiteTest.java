/*
 * Tests Website756277 by opening it the way MainActivity does, then calling its WebViewClient
 * callbacks and sending key events by hand, because Robolectric's shadow WebView only records URLs
 * and renders nothing. open keeps the WebView and its client once startup work has run. pageStarts
 * plays back what a real navigation reports. Each test then reads the outcome from shadows: the
 * next started activity, the latest toast or dialog, the last loaded URL and the goBack count.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The asset page the screen must load when it opens.
     */
    private static final String CONTENT = "file:///android_asset/Website756277/index.html";

    private Website756277 screen;
    private WebView webView;
    private WebViewClient client;

    /** Opens the screen as the main screen does: by tapping its row. */
    private void openFromMainScreen() {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is searched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.screen_list);
        // Every row whose item is "Website" is clicked; getNextStartedActivity below takes the
        // first intent started.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Website".equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        // The screen is built from the intent MainActivity started, so it gets the same extras as
        // in the app.
        open(shadowOf(main).getNextStartedActivity());
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(Website756277.class, intent).setup().get();
        // Idling runs any work the screen posted during startup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        webView = screen.findViewById(R.id.webView1);
        // The client set on the WebView is taken from its shadow so tests can call its callbacks
        // directly.
        client = shadowOf(webView).getWebViewClient();
    }

    /** A page the WebView starts loading, as the real one reports it. */
    private void pageStarts(String url) {
        // All three steps are needed: the history entry lets canGoBack turn true for the back
        // test, and onPageStarted is where the screen learns the URL that refresh and retry
        // reload.
        webView.loadUrl(url);
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
    }

    @Test
    public void opensFromMainScreenWithItsContent() {
        openFromMainScreen();
        assertEquals(CONTENT, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Website", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void linksGoToTheirApps() {
        openFromMainScreen();
        // True means the client handled the URL itself, here by starting a dial intent, and the
        // WebView loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Main+Street+1"));
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=Main+Street+1", map.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+15550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());

        // No app takes mailto: the toast tells so.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:listeners@example.com"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("No email app is set up.", ShadowToast.getTextOfLatestToast());
        // Web pages stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/page.html"));
    }

    @Test
    public void internalLinkOpensItsScreen() {
        openFromMainScreen();
        // The host of an internal link is a screen name that resolves to the matching activity
        // class.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Audio556594"));
        assertEquals(Audio556594.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // An unknown name starts nothing, and the toast repeats the whole link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorBlanksPageAndRetryReloadsIt() {
        openFromMainScreen();
        String page = "http://localhost:8600/news.html";
        pageStarts(page);
        // On an error the client loads about:blank over the error page and shows the dialog
        // checked below.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button has to reload the page that failed, not the blank page now showing,
        // so the screen must have kept the URL from onPageStarted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsLastUrlWithProgressOnItsItem() {
        openFromMainScreen();
        String page = "http://localhost:8600/news.html";
        pageStarts(page);
        // The refresh item's action view, its progress, is expanded while a page loads and
        // collapsed when it finishes.
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, page);
        assertFalse(screen.refreshItem.isActionViewExpanded());
        // This load bypasses the client, so the refresh below must use the URL kept from
        // onPageStarted and not whatever the WebView shows now.
        webView.loadUrl("about:blank");

        assertTrue(screen.onOptionsItemSelected(screen.refreshItem));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryFirst() {
        openFromMainScreen();
        // With two history entries the first back is spent on goBack and the screen stays; the
        // second finds no history left and finishes the screen.
        shadowOf(webView).pushEntryToHistory(CONTENT);
        pageStarts("http://localhost:8600/news.html");
        // Down and up are both sent, as a real key press does, so the test passes whichever of
        // them the screen handles.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAfterRenderProcessGoneLeavesScreen() {
        openFromMainScreen();
        // The detail argument is null here; after the renderer is gone, back has to finish the
        // screen.
        client.onRenderProcessGone(webView, null);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedStateKeepsTheViews() {
        openFromMainScreen();
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        // Activity.onSaveInstanceState stores view states under this key, so its presence shows
        // the views' state was saved.
        assertNotNull(state.getBundle("android:viewHierarchyState"));
    }

    @Test
    public void downloadGoesToViewer() {
        openFromMainScreen();
        // The arguments are URL, user agent, content disposition, MIME type and content length.
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "http://localhost:8600/files/track.mp3", "agent", "attachment", "audio/mpeg", 1000);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://localhost:8600/files/track.mp3"), intent.getData());
        // The viewer intent keeps the MIME type the download reported, so an audio app can take
        // it.
        assertEquals("audio/mpeg", intent.getType());
    }
}
