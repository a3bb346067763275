/*
 * Fills a RecyclerView grid with one tile per category held by Constants. Each tile's background
 * and icon are looked up as drawables by name, first by the category's position and then by its
 * display name. Taps are passed to the registered ItemClick with the tile's position.
 */
package com.myapplication.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.myapplication.R;
import com.myapplication.helpers.Constants;
import com.myapplication.models.Category;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ItemHolder>{
    /**
     * Must be set through setItemClick before the user taps a tile, since the click listener calls
     * it directly.
     */
    ItemClick itemClick;
    public void setItemClick(ItemClick itemClick) {
        this.itemClick = itemClick;
    }
    public interface ItemClick {
        public void itemClick(int position);
    }

    LayoutInflater layoutInflater;

    Category tempTitle;
    Activity context;
    DisplayImageOptions options;



    public GridAdapter(Activity context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // RGB_565 stores 2 bytes per pixel with no alpha channel; EXIF orientation is ignored.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }







    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout gridItemView = (RelativeLayout) layoutInflater.inflate(R.layout.grid_item, parent, false);
        return new ItemHolder(gridItemView);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {

        // look up drawables by position first, then by category name
        int bgID = context.getResources().getIdentifier("category_"+(position+1) +"_icon_bg", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name. Position 0 first tries
        // "category_1_icon_bg"; a display name "Rock" then tries "category_rock_icon_bg".
        if(bgID == 0) {
            String displName = Constants.getInstance().categories.get(position).displayNameCategory;
            if(displName!= null) {
                bgID = context.getResources().getIdentifier("category_" + displName.toLowerCase() + "_icon_bg", "drawable", context.getPackageName());
            }
        }
        // If both lookups returned 0, the background is cleared.
        holder.rootlayout.setBackgroundResource(bgID);

        // The same two-step lookup is used for the icon, without the "_bg" suffix.
        int imgID = context.getResources().getIdentifier("category_"+(position+1) +"_icon", "drawable", context.getPackageName());
        if(imgID == 0) {
            String displName = Constants.getInstance().categories.get(position).displayNameCategory;

            if(displName!= null) {
                    imgID = context.getResources().getIdentifier("category_" + displName.toLowerCase() + "_icon", "drawable", context.getPackageName());
            }
        }
        ImageLoader.getInstance().displayImage("drawable://"+ imgID, holder.categoryImageView, options, null);

        // The position is stored on the view so the click reports the position of the current
        // binding.
        holder.categoryImageView.setTag(position);


        holder.categoryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick.itemClick((Integer) v.getTag());

            }
        });

    }



    @Override
    public int getItemCount() {

        // The grid size follows the shared category list; the list must not change without
        // notifying the adapter.
        return Constants.getInstance().categories.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootlayout;
        ImageView categoryImageView;

        public ItemHolder(final View itemView){
            super(itemView);

            categoryImageView = (ImageView) itemView.findViewById(R.id.categoryImageView);
            rootlayout = (RelativeLayout) itemView.findViewById(R.id.rootlayout);



        }
    }
}
