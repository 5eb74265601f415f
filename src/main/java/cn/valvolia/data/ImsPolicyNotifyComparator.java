/*
 * Sorts notices by ascending m_ulStartTime and breaks ties by ascending m_ulEndTime.
 */
package cn.valvolia.data;

import java.util.Comparator;

public class ImsPolicyNotifyComparator implements Comparator<ImsPolicyNotify> {
    public int compare(ImsPolicyNotify item1, ImsPolicyNotify item2) {
        // When the starts are equal, the end times decide: starts 5 and 5 with ends 9 and 7 return
        // 1.
        return item1.m_ulStartTime == item2.m_ulStartTime ? item1.m_ulEndTime > item2.m_ulEndTime ? 1: item1.m_ulEndTime == item2.m_ulEndTime ? 0: -1 : item1.m_ulStartTime > item2.m_ulStartTime ? 1 : -1;
    }
}
