package com.talvoria.cordova.invoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Invoice extends CordovaPlugin {
    private CallbackContext callbackContext;
    private String productURL = "";
    private String operatorName = "";
    private String operatorCode = "";
    private String enterpriseNo = "";
    private String productName = "";
    
    /** 
     * Sets the context of the Command. This can then be used to do things like 
     * get file paths associated with the Activity. 
     * 
     * @param cordova The context of the main Activity. 
     * @param webView The CordovaWebView Cordova is running in. 
     */ 
    @Override 
    public void initialize(CordovaInterface cordova, CordovaWebView webView) { 
        super.initialize(cordova, webView); 
        cordova.getThreadPool(); 
    } 

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	this.callbackContext = callbackContext;
	    if(args.length()  > 1){ 
	    	productURL = args.getString(0); 
	    	operatorName = args.getString(1); 
	    	operatorCode = args.getString(2); 
	    	enterpriseNo = args.getString(3); 
	    	productName = args.getString(4); 
	    }
	    
        boolean handled = false;
        if("invoiceInput".equals(action)){
        	
        	Intent intent = new Intent();
    		Bundle bundle = new Bundle();
    		bundle.putString("productURL", productURL);
    		bundle.putString("operatorName", operatorName);
    		bundle.putString("operatorCode", operatorCode);
    		bundle.putString("enterpriseNo", enterpriseNo);
    		bundle.putString("productName", productName);
    		intent.putExtras(bundle);
    		intent.setClass(cordova.getActivity(), MainActivity.class);
    		cordova.startActivityForResult(this, intent, 1);  
        	handled = true;
        }

        return handled;
    }

    // The capture screen answers RESULT_OK once an invoice was saved and the user left.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode == Activity.RESULT_OK){
            callbackContext.success();
        }else{
            callbackContext.error("cancelled");
        }
    }
    
}
