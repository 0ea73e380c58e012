/*
 * Feeds a ListView with one flat list that mixes date header strings and image items, grouped by
 * date. addItems builds the list. The first group's date is held back as a pending header until a
 * second group arrives, and is then inserted at the top. getView picks one of two row layouts by
 * element type and fills image rows through ImageLoadTask, using the shared bitmap cache and the
 * parent list's size.
 */
package bg.renlalio.android.wallpapermanager.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.service.BitmapCache;
import bg.renlalio.android.wallpapermanager.service.ImageLoadTask;
import bg.renlalio.android.wallpapermanager.service.ImageSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that holds the contents of ListView.
 */
public class ImageListAdapter extends BaseAdapter {
    /**
     * Date of the first group while that group is shown without a header row; null once it has
     * been inserted, or after clear.
     */
    private String currentHeader = null;
    private Context context;
    private BitmapCache bitmapCache;
    private List<Object> items;

    public ImageListAdapter(Context context,
                            List<ImageItem> items,
                            BitmapCache bitmapCache) {
        this.context = context;
        this.bitmapCache = bitmapCache;
        this.items = new ArrayList<>();
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
        currentHeader = null;
        notifyDataSetChanged();
    }

    /**
     * Adds the items of a date group; the list mixes header strings and
     * image items, and the items following an existing header are replaced.
     */
    public void addItems(String date, List<ImageItem> newItems) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // First group: its items go in bare, so a list with a single date shows no header row.
        if (items.isEmpty()) {
            currentHeader = date;
            items.addAll(newItems);
        }
        else {
            // A group with another date has arrived, so the pending header is placed above the
            // first group's items and the pending state ends.
            if (currentHeader != null && currentHeader != date) {
                items.add(0, currentHeader);
                currentHeader = null;
            }
            int index = items.indexOf(date);
            // Example: with ["d1", x, x], calling addItems("d2", [y]) appends to give ["d1", x, x,
            // "d2", y]. Then addItems("d1", [z]) finds index 0, removes both x and inserts z,
            // giving ["d1", z, "d2", y].
            if (items.get(0) instanceof String && index == -1) {
                items.add(date);
                items.addAll(newItems);
            }
            else {
                // Removing at i shifts the next element into i, so i stays put until a header or
                // the end is reached. With index -1, i is 0 and any leading image items are
                // replaced.
                int i = index + 1;
                while (i < items.size() &&
                        items.get(i) instanceof ImageItem) {
                    items.remove(i);
                }
                items.addAll(i, newItems);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Image items map to 0 and every other element (a header string) maps to 1. Both values
        // must stay below getViewTypeCount.
        return getItem(position) instanceof ImageItem ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = null;

        // ListView recycles only views of the same type, so a non-null convertView already has the
        // layout for this case.
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    inflater = (LayoutInflater)
                            context.getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.image_list_item,
                            null);
                }
                ImageItem imgItem = (ImageItem) getItem(position);
                TextView copy = (TextView) convertView.
                        findViewById(R.id.header);
                copy.setText(imgItem.getCopyright());

                ImageView image = (ImageView) convertView.
                        findViewById(R.id.image);
                // The list's current width and height are passed as the target size for the image
                // load.
                ImageLoadTask.load(imgItem, image,
                        new ImageSize(parent.getWidth(), parent.getHeight()),
                        bitmapCache);
                break;
            case 1:
                if (convertView == null) {
                    inflater = (LayoutInflater)
                            context.getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.image_list_header,
                            null);
                }
                Object obj = getItem(position);
                TextView text = (TextView) convertView.
                        findViewById(R.id.header);
                text.setText(obj.toString());
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
