/*
 * Each guide page is inflated once here, and the same View objects are handed to the ViewPager
 * adapter, which attaches a page to the pager's container when asked and detaches it when the
 * pager drops it. The start button finishes this activity after starting MainActivity, so Back
 * from there does not return to the guide.
 */
package cn.valvolia.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.valvolia.R;
import cn.valvolia.personal.SetMgr;

/**
 * First-run guide: four pages, the last with a start button. Starting clears SetMgr.FIRST_BOOT, so
 * Welcome goes straight on to MainActivity from then on, and opens MainActivity as Welcome does.
 */
public class FirstWelcome extends Activity
{
	/**
	 * Page order follows this array, and the page count comes from its length.
	 */
	private static final int[] m_nPageLayouts = { R.layout.first_welcome_1, R.layout.first_welcome_2,
			R.layout.first_welcome_3, R.layout.first_welcome_4 };
	private View[] m_viewPages = new View[m_nPageLayouts.length];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_welcome_paper);
		// Pages are inflated without a parent because instantiateItem adds each to the pager
		// container itself, and a view can have only one parent at a time.
		for (int i = 0; i < m_nPageLayouts.length; i++)
			m_viewPages[i] = getLayoutInflater().inflate(m_nPageLayouts[i], null);

		// The button is looked up on the last page's own view, since the pages are not yet in the
		// activity's content view.
		m_viewPages[m_nPageLayouts.length - 1].findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetMgr.PutBoolean(SetMgr.FIRST_BOOT, false);
				startActivity(new Intent(FirstWelcome.this, MainActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});

		ViewPager viewPager = (ViewPager) findViewById(R.id.first_welcome_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return m_viewPages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is its own key, because instantiateItem returns the view itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(m_viewPages[position]);
				return m_viewPages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the page frees it to be added again when the pager comes back to it.
				container.removeView((View) object);
			}
		});
	}
}
