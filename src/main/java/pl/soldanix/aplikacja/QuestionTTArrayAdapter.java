/*
 * Shows a list of QuestionTT items, one row per item with its name and its 1-based position. The
 * adapter keeps its own list reference, and getCount, getItem and getView all read that field
 * instead of the superclass storage, so setDataFromAnyThread can swap the whole list. The swap is
 * posted to a Handler so it and the refresh run on the thread that created the adapter.
 */
package pl.soldanix.aplikacja;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.soldanix.aplikacja.util.QuestionTT;

/**
 * Adapter listy pytan, kazdy wiersz z nazwa i numerem kolejnym.
 */
public class QuestionTTArrayAdapter extends ArrayAdapter<QuestionTT> {

	private List<QuestionTT> list;

	private int mResorce;
	private LayoutInflater inflater;
	/**
	 * Created with the adapter, so it is bound to the Looper of the thread that constructs it.
	 */
	final Handler mHandler = new Handler();

	public QuestionTTArrayAdapter(final Context context, final int textViewResourceId, final ArrayList<QuestionTT> list) {
		super(context, textViewResourceId, list);

		mResorce = textViewResourceId;
		this.list = list; 

		inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setDataFromAnyThread(final ArrayList<QuestionTT> newDataArray) {
		mHandler.post(new Runnable() {
			public void run() {
				list = newDataArray;
				notifyDataSetChanged();
			}
		});
	}

	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		if(list != null) {
			return list.size();
		} else {
			return 0;
		}
	}

	public QuestionTT getItem(int index) {
		return list.get(index);
	}

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	public int getItemViewType(int position) {
		return TYPE_ID;
	}

	private final int TYPE_ID = 0;

	private final int TYPE_COUNT = 1;

	public View getView(int position, View convertView, ViewGroup parent) {

		QuestionTT item = getItem(position);

		// Every row is inflated anew from the given layout; convertView is not reused.
		View row = inflater.inflate(mResorce, parent, false);

		TextView txt_value_TT = (TextView) row.findViewById(R.id.txt_value);
		txt_value_TT.setText(item.getName());
		
		TextView txt_number = (TextView) row.findViewById(R.id.txt_number);
		// Numbering is 1-based: the item at position 0 shows 1, position 4 shows 5.
		txt_number.setText(Integer.valueOf(position + 1).toString());
		
		return row;
	}

}
