/*
 * Maps BillingPeriod ordinals to case numbers for switches in the UI package: MONTHLY is 1, YEARLY
 * is 2, and anything else is 0.
 */
package dralalio.launcher.purchase.ui;

import dralalio.launcher.purchase.BillingPeriod;

public final class UiSwitchMap {
    public static final int[] $SwitchMap$dralalio$launcher$purchase$BillingPeriod = new int[BillingPeriod.values().length];

    static {
        $SwitchMap$dralalio$launcher$purchase$BillingPeriod[BillingPeriod.MONTHLY.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$BillingPeriod[BillingPeriod.YEARLY.ordinal()] = 2;
    }
}
