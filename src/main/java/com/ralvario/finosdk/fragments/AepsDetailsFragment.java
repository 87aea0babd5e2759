/*
 * Collects the inputs for an AEPS cash withdrawal or balance enquiry (a 12-digit Aadhaar number
 * typed as three 4-digit parts, a bank from the AEPS-enabled list in the local database, a consent
 * tick and a tapped finger), has an external RD service app capture the fingerprint, then submits
 * the request. startCaptureForDevice picks a request code per device. onActivityResult
 * Base64-encodes the returned PID block into the shared AEPSBean and leads to submitAuth. The
 * transaction task reports to authHandler, which either shows the reply or starts
 * SendClientResponseTask, whose outcome reaches resultHandler. setMainActivity must be called
 * first, because capture and result paths call mainActivity directly.
 */
package com.ralvario.finosdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.DeviceSettingActivity;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Constants;
import com.ralvario.finosdk.helpers.FormUtils;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.RdDeviceConfig;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.bluetooth.BluetoothConnection;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.models.AEPSBean;
import com.ralvario.finosdk.models.DialogChoiceListener;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.RsmPreferences;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.ValueBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.sqlite.DatabaseManager;
import com.ralvario.finosdk.models.sqlite.ImpsMapping;
import com.ralvario.finosdk.tasks.BluetoothConnectTask;
import com.ralvario.finosdk.controllers.AepsBalanceEnquiryTask;
import com.ralvario.finosdk.controllers.AepsCashWithdrawalTask;
import com.ralvario.finosdk.controllers.SendClientResponseTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The type Aeps details fragment.
 */
