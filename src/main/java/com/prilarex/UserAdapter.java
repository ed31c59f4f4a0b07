package com.prilarex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the users grid in menu_cliente. Position i is contentList.get(i), the same index the
 * grid's click listener reads (the grid already takes its header row off the position). The two
 * placeholder rows (ID "0") that menu_cliente puts first stay empty and cannot be tapped; the
 * people follow them, each as its photo (FOTO, a URL) in a square of the column width and its
 * NOME label.
 */
public class UserAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, Object>> contentList;
    private int columnWidth;
    private DisplayImageOptions options;

    public UserAdapter(Context context, ArrayList<HashMap<String, Object>> contentList, int columnWidth) {
        this.context = context;
        this.contentList = contentList;
        this.columnWidth = columnWidth;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder_photo)
                .showImageForEmptyUri(R.drawable.placeholder_photo)
                .showImageOnFail(R.drawable.placeholder_photo)
                .cacheInMemory(true)
                .build();
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Object getItem(int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The placeholder rows carry ID "0": no one to open.
        return !contentList.get(position).get("ID").toString().equals("0");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.elenco_utenti, parent, false);
        }
        HashMap<String, Object> map = contentList.get(position);
        ImageView imgFoto = (ImageView) convertView.findViewById(R.id.img_utente);
        TextView txtNome = (TextView) convertView.findViewById(R.id.txt_utente);
        // The photo is as tall as the column is wide, so each cell is square.
        imgFoto.getLayoutParams().height = columnWidth;
        txtNome.setText(map.get("NOME").toString());
        ImageLoader.getInstance().displayImage(map.get("FOTO").toString(), imgFoto, options);
        convertView.setVisibility(isEnabled(position) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
