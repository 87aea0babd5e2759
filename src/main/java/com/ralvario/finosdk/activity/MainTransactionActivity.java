/*
 * Runs one client-requested transaction from validation through to a result handed back to the
 * caller. The request and header strings from the intent go to ClientValidationController. Its
 * reply on responseHandler either ends the screen with an error or gives a reference number. That
 * number either starts a status task (154, 158, 161) or builds a two-page Details/Summary pager
 * for AEPS, micro ATM or EMV. Status tasks report to downloadHandler or errorHandler. Both of
 * those start a single SendClientResponseTask, whose result on resultHandler opens the status
 * screen or shows the stored error. Fragments read and drive this activity through its public
 * fields and show methods.
 */
package com.ralvario.finosdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.controllers.AepsTransactionStatusTask;
import com.ralvario.finosdk.controllers.ClientValidationController;
import com.ralvario.finosdk.controllers.EmvTransactionStatusTask;
import com.ralvario.finosdk.controllers.MicroAtmStatusTask;
import com.ralvario.finosdk.controllers.SendClientResponseTask;
import com.ralvario.finosdk.fragments.AepsDetailsFragment;
import com.ralvario.finosdk.fragments.AepsSummaryFragment;
import com.ralvario.finosdk.fragments.MicroAtmDetailsFragment;
import com.ralvario.finosdk.fragments.MicroAtmEMVFragment;
import com.ralvario.finosdk.fragments.MicroAtmEMVSummaryFragment;
import com.ralvario.finosdk.fragments.MicroAtmSummaryFragment;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.AEPSBean;
import com.ralvario.finosdk.models.DialogChoiceListener;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.MicroAtmBean;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.TabInfo;
import com.ralvario.finosdk.models.ValueBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.transaction.DataStore;

import java.util.ArrayList;

public class MainTransactionActivity extends AppCompatActivity {

    /**
     * Never changed in the shown code. While it is 0, submitTransaction acts on each tap.
     */
    int pendingState = 0;
     
    /**
     * Set by setupTransactionView to "AEPS", "MICRO ATM" or "MICRO ATM EMV". It stays "" for any
     * other TID, and createFragment and submitTransaction branch on it.
     */
    public String transactionType = "";
    private AepsDetailsFragment aepsDetailsFragment = null;
    private AepsSummaryFragment aepsSummaryFragment = null;
    public MicroAtmDetailsFragment microAtmDetailsFragment = null;
    private MicroAtmSummaryFragment microAtmSummaryFragment = null;
    public MicroAtmEMVFragment microAtmEmvFragment = null;
    private MicroAtmEMVSummaryFragment microAtmEmvSummaryFragment = null;
    
    /**
     * Fallback device mode for each transaction type. It is used only when no fingerprint device
     * is stored in preferences.
     */
    int selectedMode = -1;
    private Context context;
    private String requestData = "";
    public String transactionTitle;
    StringHolderBean transactionResponse;
    private String headerData = "";
    private Toolbar toolbar;
    private String secondaryText = "";
    private TextView versionText;
    private String versionLabel = "";
    
    /**
     * Read from the "ReturnTime" intent extra, with 0 when absent. It is public so other classes
     * can read it.
     */
    public int returnTime;
    private TabPagerAdapter pagerAdapter;
    private ArrayList<TabInfo> pageInfos;
    private TabInfo pageInfo = null;
    public ViewPager pager;
    private AepsTransactionStatusTask aepsTask = null;
    private ClientValidationController requestTask = null;
    private MicroAtmStatusTask microAtmTask = null;
     
    private EmvTransactionStatusTask emvTask = null;
     
