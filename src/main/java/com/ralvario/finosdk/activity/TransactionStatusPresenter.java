/*
 * Builds the same transaction status screen as the activity version, but inside an activity passed
 * in from outside. start creates a presenter whose constructor does all the work: it replaces the
 * host's content view, binds the views and sets the heading and subtitle. It then fills the
 * details from the AEPSBean singleton for "154", or from the MicroAtmBean singleton for "158" and
 * "161". No reference is returned; the presenter stays reachable through the finish button's click
 * listener, whose click ends the host activity with the client response. Ids "161", "171" and
 * "172" are also recognised as micro ATM.
 */
package com.ralvario.finosdk.activity;

import android.content.Context;
import android.content.Intent;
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

public class TransactionStatusPresenter implements View.OnClickListener {

    /**
     * The host activity whose window this presenter takes over; view lookups, the result and
     * finish all go through it.
     */
    AppCompatActivity activity;

    private TextView subtitleView;
    Context context;
    TextView localDateView, amountView, transactionTypeView, txnNoView,
            statusView, aadharView, aadharLabelView;
    LinearLayout statusLayout;
    ImageView statusImage;
    Button finishButton;
    private String title, heading, serviceId;
    private Toolbar toolbar;
    AEPSBean aepsBean;
    MicroAtmBean microAtmBean;

    /**
     * Private, so instances come only from start; setUp runs at once, so the activity must be
     * ready to take a content view when start is called.
     */
    private TransactionStatusPresenter(AppCompatActivity activity, String serviceId) {

        this.activity = activity;
        this.serviceId = serviceId;

        setUp();
    }

    /**
     * Returns nothing; the new presenter is kept alive only by the click listener that setUp
     * registers on the finish button.
     */
    public static void start(AppCompatActivity activity, String serviceId) {
        new TransactionStatusPresenter(activity, serviceId);
    }

    @Override
    public void onClick(View v) {

        // Stays empty unless a loaded bean matches the id; "161" reads the micro ATM bean, because
        // setUp loads that bean for "161" as well.
        String clientResponse = "";
        if (aepsBean != null && serviceId.equalsIgnoreCase("154"))
            clientResponse = aepsBean.getClientRes();
        else if (microAtmBean != null && serviceId.equalsIgnoreCase("158"))
            clientResponse = microAtmBean.getClientRes();
        else if (microAtmBean != null && serviceId.equalsIgnoreCase("161"))
            clientResponse = microAtmBean.getClientRes();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ClientResponse", clientResponse);
        // The result goes on the host activity before finish, so the host's caller receives
        // RESULT_OK with this intent.
        activity.setResult(AppCompatActivity.RESULT_OK, returnIntent);

        activity.finish();
    }

    private void setUp() {
        // Replaces whatever layout the host had; findViews must follow, because its lookups search
        // this layout.
        activity.setContentView(R.layout.act_transaction_status);
        context = activity;

        findViews();

        finishButton.setOnClickListener(this);

        // "171" and "172" get the MICRO ATM heading but no details below, since only "158" and
        // "161" load a bean.
        if (serviceId.equals("151") || serviceId.equals("152") ||
                serviceId.equals("154")) {
            heading = "AEPS";
            title = Utils.getTitleByTID(serviceId);
        } else if (serviceId.equals("156") || serviceId.equals("157") ||
                serviceId.equals("158")) {
            heading = "MICRO ATM";
            title = Utils.getTitleByTID(serviceId);
        } else if (serviceId.equals("171") ||
                serviceId.equals("172") ||
                serviceId.equals("161")) {
            heading = "MICRO ATM";
            title = Utils.getTitleByTID(serviceId);
        }
        // Looked up on the host after setContentView, since the toolbar belongs to the status
        // layout.
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        activity.setSupportActionBar(toolbar);

        // Receives the heading chosen above; for an unrecognised id that heading is still null.
        Utils.setupToolbar(activity, toolbar, false, heading);

        subtitleView.setText(title);

        // The branch taken here decides which bean field is non-null, and that in turn decides the
        // response onClick returns.
        if (serviceId.equals("154")) {
            aepsBean = AEPSBean.getInstance();
            showAepsTransaction(aepsBean);

        } else if (serviceId.equals("158") || serviceId.equals("161")) {
            microAtmBean = MicroAtmBean.getInstance();
            showMicroAtmTransaction(microAtmBean);
        }
    }

    private void findViews() {
        subtitleView = (TextView) activity.findViewById(R.id.tv_subtitle);
        localDateView = (TextView) activity.findViewById(R.id.tv_local_date);
        amountView = (TextView) activity.findViewById(R.id.tv_amount);
        transactionTypeView = (TextView) activity.findViewById(R.id.tv_transactionType);
        txnNoView = (TextView) activity.findViewById(R.id.tvTxnNo);
        statusView = (TextView) activity.findViewById(R.id.tv_status);
        statusLayout = (LinearLayout) activity.findViewById(R.id.lin_status);
        statusImage = (ImageView) activity.findViewById(R.id.img_status);
        finishButton = (Button) activity.findViewById(R.id.btn_finish);
        aadharView = (TextView) activity.findViewById(R.id.tv_aadhar);
        aadharLabelView = (TextView) activity.findViewById(R.id.tv_lbl_aadhar);
    }

    private void showAepsTransaction(AEPSBean aeps) {

        this.aepsBean = aeps;
        localDateView.setText(this.aepsBean.getLocalDate());
        txnNoView.setText(this.aepsBean.getAepsTxnNo());
        amountView.setText(this.aepsBean.getAepsAmount());
        transactionTypeView.setText(this.aepsBean.getTransactionType());
        // The Aadhaar rows are shown for AEPS and hidden with GONE in the micro ATM path, since
        // both paths share one layout.
        aadharLabelView.setVisibility(View.VISIBLE);
        aadharView.setVisibility(View.VISIBLE);
        aadharView.setText(aeps.getAepsUid());

        // Exact, case-sensitive "Success"; any other status is displayed as given, next to the
        // failure image.
        if (this.aepsBean.getStatus().equals("Success")) {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(activity.getString(R.string.str_aeps_txn_successfully));
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success));
        } else {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(this.aepsBean.getStatus());
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.txn_failed));
        }
    }

    private void showMicroAtmTransaction(MicroAtmBean microAtm) {

        this.microAtmBean = microAtm;
        localDateView.setText(this.microAtmBean.getTxnDateTime());
        txnNoView.setText(this.microAtmBean.getTransactionRefID());
        amountView.setText(this.microAtmBean.getAmount());
        transactionTypeView.setText(this.microAtmBean.getTransactionType());

        aadharLabelView.setVisibility(View.GONE);
        aadharView.setVisibility(View.GONE);

        // Same status rule as AEPS, reusing the same success string resource.
        if (this.microAtmBean.getStatus().equals("Success")) {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(activity.getString(R.string.str_aeps_txn_successfully));
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success));
        } else {
            statusLayout.setVisibility(View.VISIBLE);
            statusView.setText(this.microAtmBean.getStatus());
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.txn_failed));
        }
    }
}
