/*
 * Backs a grid of articles loaded from DatabaseSyncHelper for the current sort order and
 * compartment that MainActivity reports. It keeps a full list, which is the source for name
 * filtering, and a shown list that getCount, getItem, getView, remove and updateCount all work on.
 * getView picks either the article's photo, cropped to a ringed circle, or a thumbnail from a
 * table indexed by icon type, count and expiry state. For two expiry states it also runs a looping
 * color-filter animation held in the recycled row's ViewHolder.
 */
package net.pelvorio.tiko;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Activity passed in is cast to MainActivity here and in refreshArtikel, so any other Activity
 * type throws ClassCastException.
 */
public class TikoImageAdapter extends BaseAdapter implements Filterable {
    private Activity activity;

    private DatabaseSyncHelper db = null;
    /**
     * Full, unfiltered list; ItemFilter always searches this one, never the shown list.
     */
    private List<Artikel> artikel = null;

    /**
     * Read only in getView, so a change shows on the next bind of each tile.
     */
    private boolean mPayedSync = false;

    /**
     * List the grid actually shows; publishResults replaces it, and remove and updateCount edit it
     * in place.
     */
    private List<Artikel> filteredArtikel;
    private ItemFilter itemFilter;

    // Keep all Images in array
    private Integer[] mThumbIds = {

            R.drawable.typ_1_icon_0, R.drawable.typ_1_icon_1,
            R.drawable.typ_1_icon_2, R.drawable.typ_1_multi_0,
            R.drawable.typ_1_multi_1, R.drawable.typ_1_multi_2,

            R.drawable.typ_2_icon_0, R.drawable.typ_2_icon_1,
            R.drawable.typ_2_icon_2, R.drawable.typ_2_multi_0,
            R.drawable.typ_2_multi_1, R.drawable.typ_2_multi_2,

            R.drawable.typ_3_icon_0, R.drawable.typ_3_icon_1,
            R.drawable.typ_3_icon_2, R.drawable.typ_3_multi_0,
            R.drawable.typ_3_multi_1, R.drawable.typ_3_multi_2,

            R.drawable.typ_4_icon_0, R.drawable.typ_4_icon_1,
            R.drawable.typ_4_icon_2, R.drawable.typ_4_multi_0,
            R.drawable.typ_4_multi_1, R.drawable.typ_4_multi_2,

            R.drawable.typ_mhd_icon_0, R.drawable.typ_mhd_icon_1,
            R.drawable.typ_mhd_icon_2, R.drawable.typ_mhd_multi_0,
            R.drawable.typ_mhd_multi_1, R.drawable.typ_mhd_multi_2
    };

    /**
     * Both lists come from separate getAllArtikel calls with the same arguments; getFilter is
     * called so the single ItemFilter exists from the start.
     */
    public TikoImageAdapter(Activity activity, Context c) {
        db = new DatabaseSyncHelper(c);
        artikel = db.getAllArtikel(true, ((MainActivity) activity).sortOrder(), ((MainActivity) activity).aktFach(),
                false);

        filteredArtikel = db.getAllArtikel(true, ((MainActivity) activity).sortOrder(),
                ((MainActivity) activity).aktFach(), false);
        this.activity = activity;
        getFilter();
    }

    public int getCount() {
        return filteredArtikel.size();
    }

    public Object getItem(int position) {
        return filteredArtikel.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so it changes whenever filtering or removal shifts the
        // list.
        return position;
    }

    public void setPayedSync(boolean pS) {
        this.mPayedSync = pS;
    }

    public boolean getPayedSync() {
        return this.mPayedSync;
    }

    /**
     * Expects a view built by getView, whose tag is a ViewHolder; it only resets the selection
     * overlay and redraws that one view.
     */
    public void refresh(View convertView) {

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.imgOverlayViewFlag.setImageResource(R.drawable.icon_select_none);
        convertView.invalidate();

    }

    /**
     * Loops to the adapter count, but getChildAt only covers the visible child views and returns
     * null past them, hence the null check.
     */
    public void refreshAll(GridView gridview) {

        for (int i = 0; i < gridview.getCount(); i++) {
            View vEntry = gridview.getChildAt(i);
            if (vEntry != null)
                vEntry.invalidate();
        }
    }

