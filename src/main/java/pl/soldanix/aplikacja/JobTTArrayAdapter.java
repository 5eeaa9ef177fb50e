/*
 * Adapter that renders JobTT tasks into rows of the layout resource passed to the constructor. The
 * rows come from the private list field. setDataFromAnyThread replaces that list through the
 * handler of the constructing thread and then notifies the view, so the swap never happens in the
 * middle of a layout pass. getView inflates a new row for every position and fills in the agent
 * name, points and cash. Only for job_list_row does it also set icons, distance, time, the
 * reservation note and the future-availability line.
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

import org.joda.time.format.DateTimeFormat;

import pl.soldanix.aplikacja.util.CustomTextView;
import pl.soldanix.aplikacja.util.JobTT;

public class JobTTArrayAdapter extends ArrayAdapter<JobTT> {

	/**
	 * Bound to the looper of the thread that built the adapter; setDataFromAnyThread posts its
	 * work through it.
	 */
	final Handler mHandler;
	/**
	 * getCount, getItem and getItemTitle read this field rather than ArrayAdapter's own storage,
	 * so replacing the field is enough to change what is shown.
	 */
	private List<JobTT> list;
	private int mResorce;
	private TextView title;
	private LayoutInflater inflater;

	/**
	 * Every position reports type 0 and the adapter declares one type, keeping the type ids in the
	 * range 0 to count-1 that list views expect.
	 */
	private final int TYPE_ID = 0;
	private final int TYPE_COUNT = 1;

	public JobTTArrayAdapter(Context context, int textViewResourceId,
			ArrayList<JobTT> list) {
		super(context, textViewResourceId, list);

		mHandler = new Handler();
		mResorce = textViewResourceId;
		this.list = list;
		this.inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setDataFromAnyThread(final ArrayList<JobTT> newDataArray) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				list = newDataArray;
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return (list != null) ? list.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_ID;
	}

	@Override
	public JobTT getItem(int index) {
		return list.get(index);
	}

	public String getItemTitle(int index) {
		return list.get(index).getAgentName();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JobTT item = getItem(position);
		// A new row is inflated on every call and convertView is not reused. Each row therefore
		// starts with the layout's default text and visibility, which is why the code below only
		// ever hides views or sets text.
		View row = inflater.inflate(mResorce, parent, false);
		
		// headline
		title = (TextView) row.findViewById(R.id.name_txt);
		title.setText(getItemTitle(position));
		
		// points and cash
		((CustomTextView) row.findViewById(R.id.points)).setText("+"
				+ item.getPoints() + " pkt");
		((TextView) row.findViewById(R.id.cash_txt)).setText(Double
				.toString(item.getCash()) + " PLN");
		
		if(!item.isShowPricesInAm()){
			row.findViewById(R.id.points).setVisibility(View.GONE);
			row.findViewById(R.id.cash_txt).setVisibility(View.GONE);
		}

		// Only job_list_row gets the extra fields; any other layout shows just the headline,
		// points and cash.
		switch (mResorce) {
		case R.layout.job_list_row:

			if (!item.isPicture()) {
				row.findViewById(R.id.icon_camera).setVisibility(View.GONE);
			}

			if (!item.isQrCode()) {
				row.findViewById(R.id.icon_qr_code).setVisibility(View.GONE);
			}

			// Only tasks with a location show a distance; other tasks get a single space and a
			// hidden location icon.
			if (item.getType() == JobTT.TASK_TYPE_WITH_LOCATION) {
				((TextView) row.findViewById(R.id.txt_distance)).setText(item
						.getDistance());
			} else {
				((TextView) row.findViewById(R.id.txt_distance)).setText(" ");
				row.findViewById(R.id.icon_lokalize).setVisibility(View.GONE);
			}

			((TextView) row.findViewById(R.id.txt_time)).setText(item
					.getTimeToEnd());

			// The checks run in order. An available task hides the note. A reserved task shows
			// "booked". The user's own booking hides the note and shows the execution time in
			// place of the time to end. Any other case shows the note with its layout text.
			if (item.isAvaiable()) {
				row.findViewById(R.id.txt_more_info).setVisibility(View.GONE);
			} else {
				if (item.getAgentJobStatus() == JobTT.STATUS_RESERVED) {
					((TextView) row.findViewById(R.id.txt_more_info))
							.setText(R.string.booked);
					row.findViewById(R.id.txt_more_info)
							.setVisibility(View.VISIBLE);
				} else {
					if (item.isMyBooking()) {
						row.findViewById(R.id.txt_more_info)
								.setVisibility(View.GONE);
						((TextView) row.findViewById(R.id.txt_time))
								.setText(item.getTimeToExecOneLine());
					} else {
						row.findViewById(R.id.txt_more_info)
								.setVisibility(View.VISIBLE);
					}
				}
			}

			// A start date takes precedence over a start time and is printed as day-month-year. If
			// neither is set, future_info keeps the layout's default state.
			if (item.getDateStart() != null) {
				((TextView) row.findViewById(R.id.future_info))
						.setText(getContext().getResources().getString(
								R.string.task_available)
								+ " "
								+ DateTimeFormat.forPattern("dd-MM-yyyy")
										.print(item.getDateStart()));
				row.findViewById(R.id.future_info).setVisibility(View.VISIBLE);

			} else {
				if (item.getTimeStart() != null) {
					((TextView) row.findViewById(R.id.future_info))
							.setText(getContext().getResources().getString(
									R.string.task_available_at_hour)
									+ " "
									+ DateTimeFormat.forPattern(JobTT.HOUR_FORMAT)
											.print(item.getTimeStart()));
					row.findViewById(R.id.future_info).setVisibility(
							View.VISIBLE);
				}
			}
			break;
		}
		return row;
	}

}
