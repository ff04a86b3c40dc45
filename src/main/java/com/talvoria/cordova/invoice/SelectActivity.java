/*
 * Shows a searchable, paged list of choices fetched from a server and returns the tapped one to
 * the caller. onCreate reads the request prefix, the display and return keys, a title and an id
 * from the intent extras, then loads page 0. Each fetch runs on a worker thread and hands its
 * outcome to PageHandler, which appends rows to the parallel lists and refreshes the adapter.
 * Typing a search restarts at page 0, reaching the list end calls loadMore, and tapping a row
 * finishes with RESULT_OK and that row's values as extras.
 */
package com.talvoria.cordova.invoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends Activity implements LoadMoreListView.OnLoadMore{
	
	private ArrayAdapter<String> adapter;
	private LoadMoreListView listView;
	/**
	 * Index of the last page requested; it is reset to 0 whenever the search text changes.
	 */
	private int page = 0;
	/**
	 * names holds the display text and objects holds the matching row at the same index;
	 * onItemClick depends on both lists staying aligned.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
	private ProgressDialog dialog;
	private SearchView searchView;
	/**
	 * url is the prefix the page number is appended to, while showName and resultCode are the JSON
	 * keys for the shown text and for the returned code.
	 */
	private String url, showName, resultCode;
	private String filter = "";
	private String title = "";
	private PageHandler pageHandler;
	private String id = "";
	/**
	 * Resolves layout and view ids by name; being static, it is reassigned on every onCreate.
	 */
	private static NGFakeR fakeR;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It has to exist before setContentView, since every layout and view id below is looked up
		// through it.
		fakeR = new NGFakeR(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(fakeR.getId("layout","invoice_select_view"));
		
		pageHandler = new PageHandler(); 
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		url = bundle.getString("url");
		showName = bundle.getString("showName");
		resultCode = bundle.getString("resultCode");
		title = bundle.getString("title");
		id = bundle.getString("id");
		
		
		ImageButton backBtn = (ImageButton) findViewById(fakeR.getId("id","select_back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectActivity.this.finish();
			}
		});
		TextView titleView = (TextView) findViewById(fakeR.getId("id","select_title"));
		titleView.setText(title);
		
		listView = (LoadMoreListView) findViewById(fakeR.getId("id","lv1"));
		listView.setLoadMoreListen(this);
		adapter = new ArrayAdapter< String >(this, android.R.layout.simple_list_item_1, names);
		searchView = (SearchView) findViewById(fakeR.getId("id","srv1"));
		listView.setTextFilterEnabled(true);
		listView.setAdapter(adapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {  
            @Override  
            public boolean onQueryTextSubmit(String query){  
                return false;  
            }
              
            @Override  
            public boolean onQueryTextChange(String newText){  
                if(newText.length()!=0){
                    filter = newText;
                }else{
                    filter = "";
                }
                // A new filter invalidates the pages already loaded, so both lists are cleared and
                // loading restarts from page 0 with the progress dialog.
                page = 0;
                names.clear();
                objects.clear();
                initData(page);
                return false;  
            }  
        });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				Intent intent = new Intent();
				String code = "",billnum="",compManage="",taxPayerName="";
				try {
					// If the row lacks the resultCode key, the exception skips the later reads,
					// and code and every extra field stay empty strings.
					code = objects.get(position).getString(resultCode);
					// Certain titles send one extra field back to the caller, read from the same
					// row.
					if(title.equals("项目")){
						billnum =  objects.get(position).getString("bill_num");
					}
					if(title.equals("进项类型")||title.equals("销项类型")){
						compManage =  objects.get(position).getString("comp_manage");
					}
					if(title.equals("往来单位")){
						taxPayerName =  objects.get(position).getString("taxpayername");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("code",code);
				intent.putExtra("name",names.get(position));
				if(title.equals("项目")){
					intent.putExtra("project_bill",billnum);
				}
				if(title.equals("进项类型")||title.equals("销项类型")){
					intent.putExtra("comp_manage",compManage);
				}
				if(title.equals("往来单位")){
					intent.putExtra("taxpayername",taxPayerName);
					// For this title the id is appended to the returned title; for example, title
					// T with id _BComp returns T_BComp.
					intent.putExtra("title",title+id);
				}else{
					intent.putExtra("title",title);
				}
				SelectActivity.this.setResult(RESULT_OK, intent);
				SelectActivity.this.finish();
			}
		});
		initData(0);
	}
	
	private void initData(final int page){
		// Only the first page shows a blocking progress dialog.
		if(page == 0)
        	dialog = ProgressDialog.show(SelectActivity.this,null, "", true, false);
		new Thread(new Runnable(){
            @Override
            public void run() {
				try{
				    // The page number is concatenated directly onto url, so url must end where a
				    // page value belongs; for example, x?page= with page 2 and filter ab requests
				    // x?page=2&filter=ab.
				    HttpGet getRequest = new HttpGet(url+page+"&filter="+URLEncoder.encode(filter, "UTF-8"));
				    getRequest.getParams().setParameter("http.useragent",System.getProperty("http.agent")); 
				    HttpClient client = new DefaultHttpClient(); 
				    // Cookies stored by the WebView for this address are sent with the request.
				    String _cookie = CookieManager.getInstance().getCookie(url+page);
				    getRequest.setHeader("Cookie",_cookie); 
					HttpResponse response = null;
					HttpEntity entity = null;
					InputStream is = null;
					String result = "";
					String state = "refresh";
                    try {
						response = client.execute(getRequest);
						entity = response.getEntity();
						is =  entity.getContent();
						// The body is decoded as gb2312, and its lines are joined without
						// separators before being parsed as one JSON object.
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "gb2312"));
						String str = null; 
						while((str = reader.readLine()) != null){
							result += str; 
						} 
						JSONObject object = new JSONObject(result);
						// The page counts as loaded only if a success value exists and its string
						// form is true; otherwise, or on any exception, state becomes error.
						if(object.has("success")){
							if(!object.getString("success").equals("true")){
								state = "error";
							}
						}else{
							state = "error";
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The handler shows the error toast on the main thread.
						state = "error";
					}finally{
						try{
							// The handler is notified in every case, so a failed request still
							// dismisses the dialog and ends the loading state.
							Message msg = pageHandler.obtainMessage();
							Bundle b = new Bundle();// 存放数据 
							b.putString("operation", state);
							b.putString("result", result);
							msg.setData(b);
							pageHandler.sendMessage(msg);
							is.close();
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

	@Override
	public void loadMore() {
		// A full page holds 15 rows, so fewer names than (page+1)*15 means the last page was short
		// and nothing more is fetched; on page 0, 15 names triggers page 1, while 12 names stops.
		if(names.size()!=(page+1) * 15){
			listView.onLoadComplete();
		}else{
			page++;
			initData(page);
		}
	}
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and can update the
	 * adapter and views on behalf of the worker thread.
	 */
	class PageHandler extends Handler{
        @Override 
        public void handleMessage(Message msg) { 
    		Bundle b = msg.getData();
    		String state = b.getString("operation");
    		String result = b.getString("result");
    		if(state.equals("refresh")){
	        	try {
                	JSONObject object = new JSONObject(result);
                	// When showName is time, the reply holds three named values instead of rows,
                	// and each becomes one entry stored under resultCode.
                	if(showName.equals("time")){
                		objects.add(new JSONObject().put(resultCode,object.getString("firstTime")));
                		objects.add(new JSONObject().put(resultCode,object.getString("time")));
                		objects.add(new JSONObject().put(resultCode,object.getString("lastTime")));
                		names.add(object.getString("firstTime"));
                		names.add(object.getString("time"));
                		names.add(object.getString("lastTime"));
                	}else{
                    	JSONArray jsonArray = object.getJSONArray("rows");
                    	// An empty result for these two ids shows a long toast, and the list is
                    	// left as it was.
                    	if(jsonArray.length()==0 && (id.equals("_BComp")||id.equals("_SComp"))){
                    		Toast.makeText(SelectActivity.this,"\u8be5\u7a0e\u53f7\u672a\u5728\u7cfb\u7edf\u4e2d\u7ef4\u62a4\uff0c\u8bf7\u68c0\u67e5\u540e\u5230PC\u7aef\u5f80\u6765\u5355\u4f4d\u4e2d\u7ef4\u62a4\u5355\u4f4d\u4fe1\u606f",Toast.LENGTH_LONG).show();
                    	}
                        for (int i = 0; i < jsonArray.length(); i++) {
                        	JSONObject tmpObject = jsonArray.getJSONObject(i);
                        	objects.add(tmpObject);
                            names.add(tmpObject.getString(showName));
                        }
                	}
				} catch (Exception e) {
					e.printStackTrace();
				}
                // These run even when parsing failed partway, so rows added before the failure
                // still appear and the loading state is cleared.
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                listView.onLoadComplete();
        	}else if(state.equals("error")){
            	dialog.dismiss();
    	        Toast.makeText(SelectActivity.this,"",Toast.LENGTH_LONG).show();
    	        listView.onLoadComplete();
        	}else if(state.equals("finish")){
        	}else if(state.equals("recognise")){
            }
        }
    }
	
}
