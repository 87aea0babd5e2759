/*
 * Builds the form for one AEPS transaction whose kind ("Balance Enquiry", "Fund Transfer" or
 * another value) comes from the fragment arguments, and reshapes the form to fit that kind.
 * onCreateView inflates the layout and binds the views; bindViews also loads the AEPS-enabled bank
 * records and attaches the UID watchers, and then initBankDropdown feeds those bank names into the
 * autocomplete. Nine four-character boxes hold up to two 12-character UIDs. Each complete UID is
 * checked by the static validateUid, which shows an error dialog on failure, and a valid first UID
 * reveals the customer section. A valid second UID enables the last three boxes. Choosing a bank
 * from the list stores its name and the first NBIN found for it.
 */
package com.ralvario.finosdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.AppSession;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.sqlite.DatabaseManager;
import com.ralvario.finosdk.models.sqlite.ImpsMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be an AppCompatActivity, because onResume casts to it, and the fragment
 * must be created with a "transactionType" argument.
 */
public class AEPSFragment extends Fragment {

    private TextInputLayout amountLayout, uidLayout, bankCodeLayout;
    private EditText uidInput, amountInput;
    /**
     * Three groups of three boxes, each box taking four characters. Boxes 1-3 form the first UID
     * and boxes 4-6 the second, which is masked in Fund Transfer mode. Boxes 7-9 are enabled only
     * while boxes 4-6 hold a valid 12-character UID.
     */
    private EditText uidDigit1, uidDigit2, uidDigit3, uidDigit4, uidDigit5, uidDigit6, uidDigit7, uidDigit8, uidDigit9;
    private TextView aadhaarLabel;
    private LinearLayout layoutCalculateCharges, layoutTotalAmount, custInfoLayout, authLayout, confirmUidLayout, accNoLayout;
    AppSession appConfig;
    PrefsManager sessionStore;
    AutoCompleteTextView bankNameView;
    /**
     * Filled by loadBanks before setupBankDropdown reads it, and it must not be null by then,
     * since banks.size() is called on it.
     */
    private List<ImpsMapping> banks;
    Context activityContext;
    TextView chargesText;

    /**
     * Replaced in bindViews with the "transactionType" argument; every mode check in this class
     * compares it case-insensitively.
     */
    private String transactionType = "";
    /**
     * Rebuilt from boxes 1-3 only when box 1, 2 or 3 reaches four characters, so it can lag behind
     * later edits that leave a box shorter.
     */
    private String combinedUid = "";
    /**
     * Set only by a dropdown selection; it stays null until the user picks a bank from the list.
     */
    String bankName;
    /**
     * Takes the first NBIN returned for the chosen bank name; if the lookup returns nothing, it
     * keeps its previous value.
     */
    String bankNbin;
    private TextInputLayout custMobileLayout;

