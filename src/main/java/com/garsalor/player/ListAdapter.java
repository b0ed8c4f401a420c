/*
 * Binds a list of FileElement entries, both folders and media files, into RecyclerView rows built
 * from one item layout. onBindViewHolder fills each row from its element. Media rows get a name
 * with an optional search highlight, the file size and dimensions, a duration from secondToTime
 * and a new-media badge. Folder rows get a shortened name, a media count and a new-folder badge.
 * The list is shared with the caller, add and remove keep row positions in step with it, and each
 * ViewHolder forwards taps and long presses with the adapter position to the listeners set on the
 * adapter.
 */
package com.garsalor.player;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> implements RecyclerViewItemEnabler {
    /**
     * Shared with the caller, and every position the adapter uses indexes into it, so a change
     * made elsewhere needs a matching notify call before the next bind.
     */
    List<FileElement> pList;
    Context context;
    boolean showCheckBoxes = true;

    /**
     * Applied to each row's itemView on bind; setAllItemsEnabled changes it and then rebinds all
     * rows.
     */
    boolean mAllEnabled = true;
    /**
     * Both listeners may stay null, since the ViewHolder checks before calling either one.
     */
    OnItemClickListener mItemClickListener;
    OnLongClickListener mItemLongClickListener;

    /**
     * Age window for the new-media badge in milliseconds, added to an element's added date; the
     * constructor always overwrites the -1 default.
     */
    long tagNEWMillis = -1L;
    String searchQuery = null;

    /**
     * The list is kept by reference, so add() and remove() change the caller's list. showCheckBoxes
     * sets checkbox visibility, tagNew is the badge window in milliseconds, and a null searchQuery
     * turns highlighting off.
     */
    public ListAdapter(List<FileElement> pList, boolean showCheckBoxes, Context context, long tagNew, String searchQuery) {
        this.pList = pList;
        this.showCheckBoxes = showCheckBoxes;
        this.context = context;
        this.tagNEWMillis = tagNew;
        this.searchQuery = searchQuery;
    }

    /**
     * Folders and media rows are two view types, so a holder bound as one is never reused for the
     * other.
     */
    @Override
    public int getItemViewType(int pos) {
        return pList.get(pos).isFolder() ? 1 : 0;
    }

    /**
     * Both view types inflate the same layout, and folder rows differ only in what
     * onBindViewHolder changes on it.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listelement, parent, false);

        // create ViewHolder
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        // Each branch sets every view it touches on each of its paths, so a recycled holder of the
        // same type does not keep the previous row's text, badge or image.
        FileElement pp = pList.get(pos);
        if (!pp.isFolder()) {
            String name = pp.getName();
            // Everything from the last dot on is dropped, so "clip.v1.mp4" is shown as "clip.v1".
            // A name with no dot is shown whole.
            if (name.lastIndexOf(".") >= 0)
                name = name.substring(0, name.lastIndexOf("."));

            // Only the first case-insensitive match is highlighted: with query "ip" and the name
            // "Clip", the lowercase "clip" matches at 2, so characters 2 up to 4 get the
            // background span.
            if (searchQuery != null) {
                int startPos = name.toLowerCase().indexOf(searchQuery.toLowerCase());
                int endPos = startPos + searchQuery.length();
                if (startPos >= 0) {
                    Spannable spanText = Spannable.Factory.getInstance().newSpannable(name);
                    spanText.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.search_highlight_color)), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.tName.setText(spanText);
                } else
                    holder.tName.setText(name);
            } else
                holder.tName.setText(name);

            // -1 means the size could not be read, and in that case only width x height is shown.
            long fLength = -1L;
            // The path is rebuilt from the parent folder and the name, so the size is read from
            // disk at bind time.
            File file = new File(pp.getParentFolder() + File.separator + pp.getName());
            if (file.exists())
                fLength = file.length();
            if (fLength != -1L)
                holder.tDimensions.setText(getSizeWithUnit(fLength) + " · " + pp.getWidth() + "x" + pp.getHeight());
            else
                holder.tDimensions.setText(pp.getWidth() + "x" + pp.getHeight());
            holder.tDuration.setText(secondToTime(pp.getDuration()));

            //NEW MEDIA MANAGEMENT
            long nowMillis = System.currentTimeMillis();
            // The badge shows only while the last access date is -1 and the element was added
            // within tagNEWMillis of now; with a one-day window, an element added 2 hours ago
            // shows it and one added 2 days ago does not.
            if (pp.getLastAccessDate() == -1L) {
                if (pp.getAddedDate() + tagNEWMillis >= nowMillis)
                    holder.lNewMedias.setVisibility(View.VISIBLE);
                else
                    holder.lNewMedias.setVisibility(View.GONE);
            } else
                holder.lNewMedias.setVisibility(View.GONE);
        } else {
            // Names longer than 25 characters keep their first 25 and get "...", so a 30-character
            // name shows as 28 characters.
            if (pp.getName().length() > 25)
                holder.tName.setText(pp.getName().substring(0, 25) + "...");
            else
                holder.tName.setText(pp.getName());
            // Counts of 0 and 1 both use the singular string, and only counts above 1 use the
            // plural one.
            if (pp.getMediaCount() > 1)
                holder.tDimensions.setText(String.format(context.getString(R.string.media_count_plus), Integer.toString(pp.getMediaCount())));
            else
                holder.tDimensions.setText(String.format(context.getString(R.string.media_count_one), Integer.toString(pp.getMediaCount())));
            if (pp.getFolderHasAtLeastOneNewFile())
                holder.lNewFolders.setVisibility(View.VISIBLE);
            else
                holder.lNewFolders.setVisibility(View.GONE);
            // Media rows never set duration back to visible, which works because folder holders
            // are only reused for folder rows.
            holder.tDuration.setVisibility(View.GONE);
        }
        if (!pp.isFolder()) {
            // An empty image ID clears the image, so a recycled holder does not show the previous
            // row's thumbnail.
            if (!pp.getImageID().equals(""))
                holder.image.setImageURI(Uri.fromFile(new File(pp.getImageID())));
            else
                holder.image.setImageDrawable(null);
        } else {
            holder.image.setImageResource(R.drawable.folder2);
            // The name margin, the image height and a negative left margin of a third of image_dim
            // all come from integer resources; with image_dim 90 the image shifts 30 pixels left.
            // None of this is undone later, which relies on folders and media having separate view
            // types.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tName.getLayoutParams();
            params.setMargins(context.getResources().getInteger(R.integer.name_distance), params.topMargin, 0, 0);
            holder.tName.setLayoutParams(params);
            holder.image.getLayoutParams().height = context.getResources().getInteger(R.integer.image_dim);
            ((RelativeLayout.LayoutParams) holder.image.getLayoutParams()).leftMargin = context.getResources().getInteger(R.integer.image_dim) * -1 / 3;
        }
        // setChecked here does not run the click listener set below, so binding does not change
        // any selection state.
        holder.checkBox.setChecked(pList.get(pos).getSelectedState());
        // The tag carries the bound element, so the listener can update it without a position
        // lookup.
        holder.checkBox.setTag(pList.get(pos));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                FileElement element = (FileElement) cb.getTag();
                element.setSelectedState(cb.isChecked());
                pList.get(pos).setSelectedState(cb.isChecked());
                Toast.makeText(
                        v.getContext(),
                        "Clicked on Checkbox: " + cb.getText() + " is "
                                + cb.isChecked(), Toast.LENGTH_LONG).show();
            }
        });
        // INVISIBLE, unlike GONE, keeps the checkbox's space in the row, so the layout stays
        // aligned with checkboxes hidden.
        if (!showCheckBoxes)
            holder.checkBox.setVisibility(View.INVISIBLE);
        // Every row takes the adapter-wide flag, and getItemEnabled is not consulted here.
        holder.itemView.setEnabled(isAllItemsEnabled());
    }
    @Override
    public int getItemCount() {
        return pList.size();
    }
    /**
     * pos must be in 0..size. The notify calls animate the inserted row and rebind the rows from
     * pos on, so their checkboxes follow their new positions. The returned list is the same
     * backing list.
     */
    public List<FileElement> add(FileElement fe, int pos) {
        pList.add(pos, fe);
        notifyItemInserted(pos);
        notifyItemRangeChanged(pos, pList.size() - pos);
        return pList;
    }
    /**
     * Removes by index, not by element, so pos must be in 0..size-1. The rows after it are
     * rebound, so their checkboxes follow their new positions.
     */
    public List<FileElement> remove(int pos) {
        pList.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, pList.size() - pos);
        return pList;
    }
    public List<FileElement> getList() {
        return pList;
    }
    @Override
    public boolean isAllItemsEnabled() {
        return mAllEnabled;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface OnLongClickListener {
        public void onItemLongClick(View view, int position);
    }

    public void SetOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void SetOnLongClickListener(OnLongClickListener itemLongClickListener) {
        mItemLongClickListener = itemLongClickListener;
    }

    /**
     * Rebinding every row pushes the new flag into each itemView, because onBindViewHolder is
     * where the flag is applied.
     */
    public void setAllItemsEnabled(boolean value) {
        mAllEnabled = value;
        notifyItemRangeChanged(0, getItemCount());
    }
    /**
     * Java's % keeps the sign of x, so mod(-7, 60) gives -7 + 60 = 53; for x >= 0 it equals x % y,
     * and y = 0 throws ArithmeticException.
     */
    public int mod(int x, int y) {
        int result = x % y;
        return result < 0 ? result + y : result;
    }
    /**
     * BigDecimal(float) holds the float's exact binary value, and HALF_UP rounds that value, so
     * 1.5f stays 1.5 at two places; negative places throw.
     */
    private float roundFloat(float f, int places) {
        if (places < 0) throw new IllegalArgumentException();
        java.math.BigDecimal bd = new java.math.BigDecimal(f);
        bd = bd.setScale(places, java.math.RoundingMode.HALF_UP);
        return bd.floatValue();
    }
    /**
     * Divides by 1024 up to three times and moves to the next unit each time the result is at
     * least 1. For example, 1536 bytes gives 1.5 with the KB string, and anything of a GB or more
     * stays in GB. The number is rounded to two places and joined to the unit with no space.
     */
    private String getSizeWithUnit(long file_length) {
        float file_size = file_length;
        String temp_file_category = context.getString(R.string.dim_bytes);
        float temp_file_length = file_size / 1024;
        if (temp_file_length >= 1) {
            file_size = temp_file_length;
            temp_file_category = context.getString(R.string.dim_kb);
        }
        temp_file_length = file_size / 1024;
        if (temp_file_length >= 1) {
            file_size = temp_file_length;
            temp_file_category = context.getString(R.string.dim_mb);
        }
        temp_file_length = file_size / 1024;
        if (temp_file_length >= 1) {
            file_size = temp_file_length;
            temp_file_category = context.getString(R.string.dim_gb);
        }
        return Float.toString(roundFloat(file_size, 2)) + temp_file_category;
    }
    /**
     * Zero or negative input returns an empty string. Seconds roll up into minutes, hours, days,
     * weeks, months of 4 weeks and years of 12 months, and the largest non-zero tier decides which
     * two or three units are shown.
     */
    public String secondToTime(int totSeconds) {
        String time = "";
        if (totSeconds > 0) {
            if (totSeconds < 60) {
                time = Integer.toString(totSeconds) + context.getString(R.string.seconds);
            } else {
                // For 3725 seconds: seconds 5 and minutes 62, which become hours 1 and minutes 2,
                // so 1, 2 and 5 are shown with their unit strings.
                int seconds = mod(totSeconds, 60);
                int minutes = totSeconds / 60;
                int hours = 0;
                if (minutes >= 60) {
                    hours = minutes / 60;
                    minutes = mod(minutes, 60);
                }
                int days = 0;
                if (hours >= 24) {
                    days = hours / 24;
                    hours = mod(hours, 24);
                }
                int weeks = 0;
                if (days >= 7) {
                    weeks = days / 7;
                    days = mod(days, 7);
                }
                int months = 0;
                // A month here is exactly 4 weeks, so 30 days becomes months 1 and days 2, and the
                // output shows only the month.
                if (weeks >= 4) {
                    months = weeks / 4;
                    weeks = mod(weeks, 4);
                }
                int years = 0;
                if (months >= 12) {
                    years = months / 12;
                    months = mod(months, 12);
                }
                // Below one week, days and hours are shown if there is at least one day; otherwise
                // hours, minutes and seconds are shown, each only when non-zero.
                if ((years <= 0) && (months <= 0) && (weeks <= 0)) {
                    if (days > 0) {
                        time = Integer.toString(days) + " " + context.getString(R.string.days) + " ";
                        if (hours > 0)
                            time += Integer.toString(hours) + " " + context.getString(R.string.hours) + " ";
                    } else {
                        if (hours > 0)
                            time += Integer.toString(hours) + context.getString(R.string.hours) + " ";
                        if (minutes > 0)
                            time += Integer.toString(minutes) + context.getString(R.string.minutes) + " ";
                        if (seconds > 0)
                            time += Integer.toString(seconds) + context.getString(R.string.seconds);
                    }
                } else if ((years <= 0) && (months <= 0)) {
                    if (weeks > 0)
                        time = Integer.toString(weeks) + " " + context.getString(R.string.weeks) + " ";
                    if (days > 0)
                        time += " " + Integer.toString(days) + " " + context.getString(R.string.days);
                } else {
                    if (years > 0)
                        time = Integer.toString(years) + " " + context.getString(R.string.years) + " ";
                    if (months > 0)
                        time += Integer.toString(months) + " " + context.getString(R.string.months) + " ";
                    if (weeks > 0)
                        time += Integer.toString(weeks) + " " + context.getString(R.string.weeks) + " ";
                }
            }
        }
        return time;
    }

    /**
     * Every position reports enabled, and onBindViewHolder applies only the adapter-wide flag.
     */
    @Override
    public boolean getItemEnabled(int position) {
        return true;
    }

    /**
     * Looks up the row's child views once and routes taps on the whole row to the adapter's
     * listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,View.OnLongClickListener{
        public TextView tName;
        public TextView tDuration;
        public TextView tDimensions;
        public LinearLayout lNewMedias;
        public LinearLayout lNewFolders;
        public CheckBox checkBox;
        public ImageView image;
        public ViewHolder(View v) {
            super(v);
            tName = (TextView) v.findViewById(R.id.tName);
            tDuration = (TextView) v.findViewById(R.id.tDuration);
            tDimensions = (TextView) v.findViewById(R.id.tDimensions);
            image = (ImageView) v.findViewById(R.id.imageView);
            lNewMedias = (LinearLayout) v.findViewById(R.id.lNewMedias);
            lNewFolders = (LinearLayout) v.findViewById(R.id.lNewFolders);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the adapter is updating,
            // and the listener receives that value unchanged.
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(v, getAdapterPosition());
        }
        @Override
        public boolean onLongClick(View v) {
            if (mItemLongClickListener != null)
                mItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press even when no listener is set, so no click
            // follows it.
            return true;
        }
    }
}
