/*
 * Wraps in-app billing for the main activity and credits bought points to its renderer. Initialize
 * creates the billing service, a main-thread Handler, the observer and the purchase database,
 * registers the observer and checks billing support, so it must run before any other method.
 * MakeRequestPurchase maps a numeric choice to a product ID and a point amount, keeps the amount
 * in pendingMadPoints and sends the request. The observer later adds that amount to the renderer
 * on a PURCHASED state change. Once support is confirmed, purchases are restored a single time,
 * guarded by a private preference flag set only after a successful restore.
 */
package com.zenlelor.madtracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Consts;
import com.android.vending.billing.PurchaseDatabase;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;

public class BillingActivity {
   
	 /**
	 * The in-app billing service instance.
	 */
	static BillingService mBillingService;
	
	/**
	 * The database that records all purchases the user makes.
	 */
	PurchaseDatabase mPurchaseDatabase;

	/**
	 * Used for sending handling responses from in-app purchase service.
	 */
	Handler mHandler;

	/**
	 * Created in Initialize; the same instance is registered, unregistered and re-registered with
	 * ResponseHandler.
	 */
	PurchaseObserver	mBillingPurchaseObserver;
	
	/**
	 * The main activity.
	 */
	main mainActivity;


	/**
	 * The debugging tag.
	 */
	private static final String TAG	= "BillingService";


	public static boolean IS_PURCHASED = false;
	
	/**
	 * Set to true by Initialize or by onBillingSupported; the shown code never sets it back to
	 * false.
	 */
	boolean	billingSupported = false;
	
	// Preference key set once the purchased transactions have been restored.
	private static final String DB_INITIALIZED = "db_initialized";

	
	
	/**
	 * Inner class, so its callbacks read and change the enclosing pendingMadPoints and
	 * billingSupported and use mainActivity.
	 */
	private class BillingPurchaseObserver extends PurchaseObserver {
          public BillingPurchaseObserver(Handler handler) {
             // mainActivity must already be assigned here; Initialize sets it before constructing
             // this observer.
             super(mainActivity, handler);  // Call the constructor of the parent class.
             Log.d("BillingService", "BillingPurchaseObserver creation");             
          }

          /**
           * Called when this application has determined whether in-app billing can be
           * used.
           * 
           * @param supported true if in-app billing can be used, otherwise false.
           */
          @Override public void onBillingSupported(boolean supported) {
        	  Log.d(TAG, "supported: " + supported);
        	  if (supported) {
        		  billingSupported = true;
        		  // Support is confirmed only here or in Initialize, and only this path starts the
        		  // one-time restore.
        		  restoreDatabase();
        	  } else {
        		  Log.d(TAG, "");
        	  }
          }

          /**
           * Called when an in-app purchase request was processed by Android Market and
           * its state has changed.
           * 
           * @param itemId the identifier of the item for which the request was made
           * @param quantity the quantity that was purchased
           * @param purchaseState the new purchase state of the item (purchased, canceled, or
           *        refunded)
           */
           @Override
           public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                      int quantity, long purchaseTime, String developerPayload) {
        	   Log.d(TAG, "!!!!!!! onPurchaseStateChange() itemId MT: " + itemId + " " + purchaseState);        	   
                      
        	   // pendingMadPoints holds only the amount of the most recent request, and resetting
        	   // it to zero stops a repeated PURCHASED callback from crediting twice. Example:
        	   // MakeRequestPurchase(1) stores 4000, the first PURCHASED adds 4000 and clears the
        	   // field, and a later PURCHASED for any item adds nothing.
        	   if (purchaseState == Consts.PurchaseState.PURCHASED) {
        		   Log.d(TAG, "!!!!!!! PRODUCT Id: " + pendingMadPoints);
        		   Log.d(TAG, "!!!!!!!  --- PURCHASED MP ADDED  --- " + pendingMadPoints);
        		   if (pendingMadPoints > 0) {
        			   mainActivity.mGLView.mRenderer.addPurchasedMP(pendingMadPoints);
        			   pendingMadPoints = 0;
        		   }
        	   } else if (purchaseState == Consts.PurchaseState.REFUNDED || purchaseState == Consts.PurchaseState.CANCELED) {
        		   // Refunds and cancellations are only logged, and points already credited are
        		   // not removed.
        		   Log.d(TAG, "!!!!!!! ---CANCEL----REFUNDED---- ");
        	   }
           }

