/*
 * Three named states, in this declared order, with no fields or behavior.
 */
package id.fenvibex.android.dreamquran.enums;

public enum StateInfo {
    TILLAWAH, SHOW_TERJEMAH, PLAY_MUROTTAL
}
