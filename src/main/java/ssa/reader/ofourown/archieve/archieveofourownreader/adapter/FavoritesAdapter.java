/*
 * Shows saved works in a RecyclerView and lets the user open or delete them. Binding fills a row
 * from a WorkItem, asks the database whether the work is a favourite to choose the star icon, and
 * colours the row for the night or day theme. Tapping a row sends the work id stored in the row's
 * tag to WorkDetailActivity. Tapping the star reads the list position stored in the button's tag,
 * asks for confirmation, then deletes the work from the database and from mData and has the owning
 * DownloadedActivity refresh its count. Each database use opens the database through
 * ReaderApplication and closes it afterwards.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ssa.archievereaderdao.model.WorkFandom;
import ssa.archievereaderdao.model.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.DownloadedActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.WorkDetailActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.database.DBHelper;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> {

    /**
     * Held by reference, so the removals in removeWork also change the list the caller passed in.
     */
    private List<WorkItem> mData;
    private DownloadedActivity activity;
    private Context context;
    /**
     * Fixed at construction; onBindViewHolder uses it to pick the night or day colour set for
     * every row.
     */
    boolean nightTheme = false;

    public FavoritesAdapter(List<WorkItem> data, DownloadedActivity act, boolean nightTheme) {
        mData = data;
        activity = act;
        this.nightTheme = nightTheme;
        // The application context is used only for colour lookups. The activity itself is kept for
        // dialogs, starting activities and reaching ReaderApplication.
        context = activity.getApplicationContext();
    }

    @Override
    public FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_item, parent, false);

        // The work id comes from the itemView tag, which onBindViewHolder sets. A row must
        // therefore be bound before a tap can open the right work.
        FavoritesViewHolder viewHolder = new FavoritesViewHolder(view, new IMyViewHolderClicks() {
            @Override
            public void onItem(View topicItem) {
                String workId = (String) topicItem.getTag();
                Intent intent = new Intent(activity, WorkDetailActivity.class);
                intent.putExtra("workId", workId);
                activity.startActivity(intent);
            }
        });

        return viewHolder;
    }

    /**
     * One listener serves every star button. It depends on the position tag that onBindViewHolder
     * writes to each button, and that tag must match the current index into mData.
     */
    View.OnClickListener onFavClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int pos = (Integer) v.getTag();
            showSureDialog(pos);
        }
    };

    @Override
    public void onBindViewHolder(final FavoritesViewHolder holder, final int position) {
        final WorkItem workItem = mData.get(position);

        holder.topicTextView.setText(workItem.getWorkTitle());

        // Joins fandom names with commas and skips entries with no fandom. For example, fandoms A,
        // null and B give "A,B,", which the trim below turns into "A,B".
        String fandomsStr = "";


        for (int i = 0; i < workItem.getFandomIds().size(); i++) {
            if (((WorkFandom) workItem.getFandomIds().get(i)).getFandom() != null) {
                fandomsStr += ((WorkFandom) workItem.getFandomIds().get(i)).getFandom().getFandomName() + ",";
            }
        }

        //get rid of last ","
        if (fandomsStr.contains(",") && fandomsStr.lastIndexOf(",") == fandomsStr.length() - 1) {
            // Runs only when the last character is a comma. When no fandom had a name, the string
            // stays empty.
            fandomsStr = fandomsStr.substring(0, fandomsStr.lastIndexOf(","));
        }

        holder.fandomsTextView.setText(fandomsStr);

        if (workItem.getTopicPreview() != null) {
            holder.topicPreviewTextView.setText(workItem.getTopicPreview());
        } else {
            holder.topicPreviewTextView.setText("");
        }

        holder.langTextView.setText(workItem.getLanguage());
        holder.wordsTextView.setText(workItem.getWords());
        holder.chaptersTextView.setText(workItem.getChaptersCount());
        // Empty counts show as "0": kudos "" displays "0", and kudos "12" displays "12".
        holder.kudosTextView.setText(workItem.getKudos().isEmpty() ? "0" : workItem.getKudos());
        holder.bookmarksTextView.setText(workItem.getBookmarks().isEmpty() ? "0" : workItem.getBookmarks());
        holder.hitsTextView.setText(workItem.getHits().isEmpty() ? "0" : workItem.getHits());

        holder.tagsTextView.setText(workItem.getTags());
        // The row click handler reads this tag to find the work id.
        holder.itemView.setTag(workItem.getWorkId());
        // Stores the adapter position on the button, so a star tap knows which entry of mData to
        // remove.
        holder.favImgBtn.setTag(position);

        // Each bind reads the whole work table from the database to decide the icon.
        setFavImg(workItem, holder.favImgBtn);

        // Both branches set the same views, so a recycled row never keeps colours from the other
        // theme.
        if (nightTheme) {
            holder.bgLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_bg));
            holder.tagsTextView.setTextColor(ContextCompat.getColor(context, android.R.color.black));

            holder.topicPreviewTextView.setTextColor(ContextCompat.getColor(context, R.color.text_light));

            holder.datetimeTextView.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            holder.langTextView.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            holder.tagsTextView.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
        } else {
            holder.bgLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            holder.tagsTextView.setTextColor(ContextCompat.getColor(context, R.color.red_text));

            holder.topicPreviewTextView.setTextColor(ContextCompat.getColor(context, android.R.color.black));

            holder.datetimeTextView.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.langTextView.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.tagsTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        }

    }

    /**
     * Loads every stored WorkItem and asks DBHelper whether this work's id is among them, showing
     * the active star if so. The database is closed again before returning.
     */
    private void setFavImg(WorkItem workItem, ImageButton favImgBtn) {
        List<WorkItem> workItems = ((ReaderApplication) activity.getApplication()).openDb().getWorkItemDao().loadAll();

        String id = workItem.getWorkId();

        boolean isFav = DBHelper.isFavorite(workItems, id);

        if (isFav) {
            favImgBtn.setBackgroundResource(R.drawable.ic_star_active);
        } else {
            favImgBtn.setBackgroundResource(R.drawable.ic_star);
        }

        if (activity.getApplication() != null) {
            ((ReaderApplication) activity.getApplication()).closeDb();
        }

    }

    /**
     * Lets the adapter, rather than the holder, decide what a row tap does. onCreateViewHolder
     * supplies the implementation.
     */
    public interface IMyViewHolderClicks {
        void onItem(View caller);
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }


    /**
     * Looks up each child view once per inflated row, so rebinding only sets values.
     */
    public class FavoritesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView topicTextView;
        protected TextView fandomsTextView;
        protected TextView topicPreviewTextView;
        protected TextView datetimeTextView;
        protected TextView langTextView;
        protected TextView wordsTextView;
        protected TextView chaptersTextView;

        protected TextView kudosTextView;
        protected TextView bookmarksTextView;
        protected TextView hitsTextView;
        protected TextView tagsTextView;
        protected ImageButton favImgBtn;
        protected LinearLayout lowerLayout;
        protected LinearLayout bgLayout;


        public IMyViewHolderClicks mListener;

        public FavoritesViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            mListener = listener;
            topicTextView = (TextView) view.findViewById(R.id.topicTextView);
            fandomsTextView = (TextView) view.findViewById(R.id.fandomsTextView);
            topicPreviewTextView = (TextView) view.findViewById(R.id.topicPreviewTextView);

            datetimeTextView = (TextView) view.findViewById(R.id.datetimeTextView);
            langTextView = (TextView) view.findViewById(R.id.langTextView);
            wordsTextView = (TextView) view.findViewById(R.id.wordsTextView);
            chaptersTextView = (TextView) view.findViewById(R.id.chaptersTextView);
            kudosTextView = (TextView) view.findViewById(R.id.kudosTextView);
            bookmarksTextView = (TextView) view.findViewById(R.id.bookmarksTextView);
            hitsTextView = (TextView) view.findViewById(R.id.hitsTextView);
            tagsTextView = (TextView) view.findViewById(R.id.tagsTextView);
            favImgBtn = (ImageButton) view.findViewById(R.id.favImgBtn);
            lowerLayout = (LinearLayout) view.findViewById(R.id.lowerLayout);

            bgLayout = (LinearLayout) view.findViewById(R.id.bgLayout);

            // Taps on the row go through onClick to mListener. The star button has its own
            // listener, so a star tap goes to onFavClick instead.
            view.setOnClickListener(this);
            favImgBtn.setOnClickListener(onFavClick);
        }

        @Override
        public void onClick(View v) {
            mListener.onItem(v);
        }


    }

    /**
     * Only the positive button deletes. Cancelling just closes the dialog and leaves mData and the
     * database unchanged.
     */
    private void showSureDialog(final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(R.string.are_u_sure);
        alertDialogBuilder.setMessage(R.string.really_delete);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                removeWork(position);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Removes the work at pos from the database and from the shown list, then refreshes the
     * activity's count.
     */
    private void removeWork(int pos) {

        WorkItem workItem = mData.get(pos);

        if (workItem == null) {
            return;
        }

        // Keeps only the digits of the work id for the database key; an id such as "w12a3" becomes
        // "123".
        String favId = workItem.getWorkId().replaceAll("[^\\d]", "");

        DBHelper.removeWorkItem(((ReaderApplication) activity.getApplication()).openDb(), favId);

        // notifyDataSetChanged rebinds every row, which renumbers the star buttons' position tags
        // after the removal. Without the rebind, later stars would keep positions that are now off
        // by one.
        mData.remove(pos);
        notifyDataSetChanged();

        // Called after the list shrinks so the activity's title reflects the new number of
        // favourites.
        activity.updateFavCountTitle();
        if (activity.getApplication() != null) {
            ((ReaderApplication) activity.getApplication()).closeDb();
        }


    }

}
