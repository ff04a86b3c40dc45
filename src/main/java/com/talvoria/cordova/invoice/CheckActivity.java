/*
 * Builds an editable check form for one scanned invoice image, then validates and submits it.
 * onCreate reads the intent extras and takes field values from a recognition-result JSON, an
 * optional comma-separated QR string and plain extras. It then adds every form row in code,
 * keeping each main field's EditText in mainJson and each detail row's EditTexts in detailsJson.
 * Focus changes, choice dialogs, SelectActivity results and background lookups update shared code
 * fields such as _IncomeTypeCode, _BCompNo and _TaxRateTotalNum, and keep totals, rates and the
 * accounting month in step. On submit the payload is posted by saveInvoice, the image follows
 * through uploadAttach, and worker threads report only through ResultHandler.
 */
package com.talvoria.cordova.invoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.internal.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to layout changes of root_layout. A large move of its bottom edge is treated as the
 * soft keyboard opening or closing, which resizes the image and finishes any calculation or lookup
 * still pending for the focused field.
 */
@SuppressLint("NewApi")
public class CheckActivity extends Activity implements OnLayoutChangeListener{
	
	/**
	 * Created anew in each onCreate and used for every resource id lookup by type and name. It is
	 * static, so all instances of this class share the one from the latest onCreate.
	 */
	private static NGFakeR fakeR;
	
	/**
	 * Intent extras kept after onCreate. The account-month row, the 进项/销项 switch and the 再录一张
	 * button read time and operator values from it later.
	 */
	private Bundle bundle;
	/**
	 * invoiceWidth is the window width, and invoiceHeight is the bitmap height scaled to that
	 * width. detailsNo is the highest detail number handed out so far; it never goes down when a
	 * row is deleted.
	 */
	private int invoiceWidth = 0,invoiceHeight = 0,bitmapWidth,bitmapHeight,detailsNo = 0;
	private ImageViewTouch invoicePic;
	/**
	 * invoiceContent is the container that every form row is appended to, in call order. orgLayout
	 * holds the two 代开 rows that the switch shows or hides.
	 */
	private LinearLayout invoiceContent,orgLayout;
	private String productName,productURL,picPath;
	/**
	 * mainJson maps each main field id, such as _InvoiceCode, to its EditText object rather than
	 * to text. detailsJson maps a detail number string to an object mapping _Name, _Qty and so on
	 * to that row's EditTexts. Both are read with JSONObject.get, which throws JSONException for
	 * an absent key.
	 */
	private JSONObject mainJson = new JSONObject(),detailsJson = new JSONObject();
	/**
	 * Point the image is moved to when a field gets focus, in screen pixels. It is scaled from the
	 * field's coordinates in a 960 by 600 reference frame.
	 */
	private float currentX,currentY;
	/**
	 * True while onLayoutChange judges the soft keyboard to be open. Focus changes move the image
	 * only in that state.
	 */
	private boolean hasKeyboard = false;
	private Switch switchBtn;
	/**
	 * currentInvoice is 0 for 增值税专用发票 and 1 for 增值税普通发票. currentChoice is 0 for 进项 and 1 for 销项.
	 * Both match the indexes of the choice-dialog lists.
	 */
	private int currentInvoice = 0,currentChoice = 0;
	/**
	 * Set while the matching main field has focus. onLayoutChange uses them to decide which
	 * field's work to finish when the keyboard closes.
	 */
	private boolean _RCodeFocus = false,_SellNumberFocus = false,_SumFocus = false,_TaxSumFocus = false;
	/**
	 * Codes returned by the pickers, where an empty string means nothing is chosen. Submit checks
	 * several of them, and switching 进项/销项 clears them.
	 */
	private String _IncomeTypeCode = "",_InvoiceManCode = "",_InvoProjCode = "",_InvoicePactCode = "",_StructureCode = "",_TaxItemsCode = "";
	private String _AccountMonthCode = "",_BCompNo = "",_SCompNo = "";
	/**
	 * Total tax rate as a fraction, for example 0.13 for an entered 13. -1 means unset or invalid.
	 * It is sent as taxrate and appended to the structure picker's URL.
	 */
	private float _TaxRateTotalNum = -1;
	/**
	 * Tax numbers that have already been handled. A focus loss or keyboard close with unchanged
	 * text returns before starting another lookup.
	 */
	private String _RCodeNo = "",_SellNumberNo = "";
	/**
	 * Overwritten from the inv_scan_ciphertext and inv_scan_detail extras, so they may become
	 * null. Only the value "1" turns on the 密文区 rows or the 增加明细 button, and the checks use
	 * "1".equals, which handles null.
	 */
	private String scanCiphertext = "0",scanDetail = "0";
	/**
	 * False when the chosen 进项类型 came back with comp_manage "0". In that case a 进项 submit accepts
	 * an empty seller tax number and no chosen seller company.
	 */
	private boolean scodeCheckEnabled = true;
	/**
	 * pushToComp is true while SelectActivity is open for a company row, and it blocks focus-loss
	 * lookups. avoidRequest is set after a company is picked there, and it blocks automatic
	 * lookups until the keyboard next opens.
	 */
	private boolean pushToComp = false,avoidRequest = false;
	/**
	 * For each detail number, records which of _Qty, _Price, _Money, _TaxRate and _Tax has focus.
	 * onLayoutChange reads it to run the right calculation.
	 */
	private JSONObject detailsFocus = new JSONObject();
	private ResultHandler resultHandler;
	/**
	 * Shown by saveInvoice and dismissed by ResultHandler on every final outcome of a submit.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Detail number of the detail field that has focus, or 0 when none does. Both detail
	 * calculations work on this row.
	 */
	private int currentDetail = 0;
	 
