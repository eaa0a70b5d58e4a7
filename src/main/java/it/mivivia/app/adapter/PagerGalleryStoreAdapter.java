/*
 * Feeds image pages to a ViewPager from either a list of bitmaps or a list of image URLs, chosen
 * by the constructor used. Each constructor sets the other list to null, so getCount and
 * instantiateItem use whichever list is present, and the count is zero when neither is. Each page
 * inflates the gallery item layout, loads its image through Glide, adds the view to the container
 * and returns that view as the page key. isViewFromObject compares the key by identity, and
 * destroyItem removes it.
 */
package it.mivivia.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import it.mivivia.app.R;

import java.util.List;

public class PagerGalleryStoreAdapter extends PagerAdapter {

    RequestOptions requestOptions;
    List<Bitmap> listDrawables;
    List<String> listDrawablesUrl;
    Context mContext;
    LayoutInflater mLayoutInflater;

    public PagerGalleryStoreAdapter(Context context, List<Bitmap> drawables) {
        this.mContext = context;
        this.listDrawables = drawables;
        this.listDrawablesUrl = null;
        // With a null context no inflater is created, so instantiateItem cannot build pages.
        if ( mContext != null )
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        requestOptions= new RequestOptions();

        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        // Bitmap pages are cropped to fill the view, while URL pages in the other constructor are
        // scaled to fit inside it.
        requestOptions.centerCrop();
    }

    public PagerGalleryStoreAdapter(List<String> drawablesUrl, Context context) {
        this.mContext = context;
        this.listDrawablesUrl = drawablesUrl;
        this.listDrawables = null;
        if ( mContext != null )
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        requestOptions= new RequestOptions();

        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.centerInside();
    }

    @Override
    public int getCount() {
        if ( listDrawables != null )
            return listDrawables.size();
        else if ( listDrawablesUrl != null )
            return listDrawablesUrl.size();

        return 0;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the inflated views themselves, so identity is the right match.
        return (view == (object));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item_galleria, container, false);
        ImageView imageView = itemView.findViewById(R.id.image_gallery);

        if ( listDrawables != null )
            Glide.with(mContext).applyDefaultRequestOptions(requestOptions).load(listDrawables.get(position)).into(imageView);
        else if ( listDrawablesUrl != null )
            Glide.with(mContext).applyDefaultRequestOptions(requestOptions).load(listDrawablesUrl.get(position)).into(imageView);




        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of pager_item_galleria to be a RelativeLayout.
        container.removeView((RelativeLayout)object);
    }
}
