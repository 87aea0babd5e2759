/*
 * Shows the outcome of a finished AEPS or micro ATM transaction and returns a client response to
 * whoever started the activity for a result. onCreate reads the "ServiceID" extra and sets the
 * toolbar heading and subtitle from it. It then fills the shared status layout from the AEPSBean
 * singleton for "154", or from the MicroAtmBean singleton for "158". The bean picked there is the
 * state onClick reads later, so the finish button returns the response of the transaction that was
 * displayed.
 */
package com.ralvario.finosdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.AEPSBean;
import com.ralvario.finosdk.models.MicroAtmBean;

public class TransactionStatusActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView subtitleView;
    Context context;
    TextView localDateView, amountView, transactionTypeView, txnNoView,
            statusView, aadharView, aadharLabelView;
    LinearLayout statusLayout;
    ImageView statusImage;
    Button finishButton;
    private String title, heading, serviceId;
    private Toolbar toolbar;
    /**
     * Stays null unless the service id is "154"; onClick relies on that null to skip the AEPS
     * response.
     */
    AEPSBean aepsBean;
    MicroAtmBean microAtmBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_transaction_status);
        context = this;
        // Must run right after setContentView, because findViewById only searches the inflated
        // layout and every later step writes to these view fields.
        initViews();

        Intent intent = getIntent();
        // The extra is dereferenced below without a null check, so the starting intent must carry
        // "ServiceID".
        serviceId = intent.getStringExtra("ServiceID");

        finishButton.setOnClickListener(this);

        // Case-sensitive matches: for example, "151" gives heading "AEPS" and "157" gives "MICRO
        // ATM". An id in neither group leaves heading and title null.
        if (serviceId.equals("151") || serviceId.equals("152") || serviceId.equals("154")) {
            heading = "AEPS";
            title = Utils.getTitleByTID(serviceId);
        } else if (serviceId.equals("156") || serviceId.equals("157") || serviceId.equals("158")) {
            heading = "MICRO ATM";
            title = Utils.getTitleByTID(serviceId);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar first, or getSupportActionBar
        // has nothing to title.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(heading);

        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        subtitleView.setText(title);

        // Only these two ids load transaction details; "151" or "156" show just the heading and
        // subtitle over the layout's default texts.
        if (serviceId.equals("154")) {
            aepsBean = AEPSBean.getInstance();
            showAepsTransaction(aepsBean);

        } else if (serviceId.equals("158")) {
            microAtmBean = MicroAtmBean.getInstance();
            showMicroAtmTransaction(microAtmBean);
        }
    }

    private void initViews() {

        subtitleView = (TextView) findViewById(R.id.tv_subtitle);
        localDateView = (TextView) findViewById(R.id.tv_local_date);
        amountView = (TextView) findViewById(R.id.tv_amount);
        transactionTypeView = (TextView) findViewById(R.id.tv_transactionType);
        txnNoView = (TextView) findViewById(R.id.tvTxnNo);
        statusView = (TextView) findViewById(R.id.tv_status);
        statusLayout = (LinearLayout) findViewById(R.id.lin_status);
        statusImage = (ImageView) findViewById(R.id.img_status);
        finishButton = (Button) findViewById(R.id.btn_finish);
        aadharView = (TextView) findViewById(R.id.tv_aadhar);
        aadharLabelView = (TextView) findViewById(R.id.tv_lbl_aadhar);
    }

    private void showAepsTransaction(AEPSBean aeps) {

        this.aepsBean = aeps;
        localDateView.setText(aepsBean.getLocalDate());
        txnNoView.setText(aepsBean.getAepsTxnNo());
        amountView.setText(aepsBean.getAepsAmount());
        transactionTypeView.setText(aepsBean.getTransactionType());
        // The layout is shared with micro ATM, so the Aadhaar label and value are made visible
        // here and hidden in the micro ATM path.
        aadharLabelView.setVisibility(View.VISIBLE);
        aadharView.setVisibility(View.VISIBLE);
        aadharView.setText(aeps.getAepsUid());

        // Exact match on "Success": a status of "success" or "FAILED" takes the else branch, which
        // shows the raw status text with the failure image.
        if (aepsBean.getStatus().equals("Success")) {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(getString(R.string.str_aeps_txn_successfully));
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success));
        } else {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(aepsBean.getStatus());
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.txn_failed));
        }
    }

    private void showMicroAtmTransaction(MicroAtmBean microAtm) {
        this.microAtmBean = microAtm;
        localDateView.setText(microAtmBean.getTxnDateTime());
        txnNoView.setText(microAtmBean.getTransactionRefID());
        amountView.setText(microAtmBean.getAmount());
        transactionTypeView.setText(microAtmBean.getTransactionType());

        // GONE rather than INVISIBLE, so the hidden Aadhaar rows take no space in the layout.
        aadharLabelView.setVisibility(View.GONE);
        aadharView.setVisibility(View.GONE);

        if (microAtmBean.getStatus().equals("Success")) {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(getString(R.string.str_aeps_txn_successfully));
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success));
        } else {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(microAtmBean.getStatus());
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.txn_failed));
        }

    }

    @Override
    public void onClick(View v) {

        // Defaults to empty so the result always carries the key; for example, service id "152"
        // returns ClientResponse "".
        String clientResponse = "";
        if (aepsBean != null && serviceId.equalsIgnoreCase("154"))
            clientResponse = aepsBean.getClientRes();
        else if (microAtmBean != null && serviceId.equalsIgnoreCase("158"))
            clientResponse = microAtmBean.getClientRes();


        Intent returnIntent = new Intent();
        returnIntent.putExtra("ClientResponse", clientResponse);
        // The result must be set before finish so that the caller receives RESULT_OK with this
        // intent.
        setResult(RESULT_OK, returnIntent);

        finish();
    }
}
