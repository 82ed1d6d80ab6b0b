// Stand-in for the Play Store's billing service, which is not rebuilt here: a Binder that the real
// billing library binds to under Robolectric. It sells from a catalog that its caller fills and
// keeps the purchases it has granted, signed with its own SHA-256 digest of their JSON (the
// store's key is not to be had). It answers unpaid: a purchase answers USER_CANCELED unless a
// test's own call to setUserPays(true) lets it through.
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayStoreStandIn extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    /** A purchase the store has granted. */
    public static class Granted {
        public final String sku;
        public final String type;
        public final String token;
        public boolean acknowledged = false;
        private final long _time = System.currentTimeMillis();

        Granted(String sku, String type, String token) {
            this.sku = sku;
            this.type = type;
            this.token = token;
        }

        public String json() {
            try {
                return new JSONObject().put("productId", sku).put("purchaseToken", token)
                        .put("purchaseState", 0).put("acknowledged", acknowledged)
                        .put("purchaseTime", _time).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public String signature() {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(json().getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(digest);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** sku to {type, price, currency}. */
    private final Map<String, String[]> _catalog = new LinkedHashMap<String, String[]>();
    private final List<Granted> _granted = new ArrayList<Granted>();
    private boolean _userPays = false;
    private int _tokens = 0;

    /** Creates the store and registers it as the billing service that the app binds to. */
    public static PlayStoreStandIn register() {
        PlayStoreStandIn store = new PlayStoreStandIn();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.android.vending", PlayStoreStandIn.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(component, store);
        return store;
    }

    public synchronized void addProduct(String sku, String type, String price, String currency) {
        _catalog.put(sku, new String[] {type, price, currency});
    }

    /** Lets purchases through; only a test's own call sets it. */
    public synchronized void setUserPays(boolean userPays) {
        _userPays = userPays;
    }

    /** The granted purchase of this sku, or null. */
    public synchronized Granted granted(String sku) {
        for (Granted g : _granted) {
            if (g.sku.equals(sku)) {
                return g;
            }
        }
        return null;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // api version
        data.readString(); // package name
        Bundle out = new Bundle();
        if (code == 1) { // isBillingSupported
            reply.writeNoException();
            reply.writeInt(OK);
            return true;
        } else if (code == 901) { // getSkuDetails
            String type = data.readString();
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
                String[] product = _catalog.get(sku);
                if (product != null && product[0].equals(type)) {
                    // Details carry only id, type, price and currency, whereas the Play Store's
                    // entries also include title, description and a price in micros.
                    details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\""
                            + product[1] + "\",\"price_currency_code\":\"" + product[2] + "\"}");
                }
            }
            out.putStringArrayList("DETAILS_LIST", details);
        } else if (code == 8) { // getBuyIntent
            out.putInt("RESPONSE_CODE", buy(data.readString(), data.readString(), out));
        } else if (code == 11) { // getPurchases
            String type = data.readString();
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> jsons = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            // Returns every grant of the type at once with no continuation token, whereas the Play
            // Store pages long purchase lists.
            for (Granted g : _granted) {
                if (g.type.equals(type)) {
                    skus.add(g.sku);
                    jsons.add(g.json());
                    signatures.add(g.signature());
                }
            }
            out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
            out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        } else if (code == 12 || code == 902) { // consume, acknowledge
            String token = data.readString();
            Granted found = null;
            for (Granted g : _granted) {
                found = g.token.equals(token) ? g : found;
            }
            if (found == null) {
                out.putInt("RESPONSE_CODE", ITEM_NOT_OWNED);
            } else if (code == 12) {
                _granted.remove(found);
            } else {
                found.acknowledged = true;
            }
        } else {
            return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        out.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    /** Grants the sku when the user pays, and sends the result as the Play Store screen would. */
    private int buy(String sku, String type, Bundle out) {
        if (!_catalog.containsKey(sku)) {
            return ITEM_UNAVAILABLE;
        } else if (granted(sku) != null) {
            return ITEM_ALREADY_OWNED;
        } else if (!_userPays) {
            return USER_CANCELED;
        }
        // Grants the sku as soon as the buy intent is requested and broadcasts the result. The
        // Play Store grants only after the user completes the screen its buy intent opens, and
        // this intent is an empty Intent.
        Granted g = new Granted(sku, type, "token-" + (++_tokens));
        _granted.add(g);
        Application app = RuntimeEnvironment.getApplication();
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        Intent result = new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName());
        result.putExtra("RESPONSE_CODE", OK);
        result.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(List.of(g.json())));
        result.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(List.of(g.signature())));
        app.sendBroadcast(result);
        return OK;
    }
}
