/*
 * Supplies the two recent-calls pages to the ViewPager. Position 0 is the injected
 * CallListFragment and position 1 the injected VoiceMailListFragment, and getItem returns these
 * same instances each time it is asked. getPageTitle renders each tab as an icon only, chosen from
 * IMAGE_RES_IDS by the same position.
 */
package com.cynenia.phone.ui.recent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.google.inject.Inject;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;

import roboguice.fragment.RoboListFragment;

public class RecentCallsPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = RecentCallsPagerAdapter.class.getSimpleName();

    /**
     * Order must match getItem: 0 is the list icon, 1 is the voicemail icon.
     */
    private int[] IMAGE_RES_IDS = {
        R.drawable.ic_list_black_24dp,
        R.drawable.ic_voicemail_black_24dp
    };

    @Inject
    private Context mContext;

    @Inject
    private CallListFragment mCallListFragment;

    @Inject
    private VoiceMailListFragment mVoiceMailListFragment;

    @Inject
    public RecentCallsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        RoboListFragment fragment = null;
        switch (index) {
        case 0:
            fragment = mCallListFragment;
            break;
        case 1:
            fragment = mVoiceMailListFragment;
            break;
        // An unknown index is logged and fragment stays null, so null is returned.
        default:
            PtLog.errorf(TAG,
                    "View pager adapter requested position exceeds length: %d of %d", index,
                    getCount());
            break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only positions 0 and 1 are valid; any other value throws ArrayIndexOutOfBoundsException.
        Drawable image = mContext.getResources().getDrawable(IMAGE_RES_IDS[position]);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // Replace the blank space with the image icon
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        // The span replaces the single space, so the tab shows the icon with no text label.
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
