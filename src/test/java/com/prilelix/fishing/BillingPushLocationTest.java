package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/** Push messages and token refresh, ads and the refused subscription, billing at start, device location. */
@RunWith(RobolectricTestRunner.class)
public class BillingPushLocationTest extends AppHarness
{
    @Before
    public void freshBilling()
    {
        // BillingManager is a process-wide singleton, so disposing it here keeps one test's bound
        // service and purchase state from reaching the next.
        BillingManager.getInstance().dispose();
    }

    @After
    public void resetLocation()
    {
        // AppHelper keeps the position statically, so clearing it stops a fix simulated in one
        // test from showing up in later ones.
        AppHelper.setLocation(null);
    }

    private MainActivity startHome()
    {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Billing starts asynchronously with the activity. Waiting until isLoading is false means
        // the subscription, trial and price checks read finished results, and idleUntil's
        // ten-second limit turns a hung setup into a failure.
        idleUntil(() -> !BillingManager.getInstance().isLoading());
        return home;
    }

    private static String message(Dialog dialog)
    {
        // Reads the text a dialog shows in the platform's standard android.R.id.message view.
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Notification push(String... extras)
    {
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "push-sender");
        // Extras come as key, value pairs: ("type", "new_content", "id", "4") puts
        // type=new_content and id=4. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The notification is read straight after startCommand, so the test relies on the service
        // posting it during that call.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        // Every push is read back under notification id 10, so the returned notification is the
        // latest one posted.
        return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
    }

