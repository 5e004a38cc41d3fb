/*
 * Supplies a two-page contacts pager: page 0 lists all callable contacts and page 1 the callable
 * favorites. Each page is an injected ContactListFragment subclass that differs only in the
 * selection string returned from getWhereString. getItem maps a position to one of the two held
 * fragments, and getPageTitle turns the matching IMAGE_RES_IDS entry into an icon-only tab title.
 */
package com.cynenia.phone.ui.contacts;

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

import java.util.Locale;

public class ContactListPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = ContactListPagerAdapter.class.getSimpleName();

    /**
     * Expands to "(contacts.is_callable_user=1)"; Locale.US keeps the formatting independent of
     * the device locale.
     */
    private static final String ALL_CALLABLE_CONTACTS_WHERE =
            String.format(Locale.US, "(%s=1)", "contacts.is_callable_user");
    /**
     * Gives "((contacts.is_callable_user=1)) AND contacts.is_favorite_user=1", so favorites are
     * always a subset of callable contacts.
     */
    private static final String CALLABLE_FAVORITES_WHERE =
            String.format(Locale.US, "(%s) AND %s=1", ALL_CALLABLE_CONTACTS_WHERE,
                    "contacts.is_favorite_user");

    public static class AllContactsListFragment extends ContactListFragment {
        @Override
        public String getWhereString() {
            return ALL_CALLABLE_CONTACTS_WHERE;
        }
    }

    public static class FavoriteContactsListFragment extends ContactListFragment {
        @Override
        public String getWhereString() {
            return CALLABLE_FAVORITES_WHERE;
        }
    }

    /**
     * Indexed by page position and must follow getItem's order: 0 is all contacts, 1 is favorites.
     */
    private int[] IMAGE_RES_IDS = {
        R.drawable.ic_list_black_24dp,
        R.drawable.ic_favorite_border_black_24dp
    };

    @Inject
    private Context mContext;

    /**
     * getItem returns these same instances, and FragmentPagerAdapter only asks for a page whose
     * fragment is not already attached.
     */
    @Inject
    private AllContactsListFragment mAllContactsListFragment;

    @Inject
    private FavoriteContactsListFragment mFavoriteContactsListFragment;

    @Inject
    public ContactListPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
        case 0:
            fragment = mAllContactsListFragment;
            break;
        case 1:
            fragment = mFavoriteContactsListFragment;
            break;
        default:
            fragment = null;
            PtLog.errorf(TAG,"View pager adapter requested position exceeds length: %d of %d",
                    position, getCount());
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
        // The span covers the single space, so the tab shows only the icon.
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
