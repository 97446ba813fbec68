/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): the AdChoices badge of a
 * campaign.
 */
package com.mbridge.msdk.widget;

import android.content.Context;
import android.widget.TextView;

import com.mbridge.msdk.out.Campaign;

public class MBAdChoice extends TextView {
    public MBAdChoice(Context context) {
        super(context);
    }

    public void setCampaign(Campaign campaign) {
        setText(campaign == null ? "" : "AdChoices");
    }
}
