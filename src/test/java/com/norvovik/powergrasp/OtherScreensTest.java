/*
 * Robolectric tests drive the main activity through its welcome dialog links, the about dialog,
 * three ways to exit, the ad check and the donations screen. Each test starts an activity through
 * MainScreenTesting on a temporary folder holding a docs directory. It then checks fragments found
 * by tag, started intents, toasts, menu item visibility, preferences or log lines. Background work
 * is awaited either by idling the main looper or by MainScreenTesting.idleUntil, which waits until
 * a condition holds.
 */
package com.norvovik.powergrasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The welcome dialog and its links, about, exit, the ad check and donations (error reports: see
 * ArchiveCommandsTest.openCorruptArchive).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * A fresh directory for each test, used as the root the activities start on; JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() throws Exception {
        MainScreenTesting.closeAll();
        // the billing stand-in would keep the purchase a test added for the sandbox's next tests
        IInAppBillingService.Stub.asInterface(null).consumePurchase(3, "", "token");
    }

    /**
     * TemporaryFolder.newFolder throws IOException if docs already exists, so this helper works
     * once per test; tests that need a second activity call MainScreenTesting.start directly.
     */
    private PowerGraspActivity start() throws Exception {
        folder.newFolder("docs");
        return MainScreenTesting.start(folder.getRoot(), false);
    }

    /** Taps the welcome text's link that reads text. */
    private static void tapWelcomeLink(PowerGraspActivity activity, String text) {
        // If the welcome dialog is not shown, the lookup returns null and getDialog throws
        // NullPointerException.
        DialogFragment welcome = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("WelcomeFragment");
        TextView message = (TextView) welcome.getDialog().findViewById(android.R.id.message);
        Spanned spanned = (Spanned) message.getText();
        // Compares the exact text each ClickableSpan covers, case included, so "About" and "about"
        // are different links.
        for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (text.equals(spanned.subSequence(spanned.getSpanStart(link),
                    spanned.getSpanEnd(link)).toString())) {
                // Only the first matching span is clicked; idling the main looper lets the
                // fragment transaction or activity start it triggers finish before the caller
                // checks.
                link.onClick(message);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no link " + text);
    }

    private static String startedActivity(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls report started
        // activities in order; if none is queued, this throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void welcomeLinksOpenAboutSettingsAndDonations() throws Exception {
        PowerGraspActivity activity = start();
        tapWelcomeLink(activity, "About");
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AboutFragment");
        assertEquals("PowerGrasp 1.0 (build 1)",
                ((TextView) about.getDialog().findViewById(R.id.txt_version)).getText().toString());
        tapWelcomeLink(activity, "settings");
        // The settings link starts an activity instead of showing a fragment, so it is checked
        // through the started intent.
        assertEquals(FragmentSettingsActivity.class.getName(), startedActivity(activity));
        tapWelcomeLink(activity, "donations");
        assertEquals(DonationsActivity.class.getName(), startedActivity(activity));

        // Removing the welcome fragment synchronously ensures the lookup below can only find the
        // one the EULA menu item adds.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentByTag("WelcomeFragment"))
                .commitNow();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_eula));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("WelcomeFragment")).getDialog().isShowing());
    }

    @Test
    public void exitByMenuLongBackAndBackTwice() throws Exception {
        PowerGraspActivity activity = start();
        // The menu is built and prepared as the system would, so item visibility can be read; with
        // the setting off, the exit item starts hidden.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_exit).isVisible());
        MainScreenTesting.preferences().edit()
                .putBoolean(activity.getString(R.string.setting_key_exit_button), true).commit();
        // Preparing again is needed because visibility is only recomputed there; commit has
        // already written the setting synchronously.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_exit).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_exit));
        assertTrue(activity.isFinishing());

        // A finished activity cannot be reused, so each exit path gets a newly started one.
        activity = MainScreenTesting.start(folder.getRoot(), false);
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        activity = MainScreenTesting.start(folder.getRoot(), false);
        // Timeline from the first press at t: the second press at t+6 s is more than 5 s later, so
        // it only asks again. The third at t+9 s finishes, because it comes 3 s after the second;
        // the second press therefore started a new window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_to_exit),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        activity.onBackPressed();
        assertFalse("a second press after 5 s asks again", activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adCheckWithoutTimeServerShowsNoAd() throws Exception {
        folder.newFolder("docs");
        MainScreenTesting.prepare(folder.getRoot(), true);
        MainScreenTesting.network(true);
        PowerGraspActivity activity =
                MainScreenTesting.setup(PowerGraspActivity.class, null).get();
        // three rounds of 5 s on this machine, where no time server answers
        MainScreenTesting.idleUntil("the ad check",
                () -> MainScreenTesting.logged("category=ad, action=not_shown_no_precise_time"));
        // When the check logs that no precise time was available, the ad view stays GONE.
        assertEquals(View.GONE, activity.adView.getVisibility());
    }

    @Test
    public void adCheckWithATimeServerShowsTheAd() throws Exception {
        // Counts the packets the server thread receives, so the end can check one request per ad
        // check.
        AtomicInteger requests = new AtomicInteger();
        // a time server on this machine (R.array.ntp_servers) that echoes each request's transmit
        // time as its reply's originate time
        try (DatagramSocket server = new DatagramSocket(123)) {
            new Thread(() -> {
                try {
                    while (true) {
                        // A new 48-byte buffer per request, the size of an NTP header without
                        // extensions.
                        DatagramPacket request = new DatagramPacket(new byte[48], 48);
                        server.receive(request);
                        requests.incrementAndGet();
                        byte[] reply = new byte[48];
                        reply[0] = 0x24; // version 4, mode: server
                        System.arraycopy(request.getData(), 40, reply, 24, 8);
                        long seconds = System.currentTimeMillis() / 1000 + 2208988800L;
                        // Writes the seconds big-endian into the first four bytes of both fields:
                        // i = 0 puts bits 24 to 31 at bytes 32 and 40, and i = 3 puts the low byte
                        // at 35 and 43. The fraction bytes stay zero.
                        for (int i = 0; i < 4; i++) { // receive and transmit time
                            reply[32 + i] = reply[40 + i] = (byte) (seconds >> (24 - 8 * i));
                        }
                        // The reply goes back to the address and port the request came from.
                        server.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            }).start();
            folder.newFolder("docs");
            MainScreenTesting.prepare(folder.getRoot(), true);
            MainScreenTesting.network(true);
            PowerGraspActivity activity =
                    MainScreenTesting.setup(PowerGraspActivity.class, null).get();
            // the start's check, then seven more: each is answered at its first request
            for (int check = 1; check <= 8; check++) {
                // The first round waits for the check made at start, and later rounds wait for the
                // one loadAd started. Clearing the log after each round keeps an earlier
                // "category=ad" line from satisfying the next wait.
                MainScreenTesting.idleUntil("the ad check", () -> MainScreenTesting.logged("category=ad"));
                assertTrue(MainScreenTesting.logged("category=ad, action=shown"));
                ShadowLog.clear();
                if (check < 8) {
                    activity.loadAd();
                }
            }
            // Eight checks with exactly eight requests means no check sent a second request.
            assertEquals(8, requests.get());
        }
    }

    @Test
    public void donationsScreenIsUnpaidAndThePurchaseRefused() throws Exception {
        PowerGraspActivity main = start();
        tapWelcomeLink(main, "donations");
        // The donations activity is built from the intent the welcome link started, so it receives
        // that intent's extras.
        DonationsActivity donations = MainScreenTesting.setup(DonationsActivity.class,
                shadowOf(main).getNextStartedActivity()).get();
        Spinner amounts = (Spinner) donations.findViewById(R.id.amount_spinner);
        // The spinner becomes enabled only after the item list has loaded.
        MainScreenTesting.idleUntil("the items", amounts::isEnabled);
        assertEquals(donations.getString(R.string.donate_header_not_donated),
                ((TextView) donations.findViewById(R.id.donate_header)).getText().toString());
        assertEquals(5, amounts.getAdapter().getCount());
        assertEquals("1 dollar (no store)", amounts.getAdapter().getItem(0));

        // The spinner is disabled while the purchase request runs and enabled again when the
        // answer arrives. Here that answer is billing unavailable, shown as a toast, and the
        // status view stays invisible.
        donations.findViewById(R.id.button).performClick();
        assertFalse(amounts.isEnabled());
        MainScreenTesting.idleUntil("the answer", amounts::isEnabled);
        assertEquals(donations.getString(R.string.message_billing_unavailable),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, donations.findViewById(R.id.status).getVisibility());
    }

    @Test
    public void noPurchaseVerifiesWithoutTheStoreKey() throws Exception {
        // Uses the token "token", the same one the after-test cleanup consumes.
        String purchase = "{\"productId\":\"com.norvovik.powergrasp.bucks_5\","
                + "\"purchaseToken\":\"token\",\"purchaseState\":0}";
        IInAppBillingService.Stub.addOwnedPurchase(purchase, "c2lnbmF0dXJl");
        DonationsActivity donations = MainScreenTesting.setup(DonationsActivity.class, null).get();
        // The button's enabled state marks the end of loading, after the total has been stored.
        MainScreenTesting.idleUntil("the items", donations.findViewById(R.id.button)::isEnabled);
        // the total was counted from the verified purchases: none
        assertEquals(0, donations.getSharedPreferences("Donations", 0).getInt("Total", -1));

        // Request code 1 with RESPONSE_CODE 0; the signature extra differs from the one the
        // purchase was registered with.
        donations.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        // Idling runs the verification result handling before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(donations.getString(R.string.message_purchase_not_verified),
                ShadowToast.getTextOfLatestToast());
        // A refused purchase leaves both the stored total and the header unchanged.
        assertEquals(0, donations.getSharedPreferences("Donations", 0).getInt("Total", -1));
        assertEquals(donations.getString(R.string.donate_header_not_donated),
                ((TextView) donations.findViewById(R.id.donate_header)).getText().toString());
    }
}
