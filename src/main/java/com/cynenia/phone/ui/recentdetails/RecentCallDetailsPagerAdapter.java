/*
 * Supplies the four pages of a recent-call details ViewPager: outgoing, incoming and missed call
 * lists, then voicemails. Each page is an injected fragment. getItem maps a position to its
 * fragment, and getPageTitle draws the tab as an icon taken from IMAGE_RES_IDS at the same index,
 * so the two must keep the same order. The three nested CallListFragment subclasses differ only in
 * the loader id, icon, call category number and label format they hand to their base class.
 */
package com.cynenia.phone.ui.recentdetails;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.google.inject.Inject;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;

import roboguice.fragment.RoboListFragment;

public class RecentCallDetailsPagerAdapter extends FragmentPagerAdapter
{
    private static final String TAG = RecentCallDetailsPagerAdapter.class.getSimpleName();

    public static final class OutgoingCallsFragment extends CallListFragment
    {
        /**
         * The id is the hash of a fixed literal, so it is the same on every run and differs from
         * the other tabs' ids as long as their hashes differ.
         */
        public static int LOADER_ID = "OutgoingCallsFragment".hashCode();

        private Drawable mCallTypeIcon;

        @Override
        Drawable getCallTypeIcon()
        {
            // Loaded on first use and then reused for the life of this fragment instance;
            // getResources needs the fragment to be attached.
            if (mCallTypeIcon == null)
                mCallTypeIcon = getResources().getDrawable(R.drawable.ic_call_made_black_24dp);
            return mCallTypeIcon;
        }

        @Override
        int getLoaderId()
        {
            return LOADER_ID;
        }

        @Override
        int getCallCategory()
        {
            // Each tab returns its own value: 0 for incoming, 1 for outgoing and 2 for missed.
            return 1;
        }

        @Override
        String composeCyneniaString(String publicNumber)
        {
            // For example, a public number "123" gives "(to cynenia: 123)".
            return String.format("(to cynenia: %s)", publicNumber);
        }
    }

    public static final class IncomingCallsFragment extends CallListFragment
    {
        public static int LOADER_ID = "IncomingCallsFragment".hashCode();

        private Drawable mCallTypeIcon;

        @Override
        Drawable getCallTypeIcon()
        {
            if (mCallTypeIcon == null)
                mCallTypeIcon = getResources().getDrawable(R.drawable.ic_call_received_black_24dp);
            return mCallTypeIcon;
        }

        @Override
        int getLoaderId()
        {
            return LOADER_ID;
        }

        @Override
        String composeCyneniaString(String publicNumber)
        {
            return String.format("(from cynenia: %s)", publicNumber);
        }

        @Override
        int getCallCategory()
        {
            return 0;
        }
    }

    public static final class MissedCallsFragment extends CallListFragment
    {
        public static int LOADER_ID = "MissedCallsFragment".hashCode();

        private Drawable mCallTypeIcon;

        @Override
        Drawable getCallTypeIcon()
        {
            if (mCallTypeIcon == null)
                mCallTypeIcon = getResources().getDrawable(R.drawable.ic_call_missed_black_24dp);
            return mCallTypeIcon;
        }

        @Override
        int getLoaderId()
        {
            return LOADER_ID;
        }

        @Override
        String composeCyneniaString(String publicNumber)
        {
            return String.format("(cynenia: %s)", publicNumber);
        }

        @Override
        int getCallCategory()
        {
            return 2;
        }
    }

    @Inject
    private VoiceMailListFragment mVoiceMailsFragment;
    @Inject
    private MissedCallsFragment mMissedCallsFragment;
    @Inject
    private OutgoingCallsFragment mOutgoingCallsFragment;
    @Inject
    private IncomingCallsFragment mIncomingCallsFragment;
    @Inject
    private Context mContext;

    /**
     * Indexed by page position, in the same order as getItem's switch: 0 outgoing, 1 incoming, 2
     * missed, 3 voicemail.
     */
    private int[] IMAGE_RES_IDS = new int[]{
            R.drawable.ic_call_made_colored_24dp,
            R.drawable.ic_call_received_colored_24dp,
            R.drawable.ic_call_missed_colored_24dp,
            R.drawable.ic_voicemail_colored_24dp
    };

    @Inject
    public RecentCallDetailsPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        RoboListFragment theFragment;
        // The same injected instance is returned every time for a position; FragmentPagerAdapter
        // only asks for an item when the FragmentManager does not already hold that page.
        switch (position)
        {
            case 0:
                theFragment = mOutgoingCallsFragment;
                break;
            case 1:
                theFragment = mIncomingCallsFragment;
                break;
            case 2:
                theFragment = mMissedCallsFragment;
                break;
            case 3:
                theFragment = mVoiceMailsFragment;
                break;
            // Positions outside 0 to 3 log an error and give null, which the pager cannot add as a
            // page.
            default:
                theFragment = null;
                PtLog.errorf(TAG, "View pager adapter requested position exceeds length: %d of %d", position, getCount());
                break;
        }
        return theFragment;
    }

    @Override
    public int getCount()
    {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // A position outside 0 to 3 throws here, since IMAGE_RES_IDS has exactly four entries.
        Drawable image = mContext.getResources().getDrawable(IMAGE_RES_IDS[position]);
        // An ImageSpan draws the drawable within its bounds, so without setting them to the
        // intrinsic size the icon would take no space.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // The single space is only a placeholder character; the span over index 0 to 1 replaces it
        // with the icon, so the tab shows no text.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
