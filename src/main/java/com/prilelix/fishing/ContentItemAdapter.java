/*
 * Binds content items to RecyclerView rows that show a thumbnail, a title, a description and, for
 * items not yet available, an availability label, and passes row clicks to a listener. The list
 * given to the constructor is held by reference, so changes the caller makes to it appear after
 * the usual RecyclerView notify calls. Each view holder finds its views once and serves as its own
 * click listener.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContentItemAdapter extends RecyclerView.Adapter<ContentItemAdapter.ContentItemViewHolder>
{
    public class ContentItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView imageView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView availabilityView;

        public ContentItemViewHolder(View itemView)
        {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            titleView = (TextView)itemView.findViewById(R.id.textView1);
            subtitleView = (TextView)itemView.findViewById(R.id.textView2);
            availabilityView = (TextView)itemView.findViewById(R.id.textView3);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition gives the holder's current position in items; with no listener
            // set, clicks are ignored.
            if (listener != null)
                listener.onItemSelected(items.get(getAdapterPosition()));
        }
    }

    /**
     * Interface for delivering onClick events on a content item.
     */
    public interface ContentItemClickListener
    {
        /**
         * Called when the user clicks on a content item
         * @param item item they clicked
         */
        void onItemSelected(ApiClient.ContentItem item);
    }

    private Context context;
    private ArrayList<ApiClient.ContentItem> items;
    private ContentItemClickListener listener;

    public ContentItemAdapter(Context context, ArrayList<ApiClient.ContentItem> items, ContentItemClickListener listener)
    {
        this.context = context;
        // The caller's list is kept as is, not copied, and getItemCount follows its size.
        this.items = items;
        setListener(listener);
    }

    public void setListener(ContentItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public ContentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_list_row, parent, false);
        return new ContentItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContentItemViewHolder holder, int position)
    {
        ApiClient.ContentItem row = items.get(position);

        TextView tv;

        tv = holder.titleView;
        AppHelper.applyAllerFont(context, tv);
        tv.setText(row.getTitle());

        tv = holder.subtitleView;
        AppHelper.applyAllerFont(context, tv);
        tv.setText(row.getDescription());

        tv = holder.availabilityView;
        AppHelper.applyAllerFont(context, tv);

        // Unavailable items show their release date. Available ones hide the label.
        if (!row.isAvailable()) {
            // The label_available_on format string receives the item's available date as its
            // argument.
            tv.setText(String.format(context.getString(R.string.label_available_on), row.getAvailableDate()));
            tv.setVisibility(View.VISIBLE);
        } else
            tv.setVisibility(View.GONE);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves
        // thumbnail memory but drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        byte[] thumb_data = row.getThumbImageData();
        ImageView iv = holder.imageView;

        // Items with empty thumbnail data show the placeholder drawable instead of a decoded
        // image.
        if (thumb_data.length != 0)
            iv.setImageBitmap(BitmapFactory.decodeByteArray(thumb_data, 0, thumb_data.length, options));
        else
            iv.setImageResource(R.drawable.videoplaceholder);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