    public AEPSFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_aeps, container, false);

        // The activity is kept as the Context for database lookups, error dialogs and the adapter;
        // later calls rely on the fragment being attached.
        activityContext = getActivity();

        sessionStore = PrefsManager.getInstance2(activityContext);

        appConfig = AppSession.getInstance(activityContext);

        // Must run before initBankDropdown, because bindViews calls loadBanks, and the dropdown
        // setup reads the banks list that call fills.
        bindViews(rootView);

        Utils.HideKeyboard(activityContext, rootView);

        initBankDropdown();

        return rootView;
    }

    /**
     * Finds every view, reads the transaction type, and applies the visibility and hint rules for
     * that mode. It then loads the banks and attaches the UID box watchers.
     */
    private void bindViews(View rootView) {

        custInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_custinfo_all);

        custMobileLayout = (TextInputLayout) rootView.findViewById(R.id.til_cust_mobile_no);
        aadhaarLabel = (TextView) rootView.findViewById(R.id.tv_aadhar_label);
        accNoLayout = (LinearLayout) rootView.findViewById(R.id.ll_accNoLayout);
        authLayout = (LinearLayout) rootView.findViewById(R.id.fromAuthLayout);

        uidDigit1 = rootView.findViewById(R.id.txtUidNumber1);
        uidDigit2 = rootView.findViewById(R.id.txtUidNumber2);
        uidDigit3 = rootView.findViewById(R.id.txtUidNumber3);
        uidDigit4 = rootView.findViewById(R.id.txtUidNumber4);
        uidDigit5 = rootView.findViewById(R.id.txtUidNumber5);
        uidDigit6 = rootView.findViewById(R.id.txtUidNumber6);
        uidDigit7 = rootView.findViewById(R.id.txtUidNumber7);
        uidDigit8 = rootView.findViewById(R.id.txtUidNumber8);
        uidDigit9 = rootView.findViewById(R.id.txtUidNumber9);

        bankCodeLayout = (TextInputLayout) rootView.findViewById(R.id.bankCodeInputLayout);
        bankNameView = rootView.findViewById(R.id.autoCompleteTextBankName);
        amountLayout = (TextInputLayout) rootView.findViewById(R.id.input_layout_Amount);
        uidLayout = (TextInputLayout) rootView.findViewById(R.id.input_layout_Uid);
        amountInput = rootView.findViewById(R.id.etAmount);
        uidInput = rootView.findViewById(R.id.etUid);
        layoutTotalAmount = (LinearLayout) rootView.findViewById(R.id.layoutTotalAmount);
        layoutCalculateCharges = (LinearLayout) rootView.findViewById(R.id.layoutCalculateCharges);
        chargesText = (TextView) rootView.findViewById(R.id.txt_charges);
        confirmUidLayout = (LinearLayout) rootView.findViewById(R.id.ll_confirm_uid_layout);
        // getArguments() must be non-null and must hold this key; a missing value leaves
        // transactionType null, and the equalsIgnoreCase calls below would then throw.
        transactionType = getArguments().getString("transactionType");

        uidInput.addTextChangedListener(new ErrorClearWatcher(uidInput));
        amountInput.addTextChangedListener(new ErrorClearWatcher(amountInput));
        // A balance enquiry carries no money, so the amount field, the charges text and the
        // customer mobile field are hidden.
        if (transactionType.equalsIgnoreCase("Balance Enquiry")) {
            amountInput.setVisibility(View.GONE);
            chargesText.setVisibility(View.GONE);
            custMobileLayout.setVisibility(View.GONE);
        }
        // Fund Transfer shows the auth section, relabels the first UID as "To Auth UID", hides the
        // customer info and shows the confirm-UID section. Any other type, Balance Enquiry
        // included, takes the else branch with Aadhaar labels and a visible bank selector.
        if (transactionType.equalsIgnoreCase("Fund Transfer")) {
            authLayout.setVisibility(View.VISIBLE);
            uidInput.setHint("To Auth UID");
            custInfoLayout.setVisibility(View.GONE);
            aadhaarLabel.setText("To Auth UID");
            confirmUidLayout.setVisibility(View.VISIBLE);
            // Only boxes 4-6, the second UID, get a masked numeric input type; boxes 1-3 keep
            // their layout-defined type.
            uidDigit4.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            uidDigit5.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            uidDigit6.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            uidInput.setHint("Aadhaar Number");
            aadhaarLabel.setText("Aadhaar Number");
            authLayout.setVisibility(View.GONE);
            bankCodeLayout.setVisibility(View.VISIBLE);
        }
        // Fills banks now, so initBankDropdown, called after bindViews returns, has data to show.
        loadBanks(activityContext);

        addUidWatchers();
    }

    /**
     * Wires focus movement and validation across the nine boxes: focus moves forward when a box
     * reaches four characters and back when a box is emptied. Boxes 1-3 check the first UID; every
     * edit in boxes 4-6 re-checks the second UID and toggles boxes 7-9.
     */
    private void addUidWatchers() {
        uidDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Focus moves on only at exactly four characters, so a box is treated as full at
                // length 4.
                if (s.length() == 4) {
                    uidDigit2.requestFocus();
                    // Example: "1234", "5678" and "9012" join into "123456789012" (length 12),
                    // which is then passed to validateUid. With box 3 still empty, the length is 8
                    // and no check runs.
                    combinedUid = uidDigit1.getText().toString().trim() + uidDigit2.getText().toString().trim()
                            + uidDigit3.getText().toString().trim();
                    // Checking the length first means no error dialog appears while boxes are
                    // still partly filled.
                    if (combinedUid.length() == 12) {
                        if (validateUid(activityContext, combinedUid)) {
                            if (!transactionType.equalsIgnoreCase("Fund Transfer")) {
                                // A valid first UID reveals the customer section, except in Fund
                                // Transfer mode, where bindViews hid it.
                                custInfoLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        uidDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 4) {
                    uidDigit3.requestFocus();
                    combinedUid = uidDigit1.getText().toString().trim() + uidDigit2.getText().toString().trim()
                            + uidDigit3.getText().toString().trim();
                    if (combinedUid.length() == 12) {
                        if (validateUid(activityContext, combinedUid)) {
                            if (!transactionType.equalsIgnoreCase("Fund Transfer")) {
                                custInfoLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else if (s.length() == 0) {
                    // Emptying box 2 sends focus back to box 1, so backspacing moves across boxes.
                    uidDigit1.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        uidDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Backspacing box 3 to empty returns focus to box 2; box 3 has no forward move
                // because it is the last box of the first UID.
                if (s.length() == 0) {
                    uidDigit2.requestFocus();
                }
                if (s.length() == 4) {
                    combinedUid = uidDigit1.getText().toString().trim() + uidDigit2.getText().toString().trim()
                            + uidDigit3.getText().toString().trim();
                    // Unlike boxes 1 and 2, box 3 also hides the customer section when the joined
                    // UID is not a valid 12-character value.
                    if (combinedUid.length() == 12 && validateUid(activityContext, combinedUid)) {
                        if (!transactionType.equalsIgnoreCase("Fund Transfer")) {
                            custInfoLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // This branch also runs in Fund Transfer mode when the UID is invalid; the
                        // section is already hidden there, so nothing visible changes.
                        custInfoLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        uidDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, not only at four characters, so boxes 7-9 are enabled or
                // disabled again after any change to the second UID.
                String uid = uidDigit4.getText().toString().trim() + uidDigit5.getText().toString().trim()
                        + uidDigit6.getText().toString().trim();
                // The && stops validateUid, and its dialog, from running until all 12 characters
                // are present.
                if (uid.length() == 12 && validateUid(activityContext, uid)) {
                    uidDigit7.setEnabled(true);
                    uidDigit8.setEnabled(true);
                    uidDigit9.setEnabled(true);

                    // Light blue marks boxes 7-9 as enabled, and light grey marks them as
                    // disabled, so the colour follows the enabled state.
                    uidDigit7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                    uidDigit8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                    uidDigit9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                } else {
                    uidDigit7.setEnabled(false);
                    uidDigit8.setEnabled(false);
                    uidDigit9.setEnabled(false);
                    uidDigit7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                    uidDigit8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                    uidDigit9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Box 4 moves focus in afterTextChanged, not onTextChanged as boxes 1-3 do, so the
                // enable or disable step above has already run.
                if (s.length() == 4) {
                    uidDigit5.requestFocus();
                }
            }
        });

        uidDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String uid = uidDigit4.getText().toString().trim() + uidDigit5.getText().toString().trim()
                        + uidDigit6.getText().toString().trim();
                if (uid.length() == 12 && validateUid(activityContext, uid)) {
                    uidDigit7.setEnabled(true);
                    uidDigit8.setEnabled(true);
                    uidDigit9.setEnabled(true);

                    uidDigit7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                    uidDigit8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                    uidDigit9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                } else {
                    uidDigit7.setEnabled(false);
                    uidDigit8.setEnabled(false);
                    uidDigit9.setEnabled(false);
                    uidDigit7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                    uidDigit8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                    uidDigit9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Box 5 moves forward at four characters and back to box 4 when emptied.
                if (s.length() == 4) {
                    uidDigit6.requestFocus();
                } else if (s.length() == 0) {
                    uidDigit4.requestFocus();
                }
            }
        });

        uidDigit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String uid = uidDigit4.getText().toString().trim() + uidDigit5.getText().toString().trim()
                        + uidDigit6.getText().toString().trim();
                if (uid.length() == 12 && validateUid(activityContext, uid)) {
                    uidDigit7.setEnabled(true);
                    uidDigit8.setEnabled(true);
                    uidDigit9.setEnabled(true);

                    uidDigit7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                    uidDigit8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                    uidDigit9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                } else {
                    uidDigit7.setEnabled(false);
                    uidDigit8.setEnabled(false);
                    uidDigit9.setEnabled(false);
                    uidDigit7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                    uidDigit8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                    uidDigit9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                }
                // Box 6 has no forward move; emptying it returns focus to box 5.
                if (s.length() == 0) {
                    uidDigit5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        uidDigit7.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Boxes 7-9 only move focus; nothing here validates or combines their contents.
                if (s.length() == 4) {
                    uidDigit8.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        uidDigit8.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 4) {
                    uidDigit9.requestFocus();
                } else if (s.length() == 0) {
                    uidDigit7.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        uidDigit9.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the last box sends focus back to box 8.
                if (s.length() == 0) {
                    uidDigit8.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Leaves banks holding the records from findByAepsStatus("TRUE"), the second assignment; the
     * adapter later shows only these banks.
     */
    private void loadBanks(Context activityContext) {
        banks = DatabaseManager.getInstance(activityContext).loadAll(48);

        banks = DatabaseManager.getInstance(activityContext)
                .findByAepsStatus("TRUE");
    }

    private void initBankDropdown() {
        setupBankDropdown(activityContext, bankCodeLayout, bankNameView);
    }

    /**
     * Fills the autocomplete with the names of the loaded banks, in list order. A selection stores
     * bankName and bankNbin and clears any error shown on the bank field.
     */
    private void setupBankDropdown(final Context context, final TextInputLayout bankCodeLayout,
                                   final AutoCompleteTextView bankNameView) {

        final List<String> bankNames = new ArrayList<>();

        // An empty list gives an empty adapter, so no suggestions appear and bankName stays unset.
        if (banks.size() != 0) {
            for (ImpsMapping im : banks) {
                bankNames.add(im.getBankName());
            }
        }

        bankNameView.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, bankNames));

        // Only a pick from the suggestion list fires this; typing a name by hand leaves bankName
        // and bankNbin unchanged.
        bankNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedBankName = (String) parent.getItemAtPosition(position);
                bankName = (String) parent.getItemAtPosition(position);
                List<String> selectedBankNbin = new ArrayList<>();

                // The NBIN is looked up again by the chosen name instead of through the banks
                // list; if names repeat, only the first NBIN returned is used.
                selectedBankNbin = DatabaseManager.getInstance(context).getNbinByBankName(selectedBankName);
                if (selectedBankNbin.size() != 0) {
                    bankNbin = selectedBankNbin.get(0);

                    DebugLog.log("AEPSFragment", "onItemClick: Selected Bank NBIN " + selectedBankNbin.get(0));
                }
                // Picking a bank clears any error shown on the bank field.
                bankCodeLayout.setError(null);
                bankCodeLayout.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar title joins the AEPS label and the mode, for example "<STR_AEPS> - Balance
        // Enquiry". It is set on each resume so it returns after another screen has changed it.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                    getResources().getString(R.string.STR_AEPS) + " - " + transactionType);
        }
    }

    /**
     * Clears the error on the field's TextInputLayout once the user edits that field, so a shown
     * error disappears as soon as the input changes.
     */
    private class ErrorClearWatcher implements TextWatcher {

        private View v;

        ErrorClearWatcher(View v) {
            this.v = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Matches on view id because one class serves both fields; a view with any other id is
            // left untouched.
            int viewId = v.getId();
            if (viewId == R.id.etUid) {
                uidLayout.setError(null);
                uidLayout.setErrorEnabled(false);
            } else if (viewId == R.id.etAmount) {
                amountLayout.setError(null);
                amountLayout.setErrorEnabled(false);
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, each failure showing its own error dialog
     * on the given context. Because this shows dialogs, calling it for partial input would pop up
     * errors, which is why the watchers first require length 12.
     */
    public static boolean validateUid(Context context, String uid) {
        int uidlength = uid.length();

        // Empty input shows the blank-UID message instead of the length message.
        if (uidlength == 0) {
            Utils.showErrorDialog(context, AppConstants.errorPrefix, context.getString(R.string.STR_UID_IS_BLANK), false);
            return false;
        } else if (uidlength > 0) {
            // Only lengths under 12 are rejected here; the watchers only ever pass exactly 12
            // characters.
            if (uidlength < 12) {
                Utils.showErrorDialog(context, AppConstants.errorPrefix, context.getString(R.string.STR_UID_LENGTH_12), false);
                return false;
            }
            // A leading minus gets its own message before the numeric check below.
            if (uid.startsWith("-")) {
                Utils.showErrorDialog(context, AppConstants.errorPrefix, context.getString(R.string.STR_UID_NEGATIVE), false);
                return false;
            }
            // Input for which Utils.getLong returns 0 is rejected as invalid; for example,
            // "000000000000" has length 12 but parses to zero.
            if (Utils.getLong(uid) == 0L) {
                Utils.showErrorDialog(context, AppConstants.errorPrefix, context.getString(R.string.STR_UID_INVALID), false);
                return false;
            }
            // The last gate is the checksum test in Utils.validateVerhoeff; it shares the
            // invalid-UID message with the zero check.
            boolean isValidUid = Utils.validateVerhoeff(uid);
            if (!isValidUid) {
                Utils.showErrorDialog(context, AppConstants.errorPrefix, context.getString(R.string.STR_UID_INVALID), false);
                return false;
            }
        }
        // Reached only when no check above failed.
        return true;
    }
}
