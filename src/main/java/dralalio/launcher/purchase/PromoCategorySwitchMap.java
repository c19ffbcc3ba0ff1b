/*
 * Holds a table from each PromoAdapter.PromoCategory constant's ordinal to a case number (BENEFIT
 * 1, WIP 2, INFO 3), so a switch can branch on an int; any constant not listed keeps the array
 * default 0.
 */
package dralalio.launcher.purchase;

public final class PromoCategorySwitchMap {
    public static final int[] $SwitchMap$dralalio$launcher$purchase$PromoAdapter$PromoCategory;

    static {
        $SwitchMap$dralalio$launcher$purchase$PromoAdapter$PromoCategory = new int[PromoAdapter.PromoCategory.values().length];
        $SwitchMap$dralalio$launcher$purchase$PromoAdapter$PromoCategory[PromoAdapter.PromoCategory.BENEFIT.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$PromoAdapter$PromoCategory[PromoAdapter.PromoCategory.WIP.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$purchase$PromoAdapter$PromoCategory[PromoAdapter.PromoCategory.INFO.ordinal()] = 3;
    }
}
