/*
 * Orders items of m_ulFileType 1 before all others, and within each group puts the larger
 * m_ulMotifyTime first.
 */
package cn.valvolia.personal;

import cn.valvolia.data.ImsFileItem;

import java.util.Comparator;

// 目录排在文件前面，同类按修改时间从新到旧排序
public class FileItemComparator implements Comparator<ImsFileItem>
{
	@Override
	public int compare(ImsFileItem lhs, ImsFileItem rhs) 
	{
		// Example: two type-0 items with times 100 and 200 compare as 1, so the one with time 200
		// sorts first.
		int nResult = 1;
		if (lhs.m_ulFileType == 1
				&& rhs.m_ulFileType == 1)
		{
			if (lhs.m_ulMotifyTime < rhs.m_ulMotifyTime)
				nResult = 1;
			else if (lhs.m_ulMotifyTime == rhs.m_ulMotifyTime)
				nResult = 0;
			else
				nResult = -1;
		}
		else if(lhs.m_ulFileType == 1)
		{
			nResult = -1;
		}
		else if (rhs.m_ulFileType == 1)
		{
			nResult = 1;
		}
		else 
		{
			if (lhs.m_ulMotifyTime < rhs.m_ulMotifyTime)
				nResult = 1;
			else if (lhs.m_ulMotifyTime == rhs.m_ulMotifyTime)
				nResult = 0;
			else
				nResult = -1;
		}

		return nResult;
	}
}
