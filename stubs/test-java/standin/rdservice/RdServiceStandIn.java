package standin.rdservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a UIDAI RD-service app (Evolute, Morpho or Mantra): another app on the phone that
 * answers the intent in.gov.uidai.rdservice.fp.CAPTURE. It reads the PidOptions XML it is given
 * in PID_OPTIONS and returns RESULT_OK with PID_DATA, a PidData block built from those options:
 * errCode 0 with the captured fingers, or an error when no finger is asked for or none is on the
 * scanner. No scanner is driven: the minutiae are random bytes, encrypted under a fresh session
 * key as the Data element; the session key itself is sent in the clear (a real RD service wraps
 * it with UIDAI's certificate).
 */
public class RdServiceStandIn extends Activity {

    public static final String ACTION_CAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";

    /** False stands for a user who never puts a finger on the scanner: the capture times out. */
    public static boolean fingerOnScanner = true;

    /** Makes the stand-in the capture activity of RD-service package pkg (Robolectric). */
    public static void install(Context context, String pkg) {
        ComponentName component = new ComponentName(pkg, RdServiceStandIn.class.getName());
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(ACTION_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("PID_DATA", capture(getIntent().getStringExtra("PID_OPTIONS"),
                getIntent().getPackage()));
        setResult(RESULT_OK, data);
        finish();
    }

    static String capture(String pidOptions, String pkg) {
        String opts = pidOptions == null ? "" : pidOptions;
        int fCount = toInt(attr(opts, "Opts", "fCount"), 0);
        String fType = attr(opts, "Opts", "fType");
        if (fCount < 1) {
            return error("730", "Finger count must be at least 1");
        }
        if (!fingerOnScanner) {
            return error("700", "Capture timed out");
        }
        try {
            SecureRandom random = new SecureRandom();
            StringBuilder bios = new StringBuilder();
            StringBuilder points = new StringBuilder();
            for (int i = 0; i < fCount; i++) {
                byte[] minutiae = new byte[30 * 6];
                random.nextBytes(minutiae);
                bios.append("<Bio type=\"").append("1".equals(fType) ? "FIR" : "FMR")
                        .append("\" posh=\"UNKNOWN\">")
                        .append(Base64.encodeToString(minutiae, Base64.NO_WRAP)).append("</Bio>");
                points.append(i == 0 ? "" : ",").append(minutiae.length / 6);
            }
            String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
            String pid = "<Pid ts=\"" + ts + "\" ver=\"" + attr(opts, "Opts", "pidVer") + "\" wadh=\""
                    + attr(opts, "Opts", "wadh") + "\"><Bios>" + bios + "</Bios></Pid>";

            byte[] sessionKey = new byte[32];
            random.nextBytes(sessionKey);
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(pid.getBytes("UTF-8"));
            byte[] hmac = cipher.doFinal(MessageDigest.getInstance("SHA-256").digest(pid.getBytes("UTF-8")));

            String vendor = pkg == null ? "standin" : pkg;
            return "<PidData>"
                    + "<Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\"" + fCount + "\" fType=\""
                    + fType + "\" nmPoints=\"" + points + "\" qScore=\"80\"/>"
                    + "<DeviceInfo dpId=\"" + vendor + "\" rdsId=\"" + vendor + ".standin\" rdsVer=\"1.0\""
                    + " dc=\"standin-device\" mi=\"standin\" mc=\"\"/>"
                    + "<Skey ci=\"" + ts.substring(0, 10).replace("-", "") + "\">"
                    + Base64.encodeToString(sessionKey, Base64.NO_WRAP) + "</Skey>"
                    + "<Hmac>" + Base64.encodeToString(hmac, Base64.NO_WRAP) + "</Hmac>"
                    + "<Data type=\"X\">" + Base64.encodeToString(concat(iv, data), Base64.NO_WRAP) + "</Data>"
                    + "</PidData>";
        } catch (Exception e) {
            return error("999", "Capture failed: " + e.getMessage());
        }
    }

    private static String error(String code, String info) {
        return "<PidData><Resp errCode=\"" + code + "\" errInfo=\"" + info
                + "\" fCount=\"0\" fType=\"0\" nmPoints=\"0\" qScore=\"0\"/></PidData>";
    }

    private static String attr(String xml, String element, String name) {
        Matcher e = Pattern.compile("<" + element + "\\b[^>]*>").matcher(xml);
        if (!e.find()) {
            return "";
        }
        Matcher a = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(e.group());
        return a.find() ? a.group(1) : "";
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