    @Test
    public void pushMessagesOpenTheCatchOrTheContent()
    {
        Notification catchNews = push("type", "new_angler_catch", "message", "Niamh Keane", "catch_id", "5");
        assertEquals("New catch from an angler you follow: Niamh Keane",
                catchNews.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, which is then handed to
        // buildActivity as if the user had tapped the notification.
        Intent open = shadowOf(catchNews.contentIntent).getSavedIntent();
        NotificationViewActivity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        // The catch is fetched after the view is created, so the test polls until the description
        // label exists and shows "Pike", the server's catch 5.
        idleUntil(() -> view.findViewById(R.id.label_description) != null
                && "Pike".equals(((TextView)view.findViewById(R.id.label_description)).getText().toString()));

        Notification laterNews = push("type", "new_angler_catch", "message", "Niamh Keane", "catch_id", "6");
        // The id arrives as the string "6" in the push, yet it must be read back as a long from
        // the NOTIFICATION_VIEW_EXTRA bundle.
        assertEquals(6, shadowOf(laterNews.contentIntent).getSavedIntent()
                .getBundleExtra(NotificationViewActivity.NOTIFICATION_VIEW_EXTRA).getLong("catch_id"));

        Notification contentNews = push("type", "new_content", "section", "Venues", "title", "Spring on Lough Ree", "id", "4");
        assertEquals("New in Venues: Spring on Lough Ree", contentNews.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        open = shadowOf(contentNews.contentIntent).getSavedIntent();
        ContentListActivity content = Robolectric.buildActivity(ContentListActivity.class, open).setup().get();
        // The test treats a second child in layout1 as the RecyclerView the section list adds once
        // it has loaded.
        idleUntil(() -> ((ViewGroup)content.findViewById(R.id.layout1)).getChildCount() == 2);
        RecyclerView items = (RecyclerView)((ViewGroup)content.findViewById(R.id.layout1)).getChildAt(1);
        assertEquals(1, items.getAdapter().getItemCount());
        TextView title = (TextView)items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView1);
        assertEquals("Spring on Lough Ree", title.getText().toString());
    }

    @Test
    public void tokenRefreshChecksTheSessionWithTheNewToken()
    {
        signIn();
        // Before the refresh the server holds an empty device value for the demo angler, so the
        // later match can only come from the new token.
        assertEquals("", server.user("demo@angler.example").get("device").getAsString());
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // The instance-ID listener starts RegistrationIntentService rather than registering
        // itself. The test checks that hand-off, then runs the intent synchronously with
        // handleIntent.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();

        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        // The server is expected to hold the token as URL-safe Base64 of its UTF-8 bytes. The wait
        // is needed because the session check that sends it answers on another thread.
        String sent = Base64.getUrlEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        idleUntil(() -> sent.equals(server.user("demo@angler.example").get("device").getAsString()));
    }

    @Test
    public void billingAtStartFindsNothingPaidSoAdsStay()
    {
        shadowOf(AccountManager.get(app)).addAccount(new Account("angler@gmail.example", "com.google"));
        MainActivity home = startHome();

        assertFalse(BillingManager.getInstance().hasSubscription());
        assertFalse(BillingManager.getInstance().hasTrial());
        assertEquals("\u00a31.99", AppHelper.getProductPrice("gfiap005"));
        assertNotNull(home.findViewById(R.id.ad_banner));
        // The trial notice needs a trial expiry from verifyPurchase, which the unpaid server never gives.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterAMinuteOfAdsTheOfferIsMadeAndTheStoreRefusesTheSubscription()
    {
        MainActivity home = startHome();
        assertNotNull(home.findViewById(R.id.ad_banner));

        // Moves the main looper's clock on 61 seconds, past one minute, so the delayed offer runs
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog offer = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Enjoying the app? Subscribe to remove the adverts.", message(offer));
        // The button label embeds the product price read at start-up, here £1.99.
        assertEquals("Subscribe (\u00a31.99)", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The purchase request and its refusal pass through main-looper messages; idling delivers
        // them before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog refusal = ShadowDialog.getLatestDialog();
        // The message joins the store's response code and its text, 4 and Item Unavailable, after
        // "response:".
        assertEquals("Unable to buy item (response: 4:Item Unavailable)", message(refusal));
        // After the refusal the manager is expected to be out of the purchasing state, and the ad
        // banner stays because nothing was bought.
        assertFalse(BillingManager.getInstance().isPurchasing());
        assertNotNull(home.findViewById(R.id.ad_banner));
    }

    @Test
    public void deviceLocationBecomesTheAppsPosition()
    {
        startHome();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.9600);
        fix.setLongitude(-1.0873);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners the home screen registered; the idle
        // that follows lets their main-looper work finish before AppHelper is read.
        shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // A tolerance of 1e-9 means the stored position must be the fix's coordinates, not a
        // rounded copy.
        assertEquals(53.9600, AppHelper.getLocation().latitude, 1e-9);
        assertEquals(-1.0873, AppHelper.getLocation().longitude, 1e-9);
    }

    /** The store's answer with one purchase of the product whose signature was not made with the app's key. */
    private static class ForgedPurchaseService extends UnpaidBillingService
    {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            Bundle response = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (type.equals("inapp")) {
                // The data and signature lists are parallel: entry 0 of each describes the same
                // purchase, so each holds exactly one entry.
                response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
                        "{\"productId\":\"gfiap004a\",\"purchaseToken\":\"forged-token\",\"purchaseState\":0}")));
                response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList(
                        Base64.getEncoder().encodeToString(new byte[256]))));
            }
            return response;
        }
    }

    @Test
    public void billingClientDropsAForgedPurchaseAndReadsTheStoresPrices() throws Exception
    {
        Intent bind = new Intent(BillingClient.BIND_ACTION).setPackage(BillingClient.STORE_PACKAGE);
        // Registers the forged service for the BillingClient's own bind action and store package,
        // so the client created below binds to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(BillingClient.STORE_PACKAGE, "ForgedPurchaseService"), new ForgedPurchaseService());
        // The client gets the public key BillingManager uses, so the forged signature is checked
        // against the app's key.
        BillingClient client = new BillingClient(app, BillingManager.getInstance().getPublicKey());
        BillingResult[] setup = new BillingResult[1];
        client.startSetup(result -> setup[0] = result);
        idleUntil(() -> setup[0] != null);
        assertTrue(setup[0].isSuccess());

        Inventory[] inventory = new Inventory[1];
        client.queryInventory(true, Arrays.asList("gfiap004a", "gfiap005"), (result, found) -> inventory[0] = found);
        idleUntil(() -> inventory[0] != null);
        // The forged purchase fails verification, so nothing is owned and gfiap004a has no
        // purchase. The store's prices still come through.
        assertTrue(inventory[0].getAllOwnedSkus().isEmpty());
        assertNull(inventory[0].getPurchase("gfiap004a"));
        assertEquals("\u00a31.99", inventory[0].getSkuDetails("gfiap005").getPrice());
        client.dispose();

        // Purchase reads its fields from the JSON text alone, so the made-up signature "sig" is
        // enough, and purchaseTime 42 reads back as 42.
        Purchase parsed = new Purchase("inapp", "{\"productId\":\"gfiap005\",\"purchaseToken\":\"t-1\",\"purchaseTime\":42}", "sig");
        assertEquals("gfiap005", parsed.getSku());
        assertEquals("t-1", parsed.getToken());
        assertEquals(42, parsed.getPurchaseTime());
    }
}
