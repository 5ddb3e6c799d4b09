/*
 * Decides, for a chosen sensor mode, whether to show the purchase popup and whether to force the
 * free mode. Mode id 0, and any mode with a nonzero purchase status, skips every check. Other
 * modes get a 30-day trial counted from install, during which noBuyingPopup suppresses the popup.
 */
package com.quatavia.musicshaker.helper;

import android.content.Context;

import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.SensorService;
import com.quatavia.musicshaker.vo.SensorMode;

public class IabUtils {

	public static boolean displayBuyingPopup( Context ctxt, boolean noBuyingPopup, SensorMode mode ) {
		boolean bProbablyInvalidBuy = false;

		// Check paid sensorModes
		if ( mode.getId() != 0 && !isSensorModeBought( ctxt, mode ) ) {

			int daysSinceInstall = PaidFeaturesHelper.getDaysSinceInstall( ctxt );				
			int daysLeft = 30 - daysSinceInstall;

			boolean dontPopupBotheredMeenough = false;
			if( daysLeft >= 0 ) {
				// still in the free trial
				if ( noBuyingPopup ) {	
					dontPopupBotheredMeenough = true;
				}
			}

			// Day 31 gives daysLeft -1, so the popup is shown whatever noBuyingPopup says, mode 0
			// is reloaded and true is returned.
			if ( !dontPopupBotheredMeenough || daysLeft < 0 ) { 
				MyIntents.popupBuyProcess( ctxt, mode.getInAppBillingID(),
						   				   mode.getDrawableEnabledID() );
			}

			// end of free trial
			if ( daysLeft < 0 ) {
				SensorService.loadSensorMode( ctxt, 0, true );				
				bProbablyInvalidBuy = true;
			}
		}
		return bProbablyInvalidBuy;

	}
	
	private static boolean isSensorModeBought( Context ctxt, SensorMode mode ) {
		return ( PaidFeaturesHelper.getSensorModePurchaseStatus( ctxt, mode) != 0 );
	}
}
