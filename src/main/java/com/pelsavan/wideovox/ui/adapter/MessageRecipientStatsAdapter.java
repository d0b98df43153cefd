/*
 * Binds each MessageRecipientStats to an item_message_recipient_statistics row showing name,
 * email, open and read dates, open and read icons, and emailed and pushed indicators. The logged
 * customer's rights decide how much appears. With getCanShowStats, rows get real dates, tick or
 * cross icons and dimmed notice icons when a flag is false. Without it, both dates read as not
 * available and both status icons show an exclamation mark. getCount and getItem read the wrapped
 * list directly.
 */
package com.pelsavan.wideovox.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.model.MessageRecipientStats;
import com.pelsavan.wideovox.model.MessageRecipientStatsList;

import java.text.SimpleDateFormat;

public class MessageRecipientStatsAdapter extends BaseAdapter<MessageRecipientStatsList> {

    /**
     * Alpha for the emailed and pushed icons is 1.0 when the recipient's flag is true and 0.4 when
     * it is false.
     */
    private static final float ACTIVE_ALPHA = 1.0f;
    
    private static final float INACTIVE_ALPHA = 0.4f;
    
    public MessageRecipientStatsAdapter(Context context, MessageRecipientStatsList list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The holder is this class's private ViewHolder, not BaseAdapter.ViewHolder; its views are
        // looked up once at inflation and reused from the tag.
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_message_recipient_statistics, null);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) view.findViewById(R.id.text_recipient_name);
            viewHolder.txtEmail = (TextView) view.findViewById(R.id.text_recipient_email);
            viewHolder.txtOpenDate = (TextView) view.findViewById(R.id.text_recipient_open_date);
            viewHolder.txtReadDate = (TextView) view.findViewById(R.id.text_recipient_read_date);
            viewHolder.imgEmailed = (ImageView) view.findViewById(R.id.img_notice_mail);
            viewHolder.imgPushed = (ImageView) view.findViewById(R.id.img_notice_push);
            viewHolder.imgOpened = (ImageView) view.findViewById(R.id.img_open_state);
            viewHolder.imgReaded = (ImageView) view.findViewById(R.id.img_read_state);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        MessageRecipientStats mrs = getItem(position);
        String name = mrs.getName();
        // A null or empty name or email is shown as a dash.
        viewHolder.txtName.setText(TextUtils.isEmpty(name) ? "-" : name);
        viewHolder.txtEmail.setText(TextUtils.isEmpty(mrs.getEmail()) ? "-" : mrs.getEmail());
        String openDate;
        String readDate;
        Integer openImage, readImage;
        // The rights check is repeated for each row on every bind.
        if (AppManager.getInstance().getLoggedCustomer().getCustomerRights().getCanShowStats()) {
            // formater les dates
            SimpleDateFormat sdfDate = new SimpleDateFormat("d MMM yyyy", AppManager.getInstance().getLocale());
            // Separate date and time formatters in the app locale fill the two slots of
            // text_datetime, and a null date becomes a dash instead.
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", AppManager.getInstance().getLocale());
            openDate = mrs.getDateOpened() != null ? getContext().getString(R.string.text_datetime,
                    sdfDate.format(mrs.getDateOpened()), sdfTime.format(mrs.getDateOpened())) : "-";
            readDate = mrs.getDateReaded() != null? getContext().getString(R.string.text_datetime,
                    sdfDate.format(mrs.getDateReaded()), sdfTime.format(mrs.getDateReaded())) : "-";
            // choisir les icônes
            openImage = mrs.getOpened() ? R.drawable.ic_green_tick : R.drawable.ic_red_cross;
            readImage = mrs.getReaded() ? R.drawable.ic_green_tick : R.drawable.ic_red_cross;
            // Alpha is set only in this branch; the other branch leaves the notice icons' alpha as
            // it was.
            viewHolder.imgEmailed.setAlpha(mrs.getEmailed() ? ACTIVE_ALPHA : INACTIVE_ALPHA);
            viewHolder.imgPushed.setAlpha(mrs.getPushed() ? ACTIVE_ALPHA : INACTIVE_ALPHA);
        } else {
            openDate = getContext().getString(R.string.not_available);
            readDate = getContext().getString(R.string.not_available);
            openImage = readImage = R.drawable.ic_exclamation_mark;
        }
        // Each date text, whether a date, a dash or not-available text, is wrapped in its labelled
        // open or read string.
        viewHolder.txtOpenDate.setText(getContext().getString(R.string.text_message_sent_statistics_detail_open_date, openDate));
        viewHolder.txtReadDate.setText(getContext().getString(R.string.text_message_sent_statistics_detail_read_date, readDate));
        viewHolder.imgOpened.setImageResource(openImage);
        viewHolder.imgReaded.setImageResource(readImage);
        return view;
    }
    
    @Override
    public int getCount() {
        return this.list.size();
    }
    
    @Override
    public MessageRecipientStats getItem(int position) {
        return this.list.get(position);
    }

    private class ViewHolder {
        public TextView txtName;
        public TextView txtEmail;
        public TextView txtOpenDate;
        public TextView txtReadDate;
        public ImageView imgEmailed;
        public ImageView imgPushed;
        public ImageView imgOpened;
        public ImageView imgReaded;
    }
}
