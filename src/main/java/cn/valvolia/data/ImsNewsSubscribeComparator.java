/*
 * Orders alerts newest first: a larger m_ulAddTime sorts earlier, so add times 100 and 200 sort as
 * 200, then 100.
 */
package cn.valvolia.data;

import java.util.Comparator;

class ImsNewsSubscribeComparator implements Comparator<ImsNewsAlert> {
    public int compare(ImsNewsAlert item1, ImsNewsAlert item2) {
        int flag = 0;
        if(item1.m_ulAddTime == item2.m_ulAddTime)
            flag = 0;
        else if(item1.m_ulAddTime < item2.m_ulAddTime)
            flag = 1;
        else
            flag = -1;
        return flag;
    }
}
