/*
 * Runs a one-click bank card payment inside one activity that swaps page layouts instead of
 * opening new screens. onCreate turns the caller's intent extras into a gate request. Callback
 * holders run each request and pass the result to listener objects built around this activity, and
 * those fill the shared JSON fields that later button handlers read. onClick builds each request
 * body: new cards use method 0, bound cards and expiry updates use method 1, and SMS codes go
 * through a separate verify request. verifySecurity keeps an encrypted device seed on disk, and
 * buildDeviceSign folds that seed into bound-card requests.
 */
package com.gardatec.android.oneclickpay.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardatec.android.oneclickpay.open.bankquery.BankQueryBase;
import com.gardatec.android.oneclickpay.open.bankquery.CardRequestCallbackHolder;
import com.gardatec.android.oneclickpay.open.bankquery.GateCardCallbackHolder;
import com.gardatec.android.oneclickpay.open.bankquery.QueryBankCardThread;
import com.gardatec.android.oneclickpay.open.bankquery.VerifyCardCallbackHolder;
import com.gardatec.android.oneclickpay.open.util.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Key;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-click pay main activity, get the parameters from outside and start the
 * payment.
 */
public class PayActivity extends Activity implements View.OnClickListener {

	RelativeLayout titleBarLayout;
	TextView titleView;
	TextView newCardPriceTxt, newCardDescTxt;
	TextView newCardPriceTxt2, newCardDescTxt2;
	TextView oldCardPriceTxt, oldCardDescTxt;
	private TextView expireInfoTxt;
	TextView verifyInfoTxt;
	TextView verifyCardInfoTxt;
	TextView successNewCardTips;
	TextView successProductDesc;
	private TextView successPayDesc;
	TextView successAmountDesc;

	LinearLayout welcomeLayout, bankListLayout, fillBankInfoLayout;
	ScrollView bindedPayLayout, cardExpireLayout, fillVerifyCodeLayout,
			successLayout, newCardLayout;
	LinearLayout oldCardWithBankVerifyLayout, priceProductLayout;

	ListView debitBankList, creditBankList;
	TabTitle debitTab, creditTab;
	private FlowView bankListFlowView;

	BankCardIdEditText cardNumberEdt;
	BankCardValidThruEditText cardExpireEdt;
	BankCardCvvEditText cardCvvEdt;
	private EditText trueNameEdt;
	EditText peopleIdEdt;
	EditText mobilePhoneEdt;
	private Button fillBankNextBtn;
	CheckBox agreeProtocolCheckBox;
	MyKeyboardWindow numKeyboard;
	
	BankCardView oldCardInfo;
	Button confirmPayBtn;
	
	private BankCardValidThruEditText updateCardExpireEdt;
	private BankCardCvvEditText updateCardCvvEdt;
	private Button expireSubmitBtn;
	
	EditText verifyCodeEdt;
	private BankCardIdEditText verifyCardIdEdt;
	Button sendAgainVerifyBtn;
	private Button fillVerifyCodeBtn;
	
	private Button successReturnBtn;

	private ProgressDialog progressDialog;
	
	/**
	 * Application context used for every resource-name lookup through CommonUtils; it is set in
	 * onCreate before initView, which depends on it.
	 */
	Context appContext;
	/**
	 * Main-thread handler for the delayed scroll and focus runnables; onDestroy drops its pending
	 * callbacks so none of them touch views after the activity is gone.
	 */
	protected Handler handler;

	private TextWatcher cardInputWatcher;
	private TextWatcher expireInputWatcher;
	private TextWatcher verifyInputWatcher;

	/**
	 * Gate response data (trans_seq, skey, timestamp, sign_seq and others); every pay request
	 * copies trans_seq and skey from it, so it must be filled before any pay button is used.
	 */
	JSONObject bankInfo;
	/**
	 * The bank entry the user chose, from the list or the bound card; its needcvv, needthru,
	 * expiry flags, card_tail and bind_serialno steer the forms and the request bodies.
	 */
	JSONObject selectedBankInfo;
	/**
	 * Non-null means the user pays with a bound card; handleBack and the resend button pick their
	 * route from this.
	 */
	JSONObject userInfo;
	/**
	 * Reply that starts SMS verification; card_verify "1" in it adds a card-number field that must
	 * be filled before the code can be submitted.
	 */
	JSONObject cardVerifyInfo;

	ArrayList<JSONObject> debitCards, creditCards;

	/**
	 * Merchant parameters passed in by the caller; bargainorId is also one of the sign_seq fields
	 * that buildDeviceSign can use.
	 */
	private String bargainorId, userId, timestamp, sign;
	/**
	 * bankType starts as the caller's extra and is overwritten by showSelectedBank with the chosen
	 * bank's code.
	 */
	String tokenId, bankType;
	
	/**
	 * Stored device seed restored by verifySecurity; while it is non-empty, bound-card requests
	 * carry device_sign and device_safe_type "1", otherwise "0".
	 */
	private String deviceSign;
	
	/**
	 * Seed time paired with deviceSign; it is sent as device_seed_time and checked against the
	 * server's value in verifySecurity.
	 */
	private String deviceSeedTime;

	boolean isSaveUserInfoEnabled = true;
	boolean isVerifyPending = false; // 是否是短信验证
	boolean hasBankType = false; // 是否有银行传值
	/**
	 * Recorded when the new-card request is built and reused by the SMS verify request, so both
	 * send the same choice.
	 */
	boolean isSaveUserInfo = true; // 是否保存本地用户信息
	boolean isUpdatingExpire = false; // 是否是有效期的更新
	/**
	 * Reset to true each time a bound-card payment is actually sent, so a skipped near-expiry
	 * warning shows again on the next attempt.
	 */
	boolean isExpiryWarningShown = true; // 是否显示过期预警，不显示过期预警则为false
	/**
	 * Set true only when a new-card request is sent, and false for bound-card and expiry-update
	 * requests.
	 */
	boolean isPayInProgress = false;

	/**
	 * Name of the bank chosen in the list, used in the title, the success payment line and the
	 * expiry page header.
	 */
	String cardName;
	
	int countdownSeconds = 59;

