/*
 * Pairs a boxed Integer ID, null until set, with a category name.
 */
package cn.valvolia.data;

/**
 *
 * 模块:进入软件的主页要的类别信息
 */
public class ImsMainPageClassify {
	public Integer m_id;
	public String  m_classifyName;//分类名

}
