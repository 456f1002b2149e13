/*
 * Backs a ListView with a list of MenuModel rows, reusing row views. Each row's icon bitmap is
 * loaded from assets again on every getView call.
 */
package com.brilarix.csht.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.csht.R;
import com.brilarix.csht.entity.MenuModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The drawer menu rows: an icon from the assets folder "menu/" and the name.
 */
public class MenuAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as given, not copied, so changes to it show after notifyDataSetChanged.
     */
    private List<MenuModel> menuList;

    public MenuAdapter(Context context, List<MenuModel> menuList) {
        this.context = context;
        this.menuList = menuList;
    }

    @Override
    public int getCount() {
        return menuList.size();
    }

    @Override
    public Object getItem(int position) {
        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
        }
        MenuModel model = menuList.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
        TextView name = (TextView) convertView.findViewById(R.id.menu_item_name);
        name.setText(model.getName());
        // Clears any icon a recycled row still shows, so a row whose icon fails to load never
        // shows another row's icon.
        icon.setImageBitmap(null);
        try {
            // Example: an icon of "order.png" opens the asset path menu/order.png; the decode runs
            // on the UI thread each time the row is bound.
            InputStream in = context.getAssets().open("menu/" + model.getIcon());
            icon.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (IOException e) {
            // No such icon: the row shows its name only
        }
        return convertView;
    }
}