	/**
	 * The layout must be set and initView run before the gate request starts, because its result
	 * handler fills these views; the body comes from constructInitContent and is sent with method
	 * 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		appContext = this.getApplicationContext();
		
		setContentView(CommonUtils.getLayoutId(appContext, "com_gardatec_android_oneclickpay_open_pay"));
		handler = new Handler();
		
		this.initView();
		
		JSONObject initContent = constructInitContent();
		GateCardCallbackHolder initRequest = new GateCardCallbackHolder();
		initRequest.setListener(new CardPaymentPanel(this));
		initRequest.execute(this, 0, initContent);
	}

	/**
	 * Copies the caller's extras into fields and a JSON body. bank_type goes in only when it is
	 * non-empty, and hasBankType records which case held: an empty "" gives hasBankType false and
	 * no bank_type key. A JSONException is only logged, so a partly built body is still returned.
	 */
	private JSONObject constructInitContent() {
		Intent intent = getIntent();
		if (intent != null) {
			tokenId = intent.getStringExtra("token_id");
			bankType = intent.getStringExtra("bank_type");
			bargainorId = intent.getStringExtra("bargainor_id");
			userId = intent.getStringExtra("user_id");
			timestamp = intent.getStringExtra("timestamp");
			sign = intent.getStringExtra("sign");
		}
		JSONObject queryData = new JSONObject();
		try {
			queryData.put("token_id", tokenId);
			if (bankType == null || bankType.length() == 0) {
				hasBankType = false;
			} else {
				hasBankType = true;
				queryData.put("bank_type", bankType);
			}
			queryData.put("bargainor_id", bargainorId);
			queryData.put("user_id", userId);
			queryData.put("timestamp", timestamp);
			queryData.put("sign", sign);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return queryData;
	}

	private ImageButton backBtn;

	/**
	 * Looks up every view by resource name rather than by generated id, then wires the listeners.
	 * Text watchers are split per page, so each page updates only its own submit button.
	 */
	private void initView() {

		welcomeLayout = (LinearLayout) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_welcome_layout"));
		fillBankInfoLayout = (LinearLayout) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_fill_bank_info_layout"));
		bindedPayLayout = (ScrollView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_binded_pay_layout"));
		cardExpireLayout = (ScrollView) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_card_expire_layout"));
		fillVerifyCodeLayout = (ScrollView) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_fill_verify_code_layout"));
		successLayout = (ScrollView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_success_layout"));
		bankListLayout = (LinearLayout) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_bank_list_layout"));

		titleBarLayout = (RelativeLayout) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_title_bar_layout"));
		backBtn = (ImageButton) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_back_btn"));
		backBtn.setOnClickListener(this);
		titleView = (TextView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_title"));

		newCardPriceTxt = (TextView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_new_card_price_txt"));
		newCardDescTxt = (TextView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_new_card_desc_txt"));
		newCardPriceTxt2 = (TextView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_new_card_price_txt2"));
		newCardDescTxt2 = (TextView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_new_card_desc_txt2"));
		oldCardPriceTxt = (TextView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_old_card_price_txt"));
		oldCardDescTxt = (TextView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_old_card_desc_txt"));

		debitTab = (TabTitle) findViewById(CommonUtils.getResourceId(appContext,
				"tenpay_tab_debit_layout"));
		debitTab.setText("储蓄卡");
		debitTab.setOnClickListener(this);
		creditTab = (TabTitle) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_tab_credit_layout"));
		creditTab.setText("信用卡");
		creditTab.setOnClickListener(this);
		// The credit tab starts selected; credit banks are page 0 and debit banks page 1 of the
		// flow view, matching the tab branches in onClick.
		creditTab.setSelected(true);
		debitBankList = (ListView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_select_debit_bank_list"));
		creditBankList = (ListView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_select_credit_bank_list"));
		newCardLayout = (ScrollView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_new_card_layout"));
		bankListFlowView = (FlowView) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_bank_list_flowview"));
		priceProductLayout = (LinearLayout) findViewById(CommonUtils.getResourceId(appContext, "tenpay_price_product_layout"));
		
		
		cardNumberEdt = (BankCardIdEditText) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_card_number_edt"));
		cardExpireEdt = (BankCardValidThruEditText) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_card_expire_edt"));
		cardCvvEdt = (BankCardCvvEditText) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_card_cvv_edt"));
		trueNameEdt = (EditText) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_true_name_edt"));
		peopleIdEdt = (EditText) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_people_id_edt"));
		mobilePhoneEdt = (EditText) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_mobile_phone_edt"));
		fillBankNextBtn = (Button) findViewById(CommonUtils.getResourceId(
				appContext, "tenpay_fill_bank_next_btn"));
		agreeProtocolCheckBox = (CheckBox) findViewById(CommonUtils.getResourceId(appContext, "tenpay_agree_protocol_chxbox"));
		
		oldCardInfo = (BankCardView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_old_card_info"));
		confirmPayBtn = (Button) findViewById(CommonUtils.getResourceId(appContext, "tenpay_confirm_pay_btn"));
		
		expireInfoTxt = (TextView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_expire_info_txt"));
		updateCardExpireEdt = (BankCardValidThruEditText) findViewById(CommonUtils.getResourceId(appContext, "tenpay_update_card_expire_edt"));
		updateCardCvvEdt = (BankCardCvvEditText) findViewById(CommonUtils.getResourceId(appContext, "tenpay_update_card_cvv_edt"));
		expireSubmitBtn = (Button) findViewById(CommonUtils.getResourceId(appContext, "tenpay_expire_submit_btn"));
		
		oldCardWithBankVerifyLayout = (LinearLayout) findViewById(CommonUtils.getResourceId(appContext, "tenpay_old_card_with_bank_verify_layout"));
		verifyInfoTxt = (TextView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_verify_info_txt"));
		sendAgainVerifyBtn = (Button) findViewById(CommonUtils.getResourceId(appContext, "tenpay_send_again_verify_btn"));
		verifyCardInfoTxt = (TextView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_verify_card_info_txt"));
		verifyCodeEdt = (EditText) findViewById(CommonUtils.getResourceId(appContext, "tenpay_verify_code_edt"));
		verifyCardIdEdt = (BankCardIdEditText) findViewById(CommonUtils.getResourceId(appContext, "tenpay_verify_card_id_edt"));
		fillVerifyCodeBtn = (Button) findViewById(CommonUtils.getResourceId(appContext, "tenpay_fill_verify_code_btn"));
		
		successNewCardTips = (TextView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_success_new_card_tips"));
		successReturnBtn = (Button) findViewById(CommonUtils.getResourceId(appContext, "tenpay_success_return_btn"));
		successProductDesc = (TextView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_success_product_desc"));
		successPayDesc = (TextView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_success_pay_desc"));
		successAmountDesc = (TextView) findViewById(CommonUtils.getResourceId(appContext, "tenpay_success_amount_desc"));
		successReturnBtn.setOnClickListener(this);

		fillBankNextBtn.setOnClickListener(this);
		confirmPayBtn.setOnClickListener(this);
		expireSubmitBtn.setOnClickListener(this);
		fillVerifyCodeBtn.setOnClickListener(this);
		sendAgainVerifyBtn.setOnClickListener(this);
		
		cardInputWatcher = new InputWatcher(this);
		expireInputWatcher = new ExpireInputWatcher(this);
		verifyInputWatcher = new VerifyInputWatcher(this);
		cardNumberEdt.addTextChangedListener(cardInputWatcher);
		cardExpireEdt.addTextChangedListener(cardInputWatcher);
		cardCvvEdt.addTextChangedListener(cardInputWatcher);
		trueNameEdt.addTextChangedListener(cardInputWatcher);
		mobilePhoneEdt.addTextChangedListener(cardInputWatcher);
		peopleIdEdt.addTextChangedListener(cardInputWatcher);

		// The five numeric fields lose the system keyboard and use the shared custom number
		// keyboard on focus or click; the name field is left out, so it keeps the system keyboard.
		disableSoftInput(cardNumberEdt);
		disableSoftInput(cardExpireEdt);
		disableSoftInput(cardCvvEdt);
		disableSoftInput(peopleIdEdt);
		disableSoftInput(mobilePhoneEdt);

		// One custom keyboard view serves all five numeric fields; handleBack and hideKeyboard
		// close it by setting it to GONE.
		numKeyboard = (MyKeyboardWindow) findViewById(CommonUtils
				.getResourceId(appContext, "tenpay_num_keyboard"));
		//setting for the new card fields' keyboard
		CardFieldFocusListener focusListener = new CardFieldFocusListener(this);
		cardNumberEdt.setOnFocusChangeListener(focusListener);
		cardExpireEdt.setOnFocusChangeListener(focusListener);
		cardCvvEdt.setOnFocusChangeListener(focusListener);
		peopleIdEdt.setOnFocusChangeListener(focusListener);
		mobilePhoneEdt.setOnFocusChangeListener(focusListener);
		cardNumberEdt.setOnClickListener(this);
		cardExpireEdt.setOnClickListener(this);
		cardCvvEdt.setOnClickListener(this);
		peopleIdEdt.setOnClickListener(this);
		mobilePhoneEdt.setOnClickListener(this);
		//watchers for the expire page
		updateCardExpireEdt.addTextChangedListener(expireInputWatcher);
		updateCardCvvEdt.addTextChangedListener(expireInputWatcher);
		//watchers for the verify page
		verifyCodeEdt.addTextChangedListener(verifyInputWatcher);
		verifyCardIdEdt.addTextChangedListener(verifyInputWatcher);
		
		bankListFlowView.setFlowViewIndicator(new FlowViewIndicator(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Dispatches by comparing the view id with ids resolved by name on each click; the branches
	 * are tested in order and the first match wins.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_back_btn")) {
			handleBack();
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_fill_bank_next_btn")) {
			// validateBankInfo returns 1 when every check passes, and 0 after showing a toast for
			// the first field that fails.
			int validateResult = validateBankInfo();
			if (validateResult != 0) {
				// The resend branch replays this click and then sets isVerifyPending back to true,
				// so clearing it here marks a first send.
				isVerifyPending = false;
				isPayInProgress = true;
				JSONObject queryData = new JSONObject();
				try {
					queryData.put("trans_seq", bankInfo.optString("trans_seq"));
					queryData.put("skey", bankInfo.optString("skey"));
					queryData.put("token_id", tokenId);
					queryData.put("bank_type", bankType);
					queryData.put("bank_card_id", cardNumberEdt.getBankCardId());
					queryData.put("true_name", trueNameEdt.getText().toString().trim());
					queryData.put("identify_card", peopleIdEdt.getText().toString().trim());
					queryData.put("valid_thru", cardExpireEdt.getValidThru());
					queryData.put("cvv2", cardCvvEdt.getText().toString().trim());
					queryData.put("mobile", mobilePhoneEdt.getText().toString().trim());
					queryData.put("device_safe_type", "0");
					// is_saveuserinfo is "0" only when the agreement box is visible and unchecked;
					// a hidden box counts as agreement.
					if (agreeProtocolCheckBox.isShown() && !agreeProtocolCheckBox.isChecked()) {
						isSaveUserInfo = false;
						queryData.put("is_saveuserinfo", "0");
					} else {
						isSaveUserInfo = true;
						queryData.put("is_saveuserinfo", "1");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuilder builder = new StringBuilder();
				builder.append("支付方式： ");
				builder.append(cardName);
				builder.append(" (****");
				// Validation has already required at least 13 digits, so taking the last four
				// stays in range; a card id ending 8842 gives "(****8842)".
				String bankCardId = cardNumberEdt.getBankCardId();
				builder.append(bankCardId.substring(bankCardId.length() - 4, bankCardId.length()));
				builder.append(")");
				successPayDesc.setText(builder.toString());
				// Method 0 is the new-card request; the success text is set before sending so it
				// is ready when the result arrives.
				startCardRequest(0, queryData);
			}
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_confirm_pay_btn")) {
			isVerifyPending = false;
			isPayInProgress = false;
			// Missing flags default to "0", so a card without them pays straight away. An expired
			// card gets a dialog whose negative button cancels. A near-expiry card gets a dialog
			// whose negative button lets the user skip, and only while isExpiryWarningShown is
			// true.
			String expiredFlag = selectedBankInfo.optString("expired_flag", "0");
			String closeToExpiredFlag = selectedBankInfo.optString("closetoexpired_flag", "0");
			if ("1".equals(expiredFlag)) {
				//tip for updating the expired card
				StringBuilder builder = new StringBuilder();
				builder.append("您尾号为");
				builder.append(selectedBankInfo.optString("card_tail"));
				builder.append("的");
				builder.append(selectedBankInfo.optString("name"));
				builder.append("已过期，如已收到并激活了新卡，请更新有效期后继续支付。");
				showUpdateDialog(true, builder.toString());
			} else if (isExpiryWarningShown && "1".equals(closeToExpiredFlag)) {
				//show tip for update card info
				StringBuilder builder = new StringBuilder();
				builder.append("您尾号为");
				builder.append(selectedBankInfo.optString("card_tail"));
				builder.append("的");
				builder.append(selectedBankInfo.optString("name"));
				builder.append("即将过期，如已收到并激活了新卡，请更新有效期后继续支付。");
				showUpdateDialog(false, builder.toString());
			} else {
				isExpiryWarningShown = true;
				JSONObject queryData = new JSONObject();
				try {
					queryData.put("trans_seq", bankInfo.optString("trans_seq"));
					queryData.put("skey", bankInfo.optString("skey"));
					queryData.put("token_id", tokenId);
					queryData.put("uin", userInfo.optString("uin"));
					queryData.put("bank_type", selectedBankInfo.optString("code"));
					queryData.put("bind_serialno", selectedBankInfo.optString("bind_serialno"));
					// Device signing fields are added only when a seed was restored;
					// buildDeviceSign uses the same bankInfo timestamp that is sent next to it.
					if (deviceSign != null && deviceSign.length() > 0) {
						queryData.put("device_sign", buildDeviceSign());
						queryData.put("timestamp", bankInfo.optString("timestamp"));
						queryData.put("device_seed_time", deviceSeedTime);
						queryData.put("device_safe_type", "1");
					} else {
						queryData.put("device_safe_type", "0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuilder builder = new StringBuilder();
				builder.append("支付方式： ");
				builder.append(selectedBankInfo.optString("name"));
				builder.append(" (****");
				builder.append(selectedBankInfo.optString("card_tail"));
				builder.append(")");
				successPayDesc.setText(builder.toString());
				// Method 1 is the bound-card request, also used by the expiry update.
				startCardRequest(1, queryData);
			}
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_expire_submit_btn")) {
			//update card expire info then call bank
			if (!CommonUtils.matchesPattern(updateCardExpireEdt.getValidThru(), "[1-9][0-9]0[1-9]$|[1-9][0-9]1[0-2]$")) {
				// The valid-thru must be four digits with a nonzero first digit and ending in
				// 01–12: "2612" passes, while "2613" and "0612" fail.
				showToast("请检查有效期是否输入正确！");
				return;
			}
			if (updateCardCvvEdt.isShown() && updateCardCvvEdt.getText().toString().trim().length() < 3) {
				showToast("请检查CVV是否输入正确！");
				return;
			}
			isVerifyPending = false;
			isPayInProgress = false;
			JSONObject queryData = new JSONObject();
			try {
				queryData.put("trans_seq", bankInfo.optString("trans_seq"));
				queryData.put("skey", bankInfo.optString("skey"));
				queryData.put("token_id", tokenId);
				queryData.put("uin", userInfo.optString("uin"));
				// In this branch bank_type comes from the bankType field rather than from
				// selectedBankInfo's code.
				queryData.put("bank_type", bankType);
				queryData.put("bind_serialno", selectedBankInfo.optString("bind_serialno"));
				if (deviceSign != null && deviceSign.length() > 0) {
					queryData.put("device_sign", buildDeviceSign());
					queryData.put("timestamp", bankInfo.optString("timestamp"));
					queryData.put("device_seed_time", deviceSeedTime);
					queryData.put("device_safe_type", "1");
				} else {
					queryData.put("device_safe_type", "0");
				}
				// reset_flag "1" marks this bound-card request as carrying new expiry data; cvv2
				// is added only when the bank's needcvv flag is "1".
				queryData.put("reset_flag", "1");
				queryData.put("valid_thru", updateCardExpireEdt.getValidThru());
				if ("1".equals(selectedBankInfo.optString("needcvv"))) {
					queryData.put("cvv2", updateCardCvvEdt.getText().toString().trim());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			StringBuilder builder = new StringBuilder();
			builder.append("支付方式： ");
			builder.append(selectedBankInfo.optString("name"));
			builder.append(" (****");
			builder.append(selectedBankInfo.optString("card_tail"));
			builder.append(")");
			successPayDesc.setText(builder.toString());
			startCardRequest(1, queryData);
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_fill_verify_code_btn")) {
			//call bank to verify sms code
			String verifyType = cardVerifyInfo.optString("card_verify");
			// With card_verify "1" the user must re-enter the full card number, which needs at
			// least 13 digits.
			if ("1".equals(verifyType) && verifyCardIdEdt.getBankCardId().length() < 13 ) {
				showToast("请检查银行卡号是否输入正确！");
				return;
			}
			JSONObject queryData = new JSONObject();
			try {
				queryData.put("trans_seq", bankInfo.optString("trans_seq"));
				queryData.put("skey", bankInfo.optString("skey"));
				queryData.put("uin", cardVerifyInfo.optString("uin"));
				queryData.put("business_type", cardVerifyInfo.optString("business_type"));
				// Keys are put in order and later puts replace earlier ones. card_info_token adds
				// name and ID; a user without is_cftreguser "1" adds all new-card fields;
				// card_verify "1" then replaces bank_card_id with the re-entered number; an expiry
				// update replaces valid_thru and cvv2 with the update page's values.
				String cardInfoToken = cardVerifyInfo.optString("card_info_token"); 
				if (cardInfoToken != null && cardInfoToken.length() > 0) {
					queryData.put("card_info_token", cardInfoToken);
					queryData.put("true_name", trueNameEdt.getText().toString().trim());
					queryData.put("identify_card", peopleIdEdt.getText().toString().trim());
				} 
				if (!"1".equals(cardVerifyInfo.optString("is_cftreguser"))) {
					queryData.put("bank_card_id", cardNumberEdt.getBankCardId());
					queryData.put("true_name", trueNameEdt.getText().toString().trim());
					queryData.put("identify_card", peopleIdEdt.getText().toString().trim());
					queryData.put("valid_thru", cardExpireEdt.getValidThru());
					queryData.put("cvv2", cardCvvEdt.getText().toString().trim());
				}
				if ("1".equals(verifyType)) {
					queryData.put("bank_card_id", verifyCardIdEdt.getBankCardId());
				}
				if (isUpdatingExpire) {
					queryData.put("valid_thru", updateCardExpireEdt.getValidThru());
					if ("1".equals(selectedBankInfo.optString("needcvv"))) {
						queryData.put("cvv2", updateCardCvvEdt.getText().toString().trim());
					}
				}
				queryData.put("token_id", tokenId);
				queryData.put("bank_type", bankType);
				queryData.put("token", cardVerifyInfo.optString("token"));
				queryData.put("verify_code", verifyCodeEdt.getText().toString().trim());
				queryData.put("transaction_id", cardVerifyInfo.optString("transaction_id"));
				queryData.put("mobile", cardVerifyInfo.optString("mobile"));
				queryData.put("auth_params", cardVerifyInfo.optString("auth_params"));
				queryData.put("exten_params", cardVerifyInfo.optString("exten_params"));
				queryData.put("auth_res_text", cardVerifyInfo.optString("auth_res_text"));
				// Whenever a seed is held, this request sends safe type "1" with device_seed_time;
				// no device_sign is computed for it.
				if (deviceSign != null) {
					queryData.put("device_safe_type", "1");
					queryData.put("device_seed_time", deviceSeedTime);
				} else {
					queryData.put("device_safe_type", "0");
				}
				// Reuses the choice made when the new-card request was built, so the verify
				// request agrees with the first one.
				if (isSaveUserInfo) {
					queryData.put("is_saveuserinfo", "1");
				} else {
					queryData.put("is_saveuserinfo", "0");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Verification uses its own holder and VerifyCardResultHandler instead of
			// startCardRequest, so the progress dialog is shown here once the request has started.
			VerifyCardCallbackHolder verifyRequest = new VerifyCardCallbackHolder();
			verifyRequest.setListener(new VerifyCardResultHandler(this));
			verifyRequest.execute(this, 0, queryData);
			showProgressDialog();
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_send_again_verify_btn")) {
			// A resend replays the click that produced the code: the expiry submit, the bound-card
			// confirm when userInfo exists, or the new-card Next button. Each of those clears
			// isVerifyPending, so it is set true only after the replay, and the resend button is
			// then disabled.
			if (isUpdatingExpire) {
				expireSubmitBtn.performClick();
			} else {
				if (userInfo != null) {
					confirmPayBtn.performClick();
				} else {
					fillBankNextBtn.performClick();
				}
			}
			isVerifyPending = true;
			sendAgainVerifyBtn.setClickable(false);
			sendAgainVerifyBtn.setEnabled(false);
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_success_return_btn")) {
			// The activity finishes first, then the caller's callback receives code "0".
			finish();
			Tenpay.callback.onPayCallback("0", "支付成功");
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_tab_debit_layout")) {
			// Debit banks are page 1 of the flow view and credit banks page 0.
			bankListFlowView.showPage(1);
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_tab_credit_layout")) {
			bankListFlowView.showPage(0);
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_card_number_edt")) {
			// A tap while the custom keyboard is already open does nothing, so repeated taps don't
			// queue more scroll and focus runnables.
			if (!numKeyboard.isShown()) {
				showKeyboardFor(cardNumberEdt);
			}
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_card_expire_edt")) {
			if (!numKeyboard.isShown()) {
				showKeyboardFor(cardExpireEdt);
			}
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_card_cvv_edt")) {
			if (!numKeyboard.isShown()) {
				showKeyboardFor(cardCvvEdt);
			}
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_people_id_edt")) {
			if (!numKeyboard.isShown()) {
				showKeyboardFor(peopleIdEdt);
			}
		} else if (v.getId() == CommonUtils.getResourceId(appContext, "tenpay_mobile_phone_edt")) {
			if (!numKeyboard.isShown()) {
				showKeyboardFor(mobilePhoneEdt);
			}
		}
	}
	
	/**
	 * The back key is consumed and routed through handleBack, so page-by-page navigation and the
	 * abandon dialog apply to it as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates a new non-cancelable dialog on each call; dismissProgressDialog closes the latest
	 * one and clears the reference, so a second dismiss does nothing.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this, CommonUtils.getStyleId(appContext, "com_gardatec_android_dialog"));
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}

	final void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Runs a card query thread whose result goes to PayPanel; the thread is executed with method
	 * 0.
	 */
	final void startBankQuery(int methodType, JSONObject queryData) {
		BankQueryBase thread = new QueryBankCardThread();
		thread.setListener(new PayPanel(this));
		thread.execute(this, 0, queryData);
	}
		
	/**
	 * Sends a card request with the caller's method (0 from the new-card branch, 1 from the
	 * bound-card and expiry branches) and CardRequestResultHandler, then covers the screen with
	 * the progress dialog.
	 */
	private void startCardRequest(int methodType, JSONObject queryData) {
		CardRequestCallbackHolder thread = new CardRequestCallbackHolder();
		thread.setListener(new CardRequestResultHandler(this));
		thread.execute(this, methodType, queryData);
		showProgressDialog();
	}
	
	// Keeps the system soft keyboard from popping up; the custom number keyboard is used instead.
	private static void disableSoftInput(EditText editText) {

		if (editText == null) {
			return;
		}

		// From API 11 the soft-input setter is tried by reflection under one name and then the
		// other. Only if the second attempt also fails does the field fall back to TYPE_NULL;
		// below API 11, TYPE_NULL is the only route.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Class<EditText> cls = EditText.class;
			Method method;
			try {
				method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
				method.setAccessible(false);
				method.invoke(editText, false);
			} catch (NoSuchMethodException e) {
				try {
					method = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
					method.setAccessible(false);
					method.invoke(editText, false);
				} catch (Exception e1) {
					editText.setInputType(InputType.TYPE_NULL);
					e1.printStackTrace();
				}
			} catch (Exception e) {
				// Other failures of the first reflective call are only logged, and the field keeps
				// its input settings.
				e.printStackTrace();
			}
		} else {
			editText.setInputType(InputType.TYPE_NULL);
		}

	}

	/**
	 * Enables Next only when every required field has text; expiry and CVV count only while
	 * visible, as showSelectedBank decides. Content is checked later by validateBankInfo.
	 */
	final void updateNextButtonState() {
		boolean shouldEnableNext = true;
		if (cardNumberEdt.getText().toString().trim().length() == 0) {
			shouldEnableNext = false;
		}
		if (cardExpireEdt.isShown()
				&& cardExpireEdt.getText().toString().trim().length() == 0) {
			shouldEnableNext = false;
		}
		if (cardCvvEdt.isShown()
				&& cardCvvEdt.getText().toString().trim().length() == 0) {
			shouldEnableNext = false;
		}
		if (trueNameEdt.getText().toString().trim().length() == 0) {
			shouldEnableNext = false;
		}
		if (mobilePhoneEdt.getText().toString().trim().length() == 0) {
			shouldEnableNext = false;
		}
		if (peopleIdEdt.getText().toString().trim().length() == 0) {
			shouldEnableNext = false;
		}
		if (shouldEnableNext) {
			fillBankNextBtn.setClickable(true);
			fillBankNextBtn.setEnabled(true);
		} else {
			fillBankNextBtn.setClickable(false);
			fillBankNextBtn.setEnabled(false);
		}
	}

	/**
	 * cardVerifyInfo must be set before any watched field changes; the card-number field is
	 * required only when card_verify is "1".
	 */
	final void updateVerifyButtonState() {
		boolean enableVerifyBtn = true;
		if (verifyCodeEdt.getText().toString().trim().length() == 0) {
			enableVerifyBtn = false;
		}
		String needCardId = cardVerifyInfo.optString("card_verify");
		if ("1".equals(needCardId) && verifyCardIdEdt.getText().toString().trim().length() == 0) {
			enableVerifyBtn = false;
		}
		if (enableVerifyBtn) {
			fillVerifyCodeBtn.setClickable(true);
			fillVerifyCodeBtn.setEnabled(true);
		} else {
			fillVerifyCodeBtn.setClickable(false);
			fillVerifyCodeBtn.setEnabled(false);
		}
	}

	/**
	 * CVV is required by the bank's needcvv flag, the same rule showExpireUpdateView uses to show
	 * the CVV field.
	 */
	final void updateExpireButtonState() {
		boolean enableUpdateBtn = true;
		if (updateCardExpireEdt.getText().toString().trim().length() == 0) {
			enableUpdateBtn = false;
		}
		if ("1".equals(selectedBankInfo.optString("needcvv")) && updateCardCvvEdt.getText().toString().trim().length() == 0) {
			enableUpdateBtn = false;
		}
		if (enableUpdateBtn) {
			expireSubmitBtn.setClickable(true);
			expireSubmitBtn.setEnabled(true);
		} else {
			expireSubmitBtn.setClickable(false);
			expireSubmitBtn.setEnabled(false);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, so one toast names one field. The name
	 * needs at least two characters; the mobile must be 11 digits starting with 1, so
	 * "12345678901" passes and "22345678901" fails.
	 */
	private int validateBankInfo() {
		boolean passValidate = true;
		if (cardNumberEdt.getBankCardId().length() < 13) {
			passValidate = false;
			showToast("请检查银行卡号是否输入正确！");
		} else if (cardExpireEdt.isShown()
				&& !CommonUtils.matchesPattern(cardExpireEdt.getValidThru(),
						"[1-9][0-9]0[1-9]$|[1-9][0-9]1[0-2]$")) {
			passValidate = false;
			showToast("请检查有效期是否输入正确！");
		} else if (cardCvvEdt.isShown()
				&& cardCvvEdt.getText().toString().trim().length() < 3) {
			passValidate = false;
			showToast("请检查CVV是否输入正确！");
		} else if (trueNameEdt.getText().toString().trim().length() < 2) {
			passValidate = false;
			showToast("请检查真实姓名是否输入正确！");
		} else if (!CommonUtils.isValidIdCard(peopleIdEdt.getText().toString()
				.trim())) {
			passValidate = false;
			showToast("请检查身份证号是否输入正确！");
		} else if (!CommonUtils.matchesPattern(mobilePhoneEdt.getText()
				.toString().trim(), "^1\\d{10}$")) {
			passValidate = false;
			showToast("请检查手机号是否输入正确！");
		}
		return passValidate ? 1 : 0;
	}

	/**
	 * Puts the toast at the top, offset by the title bar height minus 10 px; 48 px gives 38, and a
	 * height of 0 gives offset 0.
	 */
	final void showToast(final String content) {
		int titleBarHeight = getResources()
				.getDimensionPixelSize(appContext
						.getResources()
						.getIdentifier("com_gardatec_title_bar", "dimen",
								appContext.getPackageName()));

		Toast toast = Toast.makeText(PayActivity.this, content,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP,
				0,
				titleBarHeight > 0 ? titleBarHeight
						- 10 : 0);
		toast.show();
	}

	/**
	 * The positive button starts the update. showIgnoreBtn picks the negative button: a cancel
	 * button for an expired card, or a skip button for a near-expiry one.
	 */
	private void showUpdateDialog(boolean showIgnoreBtn, String message) {
		MessageDialog updateDialog = new MessageDialog(this, CommonUtils.getStyleId(appContext, "com_gardatec_android_dialog"));
		updateDialog.setTitleText("提示");
		updateDialog.setMessageText(message);
		updateDialog.setPositiveText("立即更新");
		updateDialog.setPositiveListener(new UpdateListener(this));
		if (showIgnoreBtn) {
			updateDialog.setNegativeText("取消");
			updateDialog.setNegativeListener(new CancelUpdateListener(this));
		} else {
			updateDialog.setNegativeText("暂不更新");
			updateDialog.setNegativeListener(new SkipUpdateListener(this));
		}
		updateDialog.show();
	}
	
	/**
	 * Not cancelable, so the dialog can only be closed through PayErrorListener, which receives
	 * the retcode and message.
	 */
	final void showPayErrorDialog(String retcode, String message) {
		MessageDialog errorDialog = new MessageDialog(this, CommonUtils.getStyleId(appContext, "com_gardatec_android_dialog"));
		errorDialog.setTitleText("提示");
		errorDialog.setMessageText(message);
		errorDialog.setPositiveListener(new PayErrorListener(this, retcode, message));
		errorDialog.setCancelable(false);
		errorDialog.show();
	}

	/**
	 * Only these three retcodes end the activity and report to the caller; any other retcode
	 * leaves the screen as it is.
	 */
	final void handlePayResult(String retcode, String retmsg) {
		if ("66210007".equals(retcode) || "28010081".equals(retcode)
				|| "57604006".equals(retcode)) {
			finish();
			Tenpay.callback.onPayCallback(retcode, retmsg);
		}
	}

	/**
	 * For the same three retcodes the on-screen text is replaced by a fixed message, while
	 * RetryListener still receives the original retmsg.
	 */
	final void showRetryDialog(String retcode, String retmsg) {
		String realRetmsg = retmsg;
		if ("66210007".equals(retcode)) {
			realRetmsg = "付款安全期已过，请重新支付。";
		} else if ("28010081".equals(retcode)) {
			realRetmsg = "交易安全期已过，请重新支付。";
		} else if ("57604006".equals(retcode)) {
			realRetmsg = "安全期内未完成付款，请重新支付。";
		}
		MessageDialog retryDialog = new MessageDialog(this, CommonUtils.getStyleId(appContext, "com_gardatec_android_dialog"));
		retryDialog.setTitleText("提示");
		retryDialog.setMessageText(realRetmsg);
		retryDialog.setPositiveListener(new RetryListener(this, retcode, retmsg));
		retryDialog.setCancelable(false);
		retryDialog.show();
	}
	
	// Reads, clears or stores the DESede-encrypted device seed kept in the cache directory.
	final void verifySecurity(String uin, String safeType,
			String secKey, String seedTime, String deviceSeed) {
		// Nothing happens without both a uin and a safe type; the seed file sits in the cache
		// directory, named by the md5 hex of the uin.
		if (uin == null || safeType == null) {
			return;
		}
		if (uin.length() == 0 || safeType.length() == 0) {
			return;
		}

		String savePath = getCacheDir().getAbsolutePath() + "/";

		String saveFileName = CommonUtils.md5Hex(uin);
		String fileContent = CommonUtils.readFileText(savePath, saveFileName);

		JSONObject fileData = null;
		if (fileContent != null && fileContent.length() != 0) {
			// The file holds the hex text of a DESede/ECB/PKCS5 ciphertext of a JSON object. A
			// missing key, or any failure to decode, decrypt or parse, yields an empty object.
			if (secKey != null && secKey.length() > 0) {
				try {
					byte[] rawData = CommonUtils.hexToBytes(fileContent);
					byte[] realKey = CommonUtils.hexToBytes(secKey);
					Key rawKey = CommonUtils.toDESedeKey(realKey);
					Cipher cipher = Cipher
							.getInstance("DESede/ECB/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, rawKey);
					byte[] finalData = cipher.doFinal(rawData);
					String content = new String(finalData);
					fileData = new JSONObject(content);
				} catch (Exception e) {
					e.printStackTrace();
					fileData = new JSONObject();
				}
			} else {
				fileData = new JSONObject();
			}
		} else {
			fileData = new JSONObject();
		}

		// Safe type "0" drops the in-memory seed and deletes the file; safe types other than "0"
		// to "3" change nothing.
		if ("0".equals(safeType)) {
			deviceSign = null;
			deviceSeedTime = null;
			CommonUtils.deleteFile(savePath + saveFileName);
		} else if ("1".equals(safeType) || "2".equals(safeType)
				|| "3".equals(safeType)) {
			// With no new seed, the stored one is used only if its timestamp1 equals seedTime:
			// stored "X" with seedTime "X" puts timestamp2 into deviceSign. Any mismatch clears
			// deviceSign and deletes the file, and an empty file gives "", which fails for any
			// non-empty seedTime. deviceSeedTime keeps the stored value either way.
			if (deviceSeed == null || deviceSeed.length() == 0) {
				deviceSeedTime = fileData.optString("timestamp1");
				if (seedTime != null && seedTime.equals(deviceSeedTime)) {
					deviceSign = fileData.optString("timestamp2");
				} else {
					deviceSign = null;
					CommonUtils.deleteFile(savePath + saveFileName);
				}
			} else if (secKey != null && secKey.length() > 0) {
				// A new seed and its time are encrypted with the same key and replace the file;
				// this branch does not load the seed into deviceSign.
				try {
					byte[] realKey = CommonUtils.hexToBytes(secKey);
					fileData.put("timestamp1", seedTime);
					fileData.put("timestamp2", deviceSeed);
					String dataContent = fileData.toString();
					byte[] rawBytes = dataContent.getBytes();
					Key rawKey = CommonUtils.toDESedeKey(realKey);
					Cipher cipher = Cipher
							.getInstance("DESede/ECB/PKCS5Padding");
					cipher.init(Cipher.ENCRYPT_MODE, rawKey);
					byte[] realData = cipher.doFinal(rawBytes);
					String desedeText = CommonUtils.bytesToHex(realData);
					FileWriter writer = null;
					try {
						File dirFile = new File(savePath);
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						File saveFile = new File(savePath + saveFileName);
						writer = new FileWriter(saveFile, false);
						writer.write(desedeText);
					} catch (IOException e) {
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException e) {
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checked in priority order: the welcome page ignores back, and an open custom keyboard is
	 * closed first. The success page finishes with code "0", and the SMS page returns to the page
	 * that sent the code. The expiry page returns to the bound card, and the new-card form returns
	 * to the bank list. Anything else asks whether to abandon the payment.
	 */
	private void handleBack() {
		if (welcomeLayout.isShown()) {
			return;
		} else if (numKeyboard != null && numKeyboard.isShown()) {
			numKeyboard.setVisibility(View.GONE);
			return;
		} else if (successLayout.isShown()) {
			// 支付成功页
			finish();
			Tenpay.callback.onPayCallback("0", "支付成功");
			return;
		} else if (fillVerifyCodeLayout.isShown()) {
			// 输入短信验证码页
			fillVerifyCodeLayout.setVisibility(View.GONE);

			if (isUpdatingExpire) {
				cardExpireLayout.setVisibility(View.VISIBLE);
				return;
			} else if (userInfo != null) {
				bindedPayLayout.setVisibility(View.VISIBLE);
				delayScroll();
				return;
			}

			fillBankInfoLayout.setVisibility(View.VISIBLE);
			return;
		} else if (cardExpireLayout.isShown()) {
			cardExpireLayout.setVisibility(View.GONE);
			// 返回已绑定卡界面
			bindedPayLayout.setVisibility(View.VISIBLE);
			delayScroll();
			return;
		} else if (fillBankInfoLayout.isShown() && newCardLayout.isShown() && !priceProductLayout.isShown()) {
			// 返回银行列表
			bankListLayout.setVisibility(View.VISIBLE);
			newCardLayout.setVisibility(View.GONE);
			titleView.setText("银行卡一键支付");
			delayScroll();
			return;
		}

		MessageDialog tipsDialog = new MessageDialog(PayActivity.this, CommonUtils.getStyleId(appContext, "com_gardatec_android_dialog"));
		tipsDialog.setTitleText("提示");
		tipsDialog.setMessageText("确定放弃本次支付？");
		tipsDialog.setPositiveListener(new AbandonListener(this));
		tipsDialog.setNegativeListener(new CancelAbandonListener(this));
		tipsDialog.show();
	}
	
	/**
	 * A null entry is ignored. Choosing a different bank code clears card number, CVV and expiry,
	 * while choosing the same bank again keeps them. needcvv and needthru then decide which fields
	 * show, which also changes what updateNextButtonState and validateBankInfo check.
	 */
	final void showSelectedBank(JSONObject bankInfo) {
		if (bankInfo != null) {
			selectedBankInfo = bankInfo;
			String code = bankInfo.optString("code");
			boolean cardChanged = !code.equals(bankType);
			if (cardChanged) {
				// clean input
				cardNumberEdt.setText("");
				cardCvvEdt.setText("");
				cardExpireEdt.setText("");
			}
			bankListLayout.setVisibility(View.GONE);
			newCardLayout.setVisibility(View.VISIBLE);
			bankType = code;
			cardName = bankInfo.optString("name");
			titleView.setText(cardName);
			if ("1".equals(bankInfo.optString("needcvv"))) {
				cardCvvEdt.setVisibility(View.VISIBLE);
			} else {
				cardCvvEdt.setVisibility(View.GONE);
			}
			if ("1".equals(bankInfo.optString("needthru"))) {
				cardExpireEdt.setVisibility(View.VISIBLE);
			} else {
				cardExpireEdt.setVisibility(View.GONE);
			}
			cardNumberEdt.requestFocus();
		}
	}

	/**
	 * Sets isUpdatingExpire, which later sends back navigation, code resending and SMS
	 * verification through the expiry fields. The header masks the card as name, "**", tail: a
	 * tail of 1234 gives "<name>**1234".
	 */
	final void showExpireUpdateView() {
		isUpdatingExpire = true;
		cardExpireLayout.setVisibility(View.VISIBLE);
		fillBankInfoLayout.setVisibility(View.GONE);
		bindedPayLayout.setVisibility(View.GONE);
		fillVerifyCodeLayout.setVisibility(View.GONE);
		titleView.setText("更新有效期");
		if ("1".equals(selectedBankInfo.optString("needcvv"))) {
			updateCardCvvEdt.setVisibility(View.VISIBLE);
		} else {
			updateCardCvvEdt.setVisibility(View.GONE);
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(cardName);
		builder.append("**");
		builder.append(selectedBankInfo.optString("card_tail"));
		expireInfoTxt.setText(builder);
		updateCardExpireEdt.requestFocus();
	}

	// Device signature: md5 chain over uin, udid, device model, timestamp, the stored seed and the sign_seq fields.
	private String buildDeviceSign() {
		// Returns null without userInfo or bankInfo. The first md5 hashes uin, udid, Build.MODEL
		// and the gate timestamp. The second hashes that result, the timestamp and the stored
		// seed.
		if (userInfo == null || bankInfo == null) {
			return null;
		}
		String uin = userInfo.optString("uin");
		String udid = userInfo.optString("udid");
		String gateTimestamp = bankInfo.optString("timestamp");

		StringBuilder deviceValue = new StringBuilder();
		deviceValue.append(uin);
		deviceValue.append(udid);
		deviceValue.append(Build.MODEL);
		deviceValue.append(gateTimestamp);
		String deviceHash = CommonUtils.md5Hex(deviceValue.toString());

		StringBuilder seedValue = new StringBuilder();
		seedValue.append(deviceHash);
		seedValue.append(gateTimestamp);
		seedValue.append(deviceSign);
		String seedHash = CommonUtils.md5Hex(seedValue.toString());

		// sign_seq is a '|' list of field names; four names take local values and the rest come
		// from bankInfo. For "bargainor_id|bank_type|trans_seq" the values are bargainorId,
		// bankType and bankInfo's trans_seq, and the result is the md5 of the raw sign_seq, those
		// values and the seed hash.
		String signSeq = bankInfo.optString("sign_seq");
		String[] signFields = signSeq.split("\\|");

		StringBuilder signValues = new StringBuilder();
		for (int i = 0, len = signFields.length; i < len; i++) {
			if ("bargainor_id".equals(signFields[i])) {
				signValues.append(bargainorId);
			} else if ("channel_id".equals(signFields[i])) {
				signValues.append("102");
			} else if ("bank_type".equals(signFields[i])) {
				signValues.append(bankType);
			} else if ("uin".equals(signFields[i])) {
				signValues.append(uin);
			} else {
				// Any other name is read from bankInfo, and a name it lacks adds an empty string.
				signValues.append(bankInfo.optString(signFields[i]));
			}
		}
		StringBuilder signValue = new StringBuilder();
		signValue.append(signSeq);
		signValue.append(signValues);
		signValue.append(seedHash);
		return CommonUtils.md5Hex(signValue.toString());
	}

	/**
	 * Posts ScrollRunnable after 100 ms; nothing is posted if the handler has not been created
	 * yet.
	 */
	private void delayScroll() {
		if (handler != null) {
			handler.postDelayed(new ScrollRunnable(this), 100L);
		}
	}

	/**
	 * Opens ProtocolActivity, starting it from the application context.
	 */
	public void onProtocolBtnClick(View view) {
		Intent intent = new Intent();
		intent.setClass(appContext, ProtocolActivity.class);
		startActivity(intent);
	}
	
	/**
	 * ACTION_DIAL only fills the number into the dialer, so the user still has to place the call.
	 */
	public void onTenpayTelnumClick(View view) {
		Intent intent = new Intent(Intent.ACTION_DIAL);   
		intent.setData(Uri.parse("tel:"+ "0000-00000000"));   
		startActivity(intent);  
	}

	/**
	 * Hides both keyboards, then shows the given page and hides the other five; passing a view not
	 * in this list hides all six.
	 */
	final void showOnlyPage(View page) {
		hideKeyboard(true);
		View[] pages = { welcomeLayout, fillBankInfoLayout, bindedPayLayout, cardExpireLayout, fillVerifyCodeLayout,
				successLayout };
		for (View shown : pages) {
			shown.setVisibility(shown == page ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hides the custom keyboard on every call, and the system keyboard only when asked to.
	 */
	final void hideKeyboard(boolean hideSoftInput) {
		numKeyboard.setVisibility(View.GONE);
		if (hideSoftInput) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * Scroll is posted at 100 ms and focus at 300 ms, so ScrollRunnable runs before FocusRunnable
	 * focuses the field; the handler must already exist.
	 */
	final void showKeyboardFor(EditText et) {
		delayScroll();
		if (et != null) {
			handler.postDelayed(new FocusRunnable(this, et), 300L);
		}

	}

}
