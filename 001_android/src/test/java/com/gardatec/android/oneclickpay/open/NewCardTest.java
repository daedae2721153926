package com.gardatec.android.oneclickpay.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewCardTest extends GatewayTestBase {

    @Test
    public void bankListTabsAndPickingABank() {
        gateway.addBank("CMB", "招商银行", true);
        gateway.addBank("ICBC", "工商银行", false);
        PayActivity activity = pay("alice", null);
        waitFor(() -> activity.bankListLayout.isShown());
        assertEquals(1, activity.creditBankList.getAdapter().getCount());
        assertTrue(activity.creditBankList.isShown());
        activity.debitTab.performClick();
        assertTrue(activity.debitBankList.isShown());
        assertFalse(activity.creditBankList.isShown());
        activity.debitBankList.performItemClick(null, 0, 0);
        assertTrue(activity.newCardLayout.isShown());
        assertEquals("工商银行", activity.titleView.getText().toString());
        assertFalse(activity.cardCvvEdt.isShown());
    }
}
