/*
 * Reads the XML resource R.xml.citys with a pull parser to produce province, city and county name
 * lists, and separately returns fixed subscription choices. City and county lookups work by
 * position: they count the names before the requested one, then take the string-array at that
 * ordinal among arrays whose first attribute ends in "_province_item" or "_city_item". Each call
 * opens its own parser; resource and parse errors are printed and whatever list was built, or
 * null, is returned.
 */
package cn.valvolia.contact;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import cn.valvolia.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PoliticalMap {
	public static List<String> getProvinceList(Resources res){
		List<String> provinceList = null;
		try{
			XmlResourceParser parser = res.getXml(R.xml.citys);
			int events = parser.getEventType();
			while(events != XmlPullParser.END_DOCUMENT){
				switch(events)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Only attribute index 0 is checked, so the identifying attribute must be
						// the first one on the string-array tag.
						if(parser.getName().equals("string-array") 
								&& parser.getAttributeValue(0).equals("province_item")){
							provinceList = new ArrayList<String>();
							events = parser.next();
							// Reads until the closing string-array tag; nextText leaves the parser
							// on each item's end tag, which the following next steps past.
							while((events!=XmlPullParser.END_TAG)||!parser.getName().equals("string-array")){
								if(events==XmlPullParser.START_TAG && parser.getName().equals("item")){
									provinceList.add(parser.nextText());
								}
								events = parser.next();
							}
							return provinceList;
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
							
				events = parser.next();
			}
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}catch(XmlPullParserException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return provinceList;
					
	}
	
	/**
	 * 获取资讯分类预订列表
	 */
	public static List<String> getClassList(){
		// Builds a new list on each call with eight fixed subscription-scope labels, so callers
		// may change it freely.
		List<String> classList = new ArrayList<String>();
		classList.add("订阅省级及中央资讯");
		classList.add("订阅市级及省级、中央资讯");
		classList.add("订阅区县及市级、省级、中央资讯");
		classList.add("只订阅省级资讯");
		classList.add("只订阅市级资讯");
		classList.add("只订阅区县级资讯");
		classList.add("订阅省级及所辖地市、区县级资讯");
		classList.add("订阅市级及所辖区县级资讯");
		
		return classList;
	}
	
	
	public static List<String> getCityList(Resources res, String szProvince){
		List<String> cityList = null;
		try{
			XmlResourceParser parser = res.getXml(R.xml.citys);
			int events = parser.getEventType();
			// nep becomes the index of szProvince in the province list, and ncp the number of
			// "_province_item" arrays passed so far; if szProvince is absent, nep ends at the
			// province count.
			int nep = 0;
			int ncp = 0;
			while(events != XmlPullParser.END_DOCUMENT){
				switch(events)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if(parser.getName().equals("string-array") 
								&& parser.getAttributeValue(0).equals("province_item")){	
							events = parser.next();
							while((events!=XmlPullParser.END_TAG)||!parser.getName().equals("string-array")){
								if(events==XmlPullParser.START_TAG && parser.getName().equals("item")){
									if(parser.nextText().equals(szProvince)){
										// Leaving early keeps nep at the match's index; the rest
										// of this array's items are passed over by the outer loop,
										// which acts only on string-array tags.
										break;
									}
									nep++;
								}
								events = parser.next();
							}
						}else if(parser.getName().equals("string-array")
								&& parser.getAttributeValue(0).endsWith("_province_item")){
							// Example: szProvince is the third province, so nep is 2 and the third
							// "_province_item" array is returned. This relies on the province
							// array coming before these arrays, or nep would still be 0.
							if(ncp == nep){
								cityList = new ArrayList<String>();
								events = parser.next();
								while((events!=XmlPullParser.END_TAG)||!parser.getName().equals("string-array")){
									if(events==XmlPullParser.START_TAG && parser.getName().equals("item")){
										cityList.add(parser.nextText());
									}
									events = parser.next();
								}
								return cityList;
							}
							ncp++;
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
							
				events = parser.next();
			}
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}catch(XmlPullParserException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return cityList;
					
	}
	
	public static List<String> getCountyList(Resources res, String szProvince, String szCity){
		List<String> countyList = null;
		try{
			XmlResourceParser parser = res.getXml(R.xml.citys);
			int events = parser.getEventType();
			int nep = 0;
			int ncp = 0;
			// nec counts city names before szCity across the city arrays of all earlier provinces
			// plus the target's own; ncc counts "_city_item" arrays passed.
			int nec = 0;
			int ncc = 0;
			while(events != XmlPullParser.END_DOCUMENT){
				switch(events)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if(parser.getName().equals("string-array") 
								&& parser.getAttributeValue(0).equals("province_item")){	
							events = parser.next();
							while((events!=XmlPullParser.END_TAG)||!parser.getName().equals("string-array")){
								if(events==XmlPullParser.START_TAG && parser.getName().equals("item")){
									if(parser.nextText().equals(szProvince)){
										break;
									}
									nep++;
								}
								events = parser.next();
							}
						}else if(parser.getName().equals("string-array")
								&& parser.getAttributeValue(0).endsWith("_province_item")){
							// Arrays of provinces before the target only add their city count to
							// nec; arrays after it, where ncp exceeds nep, are skipped.
							if(ncp < nep){
								events = parser.next();
								while((events!=XmlPullParser.END_TAG)||!parser.getName().equals("string-array")){
									if(events==XmlPullParser.START_TAG && parser.getName().equals("item")){
										nec++;
									}
									events = parser.next();
								}
							}else if(ncp == nep){
								events = parser.next();
								while((events!=XmlPullParser.END_TAG)||!parser.getName().equals("string-array")){
									if(events==XmlPullParser.START_TAG && parser.getName().equals("item")){
										if(parser.nextText().equals(szCity)){
											break;
										}
										nec++;
									}
									events = parser.next();
								}
							}
							ncp++;
						}else if(parser.getName().equals("string-array")
								&& parser.getAttributeValue(0).endsWith("_city_item")){
							// Example: the target is the second province, the first has 3 cities
							// and szCity is the target's second city, so nec is 3 + 1 = 4 and the
							// fifth "_city_item" array is returned. This needs those city arrays
							// to come before the county arrays.
							if(ncc == nec){
								countyList = new ArrayList<String>();
								events = parser.next();
								while((events!=XmlPullParser.END_TAG)||!parser.getName().equals("string-array")){
									if(events==XmlPullParser.START_TAG && parser.getName().equals("item")){
										countyList.add(parser.nextText());
									}
									events = parser.next();
								}
								return countyList;
							}
							ncc++;
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
							
				events = parser.next();
			}
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}catch(XmlPullParserException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return countyList;
					
	}
}
