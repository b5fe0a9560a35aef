/*
 * Tests the payment screen that BaseActivity opens as "GooglePayment". The screen lists packages
 * from the test server, which setUpPackages resets to two entries before each test. Tapping a
 * package starts a Play billing purchase through the installed billing helper. The test then feeds
 * the purchase result back through onActivityResult and waits for the server confirmation, the
 * receipt row in the log_receipt table and the game callbacks. Offline and rejected confirmations
 * must keep exactly one receipt row for each signature.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;

import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.SdkTestSupport;
import com.lorvania.sdkv5.commons.JsonUtil;
import com.lorvania.sdkv5.database.LogReceiptHelper;
import com.lorvania.sdkv5.model.PackagesModel;
import com.lorvania.sdkv5.ui.BaseActivity;
import com.lorvania.stubs.PlayBillingStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment screen: packages from the server, Google Play billing, confirm, receipt log. */
public class PaymentTest extends SdkTestSupport {
    /**
     * Billing helper installed for the application in setUpPackages and used to control selling
     * and to build purchase results.
     */
    private PlayBillingStandIn billing;

    @Before
    public void setUpPackages() throws Exception {
        // The package list is shared test-server state, so it is emptied before each test and
        // refilled with two known packages.
        while (server.packages.length() > 0) {
            server.packages.remove(0);
        }
        server.packages.put(new JSONObject().put("packageId", "gold_100").put("name", "100 Gold").put("price", "22,000 VND"));
        server.packages.put(new JSONObject().put("packageId", "gold_500").put("name", "500 Gold").put("price", "99,000 VND"));
        // Installed after the packages are set and before any payment screen opens, so every
        // screen sees this billing helper.
        billing = PlayBillingStandIn.installFor(RuntimeEnvironment.getApplication());
    }