    /**
     * Reloads both lists, so any earlier filter result is dropped until filtering runs again; only
     * the visible children are invalidated.
     */
    public void refreshArtikel(GridView gridview) {
        this.artikel = this.db.getAllArtikel(true, ((MainActivity) activity).sortOrder(), ((MainActivity) activity)
                .aktFach(), false);
        this.filteredArtikel = this.db.getAllArtikel(true, ((MainActivity) activity).sortOrder(),
                ((MainActivity) activity).aktFach(), false);

        for (int i = 0; i < gridview.getCount(); i++) {
            View vEntry = gridview.getChildAt(i);
            if (vEntry != null)
                vEntry.invalidate();
        }

    }

    /**
     * Created once and reused, so every caller shares the same filter.
     */
    public Filter getFilter() {
        if (itemFilter == null) {
            itemFilter = new ItemFilter();
        }

        return itemFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            if (constraint != null && constraint.length() > 0) {
                List<Artikel> tempList = new ArrayList<Artikel>();
                for (Artikel artikel : artikel) {
                    if (artikel.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(artikel);
                    }
                }

                results.count = tempList.size();
                results.values = tempList;
            } else {
                results.count = artikel.size();
                // With no constraint, values is the full list object itself, so afterwards both
                // fields point to one list and remove or updateCount then change the full list
                // too.
                results.values = artikel;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list wholesale and asks the grid to rebind every visible tile.
            filteredArtikel = (List<Artikel>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by UUID and edits only the shown list; it does not call notifyDataSetChanged.
     */
    public void remove(Artikel artikel) {
        for (int i = 0; i < filteredArtikel.size(); i++) {
            if (artikel.getUUID().equals(filteredArtikel.get(i).getUUID()))
                filteredArtikel.remove(i);
        }
    }

    /**
     * The lookup goes by UUID, as the list may have been reloaded since the tile was selected. If
     * mArtikel is given, it replaces the entry with the count anzahl. Otherwise only the count
     * changes. Nothing changes when the item is not found.
     */
    public void updateCount(Artikel artikel, int anzahl, Artikel mArtikel) {
        int i = -1;
        // The loop does not stop at a hit, so with repeated UUIDs the last match is the one
        // changed.
        for (int j = 0; j < this.filteredArtikel.size(); j++)
            if (artikel.getUUID().equals(this.filteredArtikel.get(j).getUUID()))
                i = j;
        if (mArtikel != null && i >= 0) {
            // The count is set on the replacement before it is stored, so the new entry carries
            // anzahl, not its own count.
            mArtikel.setAnzahl(anzahl);
            this.filteredArtikel.set(i, mArtikel);

        } else if (i >= 0 && i < this.filteredArtikel.size())
            this.filteredArtikel.get(i).setAnzahl(anzahl);
    }

    // Keeps the start color for the whole animation step instead of interpolating
    class tikoEvaluator implements TypeEvaluator<Integer> {

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            // With three keyframes, each of the two segments shows its own start color for its
            // whole length, so the filter steps between colors instead of fading.
            return startValue;
        }

    }

    /**
     * Caches the row's views, plus the row's animator, so a recycled row keeps and reuses the same
     * animator.
     */
    public static class ViewHolder {

        public ObjectAnimator animator = null;
        public TextView txtViewTitle;
        public ImageView imgViewFlag;
        public ImageView imgOverlayViewFlag;
        public ImageView imgOverlayViewFlag2;

    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = this.activity.getLayoutInflater();
        Artikel artikel = (Artikel) getItem(position);

        ViewHolder holder = null;

        View rowView = null;

        if (convertView == null) {

            {
                holder = new ViewHolder();
                // Inflated without a parent, and the holder is stored as the view's tag, which
                // refresh and later reuse read back.
                rowView = inflater.inflate(R.layout.grid_row, null);
                holder.txtViewTitle = (TextView) rowView.findViewById(R.id.gridTextView);
                holder.imgViewFlag = (ImageView) rowView.findViewById(R.id.gridImageView);
                holder.imgOverlayViewFlag = (ImageView) rowView.findViewById(R.id.gridOverlayImageView);
                holder.imgOverlayViewFlag2 = (ImageView) rowView.findViewById(R.id.gridOverlayImageView2);
                rowView.setTag(holder);
            }

        } else {

            {
                holder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

        }

        int verfall = artikel.getVerfall();
        int anzahl = artikel.getAnzahl();
        int color = artikel.getColor();
        // Each icon type owns a block of six table entries, so the type times 6 picks the block;
        // for example type 2 with count 3 and verfall 1 gives 12 + 3 + 1 = 16, typ_3_multi_1.
        int icon = artikel.getIcon() * 6;
        int offset;
        // The second half of the block holds the multi images, used for any count above one.
        if (anzahl > 1)
            offset = 3;
        else
            offset = 0;

        // six images per icon type: three single, three multi, indexed by expiry state
        int global = icon + offset + verfall;

        Bitmap pic = artikel.getFoto();
        // A photo wins over the thumbnail table; if there is no photo and the index is past the
        // table, a recycled view keeps its earlier image.
        if (pic != null) {

            Drawable profilePic = new BitmapDrawable(cropCircle(pic, color));
            holder.imgViewFlag.setImageDrawable(profilePic);
        } else if (global < mThumbIds.length) {
            holder.imgViewFlag.setImageResource(mThumbIds[global]);

        }

        holder.txtViewTitle.setText(artikel.getName());
        holder.imgViewFlag.setTag(String.valueOf(artikel));
        // Rows are recycled, so the overlays are reset on every bind rather than only on creation.
        holder.imgOverlayViewFlag.setImageResource(R.drawable.icon_select_none);

        if (artikel.isNew() && mPayedSync)
            holder.imgOverlayViewFlag2.setImageResource(R.drawable.icon_neu);
        else
            holder.imgOverlayViewFlag2.setImageResource(R.drawable.icon_select_none);

        try {
            // Only verfall values equal to drawColorAlt or drawColorMittel animate; every other
            // state stops any running animator and clears the tint.
            if (!(artikel.getVerfall() == artikel.drawColorAlt || artikel.getVerfall() == artikel.drawColorMittel)) {
                if (holder.animator != null) {
                    holder.animator.setRepeatCount(1);
                    holder.animator.cancel();
                }
                holder.imgViewFlag.setColorFilter(0x00000000);
            } else if (holder.animator == null) {
                // ObjectAnimator drives the ImageView's setColorFilter(int) through the property
                // name "ColorFilter", cycling through the three colors.
                holder.animator = ObjectAnimator.ofInt(holder.imgViewFlag, "ColorFilter", 0x55ffffff, 0x22ffffff,
                        0xff888888);
                // Duration shrinks as verfall grows: verfall 1 gives 2000 ms per cycle, verfall 2
                // gives 1000 ms.
                holder.animator.setDuration((3 - artikel.getVerfall()) * 1000);
                holder.animator.setEvaluator(new tikoEvaluator());
                holder.animator.setRepeatMode(ValueAnimator.RESTART);
                holder.animator.setRepeatCount(ValueAnimator.INFINITE);
                holder.animator.start();
            } else {
                holder.animator.setDuration((3 - artikel.getVerfall()) * 1000);
                holder.animator.setRepeatCount(ValueAnimator.INFINITE);

                holder.animator.start();
            }

        } catch (Exception ex) {
        }

        return rowView;

    }

    /**
     * Takes the centered square of the shorter side: 400x300 crops from x = 200 - 150 = 50 with
     * side 300. It then paints a full circle in the given color and the photo as a circle 5 px
     * smaller on top, leaving a colored ring. A null bitmap returns null.
     */
    public Bitmap cropCircle(Bitmap bitmap, int color) {
        if (bitmap == null)
            return null;
        Bitmap output;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height) {
            output = Bitmap.createBitmap(bitmap, width / 2 - height / 2, 0, height, height);

        } else {
            output = Bitmap.createBitmap(bitmap, 0, height / 2 - width / 2, width, width);

        }

        BitmapShader shader;
        shader = new BitmapShader(output, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL);

        paint2.setColor(color);

        int heightA = output.getHeight();
        int widthA = output.getWidth();

        // ARGB_8888 keeps the corners outside the circles transparent.
        Bitmap bitmapDst = Bitmap.createBitmap(widthA, heightA, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapDst);

        // colored ring behind the photo circle
        canvas.drawCircle(widthA / 2, heightA / 2, widthA / 2, paint2);
        canvas.drawCircle(widthA / 2, heightA / 2, widthA / 2 - 5, paint);

        return bitmapDst;
    }

}
