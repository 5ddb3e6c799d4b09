/*
 * Offers to buy one feature or all features, according to the in-app billing setup status given to
 * newInstance. A broadcast switches the sensors off when the dialog is built, and onDismiss
 * switches them back on. newInstance keeps the SKU details, icon, days left and status in static
 * fields that onCreateDialog and getMessage read later. The title is chosen again from the days
 * left rather than read from the arguments. If setup is OK and an inventory exists, each button
 * starts a purchase and then dismisses; if setup is pending, a progress dialog shows; otherwise,
 * or when no inventory exists, a cancelable error dialog shows.
 */
package com.quatavia.musicshaker.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.billing.Inventory;
import com.quatavia.musicshaker.billing.SkuDetails;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.SensorService;

/**
 * Alerte d'achat d'une feature
 *
 */
public class FeaturePurchaseAlert extends MyDialogFragment
{
    private static SkuDetails   mSkuDetails;
    /**
     * Trial days remaining; 0 or more counts as still in trial, and a negative value counts as
     * expired.
     */
    private static int          mDaysLeft;
    /**
     * Expected to be one of the IAB_STATUS constants; any other value reaches the error branch.
     */
    private static int          mIabStatus;
    private static int          mIcon;

    public final static int    IAB_STATUS_SETUP_PENDING = 1;
    public final static int    IAB_STATUS_SETUP_FAILED = 2;
    /**
     * Any status other than OK or PENDING falls into the error branch.
     */
    public  final static int    IAB_STATUS_SETUP_OK = 0;

    public static FeaturePurchaseAlert newInstance(
            SkuDetails skuDetails, int icon, int daysLeft, int iabStatus) {
        mSkuDetails = skuDetails;
        mDaysLeft   = daysLeft;
        mIabStatus = iabStatus;
        mIcon = icon;
        
        FeaturePurchaseAlert ma = new FeaturePurchaseAlert();
        Bundle args = new Bundle();
        // A daysLeft of 0 still picks the running-trial title; only negative values pick the
        // expired one.
        if( daysLeft >= 0)
            args.putInt("title", R.string.trial_period_ok);
        else
            args.putInt("title", R.string.trial_period_expired);
        ma.setArguments(args);
        return ma;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Desactive les senseurs
        getActivity().sendBroadcast(new Intent(SensorService.DO_DISABLE_SENSORS_BROADCAST));
        
        Dialog dialog = null;
        
        switch (mIabStatus) {
        
        case IAB_STATUS_SETUP_OK:
            // The purchase layout is inflated and its views are looked up before the inventory
            // check, so they must exist in feature_purchase_alert.
            dialog = new MyDialog(getActivity());
            dialog.setContentView(R.layout.feature_purchase_alert);
            if(mDaysLeft >= 0)
                dialog.setTitle(R.string.trial_period_ok);
            else
                dialog.setTitle(R.string.trial_period_expired);
            
            TextView     msgTv = (TextView)            dialog.findViewById(R.id.message);
            TextView buyFeatureT2 = (TextView)         dialog.findViewById(R.id.buy_feature_t2);
            TextView     buyAllT2 = (TextView)         dialog.findViewById(R.id.buy_all_t2);
            ImageView   featureIv = (ImageView)        dialog.findViewById(R.id.f_img);
            Button    buyFeatureBtn = (Button)         dialog.findViewById(R.id.buy_feature_btn);
            Button       buyAllBtn  = (Button)         dialog.findViewById(R.id.buy_all_btn);
            
            // This cast requires the host activity to be MainActivity.
            Inventory inventory = ((MainActivity)getActivity()).getInventory();
            
            // With no inventory, the purchase dialog built above is dropped and replaced by the
            // same cancelable error dialog as the default branch.
            if( inventory == null) {
                dialog = new MyDialog(getActivity());
                dialog.setContentView(R.layout.alert_dialog_holo);
                dialog.setTitle(R.string.title_error);
                ((TextView) dialog.findViewById(R.id.message)).setText(R.string.error_unable_init_iab);
                // having cancelable true ensures that there is a way to leave this screen
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
            
            } else {
                
                // The bundle offer is looked up under the fixed all_features key; the lines below
                // dereference both it and mSkuDetails, so neither may be null.
                final SkuDetails skuDetailsAll = inventory.getSkuDetails("all_features");
                String msg = getMessage();
                
                msgTv.setText(msg); 
                // Each offer line reads as title, colon, price, for example "Feature: 0.99", taken
                // from the billing details.
                buyFeatureT2.setText(mSkuDetails.getTitle() + ": " + mSkuDetails.getPrice());
                buyAllT2.setText(skuDetailsAll.getTitle()   + ": " + skuDetailsAll.getPrice());
                featureIv.setImageResource(mIcon);
                
                buyFeatureBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen SKU goes to MyIntents.buyFeature, then dismiss closes the
                        // dialog, which runs onDismiss and re-enables the sensors.
                        MyIntents.buyFeature(getActivity(), mSkuDetails.getSku());
                        dismiss();
                    }
                });
                
                buyAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyIntents.buyFeature(getActivity(), skuDetailsAll.getSku());
                        dismiss();
                    }
                });
            }
            break;

        case IAB_STATUS_SETUP_PENDING:
            // While setup is pending, the offer is replaced by a ProgressDialog with no message
            // set here.
            dialog = new ProgressDialog(getActivity());
            break;

        default:
            dialog = new MyDialog(getActivity());
            dialog.setContentView(R.layout.alert_dialog_holo);
            dialog.setTitle(R.string.title_error);
            ((TextView) dialog.findViewById(R.id.message)).setText(R.string.error_unable_init_iab);
            // having cancelable true ensures that there is a way to leave this screen
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            break;
        }
        
        return dialog;
    }
    
    /**
     * Picks the text from mDaysLeft. For example, 5 uses the several-days string filled with 5 and
     * the feature title, 1 or 0 uses the one-day string with the title, and -1 uses the expired
     * string; the request to buy is then added on a new line.
     */
    private String getMessage() {
    
        String msg;
        Resources res = getResources();
        
        if( mDaysLeft > 1)
            msg = String.format(res.getString(R.string.trial_feature_several_days),
                    mDaysLeft, mSkuDetails.getTitle()); 
        else if( mDaysLeft >= 0)
            msg = String.format(res.getString(R.string.trial_feature_one_day),
                    mSkuDetails.getTitle()); 
        else
            msg = String.format(res.getString(R.string.trial_period_expired),
                    mSkuDetails.getTitle()); 
        
        msg +=  "\n" + res.getString(R.string.trial_please_buy);
        return msg;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The sensors come back however the dialog closes.
        super.onDismiss(dialog);
        // Réactive les senseurs, through the dialog's context: when the screen is made again, the
        // fragment has already left its activity here
        ((Dialog) dialog).getContext().sendBroadcast(new Intent(SensorService.DO_ENABLE_SENSORS_BROADCAST));
    }
    
}
