/*
 * Feeds a RecyclerView with ModelStat records, each shown as a row with its formatted time, data
 * text, a colored state label and type, plus an optional trailing footer used for paging. The
 * footer exists only while the total set by the caller exceeds 10 and the loaded list is shorter
 * than it. getItemCount and getItemViewType apply that same test, so the extra last position maps
 * to the footer layout. When the footer is attached and no error is set, ShowMoreItemListener is
 * asked for more items. setErreur switches the footer to its retry row, whose reload text forwards
 * taps to OnErrorActionListener.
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
import com.zentatix.orange.model.ModelStat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdapterStat extends RecyclerView.Adapter<AdapterStat.ViewHolder> {

    /**
     * Used both to get the layout inflater and to resolve the state colors while binding.
     */
    Context context;
    private ItemClickListener mClickListener;
    private OnErrorActionListener mOnErrorActionListener;
    private OnFooterClickListener mOnFooterClickListener;
    private ShowMoreItemListener mShowMoreItemListener;


    /**
     * View type of the paging footer; ordinary rows get the base adapter's default type 0, so the
     * two never collide.
     */
    private static final int VIEW_FOOTER =  1;
    List<ModelStat> list;
    /**
     * Count of all items available; it stays 0 until setLengthTotalItem is called, which keeps the
     * footer hidden.
     */
    int total = 0;
    /**
     * When true the footer shows its error row instead of the progress bar and no longer asks for
     * more items on attach.
     */
    boolean error =false;

    public AdapterStat(Context context, List<ModelStat> list) {
        this.list = list;
        this.context = context;
    }

    /**
     * Inflates item_footer for the footer type and item_sous_etat for every other type, returning
     * the holder subclass that onBindViewHolder later tells apart with instanceof.
     */
    @NonNull
    @Override
    public AdapterStat.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == VIEW_FOOTER){
            view = lf.inflate(R.layout.item_footer,parent,false);
            return new Footer(view);
        }else {
            view = lf.inflate(R.layout.item_sous_etat,parent,false);
            return new NormalViewHolder(view);
        }

    }

    /**
     * For the footer, reload first picks text or progress bar, then error decides the error row
     * and, overriding that first pick, the progress bar; with reload true and no error the spinner
     * shows and the error row is hidden. For a row, every field comes from the ModelStat at the
     * same position. Any exception is printed and swallowed, so a failing row keeps whatever it
     * last showed instead of stopping the list.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try{
            if (holder instanceof Footer){
                Footer foot = (Footer) holder;
                if (!foot.reload) {
                    foot.textView.setVisibility(View.VISIBLE);
                    foot.progressBar.setVisibility(View.GONE);
                }else {
                    foot.textView.setVisibility(View.GONE);
                    foot.progressBar.setVisibility(View.VISIBLE);
                }

                foot.linearLayout.setVisibility(error?View.VISIBLE:View.GONE);
                foot.progressBar.setVisibility(error?View.GONE:View.VISIBLE);
            }else if (holder instanceof NormalViewHolder){
                NormalViewHolder normalViewHolder = (NormalViewHolder) holder;

                Date date = list.get(position).getCalendar().getTime();
                normalViewHolder.txt_time.setText(new SimpleDateFormat("HH:mm dd/MM/yyyy").format(date));
                normalViewHolder.txt_date.setText(list.get(position).getData());

                // Maps each known state constant to a French label and a color; a state matching
                // none of them leaves the label and color from the holder's previous binding.
                if (list.get(position).getEtat() == ModelStat.CONFIRM){
                    normalViewHolder.txt_etat.setText("Confirmer");
                    normalViewHolder.txt_etat.setTextColor(context.getResources().getColor(R.color.confirm));
                }else if (list.get(position).getEtat() == ModelStat.CANCEL){
                    normalViewHolder.txt_etat.setText("Annuler");
                    normalViewHolder.txt_etat.setTextColor(context.getResources().getColor(R.color.cancel));
                }else if (list.get(position).getEtat() == ModelStat.REPLACED){
                    normalViewHolder.txt_etat.setText("Remplacer");
                    normalViewHolder.txt_etat.setTextColor(context.getResources().getColor(R.color.replaced));
                }else if (list.get(position).getEtat() == ModelStat.WAITING){
                    normalViewHolder.txt_etat.setText("En attente");
                    normalViewHolder.txt_etat.setTextColor(context.getResources().getColor(R.color.wheel1));
                }else if (list.get(position).getEtat() == ModelStat.PRESELECT){
                    normalViewHolder.txt_etat.setText("Pre-select");
                    normalViewHolder.txt_etat.setTextColor(context.getResources().getColor(R.color.wheel1));
                }else if (list.get(position).getEtat() == ModelStat.PORTAOK){
                    normalViewHolder.txt_etat.setText("Porta OK");
                    normalViewHolder.txt_etat.setTextColor(context.getResources().getColor(R.color.wheel1));
                }
                normalViewHolder.txt_iccid.setText(list.get(position).getType());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Adds one slot for the footer only when more than 10 items exist in total and fewer are
     * loaded: total 25 with 10 loaded gives 11 positions, total 8 with 5 loaded gives 5, and an
     * empty or null list gives 0 whatever the total.
     */
    @Override
    public int getItemCount() {
        if (list == null){
            return 0;
        }else {
            if (list.size() == 0){
                return 0;
            }else if (total > 10){
                if (list.size() < total){
                    return list.size() + 1;
                }else {
                    return list.size();
                }
            }else {
                return list.size();
            }
        }
    }

    /**
     * Mirrors the footer test in getItemCount, so index list.size() is the only position given
     * VIEW_FOOTER.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == list.size() && total > 10 && list.size() < total){
            return VIEW_FOOTER;
        }
        return super.getItemViewType(position);
    }

    /**
     * Attaching the footer to the window, as happens when it scrolls into view, is the paging
     * trigger: it marks the footer as reloading and, unless an error is pending, asks the listener
     * for the next batch.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof Footer){
            ((Footer) holder).reload = true;
            if (!error) {
                if (mShowMoreItemListener != null) {
                    mShowMoreItemListener.showMoreItemAttached();
                }
            }
        }
    }

    ModelStat getItem(int position){
        return list.get(position);
    }

    public void onItemClickListner(ItemClickListener listener){
        mClickListener = listener;
    }

    public void setOnErrorActionListener(final OnErrorActionListener actionListener){
        this.mOnErrorActionListener = actionListener;
    }

    public void setOnFooterClickListener( OnFooterClickListener footerClickListener){
        this.mOnFooterClickListener = footerClickListener;
    }

    public void addShowMoreItemListener( ShowMoreItemListener showMoreItemListener){
        this.mShowMoreItemListener = showMoreItemListener;
    }

    public void setLengthTotalItem(int length){
        this.total = length;
    }

    /**
     * Rebinds all visible holders so the footer switches between its error row and progress bar
     * right away.
     */
    public void setErreur(boolean erreur){
        this.error = erreur;
        notifyDataSetChanged();
    }

    /**
     * Common base so row and footer holders fit the adapter's single generic holder type.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class NormalViewHolder extends ViewHolder{
        TextView txt_date;
        TextView txt_time;
        TextView txt_etat;
        TextView txt_iccid;
        Calendar calendar;
        public NormalViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_date = itemView.findViewById(R.id.txt_item_sous_date);
            txt_time = itemView.findViewById(R.id.txt_item_sous_date2);
            txt_etat = itemView.findViewById(R.id.txt_item_sous_etat);
            txt_iccid = itemView.findViewById(R.id.txt_item_sous_iccid);
            // Reports the holder's adapter position at click time rather than the one it was bound
            // with, so clicks follow items that have since moved.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }

    public class Footer extends ViewHolder{
        TextView textView;
        ProgressBar progressBar;
        LinearLayout linearLayout;
        TextView txt_reload;
        /**
         * Starts true and is set true again on each attach, which selects the progress-bar branch
         * in onBindViewHolder.
         */
        boolean reload = true;
        public Footer(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.txt_footer);
            progressBar = itemView.findViewById(R.id.progress_footer);
            linearLayout = itemView.findViewById(R.id.line_footer_error);
            txt_reload = itemView.findViewById(R.id.txt_footer_reload);
            // The reload text is the retry control; a tap hands its view to OnErrorActionListener
            // when one is set.
            txt_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnErrorActionListener != null){
                        mOnErrorActionListener.onClick(v);
                    }
                }
            });

        }
    }

    public interface ItemClickListener{
        void onItemClick(View view, int postition);
    }

    public interface OnErrorActionListener{
        void onClick(View view);
    }

    public interface OnFooterClickListener{
        void onClick(View view);
    }

    /**
     * Called from onViewAttachedToWindow each time the footer appears while no error is set.
     */
    public interface ShowMoreItemListener{
        void showMoreItemAttached();
    }
}
