/*
 * Holds int lookup tables, one per enum, that map each constant's ordinal to a case number for
 * switch statements to branch on. The static blocks run in order when the class is first used.
 * Each array is sized from values(), so every ordinal fits, and constants not listed keep 0.
 */
package dralalio.launcher.purchase;

import weather.PromptType;

public final class PurchaseSwitchMaps {
    public static final int[] $SwitchMap$dralalio$launcher$purchase$BillingPeriod;
    public static final int[] $SwitchMap$dralalio$launcher$purchase$ProProductType;

    static {
        // For BillingPeriod, MONTHLY is case 1 and YEARLY is case 2; ProProductType follows the
        // same pattern with PRO_IAP as 1 and PRO_SUB as 2.
        $SwitchMap$dralalio$launcher$purchase$BillingPeriod = new int[BillingPeriod.values().length];
        $SwitchMap$dralalio$launcher$purchase$BillingPeriod[BillingPeriod.MONTHLY.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$BillingPeriod[BillingPeriod.YEARLY.ordinal()] = 2;

        $SwitchMap$dralalio$launcher$purchase$ProProductType = new int[ProProductType.values().length];
        $SwitchMap$dralalio$launcher$purchase$ProProductType[ProProductType.PRO_IAP.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$ProProductType[ProProductType.PRO_SUB.ordinal()] = 2;
    }

    /**
     * Both PromptType tables receive the same three entries, numbered 1 to 3 in the order
     * PURCHASE_FAILED, PURCHASE_COMPLETE, PRO_PROMOTION.
     */
    public static final int[] $SwitchMap$weather$PromptType;
    public static final int[] $SwitchMap$weather$PromptType$;

    static {
        $SwitchMap$weather$PromptType = new int[PromptType.values().length];
        $SwitchMap$weather$PromptType[PromptType.PURCHASE_FAILED.ordinal()] = 1;
        $SwitchMap$weather$PromptType[PromptType.PURCHASE_COMPLETE.ordinal()] = 2;
        $SwitchMap$weather$PromptType[PromptType.PRO_PROMOTION.ordinal()] = 3;

        $SwitchMap$weather$PromptType$ = new int[PromptType.values().length];
        $SwitchMap$weather$PromptType$[PromptType.PURCHASE_FAILED.ordinal()] = 1;
        $SwitchMap$weather$PromptType$[PromptType.PURCHASE_COMPLETE.ordinal()] = 2;
        $SwitchMap$weather$PromptType$[PromptType.PRO_PROMOTION.ordinal()] = 3;
    }

    public static final int[] $SwitchMap$dralalio$launcher$purchase$PurchaseFeature;

    static {
        // Five PurchaseFeature entries are numbered 1 to 5 in the listed order, with UNKNOWN
        // first; any constant not listed reads 0.
        $SwitchMap$dralalio$launcher$purchase$PurchaseFeature = new int[PurchaseFeature.values().length];
        $SwitchMap$dralalio$launcher$purchase$PurchaseFeature[PurchaseFeature.UNKNOWN.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$PurchaseFeature[PurchaseFeature.DETAILS.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$purchase$PurchaseFeature[PurchaseFeature.SETTINGS.ordinal()] = 3;
        $SwitchMap$dralalio$launcher$purchase$PurchaseFeature[PurchaseFeature.BOTTOM_HSI.ordinal()] = 4;
        $SwitchMap$dralalio$launcher$purchase$PurchaseFeature[PurchaseFeature.FEATURE_PREVIEW.ordinal()] = 5;
    }
}
