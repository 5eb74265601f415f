/*
 * Holds a command as named text attributes plus an optional byte buffer, and converts the
 * attributes to and from a "<name=value>" text form. Typed Put/Get pairs store every value as a
 * string and parse it back, giving 0, false or "" for a missing name. PutAttrib escapes '>' so the
 * text form stays splittable, and GetAttrib undoes it.
 */
package cn.valvolia.app;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CmdPacket {
	private Map<String, String> m_mapNameToValue = new HashMap<String, String>();
	private ByteBuffer m_bfAttribData;

	public CmdPacket()
	{
		m_bfAttribData = null;
	}

	public CmdPacket(String szXns, String szCmd, long ulFromUID, long ulToUID)
	{
		SetXns(szXns);

		SetCmd(szCmd);

		SetFromUID(ulFromUID);

		SetToUID(ulToUID);
	}

	//xns
	public void SetXns(String szXns)
	{
		PutAttrib("xns", szXns);
	}
	public String GetXns()
	{
		return(GetAttrib("xns"));
	}

	//cmd
	public void SetCmd(String szCmd)
	{
		PutAttrib("cmd", szCmd);
	}
	public String GetCmd()
	{
		return(GetAttrib("cmd"));
	}

	//fromuid
	public void SetFromUID(long uid)
	{
		PutAttribUL("fromuid",uid);
	}
	public long GetFromUID()
	{
		return(GetAttribUL("fromuid"));
	}


	//touid
	public void SetToUID(long uid)
	{
		PutAttribUL("touid",uid);
	}
	public long GetToUID()
	{
		return(GetAttribUL("touid"));
	}


	public void PutAttrib(String szName, String szValue)
	{
		// Example: "a>b" is stored as "a/:}b", so SetString never meets a '>' inside a value.
		String szEscaped = szValue.replace(">", "/:}");
		m_mapNameToValue.put(szName, szEscaped);
	}

	public String GetAttrib(String szName)
	{
		String szValue = m_mapNameToValue.get(szName);
		if(szValue == null){
			szValue = "";
		}
		else{
			szValue = szValue.replace("/:}", ">");
		}
		return szValue;
	}

	public void PutAttribUL(String szName, long ulValue)
	{
		m_mapNameToValue.put(szName, Long.toString(ulValue));
	}

	public long GetAttribUL(String szName)
	{
		String szValue = m_mapNameToValue.get(szName);
		// Missing or empty gives 0; other non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		return ((szValue==null||szValue.equals(""))?0:Long.parseLong(szValue));
	}

	public void PutAttribDB(String szName, double ulValue)
	{
		m_mapNameToValue.put(szName, Double.toString(ulValue));
	}

	public double GetAttribDB(String szName)
	{
		String szValue = m_mapNameToValue.get(szName);
		return (szValue == null || szValue.equals("")) ? 0.0 : Double.parseDouble(szValue);
	}

	public void PutAttribBL(String szName, boolean bValue)
	{
		if(bValue)
			m_mapNameToValue.put(szName, "1");
		else
			m_mapNameToValue.put(szName, "0");
	}

	public boolean GetAttribBL(String szName)
	{
		// Accepts "1" or any case of "true"; anything else, "0" included, is false.
		String szValue = m_mapNameToValue.get(szName);
		// PutAttribBL stores "1"/"0"
		return szValue == null ? false : (szValue.equals("1") || Boolean.parseBoolean(szValue));
	}

	public void PutAttribUS(String szName, short sValue)
	{
		m_mapNameToValue.put(szName, Short.toString(sValue));
	}
	public short GetAttribUS(String szName)
	{
		String szValue = m_mapNameToValue.get(szName);
		return (szValue == null || szValue.equals("")) ? 0 : Short.parseShort(szValue);
	}

	public void PutAttribUC(String szName, char cValue)
	{
		m_mapNameToValue.put(szName, Character.toString(cValue));
	}

	public char GetAttribUC(String szName)
	{
		char chRet = 0;
		String szValue = m_mapNameToValue.get(szName);
		if(szValue != null && szValue.length() > 0)
		{
			chRet = szValue.charAt(0);
		}
		return chRet;
	}
	
	public void PutAttribDT(ByteBuffer bfData)
	{
		if(bfData != null)
		{
			// The caller's buffer is kept, not copied, and flipped so the bytes written before the
			// call become readable.
			m_bfAttribData = bfData;
			m_bfAttribData.flip();
		}
	}
	public ByteBuffer GetAttribDT()
	{
		return m_bfAttribData;
	}
	
	public void SetString(String szData)
	{
		// nStart marks the char after the last delimiter and nNum counts chars since that
		// delimiter, delimiter included, hence the -1 in each substring. Trace "<a=1>": at '='
		// nNum is 2, key = substring(1,2) = "a"; at '>' nNum is 2 from nStart 3, value =
		// substring(3,4) = "1".
		int nStart = 0;
		int nNum = 0;
		String strKey = "";
		String strValue;
		boolean bEqual = false;
		
		for(int i = 0;i < szData.length();i++)
		{
			//获取字符
			char chChar = szData.charAt(i);
			// '<' opens a pair only at the start or right after '>', so a '<' inside a value stays
			// text.
			if(chChar == '<' && (i==0 || szData.charAt(i-1) =='>') )
			{
				nStart = i + 1;
				nNum = 0;
			} 
			else if(chChar == '=' && bEqual == false )
			{
				// Only the first '=' of a pair splits key from value, so values may contain '='.
				bEqual = true;
				strKey = szData.substring(nStart, nStart + nNum - 1);
				nStart = i + 1;
				nNum = 0;
			}
			else  if(chChar == '>' )
			{
				bEqual = false;
			
				strValue = szData.substring(nStart, nStart + nNum - 1);
	
				// Values stay escaped, as PutAttrib stores them; a repeated key overwrites the
				// earlier one.
				m_mapNameToValue.put(strKey, strValue);
			}
			nNum++;
		}
	}
	
	public String GetString()
	{
		StringBuffer szBuffer = new StringBuffer();
		// HashMap order, so the order of pairs in the output is unspecified.
		for(String szKey : m_mapNameToValue.keySet())
		{
			szBuffer.append("<");

			szBuffer.append(szKey);

			szBuffer.append("=");

			szBuffer.append(m_mapNameToValue.get(szKey));

			szBuffer.append(">");
		}

		return szBuffer.toString();
	}
}
