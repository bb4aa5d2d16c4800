package com.selbenex.uygulamapaylas;

/**
 * The orders the app list can be sorted in.
 */
public enum SortType {
    byNameAsc, byNameDsc, byDateAsc, byDateDsc, bySizeAsc, bySizeDsc
}
