/*
 * Runs the real Google sign-in, in-app review, Razorpay checkout and Play Billing client code from
 * the bridge, with no Play services on the device. Activities started for a result are answered
 * through receiveResult, and the script evaluated into the page shows what the bridge forwarded.
 * Review and billing are checked to fail without starting anything.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.razorpay.Checkout;
import com.razorpay.OpinionatedSoln;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Google sign-in, review, Razorpay and Play Billing: real client libraries, no Google Play here. */
public class PlayServicesTest extends AppTestBase {
    /**
     * This clientId JSON is passed to both sign-in and sign-out.
     */
    private static final String CLIENT = "{\"clientId\":\"web-client.apps.googleusercontent.com\"}";

    /**
     * Returns the text between the first (' and the next quote, so window.f('abc', 'x') gives abc;
     * a payload must therefore hold no single quote.
     */
    private static String argument(String js) {
        return js.substring(js.indexOf("('") + 2, js.indexOf("'", js.indexOf("('") + 2));
    }

    @Test
    public void googleSignInResultReachesThePage() throws Exception {
        start();
        bridge.signInWithGoogle(CLIENT);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // what Google's sign-in screen hands back: the account it signed in
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1077\",\"tokenId\":\"id-token\",\"email\":\"asha@example.com\","
                + "\"displayName\":\"Asha Rao\",\"photoUrl\":\"https://photos.example/asha.png\",\"expirationTime\":\"9999999999\","
                + "\"obfuscatedIdentifier\":\"obf\",\"grantedScopes\":[]}");
        // receiveResult matches the recorded intent and hands the result to the activity's result
        // handling.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        String js = page().getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.sendGoogleSignInDataToWeb('"));
        Map<?, ?> data = new Gson().fromJson(argument(js), Map.class);
        assertEquals("Asha Rao", data.get("full_name"));
        assertEquals("asha@example.com", data.get("email"));
        assertEquals("1077", data.get("google_id"));
        assertEquals("id-token", data.get("access_token"));
        // The page receives the account mapped to full_name, email, google_id, access_token (taken
        // from the token id) and photo_url.
        assertEquals("https://photos.example/asha.png", data.get("photo_url"));

        bridge.signInWithGoogle(CLIENT);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        account = GoogleSignInAccount.zab("{\"id\":\"1078\",\"email\":\"ravi@example.com\",\"expirationTime\":\"9999999999\","
                + "\"obfuscatedIdentifier\":\"obf\",\"grantedScopes\":[]}"); // an account with no profile photo
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        js = page().getLastEvaluatedJavascript();
        // An account with no photo, name or token still reaches the page, here checked by its
        // email.
        assertTrue(js, js.contains("\"email\":\"ravi@example.com\""));

        bridge.signInWithGoogle(CLIENT);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // A result with no account extra goes to googleSingInFailed with a status JSON instead.
        assertTrue(page().getLastEvaluatedJavascript().startsWith("window.googleSingInFailed('{\"mStatus\""));
        bridge.signOutFromGoogle(CLIENT);
        // Sign-out is only checked to run through the looper without throwing.
        page();
    }

    @Test
    public void reviewFlowEndsWithoutPlayStore() {
        start();
        bridge.askForAppReview();
        page();
        // Without the Play Store, the review flow logs under the PlayCore tag and launches
        // nothing.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream()
                .anyMatch(log -> log.msg.contains("ReviewService : Play Store app is either not installed")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private ShadowActivity.IntentForResult pay(String whichApp) {
        bridge.startRazorpayPayment("{\"user_fee_id\":\"fee-9\",\"which_app\":\"" + whichApp + "\",\"key_id\":\"rzp_test_key\","
                + "\"amount\":\"12.5\",\"currency_code\":\"INR\",\"description\":\"Term fee\",\"order_id\":\"order_1\",\"fee_account_id\":\"acc_7\"}");
        page();
        // Returns the checkout activity that was started for a result once the looper has run.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void razorpayCheckoutResultReachesThePage() throws Exception {
        // Checkout's own SDK-version check (a loader until mvnrepository.com answers) cannot finish offline.
        OpinionatedSoln.INSTANCE.setAlertShownForStatus(true);
        start();
        ShadowActivity.IntentForResult checkout = pay("ingenium");
        assertEquals(Checkout.RZP_REQUEST_CODE, checkout.requestCode);
        JSONObject options = new JSONObject(checkout.intent.getStringExtra("OPTIONS"));
        // The amount "12.5" is sent in the smallest currency unit: 12.5 × 100 = 1250.
        assertEquals(1250.0, options.getDouble("amount"), 0);
        assertEquals("INR", options.getString("currency"));
        assertEquals("order_1", options.getString("order_id"));
        // For which_app ingenium the fee_account_id goes out as account_id, and for other it is
        // absent.
        assertEquals("acc_7", options.getString("account_id"));
        // what Razorpay's checkout screen hands back to the Checkout fragment
        shadowOf(activity).receiveResult(checkout.intent, 1, new Intent().putExtra("RESULT",
                "{\"razorpay_payment_id\":\"pay_1\",\"razorpay_order_id\":\"order_1\",\"razorpay_signature\":\"sig\"}"));
        // Result code 1 with the success JSON reaches razorpaySuccess with the payment id, order
        // id and signature, and passes user_fee_id as the second argument.
        String js = page().getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.razorpaySuccess('{\"paymentId\":\"pay_1\",\"orderId\":\"order_1\",\"signature\":\"sig\""));
        assertTrue(js, js.endsWith("', 'fee-9'); "));

        checkout = pay("other");
        assertFalse(new JSONObject(checkout.intent.getStringExtra("OPTIONS")).has("account_id"));
        shadowOf(activity).receiveResult(checkout.intent, Checkout.PAYMENT_CANCELED, new Intent().putExtra("RESULT",
                "{\"error\":{\"code\":\"BAD_REQUEST_ERROR\",\"description\":\"Payment cancelled\",\"metadata\":{\"payment_id\":\"pay_2\"}}}"));
        js = page().getLastEvaluatedJavascript();
        // A cancel result passes the error's metadata payment_id to razorpayFailure.
        assertTrue(js, js.startsWith("window.razorpayFailure('{\"paymentId\":\"pay_2\""));
    }

    @Test
    public void billingWithoutPlayStoreShowsItsMessage() throws Exception {
        start();
        activity.googlePlayIAB();
        // googlePlayIAB is called directly and its billing connection fails in the background, so
        // idleUntil waits for the toast.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
        // No purchase screen is launched.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