    /**
     * The packageID extra filters the list, and an empty id shows every package.
     */
    private BaseActivity openPayment(String packageID) throws Exception {
        BaseActivity payment = open(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment", "GooglePayment").putExtra("packageID", packageID));
        GridView grid = payment.findViewById(R.id.packagesItem);
        // The grid's adapter is set only once the packages have arrived from the server.
        waitUntil(() -> grid.getAdapter() != null);
        return payment;
    }

    /**
     * Uses the position as the item id as well, and the listener reads only the position.
     */
    private static void tapPackage(BaseActivity payment, int position) {
        GridView grid = payment.findViewById(R.id.packagesItem);
        grid.performItemClick(null, position, position);
    }

    /**
     * COUNT always returns exactly one row, so moving to the first row is enough, and
     * try-with-resources closes the cursor.
     */
    private static int loggedRows(String signature) {
        try (Cursor cursor = new LogReceiptHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM log_receipt WHERE signature = ?", new String[]{signature})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void packagesListedFromServer() throws Exception {
        GridView all = openPayment("").findViewById(R.id.packagesItem);
        assertEquals(2, all.getAdapter().getCount());
        assertEquals("500 Gold", ((PackagesModel) all.getAdapter().getItem(1)).getName());

        // With gold_500 as the id, only that one package is listed.
        GridView one = openPayment("gold_500").findViewById(R.id.packagesItem);
        assertEquals(1, one.getAdapter().getCount());
        assertEquals("gold_500", ((PackagesModel) one.getAdapter().getItem(0)).getPackageId());
    }

    @Test
    public void saleConfirmedReachesTheGame() throws Exception {
        signIn("buyer01", "secret1");
        // Without setSelling(true), tapping a package gives the in_app_support message instead of
        // a purchase, as the unsupported test shows.
        billing.setSelling(true);
        BaseActivity payment = openPayment("");

        tapPackage(payment, 0);
        // The tap launches the purchase through an IntentSender with REQUEST_GOOGLE_PAYMENT as its
        // request code.
        assertEquals(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, shadowOf(payment).getLastIntentSenderRequest().requestCode);
        Intent purchase = billing.purchaseResult();
        // Hands the purchase result to the activity the way the billing screen would return it.
        shadowOf(payment).callOnActivityResult(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, purchase);
        // Waits for all three results together: the success dialog, the receipt logged on the
        // server and the purchase consumed.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && !server.loggedReceipts.isEmpty() && !billing.hasUnconsumedPurchases());

        android.support.v7.app.AlertDialog success = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        success.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Call 0 comes before the payment; after it, the game gets the payment and then
        // closePayment, in that order.
        assertEquals("payment gold_100", callback.calls.get(1));
        assertEquals("closePayment", callback.calls.get(2));
        assertEquals("gold_100", callback.payment.getProductId());
        // The purchase time reported to the game is the one inside the purchase data JSON.
        assertEquals(new JSONObject(purchase.getStringExtra("INAPP_PURCHASE_DATA")).getLong("purchaseTime"),
                callback.payment.getPurchaseTime());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void billingUnsupportedShowsItsMessage() throws Exception {
        BaseActivity payment = openPayment("");
        tapPackage(payment, 0);

        // When billing is not selling, the in_app_support toast appears and no purchase is
        // launched.
        assertEquals(payment.getString(R.string.in_app_support), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(payment).getLastIntentSenderRequest());

        // Making the billing service action unbindable gives the same message through the binding
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        BaseActivity unbound = openPayment("");
        tapPackage(unbound, 0);
        assertEquals(unbound.getString(R.string.in_app_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmRejectedByTheServerKeepsTheReceipt() throws Exception {
        // No one is signed in, so the server rejects the confirmation.
        billing.setSelling(true);
        BaseActivity payment = openPayment("");
        tapPackage(payment, 0);
        Intent purchase = billing.purchaseResult();

        shadowOf(payment).callOnActivityResult(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, purchase);
        waitUntil(() -> payment.getString(R.string.com_lorvania_error).equals(ShadowToast.getTextOfLatestToast()));
        // The rejected purchase stays in log_receipt under its signature.
        assertEquals(1, loggedRows(purchase.getStringExtra("INAPP_DATA_SIGNATURE")));
    }

    @Test
    public void confirmThatCannotReachTheServerKeepsOneReceipt() throws Exception {
        signIn("offlinebuyer", "secret1");
        billing.setSelling(true);
        BaseActivity payment = openPayment("");
        tapPackage(payment, 1);
        Intent purchase = billing.purchaseResult();
        String signature = purchase.getStringExtra("INAPP_DATA_SIGNATURE");

        // Going offline only now lets the purchase itself succeed while the confirmation fails.
        server.offline = true;
        shadowOf(payment).callOnActivityResult(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, purchase);
        waitUntil(() -> loggedRows(signature) == 1);
        waitUntil(() -> payment.getString(R.string.com_lorvania_network_error).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is closed after the network error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stored receipt keeps the purchase data exactly as billing returned it.
        assertEquals(purchase.getStringExtra("INAPP_PURCHASE_DATA"),
                new LogReceiptHelper(payment).getLogReceipt(signature).getResponseData());

        // The same purchase is then delivered again to a new payment screen that opened while the
        // server was online.
        close(payment);
        server.offline = false;
        BaseActivity again = openPayment("");
        server.offline = true;
        // Resetting toasts makes the wait below see only a toast from this second attempt.
        ShadowToast.reset();
        shadowOf(again).callOnActivityResult(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, purchase);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Delivering the same signature again does not add a second receipt row.
        assertEquals(1, loggedRows(signature));
        // Exactly one game callback call is recorded across both offline attempts.
        assertEquals(1, callback.calls.size());
    }

    @Test
    public void purchaseResultBranches() throws Exception {
        BaseActivity cancelled = openPayment("");
        // RESPONSE_CODE 1 with RESULT_OK is treated as a cancelled purchase, and the screen
        // closes.
        shadowOf(cancelled).callOnActivityResult(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The purchase was cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());

        BaseActivity unknownCode = openPayment("");
        shadowOf(unknownCode).callOnActivityResult(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unknownCode.getString(R.string.com_lorvania_error), ShadowToast.getTextOfLatestToast());

        BaseActivity failed = openPayment("");
        // RESULT_CANCELED with no data shows the failure toast at once, without idling, and closes
        // the screen.
        shadowOf(failed).callOnActivityResult(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_CANCELED, null);
        assertEquals("Make google payment fail", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void closeTellsTheGame() throws Exception {
        // Configures the SDK first, so that closing the payment screen is recorded as the game's
        // first callback call.
        configureAndWaitForScreen();
        BaseActivity payment = openPayment("");
        payment.findViewById(R.id.com_lorvania_btn_close).performClick();

        assertEquals("closePayment", callback.calls.get(0));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void parsePackagesFiltersById() throws Exception {
        JSONObject config = new JSONObject().put("packages", new JSONArray()
                .put(new JSONObject().put("packageId", "a").put("name", "A").put("price", "1"))
                .put(new JSONObject().put("packageId", "b").put("name", "B").put("price", "2").put("image", "https://img.example/b.png")));

        // An empty or null id returns every package.
        assertEquals(2, JsonUtil.parsePackages(config, "").size());
        assertEquals(2, JsonUtil.parsePackages(config, null).size());
        List<PackagesModel> b = JsonUtil.parsePackages(config, "b");
        assertEquals(1, b.size());
        // The image field is optional and is read when present.
        assertEquals("https://img.example/b.png", b.get(0).getImage());
        // An id that matches no package gives an empty list.
        assertFalse(!JsonUtil.parsePackages(config, "c").isEmpty());
    }
}