    private SendClientResponseTask downloadTask = null;
    private Button nextButton;
    private Button prevButton;
    public DataStore dataStore;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView and before startRequest, so the app helpers are ready when
		// the validation task runs.
		FinoApplication.init(this);
		setContentView(R.layout.act_client_validation);
		versionText = (TextView) findViewById(R.id.tv_version);
        if("P".equalsIgnoreCase("PP"))
        {
            versionLabel = "QC 1.0.7.6";
        }
        else
        {
            versionLabel = "V 1.0.7.6";
        }
		versionText.setText(versionLabel);
		startRequest();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("MainTransactionActivity", "onDestroy");
	}
	     
    private void startRequest()
    {
    	context = this;
    	// Each bean is reset to a fresh instance before a new request, so no data from an earlier
    	// transaction carries over.
    	AEPSBean.getInstance();
    	AEPSBean.getFreshInstance();
    	MicroAtmBean.getInstance();
    	MicroAtmBean.getFreshInstance();
    	LargeStringBean.getInstance();
    	LargeStringBean.getFreshInstance();
		requestData = getIntent().getStringExtra("RequestData");
		headerData = getIntent().getStringExtra("HeaderData");
		returnTime = getIntent().getIntExtra("ReturnTime", 0);
		// The header is kept in a shared static, where other classes can read it, rather than
		// passed to the controller.
		AppConstants.pendingMessage = headerData;
		if(Utils.isNetworkAvailable(context))
		{
			// The null check keeps a single validation task per screen.
			if(requestTask == null)
			{
				requestTask = new ClientValidationController(context, responseHandler, requestData);
	        	requestTask.execute();
            }
		}
		else
		{
            // Without a network the screen closes with an error; no request is sent.
            Utils.showErrorDialogFinish(this, AppConstants.errorPrefix, getString(R.string.network_err), false, true);
		}
    }
     
    /**
     * Gets the validation result. arg1 0 means failure, with a String in obj. Any other arg1 means
     * success, with a StringHolderBean in obj.
     */
    Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == 0) 
            {
            	String response = (String)msg.obj;
            	if(response.startsWith("fail") || response.startsWith("Fail"))
            	{
            		// substring(4) drops the "fail"/"Fail" prefix. For example, "failInvalid
            		// client" is stored and shown as "Invalid client".
            		ErrorSingletone.getFreshInstance().setErrorMessage(response.substring(4));
            		Utils.showErrorDialogFinish(MainTransactionActivity.this, getString(R.string.STR_INFO), response.substring(4), false, true);
            	}
            	else
            	{
            		ErrorSingletone.getFreshInstance().setErrorMessage(response);
            		Utils.showErrorDialogFinish(MainTransactionActivity.this, getString(R.string.STR_INFO), response, false, true);
            	}
            } else 
            {
                transactionResponse = (StringHolderBean)msg.obj;
                // The duplicate check uses the pin field of the response. A duplicate stops the
                // flow before any task or view is started.
                boolean isDuplicate = Utils.isClientRefID_Duplicate(context, transactionResponse.getPin(), true);
                if(!isDuplicate)
                {
                	String transactionIdentifier = transactionResponse.getReferenceNo();
                	// Reference 154 runs the AEPS status task, which reports to downloadHandler.
                	// 158 and 161 report to errorHandler instead.
                	if(transactionIdentifier.equals("154"))
                	{
                		if(Utils.isNetworkAvailable(context))
                		{
                			if(aepsTask == null)
                			{
                				aepsTask = new AepsTransactionStatusTask(context, downloadHandler);
                				aepsTask.execute();
                			}
                		}
                		else
                		{
                            Utils.showErrorDialogFinish(MainTransactionActivity.this, AppConstants.errorPrefix, getString(R.string.network_err), false, true);
                		}
                	}
                	else if(transactionIdentifier.equals("158"))
                	{
                		if(Utils.isNetworkAvailable(context))
                		{
                			if(microAtmTask == null)
                			{
                				microAtmTask = new MicroAtmStatusTask(context, errorHandler);
                				microAtmTask.execute();
                			}
                		}
                		else
                		{
                            Utils.showErrorDialogFinish(MainTransactionActivity.this, AppConstants.errorPrefix, getString(R.string.network_err), false, true);
                		}
                	}
                    else if(transactionIdentifier.equals("161"))
                    {
                        if(Utils.isNetworkAvailable(context))
                        {
                            if(emvTask == null)
                            {
                                emvTask = new EmvTransactionStatusTask(context, errorHandler, false);
                                emvTask.execute();
                            }
                        }
                        else
                        {
                            Utils.showErrorDialogFinish(MainTransactionActivity.this, AppConstants.errorPrefix, getString(R.string.network_err), false, true);
                        }
                    }
                	else
                	{
                		// Any other reference number is treated as a TID and builds the input
                		// pager.
                		setupTransactionView(transactionIdentifier);
                	}
                }
                else
                {
                    // A duplicate request ends the screen with an error.
                    Utils.showErrorDialogFinish(MainTransactionActivity.this, AppConstants.errorPrefix, getString(R.string.duplicate_transaction), false, true);
                }
            }
        }
    };

    /**
     * Handles the AEPS status result. arg1 0 with a "fail" prefix records the error and sends it
     * to the client with flag 0. Other arg1 0 text only shows a dialog and finishes. A non-zero
     * arg1 sends with flag 1.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == 0)
            {
                String response = (String) msg.obj;
                if(response.startsWith("fail") || response.startsWith("Fail"))
                {
                    ErrorSingletone.getFreshInstance().setErrorMessage(response.substring(4));
                    // downloadTask is shared by both status handlers. The null check lets only one
                    // client response be sent per screen.
                    if(downloadTask == null)
                    {
                        downloadTask = new SendClientResponseTask(MainTransactionActivity.this, resultHandler);
                        downloadTask.execute(0);
                    }
                }
                else
                {
                    // This path ends the screen without sending any response to the client.
                    ErrorSingletone.getFreshInstance().setErrorMessage(response);
                    Utils.showErrorDialogFinish(MainTransactionActivity.this, getString(R.string.STR_INFO), response, false, true);
                }
            }
            else
            {
                if(downloadTask == null)
                {
                    downloadTask = new SendClientResponseTask(MainTransactionActivity.this, resultHandler);
                    downloadTask.execute(1);
                }
            }
        }
    };

    /**
     * Follows the same message rules as downloadHandler and shares downloadTask with it. It is
     * given to the micro ATM and EMV status tasks.
     */
    Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == 0)
            {
                String response = (String) msg.obj;
                if(response.startsWith("fail") || response.startsWith("Fail"))
                {
                    ErrorSingletone.getFreshInstance().setErrorMessage(response.substring(4));
                    if(downloadTask == null)
                    {
                        downloadTask = new SendClientResponseTask(MainTransactionActivity.this, resultHandler);
                        downloadTask.execute(0);
                    }
                }
                else
                {
                    ErrorSingletone.getFreshInstance().setErrorMessage(response);
                    Utils.showErrorDialogFinish(MainTransactionActivity.this, getString(R.string.STR_INFO), response, false, true);
                }
            }
            else
            {
                if(downloadTask == null)
                {
                    downloadTask = new SendClientResponseTask(MainTransactionActivity.this, resultHandler);
                    downloadTask.execute(1);
                }
            }
        }
    };

    Handler resultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // arg2 1 opens the status screen with the validated reference number. Any other value
            // shows the error last stored in ErrorSingletone and finishes.
            if(msg.arg2 == 1)
            {
                TransactionStatusPresenter.start(MainTransactionActivity.this, transactionResponse.getReferenceNo());
            }
            else
            {
                Utils.showErrorDialogFinish(MainTransactionActivity.this, getString(R.string.STR_INFO), ErrorSingletone.getInstance().getErrorMessage(), false, true);
            }

        }
    };

    /**
     * Builds the Details/Summary pager for a TID. Here 151/152/154 give AEPS, 156/157/158 give
     * micro ATM, and 171/172/161 give micro ATM EMV. For any other TID, the type stays "" and
     * selectedMode stays -1.
     */
    private void setupTransactionView(final String transactionTid)
    {
    	// Replaces the validation layout, so every view below must be looked up after this call.
    	setContentView(R.layout.act_main_transaction);
    	context = this;
    	nextButton = (Button) findViewById(R.id.bt_nxt);
        prevButton = (Button) findViewById(R.id.bt_prev);
        pager = (ViewPager) findViewById(R.id.pager);
    	buildPageList();
    	// ************** Merchant Transaction Type ***************
    	if(transactionTid.equals("151") || transactionTid.equals("152") || transactionTid.equals("154"))
    	{
    		transactionType = "AEPS";
    		transactionTitle = Utils.getTitleByTID(transactionTid);
    		selectedMode = AppConstants.DEVICE_STATE_IDLE;
    		nextButton.setVisibility(View.VISIBLE);
    	}
    	else if(transactionTid.equals("156") || transactionTid.equals("157") || transactionTid.equals("158"))
    	{
    		transactionType = "MICRO ATM";
    		transactionTitle = Utils.getTitleByTID(transactionTid);
    		selectedMode = AppConstants.DEVICE_STATE_CAPTURING;
    		nextButton.setVisibility(View.VISIBLE);
    	}
    	else if(transactionTid.equals("171") || transactionTid.equals("172") || transactionTid.equals("161"))
        {
            transactionType = "MICRO ATM EMV";
            transactionTitle = Utils.getTitleByTID(transactionTid);
            selectedMode = AppConstants.DEVICE_STATE_CLOSED;
            // The EMV form starts without a Next button. showNextButton can make it visible later.
            nextButton.setVisibility(View.GONE);
        }

    	// Runs after selectedMode is set, because it falls back to that value when no fingerprint
    	// device is stored.
    	resolveDeviceMode();
        buildPageList();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setupToolbar(this, toolbar, false, transactionType);
    	
    	// Set up after the type is chosen, because createFragment reads transactionType when the
    	// pager builds its pages.
    	pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    	pager.setAdapter(pagerAdapter);
    	// Cancel stays hidden until the first submit.
    	prevButton.setVisibility(View.INVISIBLE);
    	prevButton.setText("Cancel");
    	nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(context);
				submitTransaction();
			}
		});
    	prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancel();
			}
		});
    }
    
    private void buildPageList()
    {
		// Always two pages. Their ids "1" and "2" are parsed by createFragment to choose the
		// Details or Summary fragment.
		pageInfos = new ArrayList<TabInfo>();
        pageInfo = new TabInfo("Details", "1", "1", R.drawable.left_red_bg);          
        pageInfos.add(pageInfo);
        pageInfo = new TabInfo("Summary", "2", "2", R.drawable.both_plain_bg_n);          
        pageInfos.add(pageInfo); 
    }
    
    public class TabPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Declared here, but nothing in the shown adapter reads or writes it.
         */
        private SparseArrayCompat<Object> fragmentCache = new SparseArrayCompat<Object>();

        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return pageInfos.get(position).getTitle();
        }

        @Override
        public int getCount()
        {
        	return pageInfos.size();
        }

        @Override
        public Fragment getItem(int position)
        {
        	return createFragment(position);
        }

        /**
         * Each call builds a new fragment and stores it in the matching activity field. The submit
         * and show methods use those fields. An empty transactionType falls to the micro ATM
         * fragments.
         */
        public Fragment createFragment(int pos)
        {
            Fragment fragment = null;
            // An id other than 1 or 2 matches no case, and null is returned.
            switch (Integer.parseInt(pageInfos.get(pos).getId())) {
            case 1:
                if(transactionType.equals("AEPS"))
                {
                    aepsDetailsFragment = new AepsDetailsFragment();
                    aepsDetailsFragment.setMainActivity(MainTransactionActivity.this);
                    fragment = aepsDetailsFragment;
                }else if(transactionType.equals("MICRO ATM EMV"))
                {
                    microAtmEmvFragment = new MicroAtmEMVFragment();
                    microAtmEmvFragment.setTransactionActivity(MainTransactionActivity.this);
                    fragment = microAtmEmvFragment;
                }else
                {
                    microAtmDetailsFragment = new MicroAtmDetailsFragment();
                    microAtmDetailsFragment.setTransactionActivity(MainTransactionActivity.this);
                    fragment = microAtmDetailsFragment;
                }
                 
                break;
                 
            case 2:
                if(transactionType.equals("AEPS"))
                {
                    aepsSummaryFragment = new AepsSummaryFragment();
                    fragment = aepsSummaryFragment;
                }else if(transactionType.equals("MICRO ATM EMV"))
                {
                    microAtmEmvSummaryFragment = new MicroAtmEMVSummaryFragment();
                    fragment = microAtmEmvSummaryFragment;
                }else
                {
                    microAtmSummaryFragment = new MicroAtmSummaryFragment();
                    fragment = microAtmSummaryFragment;
                }
                 
                break;                  
            }
            return fragment;
         }
     }
	
	@Override
	public void onBackPressed() 
	{
		// Back never closes the screen directly. It always asks for confirmation first.
		confirmCancel();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.micro_atm_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The blue_tooth menu item opens device settings. The result still goes to the superclass.
		if (id == R.id.blue_tooth) {
			Intent i = new Intent(this, DeviceSettingActivity.class);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}
    
	public void submitTransaction()
	{
		if(pendingState == 0)
		{
			Utils.hideKeyboard(context);
			// Cancel is shown before validation, so it stays available when validation fails. It
			// is hidden again only when the request starts.
			prevButton.setVisibility(View.VISIBLE);
	    	if(transactionType.equals("MICRO ATM"))
	    	{
                // The fragment fields are used directly here. They are set only once the pager has
                // built the Details page for this type.
                if(microAtmDetailsFragment.validateCardData())
                {
                	microAtmDetailsFragment.startOnlineRequest();
    		    	prevButton.setVisibility(View.INVISIBLE);
    		    	nextButton.setVisibility(View.INVISIBLE);
                }
	    	}else if(transactionType.equals("AEPS"))
	    	{
                if(aepsDetailsFragment.validateInput())
                {
                	aepsDetailsFragment.startCaptureForDevice();
    		    	prevButton.setVisibility(View.INVISIBLE);
    		    	nextButton.setVisibility(View.INVISIBLE);
                }
	    	}else if(transactionType.equals("MICRO ATM EMV"))
            {
                if(microAtmEmvFragment.validateTransaction())
                {
                    microAtmEmvFragment.startOnlineRequest();
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }
		}
	}
	
	public void confirmCancel()
	{
		// Choice 0 selects the go-back branch in showTwoButtonDialog.
		showTwoButtonDialog(0, context.getResources().getString(R.string.STR_INFO), getString(R.string.str_are_you_sure_want_to_go_back), getString(R.string.STR_BTN_OK), getString(R.string.STR_BTN_CANCEL));
	}
	
	public void showAepsData(AEPSBean aepsBean)
	{
		// The summary fragment field is set only after the pager has created page 2; then the
		// pager moves to it, at index 1.
		aepsSummaryFragment.showSummary(aepsBean);
		pager.setCurrentItem(1);
	}
	
	public void showMicroAtmData(MicroAtmBean microAtmBean)
	{
		microAtmSummaryFragment.showSummary(microAtmBean);
		pager.setCurrentItem(1);
	}

    public void showMicroAtmEmvData(LargeStringBean response)
    {
        microAtmEmvSummaryFragment.showSummary(response);
        pager.setCurrentItem(1);
    }
	
	private void showTwoButtonDialog(final int choice, String title, String message, String positiveText, String negativeText)
	{		
		Utils.DialogTwoButton(context, new DialogChoiceListener() {
			
			@Override
			public void onPositive(DialogInterface dialog) {
				switch (choice) 
				{
				case 0:
					dialog.dismiss();
					Intent intent = new Intent();
					// An error value is returned to the caller in "ErrorDtls", with "|" appended.
					// An empty value adds no extra.
					if(!ValueBean.getInstance().getValue().equalsIgnoreCase(""))
						intent.putExtra("ErrorDtls", ValueBean.getInstance().getValue()+"|");
					// RESULT_OK is set even when the user cancels; the extra is the only thing
					// that tells the caller about an error.
					setResult(RESULT_OK, intent);
					finish();
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onNegative(DialogInterface dialog) {
				dialog.dismiss();
			}
		}, title, message, positiveText, negativeText, true);
	}
	    
    private void resolveDeviceMode()
	{
		Utils.getDeviceName();
		// A stored fingerprint device wins. The stored default of -1 means none was stored, and
		// then selectedMode is used.
		AppConstants.deviceStatusCode = PrefsManager.getInstance2(context).getInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, -1);
		if(AppConstants.deviceStatusCode == -1)
			AppConstants.deviceStatusCode = selectedMode;
	}
	
	public void showNextButton()
	{
		// Shows the Next button again after EMV setup or a submit has hidden it.
		nextButton.setVisibility(View.VISIBLE);
	}
}
