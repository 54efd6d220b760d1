/*
 * RecyclerView adapter that shows each DayEntry as a row with a type icon, its free text and its
 * contact count, highlighting the row whose ID matches mSelectedID. A new list arrives through
 * setDayEntries and each replacement rebinds every row. Tapping a row records its ID as selected,
 * redraws and forwards the entry to the ListListener. The remove button soft-deletes through
 * erase() and the view model, and the row leaves the list only when a new list without it reaches
 * setDayEntries. setClickListener must be called before holders are created, because each holder
 * attaches the row click handler only if a listener exists at construction.
 */
package net.welnevel.simpleclusterdiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DayEntryAdapter extends RecyclerView.Adapter<DayEntryAdapter.ViewHolder> {

    private Context mCon;
    private ListListener mClickListener;
    private List<DayEntry> mEntries;
    private final DayEntryViewModel mViewModel;
    /**
     * 0 matches no saved entry, since Room assigns generated IDs from 1, so at start no row is
     * highlighted.
     */
    private int mSelectedID = 0;

    public DayEntryAdapter(List<DayEntry> entries, Context context, DayEntryViewModel viewModel){
        this.mCon = context;
        this.mEntries = entries;
        this.mViewModel = viewModel;
    }

    /**
     * notifyDataSetChanged rebinds all visible rows and gives no per-item animations.
     */
    void setDayEntries(List<DayEntry> entries) {
        this.mEntries = entries;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; passing the parent
        // still gives the row its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_day_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayEntryAdapter.ViewHolder holder, int position) {
        DayEntry entry = mEntries.get(position);
        holder.mItem = entry;
        holder.mTypeView.setImageDrawable(ContextCompat.getDrawable(mCon, entry.getTypeDrawable()));
        holder.mContentView.setText(entry.getFreeText());
        // Concatenating with an empty string makes a String; passing the int directly would make
        // setText treat it as a string resource ID.
        holder.mContactNum.setText(entry.getContactNum() + "");
        // Holders are recycled, so the plain background is set first; otherwise a reused row that
        // was highlighted would keep the selected background.
        holder.mView.setBackgroundResource(R.drawable.textlines);

        // Example: with mSelectedID 5, only the entry whose ID is 5 gets the selected background.
        if(entry.getID() == mSelectedID){
            holder.mView.setBackgroundResource(R.drawable.textlines_selected);
        }
    }

    @Override
    public int getItemCount() {
        // The list is null when the adapter was built with null and setDayEntries has not yet run;
        // the count is then 0.
        if(mEntries != null){
            return mEntries.size();
        }
        return 0;
    }

    /**
     * Not static, so each holder reads the adapter's context, listener and selected ID.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mTypeView;
        public final TextView mContentView;
        public final TextView mContactNum;
        public final ImageButton mRemoveButton;
        public DayEntry mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTypeView = view.findViewById(R.id.item_type);
            mContentView = view.findViewById(R.id.content);
            mContactNum = view.findViewById(R.id.contactNum);
            mRemoveButton = view.findViewById(R.id.remove_item_button);
            mRemoveButton.setImageDrawable(ContextCompat.getDrawable(mCon, R.drawable.ic_baseline_cancel_24));

            if (mClickListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Storing the ID rather than the position keeps the highlight on the same
                        // entry when the list is reordered.
                        mSelectedID = mItem.getID();
                        notifyDataSetChanged();
                        if (mClickListener != null) mClickListener.onListClick(mItem);
                    }
                });
            }

            mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter's list is left as it is; the updated entry goes to the view
                    // model.
                    mItem.erase();
                    mViewModel.updateEntry(mItem);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    public void setClickListener(ListListener listener){
        this.mClickListener = listener;
    }

    /**
     * Redraws all rows so the previous highlight is cleared.
     */
    public void setSelectedItemID(int id){
        this.mSelectedID = id;
        notifyDataSetChanged();
    }
}
