package com.garvomex.BILTMORE.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvomex.BILTMORE.R;
import com.garvomex.BILTMORE.modal.MenuListItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class MenuItemsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MenuListItem> data;

    public MenuItemsAdapter(Context context, ArrayList<MenuListItem> data) {
        this.context = context;
        this.data = data;
    }

    public ArrayList<MenuListItem> getData() {
        return data;
    }

    public void upDateEntries(ArrayList<MenuListItem> entries) {
        data = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
        }
        MenuListItem item = data.get(position);
        TextView label = convertView.findViewById(R.id.label);
        ImageView icon = convertView.findViewById(R.id.icon);
        label.setText(item.getLabel());
        if (item.getFcolor() != null) {
            label.setTextColor(Color.parseColor(item.getFcolor()));
        }
        if (item.getBackground() != null) {
            convertView.setBackgroundColor(Color.parseColor(item.getBackground()));
        }
        icon.setImageBitmap(null);
        icon.setTag(item.getIconUrl());
        if (item.getIconUrl() != null) {
            new DownloadIcon(icon, item.getIconUrl()).execute();
        }
        return convertView;
    }

    private static class DownloadIcon extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView icon;
        private final String iconUrl;

        DownloadIcon(ImageView icon, String iconUrl) {
            this.icon = icon;
            this.iconUrl = iconUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try (InputStream in = new URL(iconUrl).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("icon", iconUrl, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // the row may show another item by now
            if (iconUrl.equals(icon.getTag())) {
                icon.setImageBitmap(bitmap);
            }
        }
    }
}
