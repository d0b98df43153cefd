/*
 * Shows a sorted, filterable list of Mixed entries, each with a delete area that asks for
 * confirmation and then passes the entry to the caller's ICallback. It keeps two lists: list, the
 * full set sorted at construction, and shownList, the filtered list that getCount, getItem and
 * getView read. getFilter matches entries of list on the Filter's background thread and swaps the
 * result in as shownList on publish. notifyDataSetChanged then re-sorts shownList. getView
 * inflates a layout per type and caches its views in a ViewHolder.
 */
package com.pelsavan.wideovox.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrato.core.ICallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.ActivityHelper;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class DeleteMixedAdapter extends BaseAdapter<MixedList> implements Filterable {
    /**
     * The list shown, i.e. the full list filtered by the current constraint
     */
    protected MixedList shownList = null;

    /**
     * Receives the Mixed to delete, and only after the user confirms; when it is null, confirming
     * does nothing.
     */
    private ICallback callback = null;

    public DeleteMixedAdapter(Context context, MixedList list, ICallback callback) {
        super(context, list);

        // Sorts the caller's list in place, so the caller sees the new order too; shownList starts
        // as a new MixedList built from it.
        Collections.sort(this.list);
        this.shownList = new MixedList(this.list);

        this.callback = callback;
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-sorts shownList before each refresh, so a new filter result or items added to it
        // appear in order.
        Collections.sort(shownList);

        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns enum ordinals, and Android requires each returned type to be
        // below this count.
        return Mixed.TYPE.values().length - 1;
    }

    // Type selon la position

    @Override
    public int getItemViewType(int position) {
        Mixed mixed = getItem(position);

        return mixed.getType().ordinal();
    }

    @Override
    public Mixed getItem(int position) {
        return shownList.get(position);
    }

    @Override
    public int getCount() {
        return shownList.size();
    }

    public MixedList getShownList() {
        return shownList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse depends on getItemViewType: Android only passes back a view inflated for the same
        // type, so the holder's type-specific fields match the cast made in the binding switch.
        final Mixed mixed = getItem(position);

        DeleteMixedAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new DeleteMixedAdapter.ViewHolder();

            // Chargement de la view selon le type
            switch (mixed.getType()) {
                case CONTACT:
                    convertView = inflater.inflate(R.layout.item_contact_delete, null);

                    View contactView = convertView.findViewById(R.id.left_fragment);
                    viewHolder.emailTextView = (TextView)contactView.findViewById(R.id.email);
                    viewHolder.jobTextView = (TextView)contactView.findViewById(R.id.job);
                    break;

                case GROUP:
                    convertView = inflater.inflate(R.layout.item_group_delete, null);

                    View groupView = convertView.findViewById(R.id.left_fragment);
                    viewHolder.countTextView = (TextView)groupView.findViewById(R.id.count);
                    break;

                case MESSAGE:
                    convertView = inflater.inflate(R.layout.item_message_delete, null);

                    View messageView = convertView.findViewById(R.id.left_fragment);
                    viewHolder.authorTextView = (TextView)messageView
                            .findViewById(R.id.author);
                    viewHolder.dateTextView = (TextView)messageView.findViewById(R.id.date);
                    break;

                default:
                    convertView = inflater.inflate(R.layout.item_base, null);
                    break;
            }

            // Each layout, including item_base in the default case, must provide left_fragment
            // holding image_preview, progress_bar and name, and right_fragment holding delete.
            // These views are looked up the same way for every type.
            View similarView = convertView.findViewById(R.id.left_fragment);
            viewHolder.previewImageView = (ImageView)similarView.findViewById(R.id.image_preview);
            viewHolder.progressBar = (ProgressBar)similarView.findViewById(R.id.progress_bar);
            viewHolder.nameTextView = (TextView)similarView.findViewById(R.id.name);

            viewHolder.deleteLayout = (RelativeLayout)convertView.findViewById(R.id.right_fragment);
            viewHolder.deleteImageView = (ImageView)viewHolder.deleteLayout.findViewById(R.id.delete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DeleteMixedAdapter.ViewHolder)convertView.getTag();
        }

        String name = "";

        switch (mixed.getType()) {
            case CONTACT:
                Contact contact = (Contact)mixed.get();

                name = contact.getName();

                String job = contact.getJob();

                // A null or empty job is shown as a dash.
                if (TextUtils.isEmpty(job)) {
                    job = "-";
                }

                viewHolder.jobTextView.setText(job);
                viewHolder.emailTextView.setText(contact.getEmail());

                break;

            case GROUP:
                Group group = (Group)mixed.get();
                name = group.getName();

                // Fills text_contact_detail_group_number with the group's contact count.
                viewHolder.countTextView.setText(getContext().getString(
                        R.string.text_contact_detail_group_number, group.getContactCount()));
                break;

            case MESSAGE:
                Message message = (Message)mixed.get();
                name = message.getTitle();
                viewHolder.authorTextView.setText(message.getAuthor().getName());
                Date dateDate = null;
                Integer dateResId = null;
                // A sent message shows its send start once sending began, else its scheduled date
                // if one is set, else its creation date; any other type shows its received date.
                // For example, a sent message that is scheduled but not started gets getDateToSend
                // with text_message_sent_date_scheduled.
                if (message.getType() == Message.TYPE.SENT) {
                    if (message.getDateToSend() != null) {
                        if (message.getDateSendStart() != null) {
                            dateDate = message.getDateSendStart();
                            dateResId = R.string.text_message_sent_date_sent;
                        } else {
                            dateDate = message.getDateToSend();
                            dateResId = R.string.text_message_sent_date_scheduled;
                        }
                    } else {
                        dateDate = message.getDateInsert();
                        dateResId = R.string.text_message_sent_date_created;
                    }
                } else {
                    dateDate = message.getDateReceived();
                    dateResId = R.string.text_message_received_date;
                }

                // A single formatter in the app locale gives the day, month and year, then is
                // switched to 24-hour time for the same date. Both parts fill text_datetime, which
                // fills the label chosen above.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", AppManager.getInstance()
                        .getLocale());

                String dateString = sdf.format(dateDate);

                sdf.applyPattern("HH:mm");

                String timeString = sdf.format(dateDate);

                viewHolder.dateTextView.setText(getContext().getString(dateResId,
                        getContext().getString(R.string.text_datetime, dateString, timeString)));

                // Before the thumbnail request, the progress bar is shown, the preview hidden and
                // the audio or video default icon set. displayImage receives the same icon id and
                // the progress bar.
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.previewImageView.setVisibility(View.INVISIBLE);
                int drawableId = -1;

                // Message type id 2 is audio
                if (message.getMessageType().getId().intValue() == 2) {
                    drawableId = R.drawable.message_audio_default_icon;
                } else {
                    drawableId = R.drawable.message_video_default_icon;
                }

                viewHolder.previewImageView.setImageResource(drawableId);

                AppManager.getInstance().getImageManager(getContext())
                        .displayImage(message.getThumbnailPreviewUrl(),
                                viewHolder.previewImageView, drawableId, viewHolder.progressBar);

                break;
            default:
                // Types other than these three return the view without a name or a delete
                // listener.
                return convertView;
        }

        // An empty title or name becomes a dash, which also serves as the preview's content
        // description.
        if (TextUtils.isEmpty(name)) {
            name = "-";
        }

        viewHolder.previewImageView.setContentDescription(name);
        viewHolder.nameTextView.setText(name);

        // A new listener is set on every bind so that a recycled row deletes the item it now
        // shows, not the one it was inflated for.
        viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Activity activity = (Activity)getContext();

                ActivityHelper activityHelper = ActivityHelper.createInstance(activity);
                // The prompt gets the type name in lower case, e.g. CONTACT becomes contact. Only
                // the yes button carries a callback, and the no button has none.
                activityHelper.displayTwoButtonAlert(activity.getString(
                        R.string.alert_delete_request_confirmation, mixed.getType().name()
                                .toLowerCase()), activity.getString(R.string.alert_yes), new ICallback() {

                    @Override
                    public final void call(Object... params) {
                        if (callback != null) {
                            callback.call(mixed);
                        }
                    }
                }, activity.getString(R.string.alert_no), null);
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter f = new Filter() {
            @Override
            protected void publishResults(CharSequence p1, FilterResults p2) {
                // Replaces shownList with the newly filtered list and leaves list untouched.
                shownList = (MixedList)p2.values;

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence p1) {
                FilterResults result = new FilterResults();

                MixedList filteredList = new MixedList();

                // A null or empty constraint keeps every entry of list. Otherwise an entry is kept
                // when its startsWith accepts the constraint text.
                if (TextUtils.isEmpty(p1)) {
                    filteredList.addAll(list);
                } else {
                    for (Mixed mixed : list) {
                        if (mixed.startsWith(p1.toString())) {
                            filteredList.add(mixed);
                        }
                    }
                }

                result.count = filteredList.size();
                result.values = filteredList;

                return result;
            }
        };

        return f;
    }

    /** Utility for stock a view holder */
    public static class ViewHolder {
        /**
         * Email and job are set only for contacts, count for groups, and author and date for
         * messages; the remaining fields are looked up for every type.
         */
        public ImageView previewImageView = null;
        public ProgressBar progressBar = null;
        public TextView nameTextView = null;
        public TextView emailTextView = null;
        public TextView jobTextView = null;
        public TextView countTextView = null;
        public TextView authorTextView = null;
        public TextView dateTextView = null;
        public RelativeLayout deleteLayout = null;
        public ImageView deleteImageView = null;
    }
}
