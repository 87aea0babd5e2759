/*
 * The example host (README "Start"): a client app's part, run under Robolectric outside the test
 * suite. It starts the stand-in backend (and the stand-ins the chosen service needs: the RD-service
 * app for AEPS, the PAX pinpad with a card for the card services), starts MainTransactionActivity
 * with RequestData, HeaderData and ReturnTime, lets it run, prints what each screen shows and the
 * result Intent that comes back. Where a person would act (type the Aadhaar number, pick the bank,
 * press Next, OK or Finish), it does that.
 *
 *   mvn -B -q -Pexample test -Dservice=151 -Damount=100.00 -Daadhaar=345678901238
 *
 * Properties: service (151 152 154 156 157 158 161 171 172, default 152), amount (default 0),
 * ref (ClientRefID, default a new one), aadhaar and bank (AEPS), card, pin and expiry YYMM (cards),
 * returnTime (seconds the summary stays, default 3).
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.paxsz.easylink.device.DeviceInfo;
import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.encryption.CryptoHelper;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;
import standin.rdservice.RdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static final String RUPAY_AID = "A0000005241010";

    private static String prop(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Test
    public void run() throws Exception {
        String service = prop("service", "152");
        boolean aeps = service.equals("151") || service.equals("152");
        boolean card = service.equals("156") || service.equals("157") || service.equals("171") || service.equals("172");
        Application app = RuntimeEnvironment.getApplication();

        // The backend, and the SDK's two settings pointed at it (README "Backend address and key").
        BackendServer server = BackendServer.start(0);
        AppConstants.BASE_URL = server.baseUrl();
        CryptoHelper.API_CLIENT_PUBLIC_CERT = server.publicKey();
        if (aeps) {
            // The Morpho scanner chosen in the device settings, its RD-service app on the phone.
            PrefsManager.getInstance(app).putInt(PrefKey.SELECTED_FP_DEVICE, AppConstants.FP_MORPHO);
            RdServiceStandIn.install(app, "com.scl.rdservice");
        } else if (card) {
            preparePinpad(app, server);
        }

        String requestData = server.requestData("M0001", service, prop("amount", "0"), prop("ref", "REF" + System.currentTimeMillis()));
        Intent start = new Intent(app, MainTransactionActivity.class).putExtra("RequestData", requestData)
                .putExtra("HeaderData", "").putExtra("ReturnTime", Integer.parseInt(prop("returnTime", "3")));
        System.out.println("host: startActivityForResult(MainTransactionActivity, RequestData=" + requestData + ")");
        MainTransactionActivity activity = Robolectric.buildActivity(MainTransactionActivity.class, start).setup().get();

        String shown = "";
        boolean filled = false;
        String nextPressedOn = null;
        long changed = System.currentTimeMillis();
        long end = System.currentTimeMillis() + 120000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String now = screen(activity);
            if (!now.equals(shown)) {
                System.out.println("screen: " + now);
                shown = now;
                changed = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - changed > 15000) {
                // Nothing moves any more (e.g. after a refused input): the person goes Back.
                System.out.println("user: Back");
                activity.onBackPressed();
                changed = System.currentTimeMillis();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                System.out.println("user: OK");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                continue;
            }
            if (aeps && !filled && activity.findViewById(R.id.txtUidNumber1) != null) {
                fillAeps(activity, prop("aadhaar", "345678901238"), prop("bank", "PUNJAB NATIONAL BANK"));
                filled = true;
            }
            View next = activity.findViewById(R.id.bt_nxt);
            if (next != null && next.isShown() && (!aeps || filled) && !shown.equals(nextPressedOn)) {
                System.out.println("user: Next");
                nextPressedOn = shown;
                next.performClick();
            }
            ShadowActivity.IntentForResult other = shadowOf(activity).getNextStartedActivityForResult();
            if (other != null && RdServiceStandIn.ACTION_CAPTURE.equals(other.intent.getAction())) {
                // The RD-service app answers the capture intent.
                Activity rdService = Robolectric.buildActivity(RdServiceStandIn.class, new Intent(other.intent)).setup().get();
                System.out.println("RD service " + other.intent.getPackage() + ": finger captured");
                shadowOf(activity).receiveResult(other.intent, shadowOf(rdService).getResultCode(), shadowOf(rdService).getResultIntent());
            }
            ViewPager pager = activity.findViewById(R.id.pager);
            View finish = activity.findViewById(R.id.btn_finish);
            if (pager == null && finish != null && finish.isShown()) {
                System.out.println("user: Finish");
                finish.performClick();
            }
        }
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("host: onActivityResult " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "code " + shadowOf(activity).getResultCode())
                + " " + (result == null ? "no data" : extras(result.getExtras())));
        server.stop();
    }

    /** The paired PAX pinpad with its master key and chip parameters, and the card in it. */
    private static void preparePinpad(Context app, BackendServer server) throws Exception {
        PrefsManager.getInstance(app).putInt(PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);
        PrefsManager.getInstance(app).putString(PrefKey.PINPAD_HW_NUMBER, "PX000001");
        app.getSharedPreferences("BTConnection", Context.MODE_PRIVATE).edit()
                .putString("BT_NONPIN_ADDRESS", "00:11:22:33:44:55").putString("BT_NONPIN_NAME", "PAX D180").commit();
        EasyLinkSdkManager pad = EasyLinkSdkManager.getInstance(app);
        pad.setLinkUp(true);
        pad.connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "PAX D180", "00:11:22:33:44:55"));
        pad.loadMasterKey(0x1E, server.pinpadMasterKey());
        File aids = new File(app.getFilesDir(), "emv_aids.txt");
        try (FileWriter writer = new FileWriter(aids)) {
            writer.write("AID=" + RUPAY_AID + "\n");
        }
        pad.downloadFile(aids.getPath());
        String pan = prop("card", "6071520000000016");
        boolean chip = prop("service", "").startsWith("17");
        pad.insertCard(chip ? EasyLinkSdkManager.CARD_CHIP : EasyLinkSdkManager.CARD_SWIPE,
                pan + "D" + prop("expiry", "2912") + "2200000000000", "01", prop("pin", "1234"), chip ? RUPAY_AID : null);
        System.out.println("pinpad: card " + pan + (chip ? " inserted" : " swiped"));
    }

    /** The person's part on the AEPS details page: Aadhaar number, bank from the list, consent, finger. */
    private static void fillAeps(MainTransactionActivity activity, String aadhaar, String bank) {
        ((EditText) activity.findViewById(R.id.txtUidNumber1)).setText(aadhaar.substring(0, 4));
        ((EditText) activity.findViewById(R.id.txtUidNumber2)).setText(aadhaar.substring(4, 8));
        ((EditText) activity.findViewById(R.id.txtUidNumber3)).setText(aadhaar.substring(8));
        AutoCompleteTextView bankName = activity.findViewById(R.id.autoCompleteTextBankName);
        ListAdapter banks = bankName.getAdapter();
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(banks);
        for (int i = 0; i < banks.getCount(); i++) {
            if (bank.equals(banks.getItem(i))) {
                bankName.setText(bank, false);
                bankName.getOnItemClickListener().onItemClick(dropDown, null, i, i);
            }
        }
        ((CheckBox) activity.findViewById(R.id.cb_user_consent)).setChecked(true);
        activity.findViewById(R.id.lay_upper_strip2).performClick();
        System.out.println("user: Aadhaar " + aadhaar + ", bank " + bank + ", consent, left index finger");
        // A person takes a while: the SDK drops a second tap within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The texts on screen: the window (of a pager only its current page) and a dialog that is up. */
    private static String screen(MainTransactionActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity, activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(activity, dialog.getWindow().getDecorView(), texts);
        }
        return String.join(" | ", texts);
    }

    private static void collect(MainTransactionActivity activity, View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewPager) {
            Fragment page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + view.getId() + ":" + ((ViewPager) view).getCurrentItem());
            if (page != null && page.getView() != null) {
                texts.add("[page " + ((ViewPager) view).getAdapter().getPageTitle(((ViewPager) view).getCurrentItem()) + "]");
                collect(activity, page.getView(), texts);
            }
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(activity, ((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String extras(Bundle extras) {
        if (extras == null) {
            return "no extras";
        }
        StringBuilder out = new StringBuilder();
        for (String key : extras.keySet()) {
            out.append(key).append('=').append(extras.get(key)).append(' ');
        }
        return out.toString().trim();
    }
}
