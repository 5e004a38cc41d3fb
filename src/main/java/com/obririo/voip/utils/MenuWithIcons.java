package com.obririo.voip.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.voip.utils.logging.PtLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog builder that shows a list of rows, each with a text and an icon. Each row id maps to an
 * IAction class that is created when the row is clicked.
 */
public abstract class MenuWithIcons extends AlertDialog.Builder implements android.content.DialogInterface.OnClickListener {

    private static final String TAG = MenuWithIcons.class.getSimpleName();

    /**
     * Implementations need a public no-argument constructor, because newInstance creates them.
     * onClick ignores the return value.
     */
    public interface IAction {
        boolean performAction(Context context, Bundle extras);
    }

    MenuAdapter adapter_;
    private Context context_;
    private Map<Integer, Class<? extends IAction>> actions_ = new HashMap<Integer, Class<? extends IAction>>();

    public static final int NO_ICON_ID = -1;

    /**
     * These ids are looked up by name through ApkUtils when the menu is constructed.
     * ApkUtils.setPackageName must already have been called, or the ids are -1.
     */
    private int menuItemLayoutId = ApkUtils.getResourceIdByName("layout", "menu_item_ext");

    private int menuIconId = ApkUtils.getResourceIdByName("id", "menu_icon");

    private int menuTitleId = ApkUtils.getResourceIdByName("id", "menu_title");

    /**
     * Private class used to hold all the data we need for an item in our menu We
     * need the id to send back to the menu handler, an itemText that we'll
     * display, and the id of the icon resource
     */
    private class MenuItem {
        private int id_;

        private String itemText_;

        private Drawable icon_;

        private Bundle params_;

        /**
         * @param context    : context
         * @param id         : id unique to this menu item
         * @param itemTextId : the text to display
         * @param iconId     : the icon
         * @param params     : some params to pass onto menu handler
         */
        public MenuItem(Context context, int id, int itemTextId, int iconId, Bundle params) {
            id_ = id;
            // The text resource must exist: a missing string throws here, and only a missing icon
            // is tolerated.
            itemText_ = context.getResources().getString(itemTextId);
            params_ = params;
            try {
                // NO_ICON_ID and unknown icon ids both leave icon_ null.
                icon_ = context.getResources().getDrawable(iconId);
            } catch (Resources.NotFoundException ignored) {
                icon_ = null;
            }
        }

        int getId() {
            return id_;
        }

        Bundle getParams() {
            return params_;
        }

        View instantiateView(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(menuItemLayoutId, parent, false);

            MenuItemViews viewsHolder = new MenuItemViews();

            viewsHolder.iconView = (ImageView) view.findViewById(menuIconId);
            viewsHolder.titleView = (TextView) view.findViewById(menuTitleId);

            // The holder is kept in the tag so that bindView can reach the child views of a
            // recycled row without searching for them again.
            view.setTag(viewsHolder);

            return view;
        }

        void bindView(View convertView) {
            MenuItemViews viewsHolder = (MenuItemViews) convertView.getTag();

            viewsHolder.titleView.setText(itemText_);
            if (icon_ != null) {
                viewsHolder.iconView.setVisibility(View.VISIBLE);
                viewsHolder.iconView.setImageDrawable(icon_);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned with
                // rows that have icons.
                viewsHolder.iconView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stateless class that is used for the View Holder pattern
     */
    private class MenuItemViews {
        ImageView iconView;
        TextView titleView;
    }

    private class MenuAdapter extends BaseAdapter {

        private final List<MenuItem> mItemsCache = new ArrayList<MenuItem>();

        private Context mContext;

        public MenuAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mItemsCache.size();
        }

        public void addItem(int id, int stringId, int iconId, Bundle params) {
            mItemsCache.add(new MenuItem(mContext, id, stringId, iconId, params));
        }

        @Override
        public MenuItem getItem(int index) {
            return mItemsCache.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Returns the caller's menu id, not the row position.
            return mItemsCache.get(index).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MenuItem menuItem = mItemsCache.get(position);

            View view;
            // All rows share one layout, so any recycled convertView already carries a
            // MenuItemViews tag.
            if (convertView == null) {
                view = menuItem.instantiateView(mContext, parent);
            } else {
                view = convertView;
            }

            menuItem.bindView(view);

            return view;
        }
    }

    public MenuWithIcons(Context context) {
        super(context);
        context_ = context;
        adapter_ = new MenuAdapter(context);
        // This builder is the click listener. Items added later go into this same adapter.
        setAdapter(adapter_, this);
    }

    /**
     * Adds a single menu item to the end of the menu
     *
     * @param id         : the id unique to this menu item
     * @param itemTextId : the text to display
     * @param iconId     : the icon. May be NO_ICON_ID (to achieve indent if some other items in menu has icons)
     * @param params     : some params to pass onto menu handler
     * @param actionType : type of action to perform if menu item is selected
     */
    public void addMenuItem(int id, int itemTextId, int iconId, Bundle params, Class<? extends IAction> actionType) {
        // Adding a second item with an existing id keeps both rows, but the later action class
        // replaces the earlier one for both.
        adapter_.addItem(id, itemTextId, iconId, params);
        actions_.put(id, actionType);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row position, and it is used directly as the adapter index.
        MenuItem item = adapter_.getItem(which);

        try {
            // An id with no action class, or a class that cannot be instantiated, fails here and
            // is only logged.
            Class<? extends IAction> actionType = actions_.get(item.getId());
            IAction action = actionType.newInstance();
            action.performAction(context_, item.getParams());
        } catch (Exception e) {
            PtLog.wtf(TAG, e);
        }
    }

}
