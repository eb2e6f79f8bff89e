package com.galmevex.xpxt.helper.recycler;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * BaseViewHolder with the item view and adapter position as getters. The public (View)
 * constructor is needed: the adapter creates holders of this class by reflection.
 */
public class BaseViewHolderEx extends BaseViewHolder {

    public BaseViewHolderEx(@NonNull View view) {
        super(view);
    }

    public View getItemView() {
        return itemView;
    }

    public int getAdapterPos() {
        return getAdapterPosition();
    }
}
