/*
 * Shows the result of an AEPS transaction and returns the client response to the caller.
 * onCreateView binds the views and hides the total amount when StringHolderBean's reference value
 * is "152". showSummary then fills in the bean's values, keeps the bean and schedules an automatic
 * finish. The finish button and the timer both call onClick, which returns "ClientResponse" with
 * RESULT_OK and finishes the host. The host must be a MainTransactionActivity, and showSummary
 * must run after onCreateView.
 */
package com.ralvario.finosdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.AEPSBean;
import com.ralvario.finosdk.models.StringHolderBean;

public class AepsSummaryFragment extends Fragment implements View.OnClickListener {

    TextView subtitleText, uidText, totalAmountText, totalAmountLabel, availableBalanceText, txnNoText, confirmationText;

    Button finishButton;

    LinearLayout statusLayout;

    ImageView statusLogo;

    String serviceCode;

    AEPSBean summaryBean;

    Context context;

    public AepsSummaryFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.aeps_summary_frag, container, false);

        subtitleText = (TextView) rootView.findViewById(R.id.tv_subtitle);
        // The cast requires the host to be a MainTransactionActivity; its transactionTitle becomes
        // the subtitle.
        subtitleText.setText(((MainTransactionActivity) getActivity()).transactionTitle);

        availableBalanceText = (TextView) rootView.findViewById(R.id.tvAvailableBalance);
        totalAmountText = (TextView) rootView.findViewById(R.id.tv_total_amt);
        totalAmountLabel = (TextView) rootView.findViewById(R.id.tv_label_total_amt);
        txnNoText = (TextView) rootView.findViewById(R.id.tvTxnNo);
        uidText = (TextView) rootView.findViewById(R.id.tv_uid);
        finishButton = (Button) rootView.findViewById(R.id.btn_finish);
        confirmationText = (TextView) rootView.findViewById(R.id.tvConfirmationText);
        statusLayout = (LinearLayout) rootView.findViewById(R.id.lin_status);
        statusLogo = (ImageView) rootView.findViewById(R.id.img_status_logo);
        finishButton.setOnClickListener(this);
        serviceCode = StringHolderBean.getInstance().getReferenceNo();
        context = getActivity();
        // The reference value is compared exactly, so "152" hides the total amount and its label,
        // and any other value shows them.
        if (serviceCode.equals("152")) {
            totalAmountText.setVisibility(View.GONE);
            totalAmountLabel.setVisibility(View.GONE);
        } else {
            totalAmountText.setVisibility(View.VISIBLE);
            totalAmountLabel.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Writes into views bound in onCreateView, so it must not be called before that.
     */
    public void showSummary(AEPSBean aepsBean) {
        availableBalanceText.setText(aepsBean.getAepsAvailableBal());
        totalAmountText.setText(aepsBean.getAepsAmount());
        txnNoText.setText(aepsBean.getRefrenceNo());
        // A non-empty UID is shown through Utils.getMaskNumber with 4; an empty one clears the
        // field.
        if (!aepsBean.getAepsUid().isEmpty()) {
            uidText.setText(Utils.getMaskNumber(aepsBean.getAepsUid(), 4));
        } else {
            uidText.setText("");
        }
        // Kept so that onClick can read the client response later.
        summaryBean = aepsBean;
        statusLayout.setVisibility(View.VISIBLE);

        Utils.hideKeyboard(context);

        scheduleFinish();
    }

    /**
     * The v argument is not read, so the timer can pass null. summaryBean must already be set by
     * showSummary when this runs.
     */
    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        i.putExtra("ClientResponse", summaryBean.getClientRes());

        // Once the fragment is detached, getActivity() is null and nothing is returned or
        // finished.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
    }

    private void scheduleFinish() {

        // returnTime is in seconds, and 0 turns off the automatic finish.
        int returnTime = ((MainTransactionActivity) getActivity()).returnTime;

        // Finish automatically after the configured number of seconds
        if (returnTime != 0) {
            // The delay is returnTime * 1000 milliseconds, so a returnTime of 5 finishes the
            // screen after 5000 ms as if the button were pressed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClick(null);
                }
            }, returnTime * 1000);
        }
    }
}
