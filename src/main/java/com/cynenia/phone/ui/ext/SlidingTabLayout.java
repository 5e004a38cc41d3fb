/*
 * Builds one tab view per adapter page into an inner strip. It keeps three things in step with the
 * pager: the scroll position of this view, the indicator drawn by the strip, and each tab's
 * selected state. Page events arrive through a single listener object, which is moved from the old
 * pager to the new one. During a drag the indicator follows onPageScrolled; a page selected while
 * idle is moved to directly.
 */
package com.cynenia.phone.ui.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable strip with one tab per page of a ViewPager. Tapping a tab shows its page, and a
 * line under the tabs follows the pager while it scrolls; thin dividers separate the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int DIVIDER_WIDTH_DP = 1;
    private static final int TAB_PADDING_DP = 16;
    private static final int SCROLL_OFFSET_DP = 24;

    /**
     * The scroll view's only child; it holds the tab views and draws the indicator and dividers.
     */
    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;
    /**
     * A single instance, so it can be removed from the previous pager.
     */
    private final PageListener mPageListener = new PageListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least this view's width, so the weighted tabs
        // share that width when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Tabs are inflated from layoutResId; textViewId names the title view in it, or 0 when the
     * layout's root is the TextView itself.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Colors for the dividers, used in turn from the first tab on.
     */
    public void setDividerColors(int... colors) {
        mTabStrip.mDividerColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Colors for the selected-tab line, used in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        // Old tabs and the old pager's listener go first; passing null leaves an empty strip.
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(mPageListener);
        mViewPager = viewPager;
        if (viewPager == null) return;
        viewPager.addOnPageChangeListener(mPageListener);
        PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have its adapter; tabs are built once here and are not rebuilt
        // when the page count changes.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title;
            View tab;
            if (mTabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                // The found view, or the root, must be a TextView or the cast throws.
                title = (TextView) (mTabViewTextViewId != 0 ? tab.findViewById(mTabViewTextViewId) : tab);
            } else {
                tab = title = createDefaultTabView();
            }
            title.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            tab.setSelected(i == viewPager.getCurrentItem());
            // Zero width with weight 1 gives the tabs equal widths.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Only places the indicator; the strip scrolls to the current tab when attached.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) scrollToTab(mViewPager.getCurrentItem(), 0f);
    }

    private TextView createDefaultTabView() {
        TextView view = new TextView(getContext());
        int padding = dp(TAB_PADDING_DP);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab == null) return;
        // The offset moves the target toward the next tab: an offset of 0.5 on a 200px tab adds
        // 100px.
        int x = tab.getLeft() + Math.round(offset * tab.getWidth());
        // Backs off by 24dp so part of the previous tab stays visible, while position 0 at rest
        // scrolls to the tab's left edge. Example: a tab at 400px at density 2 scrolls to 352.
        if (position > 0 || offset > 0) x -= dp(SCROLL_OFFSET_DP);
        scrollTo(x, 0);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions beyond the built tabs are ignored.
            if (position >= mTabStrip.getChildCount()) return;
            mTabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell a drag from a jump.
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A tap or setCurrentItem without a drag moves the line here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
            // Sets each tab's selected flag so state-based drawables and colors in the tab views
            // follow the page.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    private class TabStrip extends LinearLayout {
        /**
         * Package-private so the outer setters can replace them; each array needs at least one
         * color, because onDraw picks entries modulo its length.
         */
        int[] mIndicatorColors = { 0xFF33B5E5 };
        int[] mDividerColors = { 0x20000000 };
        private final Paint mPaint = new Paint();
        /**
         * The page the indicator starts from, and the fraction from 0 to 1 of the way toward the
         * next tab.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, and the indicator and dividers are drawn
            // there.
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            if (count == 0) return;

            // The line runs from the selected tab towards the next one as the pager scrolls.
            View selected = getChildAt(Math.min(mSelectedPosition, count - 1));
            float left = selected.getLeft();
            float right = selected.getRight();
            if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                // Example: with the selected tab at 0 to 200, the next at 200 to 400 and an offset
                // of 0.25, the line runs from 50 to 250.
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            // With three indicator colors, tab 4 uses the second one.
            mPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            canvas.drawRect(left, height - dp(INDICATOR_HEIGHT_DP), right, height, mPaint);

            // Dividers leave out a quarter of the height at top and bottom: at 48px they span 12
            // to 36.
            int dividerInset = height / 4;
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mDividerColors[i % mDividerColors.length]);
                // One divider follows each tab except the last, drawn at that tab's right edge.
                canvas.drawRect(tab.getRight(), dividerInset, tab.getRight() + dp(DIVIDER_WIDTH_DP), height - dividerInset, mPaint);
            }
        }
    }
}
