/*
 * Ticket promotion home screen that keeps all of the base fragment's behaviour and only sets the
 * ticket home weight.
 */
package com.nortedor.fragment.promotion;

import android.os.Bundle;

import com.nortedor.view.TicketPromotionHomeWeight;

public class TicketPromotionFragment extends BasePromotionFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPromotionHomeWeight = new TicketPromotionHomeWeight();
    }
}
