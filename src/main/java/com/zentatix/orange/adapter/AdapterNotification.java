/*
 * Binds notice records to rows and adds one footer row for paging. Whether the footer exists
 * depends on total and the list size, both set by the caller; its look depends on error. When the
 * footer comes into view it calls the show-more listener; the caller then loads the next page,
 * appends it to the shared list and notifies. setErreur switches the footer to its retry row, and
 * a tap on retry goes to the error listener.
 */
package com.zentatix.orange.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentatix.orange.R;
import com.zentatix.orange.model.ModelNotif;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The notices list, paged like AdapterStat: a footer row past the loaded rows while the total is
 * not all loaded, asking for more when it shows, or offering a retry after an error.
 */
public class AdapterNotification extends RecyclerView.Adapter<AdapterNotification.ViewHolder> {

    Context context;
    private ItemClickListener mClickListener;
    /**
     * These are the listener types AdapterStat declares, so the same implementations can be handed
     * to both adapters.
     */
    private AdapterStat.OnErrorActionListener mOnErrorActionListener;
    private AdapterStat.ShowMoreItemListener mShowMoreItemListener;

    /**
     * View type of the footer; normal rows keep the default type 0 returned by
     * super.getItemViewType.
     */
    private static final int VIEW_FOOTER = 1;
    // Indexed by ModelNotif.getEtats(), with the labels ChatActivity shows.
    private static final String[] ETATS = {"Annulé", "Confirmé", "Remplacé", "En Attente", "Pre-selection", "Porta OK"};
    /**
     * Parallel to ETATS: one index gives both the label and its color resource, so the two arrays
     * must keep the same length and order. A getEtats() value outside 0..5 throws
     * ArrayIndexOutOfBoundsException here.
     */
    private static final int[] COULEURS = {R.color.cancel, R.color.confirm, R.color.replaced, R.color.colorPrimary, R.color.colorPrimary, R.color.confirm};
    /**
     * Held by reference, not copied, so rows the caller appends appear after its next notify call.
     */
    List<ModelNotif> list;
    /**
     * Number of notices expected in all; it stays 0 until setLengthTotalItem, which means no
     * footer.
     */
    int total = 0;
    boolean error = false;

    public AdapterNotification(Context context, List<ModelNotif> list) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater lf = LayoutInflater.from(context);
        if (viewType == VIEW_FOOTER) {
            return new Footer(lf.inflate(R.layout.item_footer, parent, false));
        }
        return new NormalViewHolder(lf.inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder instanceof Footer) {
            Footer foot = (Footer) holder;
            foot.textView.setVisibility(foot.reload ? View.GONE : View.VISIBLE);
            // With an error the retry row replaces the spinner; without one the spinner shows
            // while the next page loads.
            foot.linearLayout.setVisibility(error ? View.VISIBLE : View.GONE);
            foot.progressBar.setVisibility(error ? View.GONE : View.VISIBLE);
        } else {
            NormalViewHolder row = (NormalViewHolder) holder;
            ModelNotif notif = list.get(position);
            // A notice with a number shows it; otherwise its ICCID is shown.
            row.txt_iccid.setText(notif.getNumero() != null ? "Numéro : " + notif.getNumero() : "ICCID : " + notif.getIccid());
            row.txt_cin.setText("CIN : " + notif.getCin());
            // A new SimpleDateFormat on each bind, using the device's default time zone and
            // locale.
            row.txt_date.setText(new SimpleDateFormat("HH:mm dd/MM/yyyy").format(notif.getDat()));
            row.txt_etat.setText(ETATS[notif.getEtats()]);
            row.txt_etat.setTextColor(context.getResources().getColor(COULEURS[notif.getEtats()]));
            // The "new" marker shows only for notices whose isKnock() is true.
            row.txt_new.setVisibility(notif.isKnock() ? View.VISIBLE : View.GONE);
            // A row about to be removed (Notification.deletItem) fades out first.
            row.itemView.setAlpha(notif.getTypeChange() == ModelNotif.CHANGE_REMOVED ? 0.3f : 1f);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list shows nothing at all, not even a footer, whatever total is.
        if (list == null || list.size() == 0) return 0;
        // The footer is added only when there are more than 10 notices in all and not all are
        // loaded. For example, total 25 with 10 loaded gives 11 positions, the last being the
        // footer; total 8 with 5 loaded gives 5; total 25 with 25 loaded gives 25.
        return total > 10 && list.size() < total ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the position just past the last loaded row, under the same
        // condition as getItemCount.
        if (position == list.size() && total > 10 && list.size() < total) {
            return VIEW_FOOTER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Paging is driven by attachment: each time the footer scrolls into view, more rows are
        // requested, unless an error is showing, in which case only the retry tap asks again.
        if (holder instanceof Footer) {
            ((Footer) holder).reload = true;
            if (!error && mShowMoreItemListener != null) {
                mShowMoreItemListener.showMoreItemAttached();
            }
        }
    }

    public void onItemClickListner(ItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnErrorActionListener(AdapterStat.OnErrorActionListener actionListener) {
        this.mOnErrorActionListener = actionListener;
    }

    public void addShowMoreItemListener(AdapterStat.ShowMoreItemListener showMoreItemListener) {
        this.mShowMoreItemListener = showMoreItemListener;
    }

    /**
     * Doesn't notify: the footer appears or disappears on the caller's next notify call.
     */
    public void setLengthTotalItem(int length) {
        this.total = length;
    }

    /**
     * Rebinds every row so the footer swaps between the spinner and the retry row.
     */
    public void setErreur(boolean erreur) {
        this.error = erreur;
        notifyDataSetChanged();
    }

    /**
     * Common base so onCreateViewHolder can return either holder; onBindViewHolder tells them
     * apart with instanceof.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class NormalViewHolder extends ViewHolder {
        TextView txt_iccid, txt_cin, txt_date, txt_etat, txt_new;

        public NormalViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_iccid = itemView.findViewById(R.id.txt_notif_iccid);
            txt_cin = itemView.findViewById(R.id.txt_notif_cin);
            txt_date = itemView.findViewById(R.id.txt_notif_date);
            txt_etat = itemView.findViewById(R.id.txt_notif_etat);
            txt_new = itemView.findViewById(R.id.txt_notif_new);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
                    // updating, and the listener receives that value unchanged.
                    if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mClickListener != null) mClickListener.onItemLongClick(v, getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    public class Footer extends ViewHolder {
        TextView textView;
        ProgressBar progressBar;
        LinearLayout linearLayout;
        boolean reload = true;

        public Footer(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.txt_footer);
            progressBar = itemView.findViewById(R.id.progress_footer);
            linearLayout = itemView.findViewById(R.id.line_footer_error);
            itemView.findViewById(R.id.txt_footer_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnErrorActionListener != null) mOnErrorActionListener.onClick(v);
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
