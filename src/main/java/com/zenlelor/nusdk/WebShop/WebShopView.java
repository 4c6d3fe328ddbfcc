/*
 * Shows a web shop in a full-screen WebView laid over the activity. init builds the view hidden,
 * enables JavaScript, exposes ShopInterface to page scripts as "Android", and makes the back key
 * hide the view and call onClose. show loads the shop URL on the main thread; the URL is fetched
 * once from NuCore. init must run before show, because show uses the handler and view that init
 * creates.
 */
package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlelor.nusdk.core.NuCore;

public class WebShopView
{
	WebView     m_shopView = null;
	WebSettings m_pageSettings = null;
	WebViewClient m_client    = null;
	Handler    m_mainHand = null;
	String     m_shop     = "";
	ShopCallBack m_cbInternal = null;
	Context    m_context = null;
    
    public interface ShopCallBack
    {
        public void onPurchase();
		public void onClose();
    }
	
	/**
	 * Blocks until NuCore reports successful init, then returns the URL registered as "WebShop".
	 */
	static String requestWebShopServer()
	{
		// wait until nuCore has initialized
		while (!NuCore.isInitSuccessfull()) { }

		return NuCore.Servers.getServerUrl("WebShop");
	}
	
	

	public void init(Activity context,ShopCallBack cb)
	{
		m_shopView = new WebView(context);
		
		m_pageSettings = m_shopView.getSettings(); 
		m_client = new WebViewClient();
		m_shopView.setWebViewClient(m_client);
		
		m_pageSettings.setJavaScriptEnabled(true);
	    
	    m_cbInternal = cb;
	    
	    m_mainHand = new Handler(context.getMainLooper());
	    
		// FILL_PARENT in both directions makes the view cover the whole content area.
		context.addContentView(m_shopView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			      ViewGroup.LayoutParams.FILL_PARENT));
		
		m_shopView.addJavascriptInterface(new ShopInterface(cb), "Android");

	    
	    m_shopView.setOnKeyListener(new View.OnKeyListener()
	    {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
            	boolean ret;
            	
            	// The back key is consumed (true) and handled on the main thread; other keys
            	// return false and pass on.
            	if (keyCode == KeyEvent.KEYCODE_BACK)
            	{
            		
            		m_mainHand.post(new Runnable() 
            		{
            			public void run() 
            			{
            				
                			m_shopView.setVisibility(View.INVISIBLE);
                			
                			if (m_cbInternal != null)
                			{
                				m_cbInternal.onClose();
                			}
		            	}
            		});
            		
            		ret = true;
            	}
            	else
            	{
            		ret = false;
            	}
            	
            	return ret;
            }
	    });
	    
        // Hiding is posted, so the view is visible until the main looper runs this runnable.
        m_mainHand.post(new Runnable() 
        {
        	public void run() 
        	{
                m_shopView.setVisibility(View.INVISIBLE);
        	}
        });
	}
	
	public void show()
	{
        m_mainHand.post(new Runnable() 
        {
        	public void run() 
        	{
        		
        		// The URL is looked up on the first show and cached in m_shop; the lookup runs
        		// inside the posted runnable, so it waits on the main thread.
        		if (m_shop.length() <= 0)
        		{
        			m_shop = requestWebShopServer();
        		}
				
		        m_shopView.setVisibility(View.VISIBLE);
		   	    m_shopView.loadUrl(m_shop);
			    m_shopView.requestFocus();
			}
        });
	}
	
	class ShopInterface
	{
		ShopCallBack m_cb = null;
		
		ShopInterface(ShopCallBack cb)
		{
			m_cb = cb;
		}
		
		/**
		 * Called by page script through the bridge, on a WebView thread rather than the main
		 * thread, and forwards to onPurchase when a callback was given.
		 */
		public void purchaseCarrier()
		{
			if (m_cb != null)
			{
				m_cb.onPurchase();
			}
		}
	}
	
}
