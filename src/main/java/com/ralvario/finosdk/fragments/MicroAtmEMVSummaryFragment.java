/*
 * Shows the outcome of a card transaction held in a LargeStringBean and hands a client response
 * back to the activity that started this screen. onCreateView inflates the layout and binds every
 * view field, so showSummary has to run after it. showSummary fills the views and keeps the bean.
 * onClick then reads the bean's getDob value into the result intent and finishes the host
 * activity. The finish button triggers that path, and so does a timer when the host
 * MainTransactionActivity has a non-zero returnTime.
 */
package com.ralvario.finosdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.StringHolderBean;

/**
 * Transaction summary screen showing card details and transaction result.
 */
public class MicroAtmEMVSummaryFragment extends Fragment implements View.OnClickListener {

    Context context;
    TextView cardNumberView, txnNoView, availableBalanceView, totalAmountView,
            totalAmountLabelView, subtitleView, transactionDateView;
    Button finishBtn;
    LargeStringBean microAtmMessageBean;
    LinearLayout statusLayout;
    ImageView imgStatusLogo;
    TextView tvStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_atm_emvsummary, container, false);
        subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
        // The host is cast to MainTransactionActivity here and again when the timer is scheduled,
        // so hosting this fragment in any other activity throws ClassCastException.
        subtitleView.setText(((MainTransactionActivity) getActivity()).transactionTitle);
        cardNumberView = (TextView) view.findViewById(R.id.tv_card_number);
        totalAmountView = (TextView) view.findViewById(R.id.tv_total_amt);
        txnNoView = (TextView) view.findViewById(R.id.tvTxnNo);
        availableBalanceView = (TextView) view.findViewById(R.id.tvAvailableBalance);
        finishBtn = (Button) view.findViewById(R.id.btn_finish);
        finishBtn.setOnClickListener(this);
        statusLayout = (LinearLayout) view.findViewById(R.id.lin_status);
        tvStatus = (TextView) view.findViewById(R.id.tv_status);
        imgStatusLogo = (ImageView) view.findViewById(R.id.img_status_logo);
        totalAmountLabelView = (TextView) view.findViewById(R.id.tv_label_total_amt);
        transactionDateView = (TextView) view.findViewById(R.id.tv_transaction_date);

        context = getActivity();
        return view;
    }

    /**
     * Must be called only after onCreateView; before that the view fields are null and the first
     * setText throws. The card-number view gets getClientCode, the transaction-number view
     * getCity, the balance view getState and the date view getPanNo, as the getters stand.
     */
    public void showSummary(LargeStringBean microAtmMessageBeanPara) {
        cardNumberView.setText(microAtmMessageBeanPara.getClientCode());
        txnNoView.setText(microAtmMessageBeanPara.getCity());
        availableBalanceView.setText(microAtmMessageBeanPara.getState());
        // The input pattern has no separator between the date and the hour, so the text must
        // arrive as "yyyy-MM-dd" followed directly by "HH:mm:ss"; the seconds are dropped in the
        // displayed form.
        transactionDateView.setText(Utils.changeDateFormat(microAtmMessageBeanPara.getPanNo(), "yyyy-MM-ddHH:mm:ss", "dd-MM-yyyy HH:mm"));
        // Kept for onClick; pressing finish before showSummary has run leaves this null and
        // onClick throws a NullPointerException.
        this.microAtmMessageBean = microAtmMessageBeanPara;

        // Only the exact, case-sensitive "success" shows the status row and the amount or account
        // row; any other value leaves them as the layout defines, and a null value throws.
        if (microAtmMessageBeanPara.getBankAccount().equals("success")) {
            statusLayout.setVisibility(View.VISIBLE);
            imgStatusLogo.setImageDrawable(getResources().getDrawable(R.drawable.success));

            // Reference number "172", compared without case, shows an account number in the amount
            // slot; every other reference shows the amount from getPincode.
            if (StringHolderBean.getInstance().getReferenceNo().equalsIgnoreCase("172")) {
                totalAmountLabelView.setText("Account No.");
                // Null, empty or short values are not masked: "1234" shows "Not Available", while
                // "12345" goes to Utils.getMaskAccountNumber.
                if (TextUtils.isEmpty(microAtmMessageBeanPara.getAadhaarNo()) || microAtmMessageBeanPara.getAadhaarNo().length() <= 4) {
                    totalAmountView.setText("Not Available");
                } else {
                    totalAmountView.setText(Utils.getMaskAccountNumber(microAtmMessageBeanPara.getAadhaarNo()));
                }
                // Only the account branch sets these two views visible explicitly; the amount
                // branch keeps whatever visibility the layout gives them.
                totalAmountLabelView.setVisibility(View.VISIBLE);
                totalAmountView.setVisibility(View.VISIBLE);
            } else {
                totalAmountLabelView.setText("Amount");
                totalAmountView.setText(microAtmMessageBeanPara.getPincode());
            }
        }
        // The timer is scheduled whether or not the status was "success".
        scheduleAutoFinish();
    }

    @Override
    public void onClick(View v) {
        // The timer passes a null view, and the view is never read, so both callers take the same
        // path.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ClientResponse", microAtmMessageBean.getDob());
        // The timer can fire after the fragment has left its activity; getActivity is then null
        // and no result is set.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }

    // Finishes the screen on its own after the activity's delay in seconds, if one is set.
    private void scheduleAutoFinish() {
        // The delay is in seconds, and zero turns the automatic finish off.
        int returnTime = ((MainTransactionActivity) getActivity()).returnTime;
        if (returnTime != 0) {
            // A Handler built with no arguments binds to the looper of the calling thread, so
            // showSummary must run on a thread that has one, such as the main thread.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onClick(null);
                }
            };
            // The seconds become milliseconds: a returnTime of 5 posts the finish after 5000 ms.
            handler.postDelayed(runnable, returnTime * 1000);
        }
    }
}