           /**
            * Called when a RestoreTransactions request has been processed.
            * 
            * @param responseCode the response code returned for the request
            */
            @Override
            public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
                   // The flag is stored only on RESULT_OK, so after a failure the next support
                   // confirmation sends the restore again.
                   if (responseCode == Consts.ResponseCode.RESULT_OK) {
                           Log.d(TAG, "completed RestoreTransactions request");
                           // Update the shared preferences so that we don't perform
                           // a RestoreTransactions again.
                           SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
                           SharedPreferences.Editor edit = prefs.edit();
                           edit.putBoolean(DB_INITIALIZED, true);
                           // commit() writes synchronously, so the flag is saved before this
                           // callback returns.
                           edit.commit();
                   } else {
                           Log.d(TAG, "RestoreTransactions error: " + responseCode);
                   }
            }

            /**
             * Called when an in-app purchase request has been answered by Android
             * Market. The pending MadPoints are added to the renderer once the
             * purchase state changes to purchased.
             * 
             * @param request the purchase request
             * @param responseCode the response code returned for the request
             */
             @Override
             public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            		 Consts.ResponseCode responseCode) {
            	 // This response only reports that the request was sent; points are credited later
            	 // in onPurchaseStateChange.
            	 Log.d(TAG, request.mProductId + ": " + responseCode);
                    if (responseCode == Consts.ResponseCode.RESULT_OK) {
                            Log.d(TAG, "purchase was successfully sent to server MADPOINTS+ " + pendingMadPoints);
                    } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                        Log.d(TAG, "user canceled purchase");
                    } else {
                            Log.d(TAG, "purchase failed");
                    }
             }
    
	}

	/**
	 * Performs initialization.
	 */
	public void Initialize(main mA) {
		// Must be assigned first, because the service context and the observer constructor both
		// use mainActivity.
		mainActivity = mA;
		
		mBillingService = new BillingService();
        mBillingService.setContext(mainActivity);
        // Create the PurchaseObserver and provide it a Handler to let the main thread handle messages.
        mHandler = new Handler();
        mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);
        mPurchaseDatabase = new PurchaseDatabase(mainActivity);

        
        // Registration lets ResponseHandler route billing results to this observer.
        ResponseHandler.register(mBillingPurchaseObserver);
        
        // A true result only sets billingSupported here; the restore is left to
        // onBillingSupported.
        if (!mBillingService.checkBillingSupported()) {
        	Log.d(TAG, "Billing not supported");       
        } else {
        	billingSupported = true;
        	Log.d(TAG, "Billing IS supported");
        }
	}
	
	/**
	 * Pairs with UnregisterObserver and re-adds the same observer instance that Initialize
	 * registered.
	 */
	public void RegisterObserver() {		
        ResponseHandler.register(mBillingPurchaseObserver);
	}
	
	public void UnregisterObserver() {		
        ResponseHandler.unregister(mBillingPurchaseObserver);
	}
	
	/**
	 * Cleans up some resources.
	 */
	public void CleanUp() {
		// Relies on Initialize having created both the database and the service.
		mPurchaseDatabase.close();
		
		mBillingService.unbind();
	}
	
	/**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to Android Market to get the list of purchased items
     * for this user. This happens if the application has just been installed
     * or the user wiped data. We do not want to do this on every startup, rather, we want to do
     * only when the database needs to be initialized.
     */
    private void restoreDatabase() {
            SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
            // Defaults to false, so a restore is sent when the flag has never been written or the
            // preferences were cleared.
            boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
            
            if (!initialized) {
                    mBillingService.restoreTransactions();
                    Log.d(TAG, "restoring transactions");
            }
    }

    /**
     * Amount waiting to be credited, or zero once credited or when no purchase is pending.
     */
    int pendingMadPoints = 0;

	/**
	 * Initiates a purchase request for the given product ID.
	 * 
	 * PurchaseID:
	 * 	0 - 1500 MadPoints
	 *  1 - 4000
	 * 	2 - 10000
	 * 	3 - 20000
	 *  
	 *  InAppPurchaseID:
	 *  com.namcobandaigames.madtracksf2p.tiny - 1500 madpoints
	 * 	com.namcobandaigames.madtracksf2p.big - 4000
	 * 	com.namcobandaigames.madtracksf2p.huge - 10000
	 * 	com.namcobandaigames.madtracksf2p.huger - 20000
	 * 
	 */
	public void MakeRequestPurchase(int InAppPurchaseID) {
		String strProductID = "";
		int madPoints = 0;
		
		// Example: 2 selects the third product ID and stores 10000 in pendingMadPoints.
		switch (InAppPurchaseID) {
		case 0: strProductID = "com.namcobandaigames.madtracksf2p.tiny"; madPoints = 1500; break;
		case 1: strProductID = "com.namcobandaigames.madtracksf2p.big"; madPoints = 4000; break;
		case 2: strProductID = "com.namcobandaigames.madtracksf2p.huge"; madPoints = 10000; break;
		case 3: strProductID = "com.namcobandaigames.madtracksf2p.huger"; madPoints = 20000; break;
		// Any other choice leaves an empty product ID and zero points, and the request is still
		// sent.
		default: strProductID = ""; madPoints = 0;
		}
		
		pendingMadPoints = madPoints;
				
		// A false result is only logged, and pendingMadPoints keeps the amount just stored.
		if( !mBillingService.requestPurchase(strProductID, "set") ) {
            Log.d(TAG, "Requested ID is not valid");
        }
	}
}
