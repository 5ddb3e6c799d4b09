/*
 * Holds a dialog reference that dispose() clears by setting it to null.
 */
package com.quatavia.musicshaker.vo;

import android.app.Dialog;

class PendingBuyPopup {

	private Dialog dialogToDismiss;

	public PendingBuyPopup(String IABid, int imgResId, Dialog newDialog){
		this.dialogToDismiss=newDialog;
	}

	public void dispose(){
		dialogToDismiss = null;
	}
}
