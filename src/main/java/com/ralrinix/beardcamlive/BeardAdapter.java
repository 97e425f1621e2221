/*
 * Fills a RecyclerView with one image per drawable id, in array order, and lays a lock image over
 * paid items until unlocked is true. Each Holder listens for taps on its whole item and passes the
 * tapped position and its drawable id to the single registered listener. setUnlocked does not
 * redraw items that are already bound, so a later rebind is what shows the change.
 */
package com.ralrinix.beardcamlive;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The beard list. Items show their beard, with a lock mark from index 5 on while locked; a tap
 * reports the item's index and drawable id.
 */
public class BeardAdapter extends RecyclerView.Adapter<BeardAdapter.Holder> {
	/** Beards before this index are free. */
	private static final int FREE_BEARDS = 5;

	public interface OnBeardSelectListener {
		void onBeardSelected(int index, int drawableId);
	}

	private final Context context;
	private final int[] drawableIds;
	private boolean unlocked;
	private OnBeardSelectListener listener;

	public BeardAdapter(Context context, int[] drawableIds, boolean unlocked) {
		this.context = context;
		this.drawableIds = drawableIds;
		this.unlocked = unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public void setOnBeardSelectListener(OnBeardSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(context).inflate(R.layout.item_beard, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		holder.beard.setImageResource(drawableIds[position]);
		// Example, while locked: position 4 hides the lock and position 5 shows it. Once unlocked,
		// every lock is GONE.
		holder.lock.setVisibility(!unlocked && position >= FREE_BEARDS ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return drawableIds.length;
	}

	class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final ImageView beard, lock;

		Holder(View itemView) {
			super(itemView);
			beard = itemView.findViewById(R.id.beard_img);
			lock = itemView.findViewById(R.id.lock_img);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns NO_POSITION while an item is being removed or before
			// layout, so the index is checked before drawableIds is read.
			int index = getAdapterPosition();
			if (listener != null && index != RecyclerView.NO_POSITION) {
				listener.onBeardSelected(index, drawableIds[index]);
			}
		}
	}
}
