/*
 * Shows a Micro ATM transaction result from a MicroAtmBean and returns the bean's getClientRes
 * value to the calling activity under "ClientResponse". onCreateView binds all views and must come
 * first, because showSummary writes straight into them. showSummary stores the bean for onClick,
 * which builds the result intent and finishes the host activity. When the host
 * MainTransactionActivity's returnTime is non-zero, onClick also runs on its own after that many
 * seconds.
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
import com.ralvario.finosdk.models.MicroAtmBean;
import com.ralvario.finosdk.models.StringHolderBean;

/**
 * Micro ATM transaction summary screen.
 */
public class MicroAtmSummaryFragment extends Fragment implements View.OnClickListener {

    Context context;
    TextView cardNumberView, txnNoView, availableBalanceView, totalAmountView,
            totalAmountLabelView, subtitleView, transactionDateView;
    Button finishBtn;
    MicroAtmBean microAtmMessageBean;
    LinearLayout statusLayout;
    ImageView imgStatusLogo;
    TextView tvStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_microatm_summary, container, false);
        subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
        // The host must be a MainTransactionActivity; any other activity makes this cast, and the
        // one in scheduleAutoFinish, throw ClassCastException.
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
     * Calling this before onCreateView fails on the first setText, since every view field is still
     * null.
     */
    public void showSummary(MicroAtmBean microAtmMessageBeanPara) {
        cardNumberView.setText(microAtmMessageBeanPara.getCardNumber());
        txnNoView.setText(microAtmMessageBeanPara.getTransactionRefID());
        availableBalanceView.setText(microAtmMessageBeanPara.getAvalaibleBal());
        // The source text has the date and the hour run together, as "yyyy-MM-dd" then "HH:mm:ss";
        // the output keeps minutes but not seconds.
        transactionDateView.setText(Utils.changeDateFormat(microAtmMessageBeanPara.getTxnDateTime(), "yyyy-MM-ddHH:mm:ss", "dd-MM-yyyy HH:mm"));
        // onClick reads this field, so a finish before showSummary throws a NullPointerException
        // there.
        this.microAtmMessageBean = microAtmMessageBeanPara;

        // The match is exact and case-sensitive; a non-"success" status skips the status row and
        // the amount row, and a null status throws.
        if (microAtmMessageBeanPara.getTransactionStatus().equals("success")) {
            statusLayout.setVisibility(View.VISIBLE);
            imgStatusLogo.setImageDrawable(getResources().getDrawable(R.drawable.success));

            // Reference "157", ignoring case, swaps the amount for a masked account number.
            if (StringHolderBean.getInstance().getReferenceNo().equalsIgnoreCase("157")) {
                totalAmountLabelView.setText("Account No.");
                // An empty account number shows an empty value, and a null one throws here. Unlike
                // the EMV screen, short values are passed to masking as they are.
                if (microAtmMessageBeanPara.getAccountNo().isEmpty()) {
                    totalAmountView.setText("");
                } else {
                    totalAmountView.setText(Utils.getMaskAccountNumber(microAtmMessageBeanPara.getAccountNo()));
                }
            } else {
                totalAmountLabelView.setText("Amount");
                totalAmountView.setText(microAtmMessageBeanPara.getAmount());
            }

        }
        // Scheduled for failed results as well as successful ones.
        scheduleAutoFinish();

    }

    @Override
    public void onClick(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ClientResponse", microAtmMessageBean.getClientRes());
        // A timer that fires after the fragment is detached finds no activity and does nothing.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }

    // Finishes the screen on its own after the activity's delay in seconds, if one is set.
    private void scheduleAutoFinish() {
        // Seconds; zero means the screen waits for the button.
        int returnTime = ((MainTransactionActivity) getActivity()).returnTime;
        if (returnTime != 0) {
            // The Handler takes the calling thread's looper, so the finish runs back on that
            // thread.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onClick(null);
                }
            };
            // For example, a returnTime of 3 becomes a 3000 ms delay.
            handler.postDelayed(runnable, returnTime * 1000);
        }
    }
}