	/**
	 * The window feature must be requested before setContentView. ResultHandler is created here on
	 * the main thread, so its messages are handled there. initView needs the content view first,
	 * because it finds views by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fakeR = new NGFakeR(this);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(fakeR.getId("layout","invoice_check_main"));
		
		resultHandler = new ResultHandler();
		
		initView();
	}
	
	/**
	 * Builds the whole form. It resets the field maps, wires submit, gathers starting values,
	 * sizes the image, then adds rows. Rows are appended to invoiceContent, so the order of the
	 * insert calls is the order on screen, and detail blocks are inserted before the last child.
	 */
	private void initView(){
		detailsNo = 0;
		mainJson = new JSONObject();
		detailsJson = new JSONObject();
		detailsFocus = new JSONObject();
		invoicePic = (ImageViewTouch)findViewById(fakeR.getId("id","invoicePic"));
		
		Button submitBtn = (Button)findViewById(fakeR.getId("id","submitBtn"));
		// Reads every field and stops at the first failed check with a toast; otherwise it builds
		// the payload and calls saveInvoice. Any exception, such as a mainJson key that was never
		// registered, is only printed, so nothing is sent.
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					String _InvoiceType = ((EditText)mainJson.get("_InvoiceType")).getText().toString();
					String _ChoiceType = ((EditText)mainJson.get("_ChoiceType")).getText().toString();
					String _IncomeType = ((EditText)mainJson.get("_IncomeType")).getText().toString();
					String _InvoiceMan = ((EditText)mainJson.get("_InvoiceMan")).getText().toString();
					String _InvoiceCode = ((EditText)mainJson.get("_InvoiceCode")).getText().toString();
					String _InvoiceNo = ((EditText)mainJson.get("_InvoiceNo")).getText().toString();
					String _InvoiceDate = ((EditText)mainJson.get("_InvoiceDate")).getText().toString();
					String _Sum = ((EditText)mainJson.get("_Sum")).getText().toString();
					String _TaxSum = ((EditText)mainJson.get("_TaxSum")).getText().toString();
					String _TotalSum = ((EditText)mainJson.get("_TotalSum")).getText().toString();
					String _RCode = ((EditText)mainJson.get("_RCode")).getText().toString();
					String _RName = ((EditText)mainJson.get("_RName")).getText().toString();
					String _SellNumber = ((EditText)mainJson.get("_SellNumber")).getText().toString();
					String _SellName = ((EditText)mainJson.get("_SellName")).getText().toString();
					String _CipherText1 = "";
					String _CipherText2 = "";
					String _CipherText3 = "";
					String _CipherText4 = "";
					// The cipher rows exist only when scanCiphertext is "1". Otherwise these
					// values stay empty and are sent as the Base64 of an empty string.
					if("1".equals(scanCiphertext)){
						_CipherText1 = ((EditText)mainJson.get("_CipherText1")).getText().toString();
						_CipherText2 = ((EditText)mainJson.get("_CipherText2")).getText().toString();
						_CipherText3 = ((EditText)mainJson.get("_CipherText3")).getText().toString();
						_CipherText4 = ((EditText)mainJson.get("_CipherText4")).getText().toString();
					}
					String _ActcompId = ((EditText)mainJson.get("_ActcompId")).getText().toString();
					String _ActcompName = ((EditText)mainJson.get("_ActcompName")).getText().toString();
					
					// The checks run in this order and the first failure wins. 进项 needs a
					// structure code and 销项 a tax-item code; both are chosen from the same row.
					if(_IncomeTypeCode.equals("")){
						Toast.makeText(CheckActivity.this, "请选择"+(currentChoice==0?"进项类型":"销项类型"), Toast.LENGTH_SHORT).show();
						return;
					}else if(currentChoice==0 && _StructureCode.equals("")){
						Toast.makeText(CheckActivity.this, "请选择结构类型", Toast.LENGTH_SHORT).show();
						return;
					}else if(currentChoice==1 && _TaxItemsCode.equals("")){
						Toast.makeText(CheckActivity.this, "请选择征税项目", Toast.LENGTH_SHORT).show();
						return;
					}else if(_InvoiceManCode.equals("")){
						Toast.makeText(CheckActivity.this, "请选择经办人", Toast.LENGTH_SHORT).show();
						return;
					}else if(_TaxRateTotalNum<0){
						Toast.makeText(CheckActivity.this, "税率不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					
					float _SumNum,_TaxSumNum,_TotalSumNum;
					try{
						_SumNum = Float.parseFloat(_Sum);
					}catch(NumberFormatException e){
						Toast.makeText(CheckActivity.this, "金额合计格式有问题", Toast.LENGTH_SHORT).show();
						return;
					}
					try{
						_TaxSumNum = Float.parseFloat(_TaxSum);
					}catch(NumberFormatException e){
						Toast.makeText(CheckActivity.this, "税额合计格式有问题", Toast.LENGTH_SHORT).show();
						return;
					}
					try{
						_TotalSumNum = Float.parseFloat(_TotalSum);
					}catch(NumberFormatException e){
						Toast.makeText(CheckActivity.this, "价税合计格式有问题", Toast.LENGTH_SHORT).show();
						return;
					}
					// Both sides are rounded to cents before comparing, so float noise is ignored.
					// For example, 100 + 13 and an entered 113.00 both give 113.0, while an
					// entered 113.01 fails.
					float computedTotal = Math.round((_SumNum + _TaxSumNum)*100)*1f/100;
					float enteredTotal = Math.round((_TotalSumNum)*100)*1f/100;
					if(computedTotal!=enteredTotal){
						Toast.makeText(CheckActivity.this, "金额加税额不等于价税合计，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The invoice code must be exactly 10 digits and the invoice number exactly 8.
					Pattern invoicecodePattern = Pattern.compile("^(\\d{10})$");
					Matcher invoicecodeMatcher = invoicecodePattern.matcher(_InvoiceCode);
					if(invoicecodeMatcher.matches()==false){
						Toast.makeText(CheckActivity.this, "发票代码格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					
					Pattern invoiceNoPattern = Pattern.compile("^(\\d{8})$");
					Matcher invoiceNoMatcher = invoiceNoPattern.matcher(_InvoiceNo);
					if(invoiceNoMatcher.matches()==false){
						Toast.makeText(CheckActivity.this, "发票号码格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Each validator shows its own toast, so the submit just returns.
					if(validateRCode(_RCode)==false){
						return;
					}
					
					// 销项 on a 专用发票 needs a chosen buyer company. 进项 needs a chosen seller company,
					// unless comp_manage turned that check off.
					if(currentChoice==1 && currentInvoice==0 && "".equals(_BCompNo)){
						Toast.makeText(CheckActivity.this, "请选择往来单位", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(validateSCode(_SellNumber)==false){
						return;
					}
					
					if(currentChoice==0 && scodeCheckEnabled && "".equals(_SCompNo)){
						Toast.makeText(CheckActivity.this, "请选择往来单位", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Accepts years 1900 to 2099 written with 年, 月 and 日, optional leading zeros
					// and real month lengths. 29 February is accepted only in leap years, for
					// example 2019年3月5日 or 2020年02月29日.
					Pattern datePattern = Pattern.compile("^((((19|20)\\d{2})年(0?(1|[3-9])|1[012])月(0?[1-9]|[12]\\d|30)日)|(((19|20)\\d{2})年(0?[13578]|1[02])月31日)|(((19|20)\\d{2})年0?2月(0?[1-9]|1\\d|2[0-8])日)|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))年0?2月29日))$");
					Matcher dateMatcher = datePattern.matcher(_InvoiceDate);
					if(dateMatcher.matches()==false){
						Toast.makeText(CheckActivity.this, "开票日期格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// When the 代开 switch is on, both organisation fields must be filled.
					if(switchBtn.isChecked()){
						if(_ActcompId.isEmpty()){
							Toast.makeText(CheckActivity.this, "机构代码不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						if(_ActcompName.isEmpty()){
							Toast.makeText(CheckActivity.this, "机构名称不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
					//组装提交json
					JSONArray jsonArray = new JSONArray();
					// Detail numbers run from 1 to detailsNo. Deleted rows leave gaps in
					// detailsJson, and these are skipped.
					for(int i=1;i<=detailsNo;i++){
						if(!detailsJson.has(i+"")){
							continue;
						}
						
						Float new_Tax = 0f;
						
						String _Name = ((EditText)detailsJson.getJSONObject(i+"").get("_Name")).getText().toString();
						String _Size = ((EditText)detailsJson.getJSONObject(i+"").get("_Size")).getText().toString();
						String _Unit = ((EditText)detailsJson.getJSONObject(i+"").get("_Unit")).getText().toString();
						String _Qty = ((EditText)detailsJson.getJSONObject(i+"").get("_Qty")).getText().toString();
						String _Price = ((EditText)detailsJson.getJSONObject(i+"").get("_Price")).getText().toString();
						String _Money = ((EditText)detailsJson.getJSONObject(i+"").get("_Money")).getText().toString();
						
						if(_Unit.length()>10){
							Toast.makeText(CheckActivity.this, "明细单位长度不能超过10位", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Quantity may be left empty, but if it is filled it must parse as a whole
						// number.
						if(!"".equals(_Qty)){
							try{
								Integer.parseInt(_Qty);
							}catch(NumberFormatException e){
								Toast.makeText(CheckActivity.this, "明细数量不为空时必须为整数", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						try{
							Float.parseFloat(_Money);
						}catch(NumberFormatException e){
							Toast.makeText(CheckActivity.this, "明细金额格式有问题", Toast.LENGTH_SHORT).show();
							return;
						}
						
						String _TaxRate = ((EditText)detailsJson.getJSONObject(i+"").get("_TaxRate")).getText().toString();
						Float new_TaxRate;
						try{
							// The rate is typed in percent, with or without %, and sent as a
							// fraction: "13%" becomes 0.13.
							new_TaxRate = Float.valueOf(_TaxRate.replace("%",""));
							new_TaxRate = new_TaxRate/100;
						}catch(NumberFormatException e){
							Toast.makeText(CheckActivity.this, "明细税率格式有问题", Toast.LENGTH_SHORT).show();
							return;
						}
						String _Tax = ((EditText)detailsJson.getJSONObject(i+"").get("_Tax")).getText().toString();
						try{
							new_Tax = Float.parseFloat(_Tax);
						}catch(NumberFormatException e){
							Toast.makeText(CheckActivity.this, "明细税额格式有问题", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Apart from taxrate, the detail values are sent as the entered strings,
						// not as parsed numbers.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("name", _Name);
						jsonObject.put("specmodels", _Size);
						jsonObject.put("unit", _Unit);
						jsonObject.put("quantity", _Qty);
						jsonObject.put("price", _Price);
						jsonObject.put("taxrate", new_TaxRate);
						jsonObject.put("taxbill", _Tax);
						jsonObject.put("amount", _Money);
						jsonArray.put(jsonObject);
					}
					
					JSONObject mainJsonObject = new JSONObject();
					//主体信息
					mainJsonObject.put("totalamount", _Sum);
					mainJsonObject.put("totalat", _TotalSum);
					mainJsonObject.put("invoicecode", _InvoiceCode);
					// The year, month and day are split at 年, 月 and 日 and padded to two digits. For
					// example, 2019年03月05日 and 2019年3月5日 both become 2019-03-05.
					String[] billdate = _InvoiceDate.split("[年月日]");
					mainJsonObject.put("billdate",String.format("%s-%02d-%02d",billdate[0],Integer.parseInt(billdate[1]),Integer.parseInt(billdate[2])));
					mainJsonObject.put("invoiceno", _InvoiceNo);
					mainJsonObject.put("transactor", _InvoiceManCode);
					mainJsonObject.put("invoproj", _InvoProjCode);
					mainJsonObject.put("billnum", ((EditText)mainJson.get("_InvoBillnum")).getText().toString());
					mainJsonObject.put("bcompno", _BCompNo);
					mainJsonObject.put("btaxpayerno", _RCode);
					mainJsonObject.put("totaltax", _TaxSum);
					// bill_type is 1 for 进项 and 0 for 销项. invo_type is 001 for the first invoice
					// kind and 002 for the second.
					mainJsonObject.put("bill_type", currentChoice==0?1:0);
					mainJsonObject.put("inputtype", _IncomeTypeCode);
					mainJsonObject.put("invo_type", currentInvoice==0?"001":"002");
					mainJsonObject.put("actcomp", _ActcompName);
					mainJsonObject.put("actcompcode", _ActcompId);
					mainJsonObject.put("actflag", switchBtn.isChecked()?"1":"0");
					mainJsonObject.put("contractno", _InvoicePactCode);
					mainJsonObject.put("scompno", _SCompNo);
					mainJsonObject.put("staxpayerno", _SellNumber);
					mainJsonObject.put("invoicemon", _AccountMonthCode);
					mainJsonObject.put("taxitems", _TaxItemsCode);
					mainJsonObject.put("inputtypestructure", _StructureCode);
					mainJsonObject.put("taxrate", _TaxRateTotalNum);
					// Each cipher line is sent as Base64 of its bytes in the platform default
					// charset.
					mainJsonObject.put("ciphertext1", new String(Base64.encode(_CipherText1.getBytes())));
					mainJsonObject.put("ciphertext2", new String(Base64.encode(_CipherText2.getBytes())));
					mainJsonObject.put("ciphertext3", new String(Base64.encode(_CipherText3.getBytes())));
					mainJsonObject.put("ciphertext4", new String(Base64.encode(_CipherText4.getBytes())));
					
					//封装mainJsonObject和jsonArray
					JSONObject invoiceJsonObject = new JSONObject();
					// The body has the shape {"main": {...}, "detail": [...]} and is sent as one
					// string.
					invoiceJsonObject.put("main", mainJsonObject);
					invoiceJsonObject.put("detail", jsonArray);
					
					saveInvoice(invoiceJsonObject.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		// Starting text for each field. A value stays empty when no source below supplies it.
		Intent intent = getIntent();
		String _InvoiceCodeText = "";//发票代码
		String _InvoiceNoText = "";//发票号码
		String _InvoiceDateText = "";//开票日期
		String _RCodeText = "";//购方税号
		String _RNameText = "";//购方名称
		String _SellNumberText = "";//销方税号
		String _SellNameText = "";//销方名称
		String _SumText = "";//金额合计
		String _TaxSumText = "";//税额合计
		String _TotalSumText = "";//价税合计
		String _TaxRateTotalText = "";//税率
		String _ActcompFlagText = "";//代开标志
		String _ActcompIdText = "";//actcompcode
		String _ActcompNameText = "";//actcomp
		String _CipherText1Text = "";//密文区
		String _CipherText2Text = "";
		String _CipherText3Text = "";
		String _CipherText4Text = "";
		JSONArray _Table = new JSONArray();//明细
		Bitmap bitmap = null;
		if(intent!=null){
			bundle = intent.getExtras();
			productName = bundle.getString("productName");//选中产品
			productURL = bundle.getString("productURL");//选中产品连接
			picPath = bundle.getString("path");//图片路径
			_InvoiceManCode = bundle.getString("operatorCode");//操作员代码
			// Either value may be null when the extra is missing. Later checks use "1".equals,
			// which handles null.
			scanCiphertext = bundle.getString("inv_scan_ciphertext");//是否扫描密文区，默认为空
			scanDetail = bundle.getString("inv_scan_detail");//是否扫描明细，默认为空
			String result = bundle.getString("result");
			String qrString = bundle.getString("qrString");
			// Holds one null element unless a QR string arrives. The length check below therefore
			// passes only for a real split into at least six parts.
			String[] qrStringArray = new String[1];
			if(qrString!=null && !qrString.isEmpty()){
				qrStringArray = qrString.split(",");
			}
			try{
				// The value of _增值税发票 in result is itself a JSON string. Each field inside it is a
				// JSON string of an object whose #text holds the recognised text. A missing field
				// parses as {} and yields empty text. Any parse error ends this block early,
				// leaving the later values empty.
				JSONObject json = new JSONObject(result);
				json = new JSONObject(json.getString("_增值税发票"));
				JSONObject _InvoiceCode = new JSONObject(json.has("_InvoiceCode")?json.getString("_InvoiceCode"):"{}");//发票代码
				JSONObject _InvoiceNo = new JSONObject(json.has("_InvoiceNo")?json.getString("_InvoiceNo"):"{}");//发票号码
				JSONObject _InvoiceDate = new JSONObject(json.has("_InvoiceDate")?json.getString("_InvoiceDate"):"{}");//开票日期
				JSONObject _RCode = new JSONObject(json.has("_RCode")?json.getString("_RCode"):"{}");//购方税号
				JSONObject _RName = new JSONObject(json.has("_RName")?json.getString("_RName"):"{}");//购方名称
				JSONObject _SellNumber = new JSONObject(json.has("_SellNumber")?json.getString("_SellNumber"):"{}");//销方税号
				JSONObject _SellName = new JSONObject(json.has("_SellName")?json.getString("_SellName"):"{}");//销方名称
				JSONObject _Sum = new JSONObject(json.has("_Sum")?json.getString("_Sum"):"{}");//金额合计
				JSONObject _TaxSum = new JSONObject(json.has("_TaxSum")?json.getString("_TaxSum"):"{}");//税额合计
				JSONObject _TotalSum = new JSONObject(json.has("_TotalSum")?json.getString("_TotalSum"):"{}");//价税合计
				JSONObject _TaxRateTotal = new JSONObject(json.has("_TaxRateTotal")?json.getString("_TaxRateTotal"):"{}");//税率
				JSONObject _ActcompFlag = new JSONObject(json.has("_ActcompFlag")?json.getString("_ActcompFlag"):"{}");//代开标志
				JSONObject _ActcompId = new JSONObject(json.has("_ActcompId")?json.getString("_ActcompId"):"{}");//actcompcode
				JSONObject _ActcompName = new JSONObject(json.has("_ActcompName")?json.getString("_ActcompName"):"{}");//actcomp
				JSONObject _CipherText1 = new JSONObject(json.has("_CipherText1")?json.getString("_CipherText1"):"{}");//密文区
				JSONObject _CipherText2 = new JSONObject(json.has("_CipherText2")?json.getString("_CipherText2"):"{}");
				JSONObject _CipherText3 = new JSONObject(json.has("_CipherText3")?json.getString("_CipherText3"):"{}");
				JSONObject _CipherText4 = new JSONObject(json.has("_CipherText4")?json.getString("_CipherText4"):"{}");
				_Table = new JSONArray(json.has("_Table")?json.getString("_Table"):"[]");//明细
				_InvoiceCodeText = _InvoiceCode.has("#text")?_InvoiceCode.getString("#text"):"";
				_InvoiceNoText = _InvoiceNo.has("#text")?_InvoiceNo.getString("#text"):"";
				_InvoiceDateText = _InvoiceDate.has("#text")?_InvoiceDate.getString("#text"):"";
				_RCodeText = _RCode.has("#text")?_RCode.getString("#text"):"";
				_RCodeNo = _RCodeText;
				// A tax number is 9, 15 or 17 to 21 letters or digits.
				Pattern rcodePattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
				Matcher rcodeMatcher = rcodePattern.matcher(_RCodeNo);
				if(rcodeMatcher.matches()==true){
					// On first load currentChoice is still 0, so only the seller lookup just below
					// can run from here.
					if(currentChoice==1){
						getContacts("getBContacts",_RCodeNo,false);
					}
				}
				_RNameText = _RName.has("#text")?_RName.getString("#text"):"";
				_SellNumberText = _SellNumber.has("#text")?_SellNumber.getString("#text"):"";
				_SellNumberNo = _SellNumberText;
				Pattern sellnumberPattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
				Matcher sellnumberMatcher = sellnumberPattern.matcher(_SellNumberNo);
				if(sellnumberMatcher.matches()==true){
					if(currentChoice==0){
						getContacts("getSContacts",_SellNumberNo,false);
					}
				}
				_SellNameText = _SellName.has("#text")?_SellName.getString("#text"):"";
				_SumText = _Sum.has("#text")?_Sum.getString("#text"):"";
				_TaxSumText = _TaxSum.has("#text")?_TaxSum.getString("#text"):"";
				_TotalSumText = _TotalSum.has("#text")?_TotalSum.getString("#text"):"";
				_TaxRateTotalText = _TaxRateTotal.has("#text")?_TaxRateTotal.getString("#text"):"";
				_ActcompFlagText = _ActcompFlag.has("#text")?_ActcompFlag.getString("#text"):"";
				_ActcompIdText = _ActcompId.has("#text")?_ActcompId.getString("#text"):"";
				_ActcompNameText = _ActcompName.has("#text")?_ActcompName.getString("#text"):"";
				_CipherText1Text = _CipherText1.has("#text")?_CipherText1.getString("#text"):"";
				_CipherText2Text = _CipherText2.has("#text")?_CipherText2.getString("#text"):"";
				_CipherText3Text = _CipherText3.has("#text")?_CipherText3.getString("#text"):"";
				_CipherText4Text = _CipherText4.has("#text")?_CipherText4.getString("#text"):"";
				// "13%" becomes 0.13. If parsing fails, the text is cleared so the rate field
				// starts empty and _TaxRateTotalNum keeps its -1.
				try{
					_TaxRateTotalNum = Float.valueOf(_TaxRateTotalText.replace("%",""));
					_TaxRateTotalNum = _TaxRateTotalNum/100;
				}catch(NumberFormatException e){
					_TaxRateTotalText = "";
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			//二维码处理
			if(qrStringArray.length>5){
				_InvoiceCodeText = qrStringArray[2];
				_InvoiceNoText = qrStringArray[3];
				_SumText = qrStringArray[4];
				_InvoiceDateText = qrStringArray[5].substring(0, 4)+"年"+qrStringArray[5].substring(4, 6)+"月"+qrStringArray[5].substring(6, 8)+"日";
			}
			//其他参数处理
			if(bundle.getString("taxes")!=null){
				_TaxSumText = bundle.getString("taxes");//税额合计
			}
			if(bundle.getString("havemoney")!=null){
				_TotalSumText = bundle.getString("havemoney");//价税合计
			}
			if(bundle.getString("own_comptax")!=null){
				_RCodeText = bundle.getString("own_comptax");//购方税号
			}
			if(bundle.getString("own_compname")!=null){
				_RNameText = bundle.getString("own_compname");//购方名称
			}
			if(bundle.getString("sell_comptax")!=null){
				_SellNumberText = bundle.getString("sell_comptax");//销方税号
			}
			if(bundle.getString("sell_compname")!=null){
				_SellNameText = bundle.getString("sell_compname");//销方名称
			}
			
			bitmap = BitmapFactory.decodeFile(picPath);
			invoicePic.setImageBitmap(bitmap);
		}
		// invoiceHeight keeps the bitmap's aspect ratio at full window width. A 1920 by 1200 image
		// on a 1080-pixel-wide window gives 1200*1080/1920 = 675.
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		int windowWidth = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		invoiceWidth = windowWidth;
		invoiceHeight = bitmapHeight*windowWidth/bitmapWidth;
		invoiceContent = (LinearLayout)findViewById(fakeR.getId("id","invoiceContent"));
		
		LinearLayout root_layout = (LinearLayout)findViewById(fakeR.getId("id","root_layout"));
		// Keyboard detection hooks in here; see onLayoutChange.
		root_layout.addOnLayoutChangeListener(this);
		
		// The two local choice rows start at index 0, matching currentInvoice and currentChoice.
		insertTypeText("发票类型","增值税专用发票","_InvoiceType",new String[]{"增值税专用发票","增值税普通发票"});
		insertTypeText("进项销项","进项发票","_ChoiceType",new String[]{"进项发票","销项发票"});
		// With a time extra, the month is picked locally from firstTime, time and lastTime.
		// Without one, the month list comes from the server through SelectActivity.
		if(bundle.getString("time")==null){
			insertTypeText("会计期","","_AccountMonth",productURL+"/rest/api/attachment/baseinfo/Get?action=accountmonth&pagesize=15","time","time");
		}else{
			insertTypeText("会计期",bundle.getString("time"),"_AccountMonth",new String[]{bundle.getString("firstTime"),bundle.getString("time"),bundle.getString("lastTime")});
		}
		insertTypeText("结构类型","","_Structure",productURL+"/rest/api/attachment/baseinfo/Get?action=inputtypestructure&pagesize=15","name","code");
		insertTypeText("进项类型","","_IncomeType",productURL+"/rest/api/attachment/baseinfo/Get?action=intypeorouttype&pagesize=15","type_name","invo_type");
		insertTypeText("经办人",bundle.getString("operatorName"),"_InvoiceMan",productURL+"/rest/api/attachment/baseinfo/Get?action=operator&pagesize=15","cname","cno");
		insertTypeText("项目","","_InvoProj",productURL+"/rest/api/attachment/baseinfo/Get?action=project&pagesize=15","project_name","pc");
		// _InvoBillnum is registered here but built disabled and hidden. It is shown and filled
		// only through the 进项/销项 switch and the 项目 result.
		insertEditText("外经证:","",86,0,"_InvoBillnum",0,20);
		// The contract row is left out for this productName, so _InvoicePact is then absent from
		// mainJson. The 进项/销项 switch applies the same guard when it clears it.
		if(!productName.equals("i6Pmi1")){
			insertTypeText("合同","",	"_InvoicePact",productURL+"/rest/api/attachment/baseinfo/Get?action=contract&pagesize=15","title","bill_no");
		}
	
		// The first two numbers after the value are the field's point in a 960 by 600 reference
		// frame, used to move the image on focus. The last two are the row's top and bottom
		// margins.
		insertEditText("发票代码",_InvoiceCodeText,86,0,"_InvoiceCode",0,20);
		insertEditText("发票号码",_InvoiceNoText,880,0,"_InvoiceNo",0,20);
		insertEditText("开票日期",_InvoiceDateText,910,70,"_InvoiceDate",0,20);
		
		insertEditText("金额合计",_SumText,870,420,"_Sum",0,20);
		insertEditText("税额合计",_TaxSumText,900,420,"_TaxSum",0,20);
		insertEditText("价税合计",_TotalSumText,900,450,"_TotalSum",0,20);
		insertEditText("税率(%)",_TaxRateTotalText.replace("%",""),900,450,"_TaxRateTotal",0,20);
		
		insertEditText("购方税号",_RCodeText,98,120,"_RCode",0,20);
		insertEditText("购方名称",_RNameText,92,100,"_RName",0,20);
		// The buyer company row starts hidden because the form starts in 进项, where only the seller
		// company row is used.
		insertTypeText("往来单位","","_BComp",productURL+"/rest/api/attachment/baseinfo/Get?action=contacts&pagesize=15","compname","compno");
		try {
			((LinearLayout)((EditText)mainJson.get("_BComp")).getParent()).setVisibility(View.GONE);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		insertEditText("销方税号",_SellNumberText,98,520,"_SellNumber",0,20);
		insertEditText("销方名称",_SellNameText,92,500,"_SellName",0,20);
		insertTypeText("往来单位","","_SComp",productURL+"/rest/api/attachment/baseinfo/Get?action=contacts&pagesize=15","compname","compno");
	
		
		// The switch starts on only when the recognised flag text is exactly "1".
		insertToggleButton("代开发票",_ActcompFlagText.equals("1"),_ActcompIdText,_ActcompNameText);

		//scanCiphertext值为"1"的时候扫描密文区
		if("1".equals(scanCiphertext)){
			// The margins 20, 1, 1 and 20 set the four cipher rows apart as one block.
			insertEditText("密文区",_CipherText1Text,860,150,"_CipherText1",20,0);
			insertEditText("",_CipherText2Text,860,150,"_CipherText2",1,0);
			insertEditText("",_CipherText3Text,860,150,"_CipherText3",1,0);
			insertEditText("",_CipherText4Text,860,150,"_CipherText4",1,20);
		}
		
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, 20, 0, 20);
		//scanDetail值为"1"的时候增加添加明细按钮
		if("1".equals(scanDetail)){
			Button addBtn = new Button(this);
			addBtn.setText("增加明细");
			addBtn.setTextColor(Color.rgb(0, 0, 0));
			addBtn.setBackgroundColor(Color.WHITE);
			addBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A detail with all eight keys empty gives a blank row. detailsNo is
						// raised first, so the new number stays unique after deletions.
						JSONObject json = new JSONObject("{\"_Name\":{},\"_Size\":{},\"_Unit\":{},\"_Qty\":{},\"_Price\":{},\"_Money\":{},\"_TaxRate\":{},\"_Tax\":{}}");
						insertTable(json,++detailsNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			invoiceContent.addView(addBtn, layoutParams1);
		}
		
		//明细
		try {
			// detailsNo is raised before each call, so insertTable finds detailsNo equal to i.
			for(int i=0;i<_Table.length();i++){
				JSONObject tempJSON = _Table.getJSONObject(i);
				detailsNo++;
				insertTable(tempJSON,i+1);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	//提交请求
	private void saveInvoice(final String invoiceString){
		progressDialog = ProgressDialog.show(this, null, "正在提交", true, false);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "getfapiao"));
				nameValuePairs.add(new BasicNameValuePair("json",invoiceString));
				
				HttpEntity requestHttpEntity;
				try {
					requestHttpEntity = new UrlEncodedFormEntity(nameValuePairs, "gb2312");
					HttpPost httpPost = new HttpPost(productURL+"/rest/api/gfi/invoice/Get");
					httpPost.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					httpPost.setEntity(requestHttpEntity);
					
					// Cookies come from the WebView CookieManager for this URL, so the request
					// carries the cookies the WebView holds for the server.
					String _cookie = CookieManager.getInstance().getCookie(productURL+"/rest/api/gfi/invoice/Get?action=getfapiao&json=" + invoiceString);
					httpPost.setHeader("Cookie", _cookie);
					
					HttpClient httpClient = new DefaultHttpClient();
					InputStream inputStream = null;
					try{
						HttpResponse httpResponse = httpClient.execute(httpPost);
						HttpEntity httpEntity = httpResponse.getEntity();
						inputStream = httpEntity.getContent();
						// The reply is read as gb2312, and its lines are joined without separators
						// before JSON parsing.
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"gb2312"));
				        String result = "";
				        String line = "";
				        while (null != (line = reader.readLine())) {
				            result += line;
				        }
				        JSONObject resultJSON = new JSONObject(result);
				        
						Message msg = resultHandler.obtainMessage();
						Bundle b = new Bundle();
						// A missing status, a status other than "success", or any thrown error all
						// end as finish.
						if(resultJSON.has("status")){
							if(resultJSON.getString("status").equals("success")){
								String id = resultJSON.getString("id");
								b.putString("operation", "success");
								b.putString("id", id);
							}else{
								b.putString("operation", "finish");
							}
						}else{
							b.putString("operation", "finish");
						}
						msg.setData(b);
						resultHandler.sendMessage(msg);
					}catch(Exception e){
						e.printStackTrace();
						Message msg = resultHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("operation", "finish");
						msg.setData(b);
						resultHandler.sendMessage(msg);
					} finally{
						try{
							inputStream.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					Message msg = resultHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("operation", "finish");
					msg.setData(b);
					resultHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	//提交附件请求
	private void uploadAttach(final String id){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each part opens with --+++++ and the body closes with --+++++--, with every line
				// ended by CRLF.
				String boundary = "+++++";
				String end = "\r\n";
				String twoHyphens = "--";
				try{
					String target = productURL+"/rest/api/gfi/invoice/Get?action=savefapiaoattach&id="+id;
					URL url = new URL(target);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
					String cookie = CookieManager.getInstance().getCookie(target);
					if(cookie!=null)
						con.setRequestProperty("Cookie", cookie);
					DataOutputStream ds = new DataOutputStream(con.getOutputStream());
					ds.writeBytes(twoHyphens + boundary + end);
					// The file name sent is the text after the last slash in picPath.
					ds.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""+picPath.substring(picPath.lastIndexOf("/")+1)+"\"" + end);
					ds.writeBytes("Content-Type: image/jpeg" + end);
					ds.writeBytes(end);
					// 取得文件的FileInputStream
					FileInputStream fStream = new FileInputStream(picPath);
					// 设置每次写入1024bytes
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int length = -1;
					// 从文件读取数据到缓冲区
					while ((length = fStream.read(buffer)) != -1){
						// 将数据写入DataOutputStream中
						ds.write(buffer,0,length);
					}
					ds.writeBytes(end);
					ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
					fStream.close();
					ds.flush();
					
					
					// Reading the response waits for the server. Each byte is appended as one
					// char, so the reply is decoded as single-byte text before parsing.
					InputStream is = con.getInputStream();
					int ch;
					StringBuffer b = new StringBuffer();
					while((ch=is.read())!=-1){
						b.append((char)ch);
					}
					ds.close();
					is.close();
					con.disconnect();
					
					Message msg = resultHandler.obtainMessage();
					Bundle bundle = new Bundle();
					JSONObject resultJSON = new JSONObject(b.toString());
					if(resultJSON.has("status")){
						String success = resultJSON.getString("status");
						if(success.equals("success")){
							bundle.putString("operation", "uploadsuccess");
						}else{
							bundle.putString("operation", "uploadfail");
						}
					}else{
						bundle.putString("operation", "uploadfail");
					}
					
					msg.setData(bundle);
					resultHandler.sendMessage(msg);
				} catch(Exception e){
					Message msg = resultHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("operation", "uploadfail");
					msg.setData(bundle);
					resultHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	//插入明细
	public void insertTable(final JSONObject json,final int i){
		try{
			JSONObject _Name = json.getJSONObject("_Name");
			JSONObject _Size = json.getJSONObject("_Size");
			JSONObject _Unit = json.getJSONObject("_Unit");
			JSONObject _Qty = json.getJSONObject("_Qty");
			JSONObject _Price = json.getJSONObject("_Price");
			JSONObject _Money = json.getJSONObject("_Money");
			JSONObject _TaxRate = json.getJSONObject("_TaxRate");
			JSONObject _Tax = json.getJSONObject("_Tax");
			
			String _NameText = _Name.has("#text")?_Name.getString("#text"):"";
			String _SizeText = _Size.has("#text")?_Size.getString("#text"):"";
			String _UnitText = _Unit.has("#text")?_Unit.getString("#text"):"";
			String _QtyText = _Qty.has("#text")?_Qty.getString("#text"):"";
			String _PriceText = _Price.has("#text")?_Price.getString("#text"):"";
			String _MoneyText = _Money.has("#text")?_Money.getString("#text"):"";
			String _TaxRateText = _TaxRate.has("#text")?_TaxRate.getString("#text"):"";
			String _TaxText = _Tax.has("#text")?_Tax.getString("#text"):"";
			
			LayoutParams layoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			LayoutParams layoutParams4 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layoutParams1.setMargins(0, 0, 0, 20);
			layoutParams2.gravity = Gravity.CENTER;
			layoutParams4.gravity = Gravity.CENTER;
			
			final LinearLayout outerLayout = new LinearLayout(this);
			outerLayout.setOrientation(LinearLayout.VERTICAL);
			outerLayout.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
			
			TextView textView = new TextView(this);
			textView.setTextSize(18);
			textView.setTextColor(Color.rgb(153, 153, 153));
			textView.setText("明细");
			outerLayout.addView(textView,layoutParams2);
			
			try{
				JSONObject tempJson = new JSONObject();
				tempJson.put("_Name", insertDetailLine("名称",_NameText,0,260,outerLayout,i,"_Name"));
				tempJson.put("_Size", insertDetailLine("规格",_SizeText,180,260,outerLayout,i,"_Size"));
				tempJson.put("_Unit", insertDetailLine("单位",_UnitText,320,260,outerLayout,i,"_Unit"));
				tempJson.put("_Qty", insertDetailLine("数量",_QtyText,450,260,outerLayout,i,"_Qty"));
				tempJson.put("_Price", insertDetailLine("单价",_PriceText,600,260,outerLayout,i,"_Price"));
				tempJson.put("_Money", insertDetailLine("金额",_MoneyText,850,260,outerLayout,i,"_Money"));
				tempJson.put("_TaxRate", insertDetailLine("税率(%)",_TaxRateText,890,260,outerLayout,i,"_TaxRate"));
				tempJson.put("_Tax", insertDetailLine("税额",_TaxText,900,260,outerLayout,i,"_Tax"));
				
				// Stored under detailsNo, which both callers raise to i before calling. Submit and
				// the detail calculations look rows up by this key.
				detailsJson.put(""+detailsNo, tempJson);
				
				JSONObject focusJson = new JSONObject();
				focusJson.put("_Qty", false);
				focusJson.put("_Price", false);
				focusJson.put("_Money", false);
				focusJson.put("_TaxRate", false);
				focusJson.put("_Tax", false);
				// Every field starts unfocused. The map is keyed by i, the same number the focus
				// listeners receive.
				detailsFocus.put(""+i, focusJson);
			}catch(Exception e){
				e.printStackTrace();
			}
			//删除按钮
			Button deleteBtn = new Button(this);
			deleteBtn.setText("删除");
			deleteBtn.setTextColor(Color.rgb(0, 0, 0));
			deleteBtn.setBackgroundColor(Color.TRANSPARENT);
			// Deleting removes the view and the detailsJson entry. The detailsFocus entry stays
			// and detailsNo is not lowered, so later numbers never reuse a deleted one.
			deleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					invoiceContent.removeView(outerLayout);
					detailsJson.remove(""+i);
				}
			});
			outerLayout.addView(deleteBtn, layoutParams4);
			
			invoiceContent.addView(outerLayout,invoiceContent.getChildCount()-1, layoutParams1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one labelled detail field to the block and returns its EditText. On focus it marks the
	 * field in detailsFocus, makes its row current and, with the keyboard open, moves the image.
	 * On focus loss, leaving quantity or price recomputes the amount, and leaving amount, rate or
	 * tax fills another of those three.
	 */
	public EditText insertDetailLine(final String description,String content,final int x,final int y,final LinearLayout outerLayout,final int i,final String id){
		LayoutParams layoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParams3.weight = 1;
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		
		EditText editText = new EditText(this);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					try {
						detailsFocus.getJSONObject(""+i).put(id, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					currentDetail = i;
					// Integer arithmetic happens before the float store. x=880 with invoiceWidth
					// 1080 gives 990, and y=70 with invoiceHeight 675 gives 78, from 78.75
					// truncated.
					currentX = x*invoiceWidth/960;
					currentY = y*invoiceHeight/600;
					if(hasKeyboard){
						// Calls locationPic at 1f first, then posts a call at 6f. That call's x
						// lies midway between currentX and half the image width, and its y is half
						// of currentY.
						invoicePic.locationPic(1f,0,0,false);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								invoicePic.locationPic(6f, (currentX+invoiceWidth/2)/2, currentY/2,true);
							}
						}, 0);
					}
				}else{
					try {
						detailsFocus.getJSONObject(""+i).put(id, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(id.equals("_Qty") || id.equals("_Price")){
						autoComputeDetailAmount();
					}
					if(id.equals("_Money") || id.equals("_TaxRate") || id.equals("_Tax")){
						autoComputeDetailTax(id);
					}
					
					// Cleared only after the calculation, because both calculations read
					// currentDetail.
					currentDetail = 0;
				}
			}
		});
		layout.addView(textView,layoutParams2);
		layout.addView(editText,layoutParams3);
		outerLayout.addView(layout,layoutParams1);
		
		return editText;
	}
	
	//插入编辑框
	public void insertEditText(final String description,String content,final int x,final int y,final String id,int top,int bottom){
		LayoutParams layoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams4 = new LayoutParams(1,LayoutParams.FILL_PARENT);
		layoutParams1.setMargins(0, top, 0, bottom);
		layoutParams3.weight = 1;
		layoutParams4.setMargins(0, 10, 0, 10);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		textView.setMinWidth(240);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.GRAY);
		
		EditText editText = new EditText(this);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		
		if(id.equals("_InvoBillnum")){
			editText.setFocusable(false);
			editText.setEnabled(false);
		}else{
			editText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						if(id.equals("_RCode")){
							_RCodeFocus = true;
						}else if(id.equals("_SellNumber")){
							_SellNumberFocus = true;
						}else if(id.equals("_Sum")){
							_SumFocus = true;
						}else if(id.equals("_TaxSum")){
							_TaxSumFocus = true;
						}
						
						currentX = x*invoiceWidth/960;
						currentY = y*invoiceHeight/600;
						if(hasKeyboard){
							invoicePic.locationPic(1f,0,0,false);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									invoicePic.locationPic(6f, (currentX+invoiceWidth/2)/2, currentY/2,true);
								}
							}, 0);
						}
					}else{
						// A changed rate clears the structure and tax-item choices, because those
						// lists are fetched for a specific rate when the structure picker opens.
						if(id.equals("_TaxRateTotal")){
							String tmpText = ((EditText)v).getText().toString();
							try{
								// The rate is typed in percent without %, so 13 gives 0.13. A bad
								// value sets -1 and empties the field, so the structure picker
								// asks for a rate again.
								float tmpFloat = Float.valueOf(tmpText)/100;
								if(_TaxRateTotalNum!=tmpFloat){
									_TaxRateTotalNum = tmpFloat;
									((EditText)mainJson.get("_Structure")).setText("");
									_StructureCode = "";
									_TaxItemsCode = "";
								}
							}catch(NumberFormatException e){
								Toast.makeText(CheckActivity.this, "税率格式有问题", Toast.LENGTH_SHORT).show();
								_TaxRateTotalNum = -1;
								((EditText)v).setText("");
							}catch(JSONException e1){
								e1.printStackTrace();
							}
						}else if(id.equals("_RCode")){
							_RCodeFocus = false;
							String tmpText = ((EditText)v).getText().toString();
							// Unchanged text returns early, so focus changes alone never repeat
							// the lookup. A valid number looks up the buyer company only in 销项,
							// and only when no open picker or recent pick blocks it. An invalid
							// number clears the chosen buyer company.
							if(_RCodeNo.equals(tmpText)){
								return;
							}else{
								_RCodeNo = tmpText;
							}
							Pattern rcodePattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
							Matcher rcodeMatcher = rcodePattern.matcher(tmpText);
							if(rcodeMatcher.matches()==true){
								if(currentChoice==1 && pushToComp==false && avoidRequest==false){
									getContacts("getBContacts",tmpText,true);
								}
							}else{
								try {
									((EditText)mainJson.get("_BComp")).setText("");
									_BCompNo = "";
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else if(id.equals("_SellNumber")){
							_SellNumberFocus = false;
							String tmpText = ((EditText)v).getText().toString();
							if(_SellNumberNo.equals(tmpText)){
								return;
							}else{
								_SellNumberNo = tmpText;
							}
							Pattern sellnumberPattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
							Matcher sellnumberMatcher = sellnumberPattern.matcher(tmpText);
							if(sellnumberMatcher.matches()==true){
								if(currentChoice==0 && pushToComp==false && avoidRequest==false){
									getContacts("getSContacts",tmpText,true);
								}
							}else{
								try {
									((EditText)mainJson.get("_SComp")).setText("");
									_SCompNo = "";
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else if(id.equals("_Sum")){
							_SumFocus = false;
							// Leaving either sum field recomputes the total and the rate.
							autoComputeMainInfoAmount();
						}else if(id.equals("_TaxSum")){
							_TaxSumFocus = false;
							autoComputeMainInfoAmount();
						}
					}
				}
			});
		}
		
		
		// The watcher is added after setText, so the starting date never sets the month; only
		// later edits do. It relies on the _AccountMonth row, which initView adds before this
		// field.
		if(id.equals("_InvoiceDate")){
			TextWatcher watcher = new TextWatcher() {  
				@Override
				public void afterTextChanged(Editable s) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					try{
						String date = ((EditText)mainJson.get("_InvoiceDate")).getText().toString();
						Pattern datePattern = Pattern.compile("^((((19|20)\\d{2})年(0?(1|[3-9])|1[012])月(0?[1-9]|[12]\\d|30)日)|(((19|20)\\d{2})年(0?[13578]|1[02])月31日)|(((19|20)\\d{2})年0?2月(0?[1-9]|1\\d|2[0-8])日)|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))年0?2月29日))$");
						Matcher dateMatcher = datePattern.matcher(date);
						if(dateMatcher.matches()==true){
							// The month runs from position 5 to 月, as in 2019年03月05日 or 2019年3月5日.
							// The leading zero is dropped, so "03" becomes "3".
							String month = date.substring(5,date.indexOf("月"));
							//去掉月份前导0
							String monthNo = month.startsWith("0")?month.substring(1):month;
							((EditText)mainJson.get("_AccountMonth")).setText(monthNo);
							_AccountMonthCode = monthNo;
						}else{
							((EditText)mainJson.get("_AccountMonth")).setText("");
							_AccountMonthCode = "";
						}
					}catch(Exception e){
						e.printStackTrace();
					} 
				}
			};
			editText.addTextChangedListener(watcher);
		}
		
		layout.addView(textView,layoutParams2);
		layout.addView(lineView,layoutParams4);
		layout.addView(editText,layoutParams3);
		try {
			mainJson.put(id, editText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(id.equals("_InvoBillnum")){
			layout.setVisibility(View.GONE);
		}
		
		invoiceContent.addView(layout,layoutParams1);
	}
	
	//插入下拉或弹窗输入框
	public void insertTypeText(final String description,String content,final String id,final String[] choices){
		LayoutParams layoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams4 = new LayoutParams(90,90);
		LayoutParams layoutParams5 = new LayoutParams(1,LayoutParams.FILL_PARENT);
		layoutParams1.setMargins(0, 0, 0, 20);
		layoutParams3.weight = 1;
		layoutParams3.gravity = Gravity.CENTER;
		
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		textView.setMinWidth(240);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.GRAY);
		
		EditText editText = new EditText(this);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText tmpEdit = (EditText)v;
				AlertDialog.Builder choiceDialog = new AlertDialog.Builder(CheckActivity.this);
				choiceDialog.setTitle(description);
				int choice = 0;
				if(id.equals("_InvoiceType")){
					choice = currentInvoice;
				}else if(id.equals("_ChoiceType")){
					choice = currentChoice;
				}else if(id.equals("_AccountMonth")){
					choice = 1;
					for(int i=0;i<choices.length;i++){
						if(choices[i].equals(_AccountMonthCode)){
							choice = i;
							break;
						}
					}
				}
				choiceDialog.setSingleChoiceItems(choices, choice, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(id.equals("_InvoiceType")){
							currentInvoice = which;
						}else if(id.equals("_ChoiceType")){
							// currentChoice still holds the old value until it is set below, so
							// the branch for 1 handles a switch to 进项 and the other branch a
							// switch to 销项. A real switch clears every chosen code and shows the
							// company row for the new mode. It then looks up that company from the
							// tax number already entered.
							if(currentChoice!=which){
								_StructureCode = "";
								_TaxItemsCode = "";
								_IncomeTypeCode = "";
								_InvoicePactCode = "";
								_InvoProjCode = "";
								_BCompNo = "";
								_SCompNo = "";
								try {
									if(currentChoice==1){
										((EditText)mainJson.get("_BComp")).setText("");
										((EditText)mainJson.get("_SComp")).setText("");
										((LinearLayout)((EditText)mainJson.get("_BComp")).getParent()).setVisibility(View.GONE);
										((LinearLayout)((EditText)mainJson.get("_SComp")).getParent()).setVisibility(View.VISIBLE);
										try {
											String tmpText = ((EditText)mainJson.get("_SellNumber")).getText().toString();
											_SellNumberNo = tmpText;
											Pattern sellnumberPattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
											Matcher sellnumberMatcher = sellnumberPattern.matcher(tmpText);
											if(sellnumberMatcher.matches()==true){
												if(currentChoice==1){
													getContacts("getSContacts",tmpText,false);
												}
											}else{
												((EditText)mainJson.get("_SComp")).setText("");
												_SCompNo = "";
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}else{
										((EditText)mainJson.get("_BComp")).setText("");
										((EditText)mainJson.get("_SComp")).setText("");
										((LinearLayout)((EditText)mainJson.get("_BComp")).getParent()).setVisibility(View.VISIBLE);
										((LinearLayout)((EditText)mainJson.get("_SComp")).getParent()).setVisibility(View.GONE);
										try {
											String tmpText = ((EditText)mainJson.get("_RCode")).getText().toString();
											_RCodeNo = tmpText;
											Pattern rcodePattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
											Matcher rcodeMatcher = rcodePattern.matcher(tmpText);
											if(rcodeMatcher.matches()==true){
												if(currentChoice==0){
													getContacts("getBContacts",tmpText,false);
												}
											}else{
												((EditText)mainJson.get("_BComp")).setText("");
												_BCompNo = "";
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									((EditText)mainJson.get("_InvoBillnum")).setText("");
									((EditText)mainJson.get("_InvoProj")).setText("");
									((EditText)mainJson.get("_Structure")).setText("");
									// The outer-certificate row is hidden when switching to 进项 and
									// shown when switching to 销项.
									if(currentChoice==1){
										((LinearLayout)((EditText)mainJson.get("_InvoBillnum")).getParent()).setVisibility(View.GONE);
									}else{
										((LinearLayout)((EditText)mainJson.get("_InvoBillnum")).getParent()).setVisibility(View.VISIBLE);
									}
									((EditText)mainJson.get("_IncomeType")).setText("");
									if(!productName.equals("i6Pmi1")){
										((EditText)mainJson.get("_InvoicePact")).setText("");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// For 进项 the month returns to the time extra. For 销项 it follows
								// the invoice date, so 2019年03月05日 gives 3.
								if(currentChoice==1){
									try {
										((EditText)mainJson.get("_AccountMonth")).setText(bundle.getString("time"));
										_AccountMonthCode = bundle.getString("time");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									try{
										String date = ((EditText)mainJson.get("_InvoiceDate")).getText().toString();
										Pattern datePattern = Pattern.compile("^((((19|20)\\d{2})年(0?(1|[3-9])|1[012])月(0?[1-9]|[12]\\d|30)日)|(((19|20)\\d{2})年(0?[13578]|1[02])月31日)|(((19|20)\\d{2})年0?2月(0?[1-9]|1\\d|2[0-8])日)|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))年0?2月29日))$");
										Matcher dateMatcher = datePattern.matcher(date);
										if(dateMatcher.matches()==true){
											String month = date.substring(5,date.indexOf("月"));
											//去掉月份前导0
											String monthNo = month.startsWith("0")?month.substring(1):month;
											((EditText)mainJson.get("_AccountMonth")).setText(monthNo);
											_AccountMonthCode = monthNo;
										}else{
											((EditText)mainJson.get("_AccountMonth")).setText("");
											_AccountMonthCode = "";
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
							// The same row serves both modes, so its label is renamed to match the
							// new choice.
							currentChoice = which;
							try {
								((TextView)((LinearLayout)((EditText)mainJson.get("_IncomeType")).getParent()).getChildAt(0)).setText(currentChoice==0?"进项类型":"销项类型");
								((TextView)((LinearLayout)((EditText)mainJson.get("_Structure")).getParent()).getChildAt(0)).setText(currentChoice==0?"结构类型":"征税项目");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}else if(id.equals("_AccountMonth")){
							_AccountMonthCode = choices[which];
						}
						tmpEdit.setText(choices[which]);
						dialog.dismiss();
					}
				});
				// In 销项 the month follows the date, so the dialog is not shown.
				if(currentChoice==1 && id.equals("_AccountMonth")){
					Toast.makeText(CheckActivity.this, "会计期会根据开票日期自动同步", Toast.LENGTH_SHORT).show();
				}else{
					choiceDialog.show();
				}
			}
		});
		
		ImageButton rightBtn = new ImageButton(this);
		rightBtn.setImageResource(fakeR.getId("drawable","right"));
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		rightBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		layout.addView(textView,layoutParams2);
		layout.addView(lineView,layoutParams5);
		layout.addView(editText,layoutParams3);
		layout.addView(rightBtn,layoutParams4);
		try {
			mainJson.put(id, editText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		invoiceContent.addView(layout,layoutParams1);
	}
	
	//插入下拉或弹窗输入框
	public void insertTypeText(final String description,String content,final String id,final String url,final String showName,final String resultCode){
		LayoutParams layoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams4 = new LayoutParams(90,90);
		LayoutParams layoutParams5 = new LayoutParams(1,LayoutParams.FILL_PARENT);
		layoutParams1.setMargins(0, 0, 0, 20);
		layoutParams3.weight = 1;
		layoutParams5.setMargins(0, 10, 0, 10);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		textView.setMinWidth(240);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.GRAY);
		
		EditText editText = new EditText(this);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(id.equals("_AccountMonth") && currentChoice==1){
					Toast.makeText(CheckActivity.this, "会计期会根据开票日期自动同步", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The structure list depends on the rate, so the rate field is parsed here while
				// _TaxRateTotalNum is unset. Without a valid rate the picker does not open.
				if(id.equals("_Structure")){
					if(_TaxRateTotalNum==-1){
						try{
							String tmpString = ((EditText)mainJson.get("_TaxRateTotal")).getText().toString();
							_TaxRateTotalNum = Float.valueOf(tmpString)/100;
						}catch(NumberFormatException e){
							Toast.makeText(CheckActivity.this, "请先填写税率", Toast.LENGTH_SHORT).show();
							return;
						}catch(JSONException e1){
							e1.printStackTrace();
						}
					}
				}
				
				String tmpUrl = url;
				String intentTitle = description;
				// flag is 1 for 进项 and 0 for 销项.
				if(id.equals("_IncomeType") || id.equals("_InvoicePact") || id.equals("_AccountMonth")){
					tmpUrl = tmpUrl+"&flag="+(currentChoice==0?1:0);
				}else if(id.equals("_Structure")){
					// The rate goes as a fraction, for example taxrate=0.13, or 0 when unset.
					tmpUrl = tmpUrl+"&taxrate="+(_TaxRateTotalNum!=-1?String.valueOf(_TaxRateTotalNum):"0");
				}
				
				// A company picker opens only after the matching tax number passes validation;
				// that number is then added as taxno. pushToComp stays true until
				// onActivityResult.
				if(id.equals("_BComp")){
					try {
						String _RCode = ((EditText)mainJson.get("_RCode")).getText().toString();
						if(validateRCode(_RCode)==false){
							return;
						}else if(description.equals("往来单位")){
							tmpUrl = tmpUrl + "&taxno=" + _RCode;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					pushToComp = true;
				}
				
				if(id.equals("_SComp")){
					try {
						String _SellNumber = ((EditText)mainJson.get("_SellNumber")).getText().toString();
						if(validateSCode(_SellNumber)==false){
							return;
						}else if(description.equals("往来单位")){
							tmpUrl = tmpUrl + "&taxno=" + _SellNumber;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					pushToComp = true;
				}
				
				// The URL ends with an empty pagenum parameter, the same shape getContacts builds
				// before appending 0.
				tmpUrl = tmpUrl + "&pagenum=";
				
				// One base URL serves both modes: the action name is swapped to the list for the
				// current choice.
				if(currentChoice==0){
					tmpUrl = tmpUrl.replace("taxitems", "inputtypestructure");
				}else if(currentChoice==1){
					tmpUrl = tmpUrl.replace("inputtypestructure", "taxitems");
				}
				if(description.equals("进项类型")){
					intentTitle = (currentChoice==0?"进项类型":"销项类型");
				}else if(description.equals("结构类型")){
					intentTitle= (currentChoice==0?"结构类型":"征税项目");
				}
				
				String tempShowName = showName;
				String tempResultCode = resultCode;
				// In 销项 the tax-item list is shown and returned through imposename and imposecode.
				if(description.equals("结构类型") && currentChoice==1){
					tempShowName = "imposename";
					tempResultCode = "imposecode";
				}
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("url", tmpUrl);
				bundle.putString("showName", tempShowName);
				bundle.putString("resultCode", tempResultCode);
				bundle.putString("title", intentTitle);
				bundle.putString("id", id);
				intent.putExtras(bundle);
				intent.setClass(CheckActivity.this, SelectActivity.class);
				CheckActivity.this.startActivityForResult(intent, 1);
			}
		});
		
		ImageButton rightBtn = new ImageButton(this);
		rightBtn.setImageResource(fakeR.getId("drawable","right"));
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		rightBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		layout.addView(textView,layoutParams2);
		layout.addView(lineView,layoutParams5);
		layout.addView(editText,layoutParams3);
		layout.addView(rightBtn,layoutParams4);
		try {
			mainJson.put(id, editText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		invoiceContent.addView(layout,layoutParams1);
	}
	
	/**
	 * Looks up companies by tax number on a new thread, using page 0 of the contacts list. A
	 * message is sent only when the reply's success is "true". One row fills in the company name,
	 * its code and the taxpayer name. Any other count clears them, and zero rows with isCheck also
	 * requests a toast. id is echoed as the operation, so it must be getBContacts or getSContacts.
	 */
	private void getContacts(final String id,final String taxno,final boolean isCheck){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					String url = productURL+"/rest/api/attachment/baseinfo/Get?action=contacts&pagesize=15&taxno="+taxno+"&pagenum=";
					HttpGet httpGet = new HttpGet(url+0);
					httpGet.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					HttpClient httpClient = new DefaultHttpClient();
					
					String _cookie = CookieManager.getInstance().getCookie(url+0);
					httpGet.setHeader("Cookie", _cookie);
					
					InputStream inputStream = null;
					try{
						HttpResponse httpResponse = httpClient.execute(httpGet);
						HttpEntity httpEntity = httpResponse.getEntity();
						inputStream = httpEntity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"gb2312"));
				        String result = "";
				        String line = "";
				        while (null != (line = reader.readLine())) {
				            result += line;
				        }
				        JSONObject resultJSON = new JSONObject(result);
						if(resultJSON.has("success")){
							String success = resultJSON.getString("success");
							if(success.equals("true")){
								JSONArray rows = resultJSON.getJSONArray("rows");
								if(rows.length()==1){
									JSONObject tmpObject = rows.getJSONObject(0);
									Message msg = resultHandler.obtainMessage();
									Bundle bundle = new Bundle();
									// The result goes through resultHandler, so the views are only
									// changed on the main thread.
									bundle.putString("operation", id);
									bundle.putString("compname", tmpObject.getString("compname"));
									bundle.putString("compno", tmpObject.getString("compno"));
									bundle.putString("taxpayername", tmpObject.getString("taxpayername"));
									msg.setData(bundle);
									resultHandler.sendMessage(msg);
								}else{
									Message msg = resultHandler.obtainMessage();
									Bundle bundle = new Bundle();
									if(rows.length()==0 && isCheck){
										bundle.putString("showToast", "1");
									}
									bundle.putString("operation", id);
									bundle.putString("clear", "1");
									msg.setData(bundle);
									resultHandler.sendMessage(msg);
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					} finally{
						try{
							inputStream.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Adds the 代开 switch row and, below it, orgLayout with the organisation code and name fields.
	 * These are registered as _ActcompId and _ActcompName. The switch only shows or hides
	 * orgLayout. Submit reads both fields either way, but it checks them only when the switch is
	 * on.
	 */
	private void insertToggleButton(final String description,final boolean isToggle,final String code,final String name){
		orgLayout = new LinearLayout(this);
		orgLayout.setOrientation(LinearLayout.VERTICAL);
		
		if(isToggle==false){
			orgLayout.setVisibility(View.GONE);
		}
		
		LayoutParams layoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams4 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams5 = new LayoutParams(LayoutParams.FILL_PARENT,1);
		LayoutParams layoutParams6 = new LayoutParams(LayoutParams.FILL_PARENT,1);
		layoutParams6.setMargins(20, 0, 20, 0);
		layoutParams3.weight = 1;
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		
		switchBtn = new Switch(CheckActivity.this);
		switchBtn.setChecked(isToggle);
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					orgLayout.setVisibility(View.VISIBLE);
				}else{
					orgLayout.setVisibility(View.GONE);
				}
			}
		});
		
		layout.addView(textView,layoutParams3);
		layout.addView(switchBtn,layoutParams2);
		
		invoiceContent.addView(layout,layoutParams1);
		
		TextView lineView = new TextView(this);
		lineView.setBackgroundColor(Color.GRAY);
		orgLayout.addView(lineView,layoutParams5);
		
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		layout1.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		layout1.setPadding(10, 6, 10, 6);
		TextView textView1 = new TextView(this);
		textView1.setTextSize(18);
		textView1.setTextColor(Color.rgb(153, 153, 153));
		textView1.setText("机构代码:");
		EditText editText1 = new EditText(this);
		editText1.setTextSize(18);
		editText1.setTextColor(Color.rgb(0, 0, 0));
		editText1.setText(code);
		editText1.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		
		layout1.addView(textView1,layoutParams2);
		layout1.addView(editText1,layoutParams3);
		try {
			mainJson.put("_ActcompId", editText1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		orgLayout.addView(layout1,layoutParams1);
		
		TextView lineView1 = new TextView(this);
		lineView1.setBackgroundColor(Color.GRAY);
		orgLayout.addView(lineView1,layoutParams6);
		
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		layout2.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		layout2.setPadding(10, 6, 10, 6);
		TextView textView2 = new TextView(this);
		textView2.setTextSize(18);
		textView2.setTextColor(Color.rgb(153, 153, 153));
		textView2.setText("机构名称:");
		EditText editText2 = new EditText(this);
		editText2.setTextSize(18);
		editText2.setTextColor(Color.rgb(0, 0, 0));
		editText2.setText(name);
		editText2.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		
		layout2.addView(textView2,layoutParams2);
		layout2.addView(editText2,layoutParams3);
		try {
			mainJson.put("_ActcompName", editText2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		orgLayout.addView(layout2,layoutParams1);
		
		invoiceContent.addView(orgLayout,layoutParams4);
	}
	
	/**
	 * Reacts only when the root's bottom edge moves by more than 100 pixels. Growth is treated as
	 * the keyboard closing: pending work for the focused field runs, and the image returns to full
	 * height. Shrinking is treated as the keyboard opening: automatic lookups are allowed again,
	 * and the image drops to half height and moves to currentX and currentY.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if(bottom-oldBottom>100){
			if(_RCodeFocus){
				try {
					String tmpText = ((EditText)mainJson.get("_RCode")).getText().toString();
					// Repeats the focus-loss lookup for a field that still has focus. Here only
					// avoidRequest is checked, not pushToComp.
					if(!_RCodeNo.equals(tmpText)){
						_RCodeNo = tmpText;
						
						Pattern rcodePattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
						Matcher rcodeMatcher = rcodePattern.matcher(tmpText);
						if(rcodeMatcher.matches()==true){
							if(currentChoice==1){
								if(avoidRequest==false){
									getContacts("getBContacts",tmpText,true);
								}
							}
						}else{
							((EditText)mainJson.get("_BComp")).setText("");
							_BCompNo = "";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(_SellNumberFocus){
				try {
					String tmpText = ((EditText)mainJson.get("_SellNumber")).getText().toString();
					if(!_SellNumberNo.equals(tmpText)){
						_SellNumberNo = tmpText;
						
						Pattern sellnumberPattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
						Matcher sellnumberMatcher = sellnumberPattern.matcher(tmpText);
						if(sellnumberMatcher.matches()==true){
							if(currentChoice==0){
								if(avoidRequest==false){
									getContacts("getSContacts",tmpText,true);
								}
							}
						}else{
							((EditText)mainJson.get("_SComp")).setText("");
							_SCompNo = "";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(_SumFocus || _TaxSumFocus){
				autoComputeMainInfoAmount();
			}else{
				// Quantity or price focus takes precedence. Otherwise the focused amount, rate or
				// tax field drives the tax calculation.
				if(detailsFocusAmount()){
					autoComputeDetailAmount();
				}else{
					String focusId = detailsFocusTax();
					if(!"".equals(focusId)){
						autoComputeDetailTax(focusId);
					}
				}
			}
			if(invoicePic!=null){
				// Posted so the size change runs on the main loop after the current layout pass.
				invoicePic.post(new Runnable() {
					@Override
					public void run() {
						hasKeyboard = false;
						ViewGroup.LayoutParams params = invoicePic.getLayoutParams();
						params.height = invoiceHeight;
						invoicePic.setLayoutParams(params);
						invoicePic.locationPic(1f,0,0,true);
					}
				});
			}
		} else if(oldBottom-bottom>100) {
			avoidRequest = false;
			if(invoicePic!=null){
				invoicePic.post(new Runnable() {
					@Override
					public void run() {
						hasKeyboard = true;
						ViewGroup.LayoutParams params = invoicePic.getLayoutParams();
						params.height = invoiceHeight/2;
						invoicePic.setLayoutParams(params);
						invoicePic.locationPic(1f,0,0,false);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								invoicePic.locationPic(6f, (currentX+invoiceWidth/2)/2, currentY/2,true);
							}
						}, 0);
					}
				});
			}
		}
	}
	
	/**
	 * pushToComp is cleared on any result, including a cancel, so lookups can resume. A result
	 * with RESULT_OK is routed by its returned title. The company titles must be 往来单位_BComp or
	 * 往来单位_SComp, and a company pick also fills the taxpayer name.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		pushToComp = false;
		if(requestCode==1 && resultCode==RESULT_OK){
			Bundle bundle = data.getExtras();
			String title = bundle.getString("title");
			String name = bundle.getString("name");
			String code = bundle.getString("code");
			try {
				if(title.equals("进项类型") || title.equals("销项类型")){
					((EditText)mainJson.get("_IncomeType")).setText(name);
					String compManage = bundle.getString("comp_manage");
					// Only comp_manage "0" turns the seller checks off. Any other value, or none,
					// turns them on.
					if("0".equals(compManage)){
						scodeCheckEnabled = false;
					}else{
						scodeCheckEnabled = true;
					}
					_IncomeTypeCode = code;
				}else if(title.equals("经办人")){
					((EditText)mainJson.get("_InvoiceMan")).setText(name);
					_InvoiceManCode = code;
				}else if(title.equals("合同")){
					((EditText)mainJson.get("_InvoicePact")).setText(name);
					_InvoicePactCode = code;
				}else if(title.equals("结构类型")){
					((EditText)mainJson.get("_Structure")).setText(name);
					_StructureCode = code;
				}else if(title.equals("征税项目")){
					((EditText)mainJson.get("_Structure")).setText(name);
					_TaxItemsCode = code;
				}else if(title.equals("会计期")){
					((EditText)mainJson.get("_AccountMonth")).setText(name);
					_AccountMonthCode = code;
				}else if(title.equals("往来单位_BComp")){
					// Blocks the automatic lookup that would otherwise overwrite this pick when
					// the tax number field is left.
					avoidRequest = true;
					((EditText)mainJson.get("_BComp")).setText(name);//回填名称
					((EditText)mainJson.get("_RName")).setText(bundle.getString("taxpayername"));//回填纳税人名称
					_BCompNo = code;
				}else if(title.equals("往来单位_SComp")){
					avoidRequest = true;
					((EditText)mainJson.get("_SComp")).setText(name);//回填名称
					((EditText)mainJson.get("_SellName")).setText(bundle.getString("taxpayername"));//回填纳税人名称
					_SCompNo = code;
				}else if(title.equals("项目")){
					((EditText)mainJson.get("_InvoProj")).setText(name);
					_InvoProjCode = code;
					// In 销项 the project's project_bill fills the outer-certificate field and makes
					// it visible. In 进项 the field is emptied and hidden.
					if(currentChoice==1){
						((EditText)mainJson.get("_InvoBillnum")).setText(bundle.getString("project_bill"));
						((EditText)mainJson.get("_InvoBillnum")).setVisibility(View.VISIBLE);
					}else{
						((EditText)mainJson.get("_InvoBillnum")).setText("");
						((EditText)mainJson.get("_InvoBillnum")).setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An empty buyer tax number passes only for 增值税普通发票 in 销项. Any other value must be 9, 15 or 17
	 * to 21 letters or digits. A failure shows a toast.
	 */
	private boolean validateRCode(String _RCode){
		if("".equals(_RCode)){
			if(currentInvoice==1 && currentChoice==1){
				return true;
			}else{
				Toast.makeText(CheckActivity.this, "购方税号不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		Pattern rcodePattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
		Matcher rcodeMatcher = rcodePattern.matcher(_RCode);
		if(rcodeMatcher.matches()==false){
			Toast.makeText(CheckActivity.this, "购方税号应为9、15、17、18、19、20或21位", Toast.LENGTH_SHORT).show();
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * An empty seller tax number passes only in 进项 after comp_manage "0" turned the seller checks
	 * off. The format rule is the same as for the buyer.
	 */
	private boolean validateSCode(String _SellNumber){
		if("".equals(_SellNumber)){
			if(currentChoice==0 && scodeCheckEnabled==false){
				return true;
			}else{
				Toast.makeText(CheckActivity.this, "销方税号不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		Pattern sellnumberPattern = Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$");
		Matcher sellnumberMatcher = sellnumberPattern.matcher(_SellNumber);
		if(sellnumberMatcher.matches()==false){
			Toast.makeText(CheckActivity.this, "销方税号应为9、15、17、18、19、20或21位", Toast.LENGTH_SHORT).show();
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Fills the total and the rate from the sum and the tax sum. A field that fails to parse is
	 * cleared and stops the calculation. For example, sum 100 and tax 13 give total 113.0, rate
	 * field 13 and _TaxRateTotalNum 0.13.
	 */
	private void autoComputeMainInfoAmount(){
		try{
			String sum = ((EditText)mainJson.get("_Sum")).getText().toString();
			String taxSum = ((EditText)mainJson.get("_TaxSum")).getText().toString();
			float sumFloat = -1,taxSumFloat = -1;
			try{
				sumFloat = Float.parseFloat(sum);
			}catch(NumberFormatException e){
				((EditText)mainJson.get("_Sum")).setText("");
			}
			try{
				taxSumFloat = Float.parseFloat(taxSum);
			}catch(NumberFormatException e){
				((EditText)mainJson.get("_TaxSum")).setText("");
			}
			if(sumFloat<0 || taxSumFloat<0){
				return;
			}
			((EditText)mainJson.get("_TotalSum")).setText(""+Math.round((sumFloat + taxSumFloat)*100)*1f/100);
			((EditText)mainJson.get("_TaxRateTotal")).setText(""+Math.round(taxSumFloat/sumFloat*100));
			// The shown rate is stored as well, and a changed rate clears the structure and
			// tax-item choices, as leaving the rate field does.
			float tmpFloat = Math.round(taxSumFloat/sumFloat*100)/100f;
			if(_TaxRateTotalNum!=tmpFloat){
				_TaxRateTotalNum = tmpFloat;
				((EditText)mainJson.get("_Structure")).setText("");
				_StructureCode = "";
				_TaxItemsCode = "";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * True when quantity or price of the current detail row has focus. Without a focus entry for
	 * that row it returns false.
	 */
	private boolean detailsFocusAmount(){
		try{
			if(detailsFocus.has(""+currentDetail)){
				JSONObject focusJson = detailsFocus.getJSONObject(""+currentDetail);
				return focusJson.getBoolean("_Qty") || focusJson.getBoolean("_Price");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the first focused field of the current row in the order _Money, _TaxRate, _Tax, or
	 * an empty string when none is focused.
	 */
	private String detailsFocusTax(){
		try{
			if(detailsFocus.has(""+currentDetail)){
				JSONObject focusJson = detailsFocus.getJSONObject(""+currentDetail);
				if(focusJson.getBoolean("_Money")){
					return "_Money";
				}else if(focusJson.getBoolean("_TaxRate")){
					return "_TaxRate";
				} else if(focusJson.getBoolean("_Tax")){
					return "_Tax";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Sets the current row's amount to quantity times price, rounded to cents; 3 times 2.5 gives
	 * 7.5. A value that fails to parse is cleared, and the amount is left alone.
	 */
	private void autoComputeDetailAmount(){
		try{
			if(detailsJson.has(""+currentDetail)){
				JSONObject jsonObject = detailsJson.getJSONObject(""+currentDetail);
				String qtyString = ((EditText)jsonObject.get("_Qty")).getText().toString();
				String priceString = ((EditText)jsonObject.get("_Price")).getText().toString();
				float quantity = 0,price = 0;
				try{
					quantity = Float.parseFloat(qtyString);
				}catch(NumberFormatException e){
					qtyString = "";
					((EditText)jsonObject.get("_Qty")).setText("");
				}
				try{
					price = Float.parseFloat(priceString);
				}catch(NumberFormatException e){
					priceString = "";
					((EditText)jsonObject.get("_Price")).setText("");
				}
				if("".equals(qtyString) || "".equals(priceString)){
					return;
				}
				((EditText)jsonObject.get("_Money")).setText(""+Math.round(quantity * price*100)*1f/100);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * id is the field just left. Its value is kept and one other field is filled from it. Money
	 * 100 with rate 13 gives tax 13.0. Tax 13 with money 100 gives rate 13. With no money, tax 13
	 * and rate 13 give money 100.0.
	 */
	private void autoComputeDetailTax(String id){
		try{
			if(detailsJson.has(""+currentDetail)){
				JSONObject jsonObject = detailsJson.getJSONObject(""+currentDetail);
				String moneyString = ((EditText)jsonObject.get("_Money")).getText().toString();
				String taxRateString = ((EditText)jsonObject.get("_TaxRate")).getText().toString();
				String taxString = ((EditText)jsonObject.get("_Tax")).getText().toString();
				float money = 0,taxRate = 0, tax = 0;
				try{
					money = Float.parseFloat(moneyString);
				}catch(NumberFormatException e){
					moneyString = "";
					((EditText)jsonObject.get("_Money")).setText("");
				}
				try{
					taxRate = Float.valueOf(taxRateString.replace("%",""))/100;
				}catch(NumberFormatException e){
					taxRateString = "";
					((EditText)jsonObject.get("_TaxRate")).setText("");
				}
				try{
					tax = Float.parseFloat(taxString);
				}catch(NumberFormatException e){
					taxString = "";
					((EditText)jsonObject.get("_Tax")).setText("");
				}
				if(id.equals("_Money")){
					if("".equals(moneyString)){
						return;
					}else if(money>0 && taxRate>0){
						((EditText)jsonObject.get("_Tax")).setText(""+Math.round(money * taxRate*100)*1f/100);
					}else if(money>0 && tax>0){
						((EditText)jsonObject.get("_TaxRate")).setText(""+Math.round(tax/money*100));
					}
				}
				if(id.equals("_TaxRate")){
					if("".equals(taxRateString)){
						return;
					}else if(taxRate>0 && money>0){
						((EditText)jsonObject.get("_Tax")).setText(""+Math.round(money * taxRate*100)*1f/100);
					}else if(taxRate>0 && tax>0){
						((EditText)jsonObject.get("_Money")).setText(""+Math.round(tax/taxRate*100)*1f/100);
					}
				}
				if(id.equals("_Tax")){
					if("".equals(taxString)){
						return;
					}else if(tax>0 && money>0){
						((EditText)jsonObject.get("_TaxRate")).setText(""+Math.round(tax/money*100));
					}else if(tax>0 && taxRate>0){
						((EditText)jsonObject.get("_Money")).setText(""+Math.round(tax/taxRate*100)*1f/100);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//自定义handler
	class ResultHandler extends Handler{
		/**
		 * Runs on the main thread and acts on the operation key. finish and uploadfail dismiss the
		 * dialog and toast, and success starts the upload. uploadsuccess offers another entry or
		 * exit. The two contact results fill or clear the company fields.
		 */
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String state = b.getString("operation");
			if(state.equals("finish")){
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}else if(state.equals("success")){
				// The progress dialog stays up through the upload and is dismissed when the upload
				// result arrives.
				uploadAttach(b.getString("id"));
			}else if(state.equals("uploadsuccess")){
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this);
				builder.setCancelable(false);
				builder.setMessage("发票录入成功");
				// Restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, passing on the product URL
				// and the operator and enterprise extras.
				builder.setPositiveButton("再录一张", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(CheckActivity.this, MainActivity.class);
						Bundle tmpBundle = new Bundle();
						tmpBundle.putString("productURL", productURL);
						tmpBundle.putString("operatorName", bundle.getString("operatorName"));
						tmpBundle.putString("operatorCode", bundle.getString("operatorCode"));
						tmpBundle.putString("enterpriseNo", bundle.getString("enterpriseNo"));
						intent.putExtras(tmpBundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
				// Broadcasts the close action for other listeners, then finishes this activity.
				builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent closeIntent = new Intent();
						closeIntent.setAction("com.talvoria.invoice.CloseReceiver");
						sendBroadcast(closeIntent);
						finish();
					}
				});
				builder.show();
			}else if(state.equals("uploadfail")){
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}else if(state.equals("getBContacts")){
				try {
					// A clear result empties the company and its code, and it shows the long toast
					// only when the lookup asked for a check.
					if(b.getString("clear")!=null && b.getString("clear").equals("1")){
						((EditText)mainJson.get("_BComp")).setText("");
						_BCompNo = "";
						if(b.getString("showToast")!=null && b.getString("showToast").equals("1")){
							Toast.makeText(CheckActivity.this, "该税号未在系统中维护，请检查后到PC端往来单位中维护单位信息", Toast.LENGTH_LONG).show();
						}
					}else{
						((EditText)mainJson.get("_BComp")).setText(b.getString("compname"));
						((EditText)mainJson.get("_RName")).setText(b.getString("taxpayername"));
						_BCompNo = b.getString("compno");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(state.equals("getSContacts")){
				try {
					if(b.getString("clear")!=null && b.getString("clear").equals("1")){
						((EditText)mainJson.get("_SComp")).setText("");
						_SCompNo = "";
						if(b.getString("showToast")!=null && b.getString("showToast").equals("1")){
							Toast.makeText(CheckActivity.this, "该税号未在系统中维护，请检查后到PC端往来单位中维护单位信息", Toast.LENGTH_LONG).show();
						}
					}else{
						((EditText)mainJson.get("_SComp")).setText(b.getString("compname"));
						((EditText)mainJson.get("_SellName")).setText(b.getString("taxpayername"));
						_SCompNo = b.getString("compno");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
