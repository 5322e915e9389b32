/*
 * Backs a list that groups magazines under year headings. The constructor flattens the given
 * magazines into one list that holds Integer year headers and Magazine items, and it adds a header
 * whenever a magazine's year differs from the previous one. Example: years 2012, 2012, 2011 give
 * [2012, m1, m2, 2011, m3]. getView inflates a separator row for an Integer and a magazine row for
 * a Magazine.
 */
package com.lanvavio.anderlechtkiosk.androidapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.anderlechtkiosk.androidapp.R;
import com.lanvavio.anderlechtkiosk.androidapp.model.Magazine;

import java.io.File;
import java.util.ArrayList;

public class LazyAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Object> list = new ArrayList<Object>();
    /**
     * Static, so every instance shares it, and each constructor call reassigns it.
     */
    private static LayoutInflater inflater=null;
    private int year;
    
    public LazyAdapter(Activity a, ArrayList<Magazine> mags) {
        activity = a;
        // An empty list adds no header, so getCount returns 0.
        if (mags.size()>0){
        	year = mags.get(0).getYear();
        	
        	list.add(Integer.valueOf(year));
        	for (Magazine m: mags){
        		int newYear = m.getYear();
        		// Only a change from the previous item's year adds a header, so unsorted input
        		// such as 2012, 2011, 2012 shows the 2012 header twice.
        		if (year!=newYear){
	        		year = newYear;
	        		list.add(Integer.valueOf(year));
	        	}
        		list.add(m);
        	}
        }
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Uses the position as the id, because headers and magazines sit in the same list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        Object item = list.get(position);
        if (item instanceof Magazine){        
        	Magazine mag = (Magazine) item;
	        vi=inflater.inflate(R.layout.list_row, null);
	        TextView title = vi.findViewById(R.id.title);
	        ImageView thumb_image=vi.findViewById(R.id.list_image);
	        ImageView check=vi.findViewById(R.id.check);
	        
	        File cacheDir = activity.getApplicationContext().getExternalCacheDir();
	        // Shows the check mark only when the issue's index.html exists under
	        // cacheDir/<publishID>/content.
	        File magContent = new File(cacheDir.getAbsolutePath() +"/"+mag.getPublishID()+"/content/index.html");
	        if(magContent.exists()) check.setVisibility(View.VISIBLE);
	
	        title.setText(mag.getTitle());
	        // decodeFile returns null when icon_small.png is missing, which leaves the image view
	        // with no bitmap.
	        Bitmap icon = BitmapFactory.decodeFile(cacheDir.getAbsolutePath()+ "/"+mag.getPublishID()+ "/icon_small.png");
	        thumb_image.setImageBitmap(icon);
        }else {
	        vi=inflater.inflate(R.layout.list_separator, null);
	        TextView title = vi.findViewById(R.id.year);
	        // Headers are Integer objects, so toString prints the year.
	        title.setText(item.toString());
        }
        return vi;
    }
}