public class AepsDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the indices (0 to 9, as set in onClick) of fingers that markFingerSelected has
     * coloured after a successful capture. Because it is a HashSet, capturing the same finger
     * twice keeps a single entry.
     */
    private final Set<Integer> selectedFingerSet = new HashSet<>();
    /**
     * The Bank name.
     */
    private AutoCompleteTextView bankName;
    /**
     * Set to the host activity inside bindViews. Every later step that needs a Context (database,
     * dialogs, preferences, RD intents) reads this field, so it is null until onCreateView has
     * run.
     */
    private Context context;
    private TextInputLayout bankCodeLayout;
    /**
     * Banks returned by DatabaseManager.findByAepsStatus("TRUE"), loaded once in bindViews. Their
     * names fill the bank autocomplete in the same order.
     */
    private List<ImpsMapping> bankList;
    /**
     * Both fields are written only when the user picks an entry from the autocomplete dropdown.
     * Typing a name without choosing one leaves them at their earlier values. After a capture they
     * are copied into AEPSBean as they stand.
     */
    private String selectedBankName;
    private String selectedBankNbin;
    private EditText uidPart1;
    private EditText uidPart2;
    private EditText uidPart3;
    /**
     * Concatenation of the three trimmed UID fields, rebuilt by the text watchers and by
     * checkInputs. For example, parts "1234", "5678" and "9012" give "123456789012", which is the
     * value copied into AEPSBean after a capture.
     */
    private String aadhaarNumber = "";
    private CheckBox consentCheckBox;
    /**
     * The finger chosen in onClick. Values 0 to 4 come from the upper strips (left hand, thumb to
     * little) and 5 to 9 from the lower strips (right hand, thumb to little). markFingerSelected
     * uses the same numbering. It starts at 0, so the left thumb counts as chosen until a strip is
     * tapped.
     */
    private int selectedFingerIndex;
    /**
     * Quality cut-off compared with Constants.countValue in markFingerSelected. It stays at -1 in
     * this class, so any count of 0 or more colours the captured finger green.
     */
    private int fingerQualityThreshold = -1;
    /**
     * Zero in this class, so startFingerCapture passes device mode "1" to RdDeviceConfig; a value
     * above zero would select "2".
     */
    private int rdDeviceMode = 0;
    /**
     * The Pid data.
     */
    public String pidData = "";
    /**
     * The five upper strips are the tap targets for the left hand fingers. rightThumbValueLayout
     * is the right thumb's quality box, coloured by markFingerSelected.
     */
    private LinearLayout rightThumbValueLayout,
            upperStrip1, upperStrip2, upperStrip3, upperStrip4, upperStrip5;
    /**
     * The ten finger layouts get the grey highlight in onClick to show the current choice. The
     * lower strips are the tap targets for the right hand.
     */
    private LinearLayout leftThumbLayout, leftIndexLayout,
            leftMiddleLayout, leftRingLayout, leftLittleLayout, rightThumbLayout,
            rightIndexLayout, rightMiddleLayout, rightRingLayout, rightLittleLayout,
            lowerStrip1, lowerStrip2, lowerStrip3, lowerStrip4, lowerStrip5 ;
    private CountDownTimer countDownTimer = null;
    /**
     * The shared AEPSBean singleton. After a capture it is filled with the PID data, bank and UID
     * and handed to the transaction task. resultHandler fetches it again before passing it to the
     * host activity.
     */
    private AEPSBean aepsBean;
    /**
     * subtitleView shows the host's transactionTitle; the amount label and value are hidden for
     * transaction code "152".
     */
    private TextView subtitleView, amountView, amountLabelView;
    /**
     * Transaction code taken from StringHolderBean's reference number. In submitAuth, "151" starts
     * a cash withdrawal task and "152" a balance enquiry task; any other value makes submitAuth
     * start nothing.
     */
    private String transactionType;
    /**
     * Set to true after every successful PID capture from any of the three RD apps; nothing in
     * this class sets it back to false.
     */
    private boolean pidCaptured = false;
    private TextView leftThumbValue;
    private TextView leftIndexValue;
    private TextView leftMiddleValue;
    private TextView leftRingValue;
    private TextView leftLittleValue;
    private TextView rightIndexValue;
    private TextView rightMiddleValue;
    private TextView rightRingValue;
    private TextView rightLittleValue;
    private LinearLayout leftThumbValueLayout;
    private LinearLayout leftIndexValueLayout;
    private LinearLayout leftMiddleValueLayout;
    private LinearLayout leftRingValueLayout;
    private LinearLayout leftLittleValueLayout;
    private LinearLayout rightIndexValueLayout;
    private LinearLayout rightMiddleValueLayout;
    private LinearLayout rightRingValueLayout;
    private LinearLayout rightLittleValueLayout;
    /**
     * Host screen that owns the next button and shows the final AEPS data. It is supplied through
     * setMainActivity, not taken from getActivity.
     */
    private MainTransactionActivity mainActivity;
    private TextView rightThumbValue;
    /**
     * Wait dialog created in bindViews and shown during the two-second pause before a Morpho or
     * Mantra submit.
     */
    private LoadingDialog progressDialog;
    /**
     * Each task field is created at most once per fragment instance. submitAuth and the handlers
     * start a task only while its field is null and never clear it, so a repeat after the first
     * start launches nothing.
     */
    private AepsBalanceEnquiryTask fingerprintAuthTask = null;
    private AepsCashWithdrawalTask aepsRequestTask = null;
    private SendClientResponseTask aepsResultTask = null;

    /**
     * Handle result from webservice.
     */
    Handler authHandler = new Handler() {
        // Receives the outcome of the withdrawal or enquiry task. With arg1 == 0, obj is the reply
        // text: a reply starting with "fail" or "Fail" has those four letters cut off, so
        // "failTimeout" stores "Timeout" as the error, and the client response task is started
        // with 0. Any other text is stored and shown in a dialog. Any non-zero arg1 starts the
        // client response task with 1 instead.
        @Override
        public void handleMessage(Message msg) {

            ValueBean.getFreshInstance();
            if (msg.arg1 == 0) {
                String authResults = (String) msg.obj;

                if (authResults.startsWith("fail") || authResults.startsWith("Fail")) {
                    // The message stored here is what resultHandler shows, via ErrorSingletone,
                    // when the client response task reports failure.
                    ErrorSingletone.getFreshInstance().setErrorMessage(authResults.substring(4));
                    // The null check means at most one client response task per fragment; a later
                    // reply arriving after it was created starts nothing new.
                    if (aepsResultTask == null) {
                        aepsResultTask = new SendClientResponseTask(context, resultHandler);
                        aepsResultTask.execute(0);
                    }
                } else {
                    // A reply that does not start with "fail" or "Fail" becomes the error text and
                    // is shown directly, without starting the client response task.
                    ErrorSingletone.getFreshInstance().setErrorMessage(authResults);
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), authResults, false, true);
                }
            } else {
                // A non-zero arg1 sends 1 to the client response task, where the fail branch above
                // sends 0.
                if (aepsResultTask == null) {
                    aepsResultTask = new SendClientResponseTask(context, resultHandler);
                    aepsResultTask.execute(1);
                }

            }
        }
    };
    /**
     * Handle result from webservice
     */
    Handler resultHandler = new Handler() {
        // Receives the client response task's outcome. When arg2 == 1 it re-reads the AEPSBean
        // singleton and passes it to mainActivity.showAepsData; any other arg2 shows the stored
        // ErrorSingletone message in a dialog. mainActivity must already be set through
        // setMainActivity.
        @Override
        public void handleMessage(final Message msg) {

            if (msg.arg2 == 1) {
                aepsBean = AEPSBean.getInstance();

                mainActivity.showAepsData(aepsBean);
            } else {
                Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO),
                        ErrorSingletone.getInstance().getErrorMessage(), false, true);
            }

        }
    };
    private Handler reconnectHandler = new Handler() {
        // Handles the result of BluetoothConnectTask. arg1 == 1 is taken as connected and nothing
        // is shown; any other value offers a reconnect. Choosing reconnect disconnects the shared
        // BluetoothConnection and calls loadBluetoothAddress again, which starts a new connect
        // task only if the socket is null afterwards. The prompt can therefore repeat until the
        // device connects or the user cancels.
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 != 1) {

                Utils.DialogTwoButton(context, new DialogChoiceListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        BluetoothConnection.getInstance().disconnect();
                        loadBluetoothAddress();
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.STR_INFO), getString(R.string.STR_BT_NOT_CONNECTED_DO_YOU_WANT_TO_RECONNECT), getString(R.string.str_reconnect), getString(R.string.str_cancel), false);
            }
        }
    };

    // Delayed submit after a successful RD capture
    Runnable delayedCaptureRunnable = new Runnable() {
        // Posted with a 2000 ms delay after a successful Morpho or Mantra capture. It closes the
        // wait dialog opened in onActivityResult, then submits with code 12, as the Evolute path
        // does immediately.
        public void run() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            submitAuth(12);
        }
    };

    /**
     * Inflates the form, binds the views and loads the banks, then reads the transaction code.
     * bindViews must run first because it sets context, which the Bluetooth check below uses.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View aepsView = inflater
                .inflate(R.layout.aeps_details_frag, container, false);

        bindViews(aepsView);

        // The singleton is taken here, so the PID data written in onActivityResult lands in the
        // same instance the transaction tasks receive.
        aepsBean = AEPSBean.getInstance();

        transactionType = StringHolderBean.getInstance().getReferenceNo();

        // When the fingerprint device is 0 (Evolute), a configured Bluetooth device is required;
        // without one, the user is asked to pair.
        if (AppConstants.deviceStatusCode == 0) {
            if (!FormUtils.isBluetoothConfigured(context)) {
                promptPairDevice();
            }
        }

        // transactionType must be non-null here, because equals is called on it.
        if (transactionType.equals("152")) { //152 for balance enquiry
            amountView.setVisibility(View.GONE);
            amountLabelView.setVisibility(View.GONE);
        } else {
            amountView.setVisibility(View.VISIBLE);
            amountLabelView.setVisibility(View.VISIBLE);
            // The amount shown is the value held in StringHolderBean's card number field. toString
            // is called on it, so that value must be non-null for any code other than "152".
            amountView.setText(StringHolderBean.getInstance().getCardNo().toString());
        }

        return aepsView;
    }

    /**
     * Bind views.
     *
     * @param view the view
     */
    private void bindViews(View view) {

        bankName = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextBankName);
        bankCodeLayout = (TextInputLayout) view.findViewById(R.id.bankCodeInputLayout);
        uidPart1 = (EditText) view.findViewById(R.id.txtUidNumber1);
        uidPart2 = (EditText) view.findViewById(R.id.txtUidNumber2);
        uidPart3 = (EditText) view.findViewById(R.id.txtUidNumber3);
        consentCheckBox = (CheckBox) view.findViewById(R.id.cb_user_consent);

        upperStrip1 = (LinearLayout) view.findViewById(R.id.lay_upper_strip1);
        upperStrip2 = (LinearLayout) view.findViewById(R.id.lay_upper_strip2);
        upperStrip3 = (LinearLayout) view.findViewById(R.id.lay_upper_strip3);
        upperStrip4 = (LinearLayout) view.findViewById(R.id.lay_upper_strip4);
        upperStrip5 = (LinearLayout) view.findViewById(R.id.lay_upper_strip5);
        lowerStrip1 = (LinearLayout) view.findViewById(R.id.lay_lower_strip1);
        lowerStrip2 = (LinearLayout) view.findViewById(R.id.lay_lower_strip2);
        lowerStrip3 = (LinearLayout) view.findViewById(R.id.lay_lower_strip3);
        lowerStrip4 = (LinearLayout) view.findViewById(R.id.lay_lower_strip4);
        lowerStrip5 = (LinearLayout) view.findViewById(R.id.lay_lower_strip5);

        leftThumbLayout = (LinearLayout) view.findViewById(R.id.lay_lh_thumb);
        leftIndexLayout = (LinearLayout) view.findViewById(R.id.lay_lh_index);
        leftMiddleLayout = (LinearLayout) view.findViewById(R.id.lay_lh_middle);
        leftRingLayout = (LinearLayout) view.findViewById(R.id.lay_lh_ring);
        leftLittleLayout = (LinearLayout) view.findViewById(R.id.lay_lh_little);
        rightThumbLayout = (LinearLayout) view.findViewById(R.id.lay_rh_thumb);
        rightIndexLayout = (LinearLayout) view.findViewById(R.id.lay_rh_index);
        rightMiddleLayout = (LinearLayout) view.findViewById(R.id.lay_rh_middle);
        rightRingLayout = (LinearLayout) view.findViewById(R.id.lay_rh_ring);
        rightLittleLayout = (LinearLayout) view.findViewById(R.id.lay_rh_little);

        leftThumbValue = (TextView) view.findViewById(R.id.thumb_finger_value);
        leftThumbValueLayout = (LinearLayout) view.findViewById(R.id.layout_thumb_finger_value);
        leftIndexValue = (TextView) view.findViewById(R.id.index_value);
        leftIndexValueLayout = (LinearLayout) view.findViewById(R.id.lay_index_value);
        leftMiddleValue = (TextView) view.findViewById(R.id.middle_finger_value);
        leftMiddleValueLayout = (LinearLayout) view.findViewById(R.id.lay_middle_finger_value);
        leftRingValue = (TextView) view.findViewById(R.id.ring_finger_value);
        leftRingValueLayout = (LinearLayout) view.findViewById(R.id.lay_ring_finger_value);
        leftLittleValue = (TextView) view.findViewById(R.id.litle_finger_value);
        leftLittleValueLayout = (LinearLayout) view.findViewById(R.id.lay_litle_finger_value);

        rightThumbValue = (TextView) view.findViewById(R.id.right_thumb_value);
        rightThumbValueLayout = (LinearLayout) view.findViewById(R.id.lay_right_thumb_finger_value);
        rightIndexValue = (TextView) view.findViewById(R.id.right_index_finger_value);
        rightIndexValueLayout = (LinearLayout) view.findViewById(R.id.lay_right_index_finger_value);
        rightMiddleValue = (TextView) view.findViewById(R.id.right_middle_finger_value);
        rightMiddleValueLayout = (LinearLayout) view.findViewById(R.id.lay_right_middle_finger_value);
        rightRingValue = (TextView) view.findViewById(R.id.right_ring_finger_value);
        rightRingValueLayout = (LinearLayout) view.findViewById(R.id.lay_right_ring_finger_value);
        rightLittleValue = (TextView) view.findViewById(R.id.right_litle_finger_value);
        rightLittleValueLayout = (LinearLayout) view.findViewById(R.id.lay_right_little_finger_value);

        subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
        amountView = (TextView) view.findViewById(R.id.tv_amount);
        amountLabelView = (TextView) view.findViewById(R.id.tv_label_amount);

        // Casts the host to MainTransactionActivity to read its title, so this fragment works only
        // inside that activity.
        subtitleView.setText(((MainTransactionActivity) getActivity()).transactionTitle);

        // context is assigned here, before the dialog, bank loading and listeners that need it.
        // Moving this line lower would pass null to them.
        context = getActivity();

        progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));

        // Banks must be loaded before setupBankAdapter, which iterates bankList.
        loadBanks(context);

        setupBankAdapter();

        setupListeners();

        // Input starts in the first UID part; the text watchers move focus forward from there.
        uidPart1.requestFocus();
    }

    /**
     * Reads the saved Bluetooth address (key "BTADDRESS" in the "BTConnection" preferences,
     * default "0") and skips blank or "0" values. It stores the address with its colons removed in
     * Constants.textValue1. It starts a BluetoothConnectTask reporting to reconnectHandler when
     * the shared connection has no socket.
     */
    private void loadBluetoothAddress() {
        SharedPreferences preferences = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        AppConstants.btAddress = preferences.getString("BTADDRESS", "0");
        if (AppConstants.btAddress != null) {
            if (!AppConstants.btAddress.trim().equals("") && !AppConstants.btAddress.trim().equals("0")) {
                try {
                    // Joins the first six colon-separated groups into one string. An address with
                    // fewer than six groups throws an index error, which the empty catch swallows,
                    // leaving Constants.textValue1 unchanged.
                    String[] data = new String[6];
                    data = Utils.Split(AppConstants.btAddress, ":");

                    for (int i = 0; i < data.length; i++) {
                        Constants.textValue1 = data[0] + data[1] + data[2] + data[3] + data[4] + data[5];
                    }
                } catch (Exception e) {
                }

                // Connects only when no socket exists, so an open connection is left as it is.
                if (BluetoothConnection.getInstance().socket == null) {
                    BluetoothConnectTask btTask = new BluetoothConnectTask(context, reconnectHandler, true);
                    btTask.execute();
                }
            }
        }
    }

    /**
     * Sets adapter to bank auto complete
     */
    private void setupBankAdapter() {
        // Uses the context, bankCodeLayout and bankName fields, so it must run after bindViews has
        // found those views and loaded bankList.
        setupBankAutoComplete(context, bankCodeLayout, bankName);
    }

    /**
     * Fills the dropdown with bank names in bankList order. On a pick, it resolves the bank's NBIN
     * through DatabaseManager.getNbinByBankName and keeps only the first value returned; an empty
     * result leaves selectedBankNbin unchanged. The layout's error is cleared on every pick, so an
     * earlier error on the field disappears once a bank is chosen.
     */
    private void setupBankAutoComplete(final Context context, final TextInputLayout layout, final AutoCompleteTextView tView) {


        ArrayList<String> bankNames = new ArrayList<>();
        // An empty bank list gives an empty adapter, so no suggestions appear and no bank can be
        // picked.
        if (bankList.size() != 0) {
            for (ImpsMapping map : bankList) {
                bankNames.add(map.getBankName());
            }
        }

        ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1,
                bankNames);
        tView.setAdapter(bankAdapter);
        tView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedBank = (String) parent.getItemAtPosition(position);

                selectedBankName = (String) parent.getItemAtPosition(position);

                ArrayList<String> bankCode = new ArrayList<>();
                bankCode = (ArrayList<String>) DatabaseManager.getInstance(context).getNbinByBankName(selectedBank);

                if (bankCode.size() != 0) {
                    selectedBankNbin = bankCode.get(0);

                    DebugLog.log("Constraints", "onItemClick: Selected Bank NBIN " + bankCode.get(0));
                }

                layout.setError(null);
                layout.setErrorEnabled(false);
            }
        });
    }

    /**
     * Only the banks DatabaseManager returns for AEPS status "TRUE" are offered for selection.
     */
    private void loadBanks(Context context) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        bankList = db.findByAepsStatus("TRUE");
    }

    /**
     * Wires the ten finger strips to onClick and the three UID fields to auto-advance focus. A
     * part reaching 4 characters moves focus to the next field, and emptying part 2 or 3 moves it
     * back. Whenever a part reaches 4 characters the full number is rebuilt, and once it is 12
     * characters long it is passed to AEPSFragment.validateUid.
     */
    private void setupListeners() {
        upperStrip1.setOnClickListener(this);
        upperStrip2.setOnClickListener(this);
        upperStrip3.setOnClickListener(this);
        upperStrip4.setOnClickListener(this);
        upperStrip5.setOnClickListener(this);
        lowerStrip1.setOnClickListener(this);
        lowerStrip2.setOnClickListener(this);
        lowerStrip3.setOnClickListener(this);
        lowerStrip4.setOnClickListener(this);
        lowerStrip5.setOnClickListener(this);

        uidPart1.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Focus moves on only at exactly 4 characters; a field holding 5 or more does not
                // move it.
                if (s.length() == 4) {
                    uidPart2.requestFocus();
                    // Example: parts "1234", "5678" and "" give 8 characters, so validation waits
                    // until the third part is complete.
                    aadhaarNumber = uidPart1.getText().toString().trim() + uidPart2.getText().toString().trim() + uidPart3.getText().toString().trim();
                    if (aadhaarNumber.length() == 12) {
                        if (AEPSFragment.validateUid(context, aadhaarNumber)) {
                        }
                    }
                }
            }
        });

        uidPart2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() == 4) {
                    uidPart3.requestFocus();

                    aadhaarNumber = uidPart1.getText().toString().trim() + uidPart2.getText().toString().trim() + uidPart3.getText().toString().trim();
                    if (aadhaarNumber.length() == 12) {
                        if (AEPSFragment.validateUid(context, aadhaarNumber)) {
                        }
                    }
                } else if (s.length() == 0) {
                    // Backspacing part 2 to empty returns focus to part 1; part 1 itself has no
                    // backward step.
                    uidPart1.requestFocus();
                }
            }

        });

        uidPart3.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // The empty check runs before the length-4 check, so deleting part 3 returns focus
                // to part 2.
                if (s.length() == 0) {
                    uidPart2.requestFocus();
                }
                if (s.length() == 4) {
                    aadhaarNumber = uidPart1.getText().toString().trim() + uidPart2.getText().toString().trim() + uidPart3.getText().toString().trim();
                    if (aadhaarNumber.length() == 12) {
                        if (AEPSFragment.validateUid(context, aadhaarNumber)) {
                        }
                    }
                }
            }

        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Submit auth.
     *
     * @param requestCode the action
     */
    public void submitAuth(int requestCode) {
        // Returns at once when Utils.isDoubleClickForNoAuth reports a repeat tap, so quick repeat
        // calls do not reach the consent and task steps.
        if (Utils.isDoubleClickForNoAuth())
            return;

        String message = "";
        // Only request code 12 does anything; other codes fall to default. Code 12 requires, in
        // order, a ticked consent box, an available network, and a client reference that
        // Utils.isClientRefID_Duplicate does not flag, checked with StringHolderBean's pin value.
        switch (requestCode) {
            case 12: // finger captured, submit transaction
                if (!consentCheckBox.isChecked()) {
                    Utils.showErrorDialog(getActivity(), AppConstants.alertTitle, getString(R.string.str_user_consent_msz), false);
                    return;
                }
                if (transactionType.equals("151")) { //AEPS Cash withdrawal
                    if (Utils.isNetworkAvailable(context)) {
                        // A flagged reference returns here without starting any task.
                        if (Utils.isClientRefID_Duplicate(context, StringHolderBean.getInstance().getPin(), false)) {
                            return;
                        }

                        // The null check stops a second submit from starting another withdrawal;
                        // once created, the task field stays set for this fragment.
                        if (aepsRequestTask == null) {
                            aepsRequestTask = new AepsCashWithdrawalTask(context, authHandler, aepsBean);
                            aepsRequestTask.execute();
                        }
                    } else {
                        Utils.showErrorDialogFinish(getActivity(), AppConstants.alertTitle, getString(R.string.network_err), false, true);
                    }
                } else if (transactionType.equals("152")) { // Balance Enquiry
                    if (Utils.isNetworkAvailable(context)) {
                        if (Utils.isClientRefID_Duplicate(context, StringHolderBean.getInstance().getPin(), false)) {
                            return;
                        }

                        if (fingerprintAuthTask == null) {
                            fingerprintAuthTask = new AepsBalanceEnquiryTask(context, authHandler, aepsBean);
                            fingerprintAuthTask.execute();
                        }
                    } else {
                        Utils.showErrorDialogFinish(getActivity(), AppConstants.alertTitle, getString(R.string.network_err), false, true);
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Sets main activity.
     *
     * @param mainActivity the main activity
     */
    public void setMainActivity(MainTransactionActivity mainActivity) {
        // Must be called before any RD capture result or server reply arrives, since those paths
        // call mainActivity without a null check.
        this.mainActivity = mainActivity;
    }

    /**
     * Start finger capture.
     *
     * @param deviceCode the device code
     */
    public void startFingerCapture(final int deviceCode) {
        // Builds PID options for the given device and launches its RD service app. deviceCode
        // doubles as the request code, so onActivityResult can tell Evolute (111), Morpho (112)
        // and Mantra (113) apart; any other code launches nothing. A repeat tap flagged by
        // Utils.isDoubleClickForRDService returns early.
        if (Utils.isDoubleClickForRDService()) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        // The device config is built from the saved Bluetooth name and address; when none is
        // saved, it gets "" and "0".
        final RdDeviceConfig deviceConfig = new RdDeviceConfig(context,
                preferences.getString("BTNAME", ""),
                preferences.getString("BTADDRESS", "0"));
        // Capture action name from the UIDAI RD service interface. setPackage in launchRdService
        // later narrows it to one vendor app.
        final Intent rdServiceIntent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");

        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> listOfRDServices = mgr.queryIntentActivities(rdServiceIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no app answering the action, only a toast is shown and the launch still goes ahead.
        // If the launch then throws, launchRdService's catch shows the next button and the pairing
        // prompt.
        if (listOfRDServices.size() <= 0) {
            Toast.makeText(context, "No RD Service Available", Toast.LENGTH_SHORT).show();
        }

        // rdDeviceMode is 0 in this class, so mode "1" is what gets sent.
        if (rdDeviceMode > 0) {
            deviceConfig.setDeviceMode("2");
        } else {
            deviceConfig.setDeviceMode("1");
        }

        if (deviceCode == 111) { // Evolute

            final String piddata = deviceConfig.buildEvoluteOptions(false);
            launchRdService(rdServiceIntent, piddata, "com.evolute.rdservice", deviceCode);

        } else if (deviceCode == 112) { // Morpho
            // When Utils.isMorphoDeviceUpdated is true, the user must confirm before capture.
            // Confirming copies the stored Morpho serial, with special characters removed, into
            // the MORPHO_RD_SL preference and then launches; cancelling only closes the dialog.
            if (Utils.isMorphoDeviceUpdated(context)) {
                Utils.DialogTwoButton(context, new DialogChoiceListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        PrefsManager.getInstance().putString(PrefsManager.PrefKey.MORPHO_RD_SL,
                                Utils.removeSpecialChar(PrefsManager.getStoredValue(context,
                                        PrefsManager.MORPHO_SL_NO_KEY)));
                        final String piddata = deviceConfig.buildMorphoOptions(false);
                        launchRdService(rdServiceIntent, piddata, "com.scl.rdservice", deviceCode);
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.STR_INFO), getString(R.string.msg_morpho_device_not_register),
                        getString(R.string.STR_BTN_OK), getString(R.string.STR_CANCEL), false);
                // Set right after the dialog is shown, before the user answers. The device
                // settings cancel path therefore puts this message into ErrorDtls unless a later
                // step replaces it.
                ValueBean.getInstance().setValue(getString(R.string.msg_morpho_device_not_register));
            } else {
                final String piddata = deviceConfig.buildMorphoOptions(false);
                launchRdService(rdServiceIntent, piddata, "com.scl.rdservice", deviceCode);
            }

        } else if (deviceCode == 113) { // Mantra
            // Same confirm-then-launch flow as Morpho, except that the Mantra serial is copied
            // without removing special characters.
            if (Utils.isMantraDeviceUpdated(context)) {
                Utils.DialogTwoButton(context, new DialogChoiceListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        PrefsManager.getInstance()
                                .putString(PrefsManager.PrefKey.MANTRA_RD_SL, PrefsManager.getStoredValue(context, PrefsManager.MANTRA_SL_NO_KEY));
                        final String piddata = deviceConfig.buildMantraOptions(false);
                        launchRdService(rdServiceIntent, piddata, "com.rentevan.rdservice", deviceCode);
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.STR_INFO), "Mantra Device connected is not Registered with this Mobile.\n Are you sure, you want to continue with new Mantra/BT device?",
                        getString(R.string.STR_BTN_OK), getString(R.string.STR_CANCEL), false);
                ValueBean.getInstance().setValue("Mantra Device connected is not Registered with this Mobile");
            } else {
                final String piddata = deviceConfig.buildMantraOptions(false);
                launchRdService(rdServiceIntent, piddata, "com.rentevan.rdservice", deviceCode);
            }

        }
    }

    /**
     * Launch rd service.
     *
     * @param rdServiceIntent the rd service intent
     * @param piddata         the piddata
     * @param pkgName         the pkg name
     * @param requestCode     the request code
     */
    public void launchRdService(Intent rdServiceIntent, String piddata, String pkgName, int requestCode) {
        rdServiceIntent.putExtra("PID_OPTIONS", piddata);
        rdServiceIntent.setPackage(pkgName);
        try {
            // requestCode is the device code, so the result returns to the matching case of
            // onActivityResult.
            startActivityForResult(rdServiceIntent, requestCode);
        } catch (Exception e) {
            // Any launch failure, such as no installed app with that package, brings back the next
            // button for a retry. It also records "RD service not installed" in ValueBean for
            // ErrorDtls and asks the user to pair a device.
            mainActivity.showNextButton();

            Toast.makeText(context, "Please install application for RD Service", Toast.LENGTH_SHORT).show();
            ValueBean.getInstance().setValue("RD service not installed");
            promptPairDevice();
        }

    }

    /**
     * Mark finger selected.
     *
     * @param id the id
     */
    private void markFingerSelected(int id) {
        // id selects which value box to colour, using onClick's 0 to 9 numbering. Each case adds
        // selectedFingerIndex, not id, to the set; the two are equal only because
        // updateFingerColor passes selectedFingerIndex. Green means Constants.countValue is above
        // fingerQualityThreshold: with the threshold at -1, a count of 0 gives green and only a
        // count of -1 or lower gives red. An id outside 0 to 9 changes nothing.
        switch (id) {
            case 0:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    leftThumbValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    leftThumbValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 1:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    leftIndexValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    leftIndexValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 2:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    leftMiddleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    leftMiddleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 3:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    leftRingValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    leftRingValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 4:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    leftLittleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    leftLittleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 5:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    rightThumbValueLayout.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    rightThumbValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 6:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    rightIndexValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    rightIndexValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 7:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    rightMiddleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    rightMiddleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 8:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    rightRingValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    rightRingValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case 9:
                selectedFingerSet.add(selectedFingerIndex);
                if (Constants.countValue > fingerQualityThreshold) {

                    rightLittleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    rightLittleValueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

        }

    }

    /**
     * Each strip sets selectedFingerIndex and paints its finger layout very light grey and the
     * other nine white, so exactly one finger looks chosen. Upper strips 1 to 5 give 0 to 4, and
     * lower strips 1 to 5 give 5 to 9. A click from any other view changes nothing. The choice
     * only decides which value box markFingerSelected colours after capture.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.lay_upper_strip1) {
            selectedFingerIndex = 0;
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_upper_strip2) {
            selectedFingerIndex = 1;
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_upper_strip3) {
            selectedFingerIndex = 2;
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_upper_strip4) {
            selectedFingerIndex = 3;
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_upper_strip5) {
            selectedFingerIndex = 4;
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));

            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_lower_strip1) {
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            selectedFingerIndex = 5;
            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_lower_strip2) {
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            selectedFingerIndex = 6;
            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_lower_strip3) {
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            selectedFingerIndex = 7;
            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_lower_strip4) {
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            selectedFingerIndex = 8;
            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if (id == R.id.lay_lower_strip5) {
            leftThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            leftLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            selectedFingerIndex = 9;
            rightThumbLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightIndexLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightMiddleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightRingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            rightLittleLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.very_light_grey));
        }

    }

    /**
     * Start capture for device.
     */
    public void startCaptureForDevice() {
        // Maps AppConstants.deviceStatusCode to a request code: DEVICE_NONE to 111 (launching the
        // com.evolute.rdservice app), FP_MORPHO to 112 and FP_MANTRA to 113. Any other status
        // starts no capture.
        if (AppConstants.deviceStatusCode == AppConstants.DEVICE_NONE) { //Evolute
            startFingerCapture(111);
        } else if (AppConstants.deviceStatusCode == AppConstants.FP_MORPHO) { //Morpho
            startFingerCapture(112);
        } else if (AppConstants.deviceStatusCode == AppConstants.FP_MANTRA) { // Mantra
            startFingerCapture(113);
        }
    }

    /**
     * Routes by request code. 103 comes back from the device settings screen, and 111 to 113 come
     * back from the RD service apps launched by startFingerCapture; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {

            case 103: // device settings screen
                // After settings return OK, the Bluetooth check from onCreateView is repeated,
                // again only for status code 0. The pairing prompt shows again if nothing is
                // configured yet.
                if (resultCode == Activity.RESULT_OK) {
                    if (AppConstants.deviceStatusCode == 0) {
                        if (!FormUtils.isBluetoothConfigured(context)) {
                            promptPairDevice();
                        }
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling settings ends the host activity with RESULT_OK and an ErrorDtls
                    // extra. A stored ValueBean message gets a trailing "|", so "RD service not
                    // installed" becomes "RD service not installed|"; an empty message gives "".
                    // ValueBean's value must not be null here, because equalsIgnoreCase is called
                    // on it.
                    Intent returnIntent = new Intent();
                    if (!ValueBean.getInstance().getValue().equalsIgnoreCase("")) {
                        returnIntent.putExtra("ErrorDtls", ValueBean.getInstance().getValue() + "|");
                    } else {
                        returnIntent.putExtra("ErrorDtls", "");
                    }
                    ((Activity) context).setResult(Activity.RESULT_OK, returnIntent);
                    ((Activity) context).finish();
                }
                break;


            case 111: // Evolute RD service

                // A non-OK result shows the next button again, so the capture can be retried.
                if (resultCode == Activity.RESULT_OK) {

                    // RESULT_OK with null data does nothing, so the next button is not shown again
                    // on that path.
                    if (null != data) {
                        String response = data.getStringExtra("PID_DATA");
                        String errorMessage;
                        // Utils.parsePidData returns "success" (in any letter case) for a good PID
                        // block, and otherwise the message that is shown to the user.
                        errorMessage = Utils.parsePidData(response);

                        if (errorMessage.equalsIgnoreCase("success")) {
                            pidCaptured = true;
                            PrefsManager.getInstance().putString(PrefsManager.PrefKey.EVOLUTE_RD_SL, Utils.removeSpecialChar(RsmPreferences.getSlNo(context)));

                            // The raw PID_DATA text is Base64-encoded on one line (NO_WRAP) using
                            // the platform default charset; for example, the 3 bytes "abc" become
                            // "YWJj". The bean also receives the bank and UID held at this moment.
                            pidData = Base64.encodeToString(response.getBytes(), Base64.NO_WRAP);
                            aepsBean.setPidData(pidData);
                            aepsBean.setAepsBankName(selectedBankName);
                            aepsBean.setAepsUid(aadhaarNumber);
                            aepsBean.setAepsBankNBIN(selectedBankNbin);

                            // Colouring runs before the submit, so the finger box shows its
                            // quality even if the submit stops on consent or network.
                            updateFingerColor();

                            ValueBean.getFreshInstance();
                            // Evolute submits at once, with no wait dialog, unlike Morpho and
                            // Mantra below.
                            submitAuth(12);
                        } else {
                            // A failed capture shows the parser's message, restores the next
                            // button for a retry, and keeps the message in ValueBean for
                            // ErrorDtls.
                            Utils.showOneBtnDialog(context, context.getString(R.string.INFO), errorMessage, false);
                            mainActivity.showNextButton();
                            ValueBean.getInstance().setValue(errorMessage);
                        }
                    }
                } else {
                    mainActivity.showNextButton();
                }
                break;

            // Differs from the Evolute case only in which serial is saved and in the 2000 ms wait
            // dialog before submitting.
            case 112: // Morpho RD service

                if (resultCode == Activity.RESULT_OK) {

                    if (null != data) {
                        String response = data.getStringExtra("PID_DATA");
                        String errorMessage;
                        errorMessage = Utils.parsePidData(response);
                        if (errorMessage.equalsIgnoreCase("success")) {
                            pidCaptured = true;
                            PrefsManager.getInstance().putString(PrefsManager.PrefKey.MORPHO_RD_SL,
                                    Utils.removeSpecialChar(PrefsManager.getStoredValue(context,
                                            PrefsManager.MORPHO_SL_NO_KEY)));


                            pidData = Base64.encodeToString(response.getBytes(), Base64.NO_WRAP);
                            aepsBean.setPidData(pidData);
                            aepsBean.setAepsBankName(selectedBankName);
                            aepsBean.setAepsUid(aadhaarNumber);
                            aepsBean.setAepsBankNBIN(selectedBankNbin);

                            updateFingerColor();

                            // The wait dialog stays up for 2000 ms, after which
                            // delayedCaptureRunnable dismisses it and submits with code 12.
                            progressDialog.show();
                            ValueBean.getFreshInstance();
                            new Handler().postDelayed(delayedCaptureRunnable, 2000);
                        } else {
                            Logger.log("response:failed");
                            Utils.showOneBtnDialog(context, context.getString(R.string.INFO), errorMessage, false);
                            mainActivity.showNextButton();
                            ValueBean.getInstance().setValue(errorMessage);
                        }
                    }
                } else {
                    mainActivity.showNextButton();
                }

                break;
            // Follows the Morpho flow (save serial, encode, store, colour, then a 2000 ms wait
            // before submit); the extra Logger lines trace each step.
            case 113: // Mantra RD service
                Logger.log("onActivityResult:REQUEST_MANTRA_RD_SERVICE");
                Logger.log("resultCode:" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    if (null != data) {
                        String response = data.getStringExtra("PID_DATA");
                        String errorMessage;
                        errorMessage = Utils.parsePidData(response);
                        if (errorMessage.equalsIgnoreCase("success")) {
                            Logger.log("MANTRA_response:response");
                            pidCaptured = true;
                            PrefsManager.getInstance().putString(PrefsManager.PrefKey.MANTRA_RD_SL,
                                    PrefsManager.getStoredValue(context,
                                            PrefsManager.MANTRA_SL_NO_KEY));


                            pidData = Base64.encodeToString(response.getBytes(), Base64.NO_WRAP);
                            // Only the lengths of the PID block and the UID are logged, not their
                            // contents; the bank name and NBIN are logged in full.
                            Logger.log("fpPIDBlock length:" + pidData.length());
                            aepsBean.setPidData(pidData);
                            Logger.log("selectedBankName:" + selectedBankName);
                            aepsBean.setAepsBankName(selectedBankName);
                            Logger.log("AadharNumber length:" + aadhaarNumber.length());
                            aepsBean.setAepsUid(aadhaarNumber);
                            Logger.log("selectedBankNBIN:" + selectedBankNbin);
                            aepsBean.setAepsBankNBIN(selectedBankNbin);

                            updateFingerColor();

                            progressDialog.show();
                            ValueBean.getFreshInstance();
                            new Handler().postDelayed(delayedCaptureRunnable, 2000);
                        } else {
                            Logger.log("MANTRA_response:failed");
                            Utils.showOneBtnDialog(context, context.getString(R.string.INFO), errorMessage, false);
                            mainActivity.showNextButton();
                            ValueBean.getInstance().setValue(errorMessage);
                        }
                    }

                } else {
                    mainActivity.showNextButton();

                }
                break;
            default:
                break;
        }
    }

    /**
     * Any exception from colouring is printed and swallowed, so the submit that follows in
     * onActivityResult still runs.
     */
    private void updateFingerColor() {
        try {
            markFingerSelected(selectedFingerIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to pair a Bluetooth device. Pair opens the device settings screen (request
     * 103, handled in onActivityResult), and Cancel finishes the host activity. It is used when no
     * Bluetooth device is configured and when an RD app cannot be launched.
     */
    private void promptPairDevice() {
        Utils.DialogTwoButton(context, new DialogChoiceListener() {
            @Override
            public void onPositive(DialogInterface dialog) {
                dialog.dismiss();
                openDeviceSettings();
            }

            @Override
            public void onNegative(DialogInterface dialog) {
                dialog.dismiss();
                getActivity().finish();
            }
        }, context.getString(R.string.STR_INFO), getString(R.string.STR_PLEASE_PAIR_BT_DEVICE),
                "Pair", "Cancel", false);
    }

    /**
     * Open device settings.
     */
    public void openDeviceSettings() {
        Intent deviceSettingsIntent = new Intent(context, DeviceSettingActivity.class);
        // Request code 103 ties the result to the settings case of onActivityResult.
        startActivityForResult(deviceSettingsIntent, 103);
    }

    /**
     * Validate input.
     *
     * @return true or false
     */
    public boolean validateInput() {
        // Hides the keyboard only when every check in checkInputs passes; a failure leaves the
        // keyboard and focus as they are.
        if (checkInputs()) {
            Utils.hideKeyboard(context);
            return true;
        }
        return false;
    }

    /**
     * Runs three checks in order and stops at the first failure: the UID through
     * AEPSFragment.validateUid, the bank field through FormUtils.validateBankName, then the
     * consent box with its own dialog. The UID is rebuilt from the three fields here, so
     * aadhaarNumber is current even if no text watcher fired.
     */
    private boolean checkInputs() {

        aadhaarNumber = uidPart1.getText().toString().trim() + uidPart2.getText().toString().trim() + uidPart3.getText().toString().trim();
        if (!AEPSFragment.validateUid(context, aadhaarNumber)) {
            return false;
        }

        if (!FormUtils.validateBankName(context, bankCodeLayout, bankName)) {
            return false;
        }

        // Consent is checked again in submitAuth, so unticking the box between validation and
        // capture still blocks the submit.
        if (!consentCheckBox.isChecked()) {
            Utils.showErrorDialog(getActivity(), AppConstants.alertTitle, getString(R.string.str_user_consent_msz), false);
            return false;
        }

        return true;
    }

}
